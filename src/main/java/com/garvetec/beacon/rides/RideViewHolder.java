/*
 * Fills one ride row: bind formats distance, duration and average speed through DeviceHelper into
 * one summary line, adds the route name on a second line when present, and shows the start date
 * and time. The row's activated state mirrors the selection flag that the adapter passes in.
 */
package com.garvetec.beacon.rides;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.R;

import java.util.Calendar;
import java.util.Locale;

class RideViewHolder extends RecyclerView.ViewHolder {

    private final Context context;
    private final TextView summaryView;
    private final TextView dateView;

    RideViewHolder(Context context, View view) {
        super(view);
        this.context = context;
        summaryView = view.findViewById(R.id.summary);
        dateView = view.findViewById(R.id.date);
    }

    void bind(Ride ride, boolean selected) {

        // With route name "Loop" the text ends in a line break and "Loop"; with a null route name
        // the summary stays on one line. The number format for each measure is the "%.1f" pattern
        // handed to DeviceHelper.formatMeasure.
        String summary = String.format(Locale.US, "%s, %s, %s%s",
            DeviceHelper.formatMeasure(
                context,
                DeviceHelper.DistanceUnit.DISTANCE,
                "%.1f",
                (float) ride.getDistance()
            ),
            DeviceHelper.formatDuration(ride.getTime()),
            DeviceHelper.formatMeasure(
                context,
                DeviceHelper.DistanceUnit.SPEED,
                "%.1f",
                (float) ride.getAverageSpeed()
            ),
            ride.getRouteName() == null ? "" : "\n" + ride.getRouteName()
        );

        summaryView.setText(summary);

        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // Start time is stored in seconds
        calendar.setTimeInMillis(ride.getStartedAt() * 1000);

        dateView.setText(
            DateFormat.format(
                "dd-MM-yyyy HH:mm",
                calendar
            ).toString()
        );

        // Rows are recycled, so the activated state is set on every bind to clear a highlight left
        // by whichever ride the view showed before.
        itemView.setActivated(selected);
    }
}
