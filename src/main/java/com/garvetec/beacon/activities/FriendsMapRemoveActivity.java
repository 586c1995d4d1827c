/*
 * Shows every stored friend as a checkbox row; pressing the floating button writes back only the
 * rows left unchecked, so checking a row marks that friend for removal. AccountsAdapter keeps one
 * check flag per friend in a list parallel to the loaded friends. Each AccountViewHolder remembers
 * the row it is bound to and reports clicks through a listener, and the adapter uses that to
 * update the row's flag. Leaving by back or up saves nothing and returns RESULT_CANCELED.
 */
package com.garvetec.beacon.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garvetec.beacon.FriendStore;
import com.garvetec.beacon.R;
import com.garvetec.beacon.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class FriendsMapRemoveActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this, false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_map_remove);

        setResult(Activity.RESULT_CANCELED);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        AccountsAdapter adapter = new AccountsAdapter(this);
        recyclerView.setAdapter(adapter);

        // The adapter is passed in so the click reads the flags it holds at that moment.
        findViewById(R.id.fab).setOnClickListener(v -> confirmSelection(adapter, v));
    }

    private void confirmSelection(AccountsAdapter adapter, View v) {
        // Replaces the stored list with the unchecked friends; with three friends and only the
        // second checked, friends 0 and 2 are saved. RESULT_OK tells the caller the list may have
        // changed.
        FriendStore.saveFriends(this, adapter.getUncheckedAccounts());
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the friend list once, at construction. checkedStates must keep the same length and
     * order as accounts, because both are indexed by adapter position.
     */
    private static class AccountsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<FriendStore.Friend> accounts;
        private final List<Boolean> checkedStates = new ArrayList<>();

        AccountsAdapter(Context context) {
            accounts = FriendStore.loadFriends(context);

            // Every friend starts unchecked, so pressing the button without checking anything
            // saves the list unchanged.
            for (int i = 0; i < accounts.size(); i++)
                checkedStates.add(false);
        }

        @Override
        public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_friends_map_remove, parent, false);
            AccountViewHolder holder = new AccountViewHolder(v);
            // The listener captures the holder, not a position, so it updates whichever row the
            // holder is bound to when the click happens.
            holder.setListener(isChecked -> onHolderChecked(holder, isChecked));
            return holder;
        }

        private void onHolderChecked(AccountViewHolder holder, boolean isChecked) {
            // A holder that has never been bound still has position -1, and its click is ignored.
            if (holder.position >= 0)
                checkedStates.set(holder.position, isChecked);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindAccount((AccountViewHolder) holder, position);
        }

        public void bindAccount(AccountViewHolder holder, int position) {
            FriendStore.Friend account = accounts.get(position);

            // Recorded here so that later clicks on this holder update this row's flag.
            holder.position = position;
            holder.checkBox.setText(account.getFullName());
            // A recycled holder still shows the check of its last row.
            holder.checkBox.setChecked(checkedStates.get(position));
        }

        @Override
        public int getItemCount() {
            return accounts.size();
        }

        /**
         * Returns a new list in the original order; an empty store gives an empty list.
         */
        public List<FriendStore.Friend> getUncheckedAccounts() {
            List<FriendStore.Friend> unchecked = new ArrayList<>();
            for (int i = 0; i < accounts.size(); i++) {
                if (!checkedStates.get(i))
                    unchecked.add(accounts.get(i));
            }

            return unchecked;
        }
    }

    private static class AccountViewHolder extends RecyclerView.ViewHolder {
        AppCompatCheckBox checkBox;
        /**
         * Stays -1 until bindAccount runs.
         */
        private int position = -1;
        OnHolderSelectedListener listener = null;

        AccountViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkbox);
            // Sets only the left padding, to 16 raw pixels, and keeps the other three sides from
            // the layout.
            checkBox.setPadding(16, checkBox.getPaddingTop(), checkBox.getPaddingRight(), checkBox.getPaddingBottom());
            itemView.setOnClickListener(this::onRowClicked);
            checkBox.setOnClickListener(this::onCheckClicked);
        }

        private void onRowClicked(View v) {
            // A tap anywhere on the row toggles the checkbox through performClick, which also runs
            // onCheckClicked, so row taps and checkbox taps report the same way.
            checkBox.performClick();
        }

        private void onCheckClicked(View v) {
            // Reads the state after the toggle; nothing is reported while no listener is set.
            if (listener != null)
                listener.onHolderSelected(checkBox.isChecked());
        }

        public void setListener(OnHolderSelectedListener listener) {
            this.listener = listener;
        }

        public interface OnHolderSelectedListener {
            void onHolderSelected(boolean isChecked);
        }
    }
}
