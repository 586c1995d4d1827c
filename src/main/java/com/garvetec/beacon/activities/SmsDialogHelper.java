package com.garvetec.beacon.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garvetec.beacon.R;
import com.garvetec.beacon.emitter.emitters.BaseEmitter;

import java.util.ArrayList;
import java.util.List;

public class SmsDialogHelper {
    /**
     * The picker appears only when at least two recipients have a non-null notify. With zero or
     * one, the method returns without showing anything, and quitActivity is not applied.
     */
    public static void showEntriesDialog(Activity activity, List<BaseEmitter.Recipient> entries, boolean quitActivity) {
        entries = filterWithAddress(entries);

        if (entries.size() <= 0) {
            return;
        }

        if (entries.size() == 1) {
            return;
        }

        List<String> names = new ArrayList<>();
        for (BaseEmitter.Recipient entry: entries) {
            // Rows show each recipient's number, in the same order as finalEntries, so a row index
            // selects the matching recipient.
            names.add(entry.number);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.running_activity_sms_dialog_title);

        View layout = activity.getLayoutInflater().inflate(R.layout.send_alert_dialog, null);
        ListView listView = layout.findViewById(R.id.listView);

        ArrayAdapter<Object> adapter = new ArrayAdapter<>(
                activity, R.layout.send_alert_dialog_item, R.id.itemTitle, names.toArray());

        listView.setAdapter(adapter);

        // This copy is effectively final so the lambda can capture it, since entries is reassigned
        // above.
        List<BaseEmitter.Recipient> finalEntries = entries;

        listView.setOnItemClickListener((parent, view, position, id) -> onEntryClicked(finalEntries, activity, parent, view, position, id));

        // This runs on every dismissal, including the close button.
        builder.setOnDismissListener(dialog -> {
            if (quitActivity) {
                activity.finish();
            }
        });

        builder.setNegativeButton(R.string.running_activity_sms_dialog_close, (dialog, which) -> {});

        builder.setView(layout);
        builder.show();
    }


    private static void onEntryClicked(List<BaseEmitter.Recipient> entries, Activity activity, AdapterView<?> parent, View view, int position, long id) {
        // For an ArrayAdapter the item id equals the row position, so the id works as an index
        // into entries.
        BaseEmitter.Recipient entry = entries.get((int) id);

        sendSms(activity, entry.name, entry.notify);
    }


    public static void sendSms(Context context, String number, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:" + Uri.encode(number)));
        intent.putExtra("sms_body", body);

        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws,
        // so the retry adds the flag. The retry itself is not caught.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Returns null unless exactly one recipient has a non-null notify.
     */
    public static BaseEmitter.Recipient getSingleEntry(List<BaseEmitter.Recipient> entries) {
        entries = filterWithAddress(entries);
        if (entries.size() != 1) {
            return null;
        }

        return entries.get(0);
    }

    /**
     * An empty input is returned as is. Otherwise this returns a new list of the recipients with a
     * non-null notify, and the input list is left unchanged.
     */
    public static List<BaseEmitter.Recipient> filterWithAddress(List<BaseEmitter.Recipient> entries) {
        if (entries.size() <= 0) {
            return entries;
        }

        List<BaseEmitter.Recipient> newEntries = new ArrayList<>();
        for (BaseEmitter.Recipient dialogEntry : entries) {
            if  (dialogEntry.notify != null) {
                newEntries.add(dialogEntry);
            }
        }

        return newEntries;
    }
}
