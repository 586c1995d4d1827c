/*
 * Settings screen for message templates, the send-end-message switch and the message language, all
 * held on the server account. Each onResume fetches the account through AccountApi, and
 * loadUserAccount fills in the templates, the defaults, the switch and the locale list. It then
 * enables the controls, which stay disabled until that data arrives. Template and switch edits are
 * saved through AccountApi; choosing a language posts a locale change and then fetches the account
 * again. All requests share one Volley queue, and onPause cancels every pending request on it.
 */
package com.garvetec.beacon.settings.emitter;

import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.takisoft.fix.support.v7.preference.EditTextPreference;
import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.R;
import com.garvetec.beacon.account.api.AccountApi;
import com.garvetec.beacon.util.AuthHeaders;
import com.garvetec.beacon.util.LocaleHelper;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmitterMessagesPreferences extends com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat {

    /**
     * Created in onCreate and used by every request here, so onPause can cancel them all in one
     * call.
     */
    private RequestQueue requestQueue = null;

    /**
     * Maps each template name to its server default. It is filled by loadUserAccount, and
     * onTemplateChanged compares edits against it.
     */
    private HashMap<String, String> defaultTemplates;

    // Sending messages preferences
    private SwitchPreferenceCompat sendEndMessagePref;
    private ListPreference languagePref;

    // Message templates preferences
    private EditTextPreference smsMessagePref;
    private EditTextPreference mailMessagePref;
    private EditTextPreference smsEndPref;
    private EditTextPreference mailEndPref;
    private EditTextPreference twitterTweetPref;
    private EditTextPreference twitterPrivatePref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_emitter_messages);

        requestQueue = Volley.newRequestQueue(getContext());

        // Order matters: setTemplateEnabled, called from bindTemplatePrefs, reads
        // sendEndMessagePref and languagePref, so those two must be bound first or it throws a
        // NullPointerException.
        bindSendEndMessage();
        bindLanguageSelector();
        bindTemplatePrefs();
    }

    @Override
    public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The account is fetched again on each onResume, so coming back to the screen reloads
        // templates and locales.
        AccountApi.fetchAccount(this, requestQueue, (response) -> loadUserAccount(response));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels pending fetches and saves so their responses are not delivered to the paused
        // fragment.
        requestQueue.cancelAll((request) -> acceptAll(request));
    }

    // BIND LANGUAGE SELECTOR

    private void bindLanguageSelector() {
        languagePref = (ListPreference) findPreference("language_selector");
        languagePref.setOnPreferenceChangeListener((preference, newValue) -> onLanguageSelected(preference, newValue));
    }

    private boolean onLanguageSelected(Preference preference, Object newValue) {
        // ListPreference values are strings; this is one of the locale tags set as entry values in
        // loadUserAccount.
        String locale = (String) newValue;
        Log.i(EmitterMessagesPreferences.class.getName(), "Selected locale => " + locale);
        requestLocaleChange(locale);
        // Accepting at once shows the new choice while the server change runs; a failed request
        // only shows a toast and does not revert the selection.
        return true;
    }

    // BIND TEMPLATE PREFS

    private void bindTemplatePrefs() {
        defaultTemplates = new HashMap<>();

        smsMessagePref = (EditTextPreference) findPreference(getString(R.string.key_sms_message));
        mailMessagePref = (EditTextPreference) findPreference(getString(R.string.key_mail_message));
        smsEndPref = (EditTextPreference) findPreference(getString(R.string.key_sms_message_end));
        mailEndPref = (EditTextPreference) findPreference(getString(R.string.key_mail_message_end));
        twitterTweetPref = (EditTextPreference) findPreference("twitter_tweet");
        twitterPrivatePref = (EditTextPreference) findPreference("twitter_private");

        // Disabled until loadUserAccount supplies templates and defaults, so no edit can reach
        // onTemplateChanged before defaultTemplates has its entries.
        setTemplateEnabled(false);

        // Each call links a preference to its defaultTemplates name and to the account field it
        // saves to.
        bindTemplatePref(smsMessagePref, "sms", "sms_template");
        bindTemplatePref(mailMessagePref, "mail", "mail_template");
        bindTemplatePref(smsEndPref, "sms-end", "sms_template_end");
        bindTemplatePref(mailEndPref, "mail-end", "mail_template_end");
        bindTemplatePref(twitterTweetPref, "twitter-tweet", "twitter_tweet_template");
        bindTemplatePref(twitterPrivatePref, "twitter-private", "twitter_message_template");
    }

    private void setTemplateEnabled(boolean enabled) {
        smsMessagePref.setEnabled(enabled);
        mailMessagePref.setEnabled(enabled);
        twitterTweetPref.setEnabled(enabled);
        twitterPrivatePref.setEnabled(enabled);
        // End templates need both the screen enabled and the switch on; for example, enabled true
        // with the switch off leaves them greyed out.
        smsEndPref.setEnabled(enabled && sendEndMessagePref.isChecked());
        mailEndPref.setEnabled(enabled && sendEndMessagePref.isChecked());
        languagePref.setEnabled(enabled);
        sendEndMessagePref.setEnabled(enabled);
    }

    // BIND SEND END MESSAGE

    private void bindSendEndMessage() {
        sendEndMessagePref = (SwitchPreferenceCompat) findPreference(getString(R.string.key_send_end_message));
        sendEndMessagePref.setOnPreferenceChangeListener((preference, newValue) -> onSendEndMessageChanged(preference, newValue));
    }

    private void updateEndPrefs() {
        // Unlike setTemplateEnabled, only the switch state matters here; this runs as the callback
        // passed to saveFieldWithCallback.
        smsEndPref.setEnabled(sendEndMessagePref.isChecked());
        mailEndPref.setEnabled(sendEndMessagePref.isChecked());
    }

    private boolean onSendEndMessageChanged(Preference preference, Object newValue) {
        // Returning true lets the switch change right away; the value is saved to the account
        // field, and updateEndPrefs runs when AccountApi calls back.
        AccountApi.saveFieldWithCallback(getContext(), requestQueue, "send_end_message", newValue, sendEndMessagePref, this::updateEndPrefs);
        return true;
    }

    // RESPONSE HELPERS

    private void loadUserAccount(JSONObject response) {
        Log.i(EmitterMessagesPreferences.class.getName(), "User account loaded.");

        String smsTemplate, mailTemplate, smsEndTemplate,
                mailEndTemplate, twitterTweetTemplate, twitterPrivateTemplate;
        boolean sendEndMessage;
        ArrayList<String> locales = new ArrayList<>();
        String selectedLocale;

        // A missing key or wrong type throws JSONException, which is logged and sent to Sentry.
        // The method then returns before touching any preference, so on a first load the controls
        // stay disabled.
        try {
            JSONObject user = response.getJSONObject("user");
            JSONObject defaults = response.getJSONObject("defaults");

            defaultTemplates.put("sms", defaults.getJSONObject("start").getString("sms"));
            defaultTemplates.put("mail", defaults.getJSONObject("start").getString("mail"));
            defaultTemplates.put("sms-end", defaults.getJSONObject("end").getString("sms"));
            defaultTemplates.put("mail-end", defaults.getJSONObject("end").getString("mail"));
            defaultTemplates.put("twitter-tweet", defaults.getJSONObject("start").getJSONObject("twitter").getString("tweet"));
            defaultTemplates.put("twitter-private", defaults.getJSONObject("start").getJSONObject("twitter").getString("private_message"));

            // A null or absent user template falls back to the server default, so an unset
            // template shows the default text.
            smsTemplate = (!user.isNull("sms_template")) ? user.getString("sms_template") : defaultTemplates.get("sms");
            mailTemplate = (!user.isNull("mail_template")) ? user.getString("mail_template") : defaultTemplates.get("mail");
            smsEndTemplate = (!user.isNull("sms_template_end")) ? user.getString("sms_template_end") : defaultTemplates.get("sms-end");
            mailEndTemplate = (!user.isNull("mail_template_end")) ? user.getString("mail_template_end") : defaultTemplates.get("mail-end");
            twitterTweetTemplate = (!user.isNull("twitter_tweet_template")) ? user.getString("twitter_tweet_template") : defaultTemplates.get("twitter-tweet");
            twitterPrivateTemplate = (!user.isNull("twitter_message_template")) ? user.getString("twitter_message_template") : defaultTemplates.get("twitter-private");
            // send_end_message must be present as a boolean; if it is absent, the catch below ends
            // the load.
            sendEndMessage = user.getBoolean("send_end_message");

            JSONArray supportedLocales = response.getJSONArray("supported_locales");
            for (int i = 0; i < supportedLocales.length(); ++i) {
                String locale = supportedLocales.getString(i);
                locales.add(locale);
            }

            selectedLocale = response.getString("current_locale");
        }
        catch (JSONException e) {
            e.printStackTrace();
            Sentry.capture(e);
            return;
        }

        // Setup template preferences (summary, then text)
        smsMessagePref.setSummary(smsTemplate);
        smsMessagePref.setText(smsTemplate);
        mailMessagePref.setSummary(mailTemplate);
        mailMessagePref.setText(mailTemplate);
        smsEndPref.setSummary(smsEndTemplate);
        smsEndPref.setText(smsEndTemplate);
        mailEndPref.setSummary(mailEndTemplate);
        mailEndPref.setText(mailEndTemplate);
        // Set before setTemplateEnabled, so the end templates are enabled according to the loaded
        // switch state.
        sendEndMessagePref.setChecked(sendEndMessage);
        twitterTweetPref.setSummary(twitterTweetTemplate);
        twitterTweetPref.setText(twitterTweetTemplate);
        twitterPrivatePref.setSummary(twitterPrivateTemplate);
        twitterPrivatePref.setText(twitterPrivateTemplate);

        // Enable templates now that they contain valid data
        setTemplateEnabled(true);

        // Set locales
        String[] localesArray = locales.toArray(new String[locales.size()]);

        ArrayList<String> localeNames = new ArrayList<>();
        Locale currentLocale = LocaleHelper.getLocale(getContext());
        for (String localeString : locales) {
            Locale locale = Locale.forLanguageTag(localeString);
            // Display names use the app's locale; for example, the tag "fr-CA" with English as the
            // current locale gives "French - Canada". The first character is then upper-cased.
            String localName = locale.getDisplayLanguage(currentLocale) + " - " + locale.getDisplayCountry(currentLocale);
            if (localName.length() < 2) {
                localeNames.add(localName);
            }
            else {
                localeNames.add(Character.toUpperCase(localName.charAt(0)) + localName.substring(1));
            }
        }
        // Entries and entry values are parallel arrays in server order, so each shown name maps to
        // the tag at the same index.
        languagePref.setEntries(localeNames.toArray(new String[localeNames.size()]));
        languagePref.setEntryValues(localesArray);

        // Set selected locale
        languagePref.setValue(selectedLocale);
    }

    private void bindTemplatePref(EditTextPreference preference, String name, String sharedPreference) {
        preference.setOnPreferenceChangeListener((p, newValue) -> onTemplateChanged(name, preference, sharedPreference, p, newValue));
    }

    private boolean onTemplateChanged(String name, EditTextPreference preference, String sharedPreference, Preference p, Object newValue) {
        String defaultValue = defaultTemplates.get(name);
        // An empty edit, or one equal to the default when case is ignored, counts as the default.
        // With default "On my way", both "ON MY WAY" and "" show the default and save null, while
        // any other text is shown and saved as typed.
        boolean isDefaultValueSelected = newValue.equals("") || ((String)newValue).toLowerCase().equals(defaultValue.toLowerCase());

        preference.setSummary((isDefaultValueSelected) ? defaultValue : (String)newValue);
        preference.setText((isDefaultValueSelected) ? defaultValue : (String)newValue);

        // null clears the account's own template, so the server default applies.
        AccountApi.saveField(getContext(), requestQueue, sharedPreference, (isDefaultValueSelected) ? null : (String)newValue, preference);

        return true;
    }

    private void requestLocaleChange(String localeString) {
        // The locale is sent as a query parameter on a POST with no body.
        String url = DeviceHelper.getApiUrl(getContext(), R.string.locale_change_url) + "?locale=" + localeString;
        requestQueue.add(new JsonObjectRequest(Request.Method.POST, url, null,
                response -> refreshAccount(response),
                error -> onRequestError(error)
        ) {
            @Override
            public Map<String, String> getHeaders() {
                // Auth headers are built for each request from the fragment's current context.
                return AuthHeaders.getAuthHeaders(EmitterMessagesPreferences.this.getContext());
            }
        });
    }

    private void refreshAccount(JSONObject response) {
        // Request a new instance of the user account, with the new locale
        AccountApi.fetchAccount(this, requestQueue, (r) -> loadUserAccount(r));
    }

    private void onRequestError(VolleyError error) {
        // The selection already made in the list stays as it is.
        Toast.makeText(getContext(), R.string.an_error_occurred, Toast.LENGTH_SHORT).show();
    }

    // Matches every request, so that all pending ones get cancelled
    private static boolean acceptAll(Request request) {
        return true;
    }
}
