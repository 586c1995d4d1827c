/*
 * Backs the rides RecyclerView with a list of SelectableRide wrappers, in which a null entry
 * stands for the loading row at the end. A tap opens a ride through RideActionListener, while a
 * long press starts multi-select driven by a support ActionMode whose delete item hands every
 * selected ride to the listener at once. The fragment changes data only through replaceRides,
 * appendRides, addLoadingItem, removeRidesById and clearRides. The recyclerView field, captured in
 * onAttachedToRecyclerView, is needed to map a clicked view to its position, and actionMode with
 * actionModeActive tracks whether the contextual bar is showing.
 */
package com.garvetec.beacon.rides;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garvetec.beacon.R;

import java.util.ArrayList;
import java.util.List;

class RidesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType: a ride wrapper gives TYPE_RIDE, a null entry
     * gives TYPE_LOADING.
     */
    private final int TYPE_RIDE = 1;
    private final int TYPE_LOADING = 2;

    private final Activity activity;
    private RecyclerView recyclerView;
    private List<SelectableRide> items;
    private RideActionListener listener = null;
    private ActionMode actionMode = null;
    private boolean actionModeActive = false;

    public RidesAdapter(Activity activity, List<Ride> rides) {
        this.activity = activity;
        items = toItems(rides);
    }

    /**
     * Selection flags live in the wrappers being replaced, so an open action mode is finished
     * rather than left pointing at rows that no longer exist.
     */
    public void replaceRides(List<Ride> rides) {
        items = toItems(rides);
        if(actionModeActive)
            actionMode.finish();
        notifyDataSetChanged();
    }

    /**
     * Each match is removed at its current index and the rows after it are re-notified so their
     * positions refresh. E.g. ids [5, 9] at indices 2 and 4: ride 5 goes at index 2, then the
     * fresh pass finds ride 9 at index 3. The method ends on the first pass that finds no match;
     * null loading entries are skipped.
     */
    public void removeRidesById(List<Long> ids) {
        for(SelectableRide item : items) {
            if(item != null && ids.contains(item.ride.getId())) {
                int itemIndex = items.indexOf(item);

                Log.i(RidesAdapter.class.getName(), "Removing ride #" + itemIndex);

                items.remove(item);
                notifyItemRemoved(itemIndex);
                // Uses the new item count as the range length, which reaches every row from
                // itemIndex to the end.
                notifyItemRangeChanged(itemIndex, getItemCount());
                // The list was modified, so restart the search on the new list
                removeRidesById(ids);
                return;
            }
        }
    }

    /**
     * Pairs a ride with its selection flag; onDestroyActionMode resets the flag to false on all
     * wrappers.
     */
    static class SelectableRide {
        public Boolean selected = false;
        public Ride ride;

        public SelectableRide(Ride ride) {
            this.ride = ride;
        }
    }

    private List<SelectableRide> toItems(List<Ride> rides) {
        List<SelectableRide> selectableRides = new ArrayList<>();
        // A null list gives an empty list, so callers may pass null.
        if(rides == null)
            return selectableRides;
        for(Ride ride : rides)
            selectableRides.add(new SelectableRide(ride));
        return selectableRides;
    }

    public void appendRides(List<Ride> rides) {
        // Drop the trailing loading placeholder before appending
        if(items.get(items.size() - 1) == null)
            items.remove(items.size() - 1);
        // A removal and a range insert happen together here, so the whole data set is reported as
        // changed.
        items.addAll(toItems(rides));
        notifyDataSetChanged();
    }

    public void addLoadingItem() {
        // The null entry is what getItemViewType maps to TYPE_LOADING.
        items.add(null);
        notifyItemInserted(items.size() - 1);
    }

    public void setListener(RideActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        // Any type other than TYPE_RIDE gets the loading layout. Click and long-click listeners
        // are set only on ride rows, so the loading row never reacts to touches.
        if (viewType != TYPE_RIDE) {
            view = inflater.inflate(R.layout.list_view_ride_loading, parent, false);
            return new LoadingViewHolder(view);
        }
        view = inflater.inflate(R.layout.list_view_ride, parent, false);
        view.setOnClickListener(this::onRideClicked);
        view.setOnLongClickListener(this::onRideLongClicked);
        return new RideViewHolder(activity, view);
    }

    private void onRideClicked(View view) {
        if(listener == null || recyclerView == null)
            return;

        // While any row is selected, a tap toggles that row instead of opening it; only with no
        // selection does a tap open the ride.
        if(hasSelection()) {
            toggleSelection(view);
            return;
        }

        int position = recyclerView.getChildAdapterPosition(view);
        if(items.get(position) != null)
            listener.onRideOpened(items.get(position).ride);
    }

    private boolean onRideLongClicked(View view) {
        if(recyclerView == null)
            return false;

        toggleSelection(view);

        // Returning true consumes the long press, so no plain click follows it.
        return true;
    }

    private boolean hasSelection() {
        for(SelectableRide item : items)
            if(item != null && item.selected)
                return true;

        return false;
    }

    /**
     * Flips the row's flag and mirrors it on the view's activated state. When the last selection
     * goes, actionMode.finish() is called and both action mode fields are reset. Otherwise the title
     * shows the count, e.g. 3 selected picks the plural form for 3.
     */
    private void toggleSelection(View view) {
        int position = recyclerView.getChildAdapterPosition(view);

        if(items.get(position) == null)
            return;

        items.get(position).selected = !items.get(position).selected;
        view.setActivated(items.get(position).selected);

        if(!hasSelection() && actionMode != null) {
            actionMode.finish();
            actionModeActive = false;
            actionMode = null;
            return;
        }

        // A new mode is started when none exists or the last one has ended. startSupportActionMode
        // is an AppCompatActivity method, so the cast throws ClassCastException if the activity is
        // of another kind.
        if(actionMode == null || !actionModeActive)
            actionMode = ((AppCompatActivity) activity).startSupportActionMode(actionModeCallback);

        actionMode.setTitle(
            activity.getResources()
                .getQuantityString(
                    R.plurals.rides_fragment_action_mode_title,
                    countSelected(),
                    countSelected()
                )
        );
        actionModeActive = true;
    }

    /**
     * Linear scan over the items, null loading entries excluded; toggleSelection calls it twice,
     * once for the plural choice and once for the format argument.
     */
    private int countSelected() {
        int count = 0;
        for(SelectableRide item : items)
            if(item != null && item.selected)
                count++;

        return count;
    }

    /**
     * The menu is inflated once in onCreateActionMode; onPrepareActionMode returns false because
     * nothing about the menu changes afterwards.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.fragment_ride_bulk_delete, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            // Only the delete item is handled; any other item returns false so the framework
            // treats it as unhandled.
            if(menuItem.getItemId() != R.id.deleteRide)
                return false;

            List<Ride> rides = new ArrayList<>();
            for(SelectableRide item : items) {
                if(item == null || !item.selected)
                    continue;
                rides.add(item.ride);
            }

            if(listener != null)
                listener.onRidesDeleted(rides);

            // Finishing the mode runs onDestroyActionMode, which clears every selection flag.
            if(mode != null)
                mode.finish();

            return true;
        }

        // Clears every flag, then the activated state of rows currently bound;
        // findViewHolderForAdapterPosition gives null for rows off screen, and those pick up the
        // cleared flag at their next bind.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if(items == null)
                return;

            for(int i = 0; i < items.size(); i++) {
                if(items.get(i) != null)
                    items.get(i).selected = false;

                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                if(holder != null && holder instanceof RideViewHolder)
                    ((RideViewHolder) holder).itemView.setActivated(false);
            }
            actionModeActive = false;
        }
    };

    @Override
    public int getItemViewType(int position) {
        return items.get(position) != null ? TYPE_RIDE : TYPE_LOADING;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Ride rows get their wrapper's ride and flag; any other holder is the LoadingViewHolder
        // created for TYPE_LOADING, whose bar is set to spin indefinitely.
        if(holder instanceof RideViewHolder)
            ((RideViewHolder) holder).bind(
                items.get(position).ride,
                items.get(position).selected
            );
        else
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void clearRides() {
        // Empties the list in place, the loading entry included.
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Callbacks to the owner: onRideOpened for a tap while nothing is selected, onRidesDeleted
     * with all selected rides in list order.
     */
    interface RideActionListener {
        void onRideOpened(Ride ride);
        void onRidesDeleted(List<Ride> rides);
    }
}
