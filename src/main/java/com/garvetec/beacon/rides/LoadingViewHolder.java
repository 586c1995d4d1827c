/*
 * Holds the progress bar of the placeholder row that the rides list shows at its end while another
 * page loads.
 */
package com.garvetec.beacon.rides;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.garvetec.beacon.R;

class LoadingViewHolder extends RecyclerView.ViewHolder {

    ProgressBar progressBar;

    LoadingViewHolder(View view) {
        super(view);
        progressBar = view.findViewById(R.id.progress);

    }
}
