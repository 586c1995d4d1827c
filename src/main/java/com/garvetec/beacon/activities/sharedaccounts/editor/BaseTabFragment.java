/*
 * Base for each editor tab: it holds the account being edited and whether it is new, and declares
 * the checks and JSON output the editor collects from every tab. setAccount has to run before the
 * view is built, because subclasses read account in onViewCreated.
 */
package com.garvetec.beacon.activities.sharedaccounts.editor;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garvetec.beacon.activities.sharedaccounts.SharedAccount;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseTabFragment extends Fragment {

    protected SharedAccount account;
    protected boolean creating;

    public void setAccount(SharedAccount account, boolean creating) {
        this.account = account;
        this.creating = creating;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes, so the account and creating values
        // from setAccount stay in place without being passed again.
        setRetainInstance(true);
    }

    abstract boolean hasChanges();

    abstract boolean isValid();

    abstract void writeTo(JSONObject output) throws JSONException;

    abstract void setEnabled(boolean enabled);
}
