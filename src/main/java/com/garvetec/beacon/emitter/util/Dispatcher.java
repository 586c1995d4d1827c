/*
 * Sends notifications for a list of recipients, either after a delay or at once, and tracks
 * whether a dispatch is in progress. Each call to dispatch marks the dispatcher busy and keeps the
 * list as pending. A delayed call is posted to a Handler and re-enters dispatch with a delay of
 * -1. When run at once, a single entry is texted directly; otherwise the list goes to
 * SendEndSMSActivity if filterWithAddress returns a non-empty list. Only the target branch clears
 * the busy flag itself, and every other path leaves it for markIdle.
 */
package com.garvetec.beacon.emitter.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.garvetec.beacon.activities.SendEndSMSActivity;
import com.garvetec.beacon.activities.SmsDialogHelper;
import com.garvetec.beacon.emitter.EmitterService;
import com.garvetec.beacon.emitter.emitters.BaseEmitter.Recipient;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class Dispatcher {
    public Dispatcher() {}

    private boolean idle = true;
    private List<Recipient> pendingMessages = null;

    public List<Recipient> getPendingMessages() {
        return this.pendingMessages;
    }

    public synchronized boolean isIdle() {
        return this.idle;
    }

    public synchronized void markIdle() {
        this.idle = true;
    }

    /**
     * The delayed branch is taken whenever notifyActivity is false and delay is zero or more. For
     * example, delay 0 still posts, while -1 falls through, which keeps the re-entry from posting
     * again.
     */
    public synchronized void dispatch(
        final Context context,
        final List<Recipient> messages,
        final EmitterService.Target target,
        final boolean notifyActivity,
        final boolean notify,
        final int delay
    ) {
        this.idle = false;
        this.pendingMessages = messages;

        // if current message is not an immediate message and has a delay, dispatch it later
        if (notifyActivity == false && delay >= 0) {
            // new Handler() binds to the looper of the calling thread, so the delayed dispatch
            // runs on that thread.
            new Handler().postDelayed(
                () -> dispatchImmediately(context, messages, target, notifyActivity, notify),
                delay
            );

            return;
        } else if (target != null) {
            this.idle = true;

            return;
        }

        // dispatch normal notifications
        // [1] if there's only one message
        Recipient first = SmsDialogHelper.getSingleEntry(messages);
        if (first != null) {
            SmsDialogHelper.sendSms(context, first.name, first.notify);
            return;
        }

        // [2] or, address the notification
        if (notify == true || notifyActivity == true) {
            List<Recipient> recipients = SmsDialogHelper.filterWithAddress(messages);
            if (recipients != null && recipients.size() > 0) {
                Intent sendEndIntent = new Intent(context, SendEndSMSActivity.class);
                Bundle bundle = new Bundle();
                // The full list, not only the filtered recipients, is handed to the activity;
                // ArrayList is used because it is Serializable.
                bundle.putSerializable("shouldNotify", new ArrayList<>(messages));
                sendEndIntent.putExtras(bundle);
                sendEndIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(sendEndIntent);
                return;
            }
        }
    }

    private void dispatchImmediately(Context context, List<Recipient> messages, EmitterService.Target target, boolean notifyActivity, boolean notify) {
        dispatch(context, messages, target, notifyActivity, notify, -1);
    }
}
