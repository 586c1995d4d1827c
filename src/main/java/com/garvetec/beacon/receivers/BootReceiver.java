/*
 * Resumes a stored ride whenever this receiver gets a broadcast. If RideState reports a ride, it
 * sends EmitterService a RESUME_FROM_SHARED start request and shows a long toast. Otherwise it
 * does nothing.
 */
package com.garvetec.beacon.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;
import android.widget.Toast;

import com.garvetec.beacon.R;
import com.garvetec.beacon.emitter.EmitterService;
import com.garvetec.beacon.emitter.ride.RideState;

public class BootReceiver extends WakefulBroadcastReceiver {
    private static final String logTag = BootReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent){
        Log.i(logTag, "BootReceiver called.");

        // With no stored ride the method returns before the service is touched, so no resume
        // request or toast occurs.
        if(!RideState.hasRide(context))
            return;
        else
            Log.i(logTag, "Resuming ride..");

        //lets start
        Intent startServiceIntent = new Intent(context, EmitterService.class);
        startServiceIntent.setAction("RESUME_FROM_SHARED");
        context.startService(startServiceIntent);
        Toast.makeText(context,context.getString(R.string.ride_resumed),Toast.LENGTH_LONG).show();
    }
}
