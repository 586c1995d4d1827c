/*
 * Hosts the tabbed editor for creating or editing one shared account and sends the result to the
 * server. An account parcel under "shared-account" puts the editor in edit mode; without one a
 * blank account is used and the editor creates a new one. Saving validates through the pager
 * adapter, disables every tab and posts the collected JSON with auth headers through a Volley
 * queue; deleting posts the key inside a JSON array. The saving flag blocks menu actions while a
 * request runs. Success finishes with RESULT_OK; failure re-enables the tabs and clears the flag.
 */
package com.garvetec.beacon.activities.sharedaccounts.editor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.R;
import com.garvetec.beacon.ThemeHelper;
import com.garvetec.beacon.activities.sharedaccounts.SharedAccount;
import com.garvetec.beacon.util.AuthHeaders;

import io.sentry.Sentry;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedAccountEditorActivity extends AppCompatActivity {

    private SharedAccount account;
    private boolean creating;
    private RequestQueue requestQueue;
    /**
     * True while a save or delete request is pending; onOptionsItemSelected does nothing for menu
     * items during that time.
     */
    private boolean saving = false;
    private EditorPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the views inflate with
        // it.
        ThemeHelper.applyTheme(this, true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_account_editor);

        Bundle extras = getIntent().getExtras();
        if (extras == null || extras.getParcelable("shared-account") == null) {
            // Blank account: id 0, empty strings, no zone, messages allowed, not synced and no
            // note; the empty key is what makes GeneralFragment show its notice.
            account = new SharedAccount(0, "", "", "", "", false, null, true, false, null);
            creating = true;
        } else {
            account = extras.getParcelable("shared-account");
            creating = false;
        }

        setupToolbar();
        setupViewPager();

        if (!creating) {
            // When editing, the keyboard starts hidden.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        requestQueue = Volley.newRequestQueue(this);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(this::navigateBack);

        if (getSupportActionBar() == null)
            return;

        if (creating)
            getSupportActionBar().setTitle(getString(R.string.shared_accounts_editor_activity_name_create));
        else
            getSupportActionBar().setTitle(getString(R.string.shared_accounts_editor_activity_name_edit));
    }

    private void navigateBack(View view) {
        onBackPressed();
    }

    private void setupViewPager() {
        ViewPager viewPager = findViewById(R.id.viewpager);

        pagerAdapter = new EditorPagerAdapter(this, account, creating, getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // A limit of count minus one keeps every tab's fragment alive, so changes, validity and
        // JSON can be read from tabs that are not on screen; with two tabs the limit is 1.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The filter accepts every request, so all pending save and delete requests are dropped.
        // Their callbacks will not run. A pause lets them finish.
        requestQueue.cancelAll(SharedAccountEditorActivity::alwaysAccept);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_shared_account_editor, menu);

        if (creating) {
            // A new account has nothing on the server to delete.
            menu.findItem(R.id.delete).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a request is pending, items fall through to the default handling and nothing else
        // runs.
        if (saving)
            return super.onOptionsItemSelected(item);

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (item.getItemId() == R.id.save)
            save();

        if (item.getItemId() == R.id.delete)
            deleteAccount();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With no changes, back works as usual; otherwise a dialog asks whether to leave without
        // saving.
        if (!pagerAdapter.hasChanges()) {
            super.onBackPressed();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.shared_accounts_unsaved_dialog_title))
                .setMessage(getString(R.string.shared_accounts_unsaved_dialog_message))
                .setPositiveButton(getString(R.string.shared_accounts_unsaved_dialog_exit), this::exitWithoutSaving)
                .setNegativeButton(getString(R.string.shared_accounts_unsaved_dialog_continue), SharedAccountEditorActivity::cancelDialog)
                .show();
    }

    private void exitWithoutSaving(DialogInterface dialog, int id) {
        finish();
    }

    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void save() {
        // A failed check returns before any tab is disabled, so the user can correct the input.
        if (!pagerAdapter.isValid())
            return;

        pagerAdapter.setAllEnabled(false);
        saving = true;

        JSONObject object;
        try {
            object = pagerAdapter.toJson();
            // the password is left out of the logged copy
            JSONObject logged = new JSONObject(object.toString());
            logged.remove("password");
            Log.i(SharedAccountEditorActivity.class.getName(), logged.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
            Sentry.capture(e);
            return;
        }

        String url;
        // Create and edit use different endpoints; the edit URL is built with the account key.
        if (creating)
            url = DeviceHelper.getApiUrl(this, R.string.shared_accounts_create_url);
        else
            url = DeviceHelper.getApiUrl(this, R.string.shared_accounts_edit_url, account.getKey());

        // Each request overrides getHeaders so it carries the auth headers.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, object, this::onSaveSuccess, this::onSaveError) {
            @Override
            public Map<String, String> getHeaders() {
                return SharedAccountEditorActivity.this.getHeaders();
            }
        };
        requestQueue.add(request);
    }

    private void onSaveSuccess(JSONObject object) {
        finishWithSavedResult();
    }

    private void onSaveError(VolleyError volleyError) {
        // The tabs are re-enabled and the flag cleared so the user can try the save again.
        pagerAdapter.setAllEnabled(true);
        saving = false;

        Toast.makeText(this, R.string.shared_accounts_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Used by a successful save and by the permission result with code 4; the result intent
     * carries no data.
     */
    private void finishWithSavedResult() {
        Toast.makeText(getApplicationContext(), R.string.shared_accounts_saved, Toast.LENGTH_SHORT).show();

        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 4 finishes with the saved result whatever the grant outcome was.
        if (requestCode == 4)
            finishWithSavedResult();
    }

    private void deleteAccount() {
        // For an unsaved account, deleting just closes the editor with no request.
        if (creating) {
            finish();
            return;
        }

        saving = true;
        pagerAdapter.setAllEnabled(false);

        // The request body is a JSON array with one key in it.
        JSONArray request = new JSONArray();
        request.put(account.getKey());

        requestQueue.add(new DeviceHelper.JsonPostRequest(
                DeviceHelper.getApiUrl(this, R.string.shared_accounts_delete_url),
                request, this::onDeleteSuccess, this::onDeleteError) {
            @Override
            public Map<String, String> getHeaders() {
                return SharedAccountEditorActivity.this.getHeaders();
            }
        });
    }

    private void onDeleteSuccess(JSONObject response) {
        Toast.makeText(this, R.string.shared_accounts_deleted, Toast.LENGTH_SHORT).show();

        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    private void onDeleteError(VolleyError volleyError) {
        // String.valueOf turns a null message into the text "null", so the log call always gets a
        // string.
        Log.e(SharedAccountEditorActivity.class.getName(), String.valueOf(volleyError.getMessage()));

        pagerAdapter.setAllEnabled(true);
        Toast.makeText(this, R.string.shared_accounts_failed_delete, Toast.LENGTH_SHORT).show();
        saving = false;
    }

    /**
     * Headers are taken from AuthHeaders each time a request asks for them.
     */
    private Map<String, String> getHeaders() {
        return AuthHeaders.getAuthHeaders(this);
    }

    /**
     * Request filter used by cancelAll in onDestroy.
     */
    private static boolean alwaysAccept(Request<?> request) {
        return true; // matches every request, so all pending ones are cancelled
    }
}
