/*
 * Fetches the user's shared accounts through a Volley request built by RequestFactory, shows them
 * as a plain text list, and opens SharedAccountEditorActivity for one of them or for a new one.
 * loadAccounts runs once in onCreate and again whenever the editor comes back with RESULT_OK under
 * request code 1. The answer arrives in onSuccess or onError on this activity. The accounts field
 * and the adapter rows are rebuilt together, so a clicked row's position picks the account handed
 * to the editor.
 */
package com.garvetec.beacon.activities.sharedaccounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.garvetec.beacon.R;
import com.garvetec.beacon.ThemeHelper;
import com.garvetec.beacon.activities.sharedaccounts.editor.SharedAccountEditorActivity;
import com.garvetec.beacon.util.RequestFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the shared accounts. A tap edits one in SharedAccountEditorActivity, the add button creates
 * one there; the list reloads when the editor returns RESULT_OK.
 */
public class SharedAccountsSelectorActivity extends AppCompatActivity implements RequestFactory.SharedAccountsCallback {
    /**
     * One queue for the activity's lifetime; the first load and every reload go through it.
     */
    private RequestQueue requestQueue;
    private ArrayAdapter<String> adapter;
    /**
     * Starts empty and is replaced whole by each successful load; the adapter holds only display
     * strings, so this list is what a row click indexes.
     */
    private List<SharedAccount> accounts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this, false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_accounts_selector);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        requestQueue = Volley.newRequestQueue(this);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onAccountClicked);

        findViewById(R.id.add).setOnClickListener(this::onAddClicked);

        loadAccounts();
    }

    private void loadAccounts() {
        // The activity is handed to the factory as the SharedAccountsCallback, so the answer lands
        // in onSuccess or onError below; each call sends a fresh request.
        requestQueue.add(RequestFactory.createRequest(this, this));
    }

    @Override
    public void onSuccess(List<SharedAccount> accounts) {
        // Replaced before the rows are rebuilt, so that positions in both stay in step.
        this.accounts = accounts;

        // Rows follow the order of accounts, so a row position indexes the account. An account
        // without a name shows its link key.
        adapter.clear();
        for (SharedAccount account : accounts)
            adapter.add(account.getName() != null ? account.getName() : account.getKey());
    }

    @Override
    public void onError(VolleyError error) {
        // String.valueOf turns a null message into the text "null" rather than passing null on.
        Log.e(SharedAccountsSelectorActivity.class.getName(), String.valueOf(error.getMessage()));
        // After a failure the list keeps its previous rows and accounts.
        Toast.makeText(this, R.string.an_error_occurred, Toast.LENGTH_SHORT).show();
    }

    private void onAccountClicked(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, SharedAccountEditorActivity.class);
        // The position indexes accounts directly, which holds because onSuccess filled the adapter
        // from this same list in the same order.
        intent.putExtra("shared-account", accounts.get(position));
        // Editing and adding share request code 1, so onActivityResult treats a return from either
        // the same way.
        startActivityForResult(intent, 1);
    }

    private void onAddClicked(View view) {
        // No "shared-account" extra is put here, which is what tells this launch apart from the
        // edit one above.
        startActivityForResult(new Intent(this, SharedAccountEditorActivity.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as Back from the editor, leaves the list as it was.
        super.onActivityResult(requestCode, resultCode, data);
        // The editor returns RESULT_OK after a save or a delete.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
            loadAccounts();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow acts as Back and finishes the list.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
