/*
 * Supplies the three tabs of the shared-account editor to a ViewPager and treats them as one form.
 * instantiateItem hands each tab the account and the new-or-existing flag and records it in
 * fragments. That lets setAllEnabled, hasChanges, toJson and isValid fan out over the tabs. All
 * four skip tabs the pager has not created yet, so their results cover only pages that were
 * visited or preloaded.
 */
package com.garvetec.beacon.activities.sharedaccounts.editor;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.garvetec.beacon.R;
import com.garvetec.beacon.activities.sharedaccounts.SharedAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class EditorPagerAdapter extends FragmentPagerAdapter {
    /**
     * A slot stays null until its tab passes through instantiateItem(ViewGroup, int), so the loops below cover
     * only tabs created so far.
     */
    private BaseTabFragment[] fragments = new BaseTabFragment[] { null, null, null };
    /**
     * Title resources indexed by tab position, in the same order as the fragments getItem(int)
     * creates.
     */
    private int[] titles = {
        R.string.shared_account_editor_tab_general,
        R.string.shared_account_editor_tab_security,
        R.string.shared_account_editor_tab_social,
    };

    private Context context;
    private SharedAccount account;
    private boolean isNew;

    EditorPagerAdapter(Context context, SharedAccount account, boolean isNew, FragmentManager fm) {
        super(fm);
        this.context = context;
        this.account = account;
        this.isNew = isNew;
    }

    @Override
    public Fragment getItem(int position)
    {
        Log.i(EditorPagerAdapter.class.getName(),"GETITEM - " + String.valueOf(position));

        // FragmentPagerAdapter calls this only when no fragment for the position is already
        // attached, so a restored tab keeps its instance; any position from 2 up yields the social
        // tab.
        if (position == 0) {
            return new GeneralFragment();
        } else if (position == 1) {
            return new SecurityFragment();
        } else {
            return new SocialTabFragment();
        }
    }

    @Override
    public int getCount()
    {
        return 3;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Every tab from getItem(int) must be a BaseTabFragment, or this cast throws.
        BaseTabFragment fragment = (BaseTabFragment)super.instantiateItem(container, position);
        // Runs on every instantiation, including reuse of an existing fragment, so a restored tab
        // gets the account again.
        fragment.setAccount(account, isNew);
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(titles[position]);
    }

    public void setAllEnabled(boolean enabled) {
        for (BaseTabFragment fragment : fragments) {
            if (fragment == null)
                continue;
            fragment.setEnabled(enabled);
        }
    }

    public boolean hasChanges() {
        for (BaseTabFragment fragment : fragments) {
            if (fragment == null)
                continue;
            if (fragment.hasChanges())
                return true;
        }
        return false;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        for (BaseTabFragment fragment : fragments) {
            if (fragment == null)
                continue;
            // Every created tab puts its own keys into the shared object; a key written twice
            // keeps the later tab's value.
            fragment.writeTo(object);
        }
        return object;
    }

    public boolean isValid() {
        // Keeps looping after a failure instead of returning early, so each created tab's
        // isValid() is called.
        boolean valid = true;
        for (BaseTabFragment fragment : fragments) {
            if (fragment == null)
                continue;
            if (!fragment.isValid())
                valid = false;
        }
        return valid;
    }
}
