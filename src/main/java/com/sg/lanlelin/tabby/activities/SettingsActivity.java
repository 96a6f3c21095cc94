/*
 * Shows the app's settings as preference headers with three fragments, keeps each bound
 * preference's summary in step with its stored value, and reports changes to Adobe Analytics.
 * Fragments pass their preferences to bindPreferenceSummaryToValue, which installs one shared
 * static listener and calls it once with the stored value. The listener fills the summary and
 * sends a tracking action only after the owning fragment has set its static initialized flag. It
 * also applies the analytics opt-in or opt-out and rejects e-mail input that fails the platform
 * pattern. The activity reports all settings except three private keys as state on each resume,
 * and it whitelists the fragments it may host.
 */
package com.sg.lanlelin.tabby.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.support.v7.app.ActionBar;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;
import com.sg.lanlelin.tabby.MyAppPreference;
import com.sg.lanlelin.tabby.R;
import com.sg.lanlelin.tabby.utils.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends AppCompatPreferenceActivity {

    private static String TAG = "SettingsActivity";
    /**
     * Static so the static listener can build its alert dialog; it is set to the current activity
     * at the start of onCreate.
     */
    private static Context mContext;

    /**
     * Compares the masked size class against SCREENLAYOUT_SIZE_NORMAL with >=, so normal, large
     * and xlarge screens all give true and only small screens give false; onIsMultiPane relies on
     * this.
     */
    private static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    private static String STRING_ENABLED, STRING_DISABLED;
    /**
     * Set only after a fragment has finished binding its preferences, so the initial summary pass
     * in bindPreferenceSummaryToValue sends no tracking actions and checks no e-mail. They are
     * reset in onCreate, before restored fragments bind, and in each fragment's onDestroy.
     */
    public static boolean generalPrefFragmentInitialized, uiPrefFragmentInitialized;

    /**
     * Keys whose changes the listener may report once generalPrefFragmentInitialized is set; the
     * e-mail and password keys are listed but are filtered out of tracking.
     */
    public static String [] generalPreferences =  new String []{
            "preference_email",
            "preference_admin_password",
            "preference_analytics_tracking",
            "preference_spotify_integration"
    };

    /**
     * Keys whose changes are reported once uiPrefFragmentInitialized is set; a bound key that is
     * missing here, such as preference_throttle_touches_delay, gets a summary but no tracking
     * action.
     */
    public static String [] uiPreferences =  new String []{
            "preference_loop_playlist",
            "preference_remember_last_track",
            "preference_enable_vibrate",
            "preference_throttle_touches",
            "preference_lock_physical_buttons",
            "preference_disable_volume_buttons",
            "preference_enable_screenTimeout",
            "preference_screenTimeout",
            "preference_continue_audio",
            "preference_inactivity_music_timeout",
            "preference_inactivity_timeout",
            "preference_locked_device_volume"
    };

    /**
     * Shared by every bound preference. Returning true lets the platform save the new value, while
     * returning false (done only for an invalid e-mail) drops it. When
     * bindPreferenceSummaryToValue calls it directly, the return value is ignored.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            String preferenceKey = preference.getKey();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // A value that matches no entry value gives index -1, which clears the summary
                // rather than showing the raw value.
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);
            } else if (!(preference instanceof RingtonePreference) && !(preference instanceof SwitchPreference)
                    && !preferenceKey.equals("preference_admin_password")) {
                // For all other preferences but the password, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }

            // During a fragment's initial binding its flag is still false, so only changes made by
            // the user afterwards are tracked.
            if(generalPrefFragmentInitialized){
                if(Arrays.asList(generalPreferences).contains(preferenceKey)){
                    if(!preferenceKey.equals("preference_email")
                            && !preferenceKey.equals("preference_admin_password")){
                        // Example: switching Spotify integration on sends "Settings -
                        // preference_spotify_integration > true".
                        Analytics.trackAction("Settings - " + preference.getKey() + " > " + stringValue, null);
                    }
                }
            }

            if(uiPrefFragmentInitialized){
                if(Arrays.asList(uiPreferences).contains(preferenceKey)){
                    Analytics.trackAction("Settings - " + preference.getKey() + " > " + stringValue, null);
                }
            }

            // Adobe Tracking
            if(preference.getKey().equals("preference_analytics_tracking")){
                // This is not gated by the flags, so each initial binding also applies the stored
                // choice to the SDK; any value other than "true", including the false default of
                // an unset switch, opts out.
                if(stringValue.equals("true")){
                    LogUtils.LOGD(TAG, "Analytics turned ON");
                    Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN);
                } else {

                    LogUtils.LOGD(TAG, "Analytics turned OFF");
                    Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
                }
            }

            // Check input value of the e-mail, once the stored value has been bound
            if(preference.getKey().equals("preference_email") && generalPrefFragmentInitialized){
                // Only user edits get here, because the initial bind of the e-mail runs with the
                // flag still false and falls through to return true.
                Boolean checksSuccess = true;

                // Example: text without an @ sign fails the match, shows the alert and is not
                // saved.
                if (!Patterns.EMAIL_ADDRESS.matcher(stringValue).matches()) {
                    LogUtils.LOGD(TAG, "Wrong email entered.");

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(mContext.getResources().getString(R.string.preferences_alert_dialog_invalid_input_headline));
                    builder.setMessage(mContext.getResources().getString(R.string.preferences_alert_dialog_invalid_email_adress_text));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                    // The summary was already set to the rejected text above, so it is put back to
                    // the e-mail that MyAppPreference holds before false stops the save.
                    preference.setSummary(MyAppPreference.getInstance().getEmailAddress());
                    checksSuccess = false;
                }
                return checksSuccess;
            }

            return true;
        }
    };

    /**
     * Tolerates null, since findPreference returns null for a key absent from the loaded XML. It
     * reads the stored value as a boolean for switches (false if unset) and as a string otherwise
     * (empty if unset). It then runs the listener on that value as if it had changed, which fills
     * the summary without saving anything.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        if(preference != null){
            LogUtils.LOGD(TAG, preference.getKey());
            preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

            String defaultValue = "";
            if (preference instanceof SwitchPreference) {
                defaultValue = String.valueOf(PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getBoolean(preference.getKey(), false));
            }
            else defaultValue = PreferenceManager
                    .getDefaultSharedPreferences(preference.getContext())
                    .getString(preference.getKey(), "");
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, defaultValue);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored before super.onCreate so that fragments restored there already find a context for
        // the listener's dialog.
        mContext = this;

        // Start untracked. Fragments set these only once their initial binding is done, restored
        // ones during super.onCreate.
        generalPrefFragmentInitialized = false;
        uiPrefFragmentInitialized = false;

        super.onCreate(savedInstanceState);
        setupActionBar();

        STRING_ENABLED = getResources().getString(R.string.enabled);
        STRING_DISABLED = getResources().getString(R.string.disabled);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Resumes Adobe lifecycle collection, which is paired with the pause in onPause. It then sends
     * every stored setting as context data of the Settings state, after removing the media list,
     * e-mail and password keys from the map.
     */
    @Override
    public void onResume(){
        super.onResume();
        Config.collectLifecycleData(this);

        Map preferences = PreferenceManager.getDefaultSharedPreferences(this).getAll();
        preferences.remove("preference_mediaitems");
        preferences.remove("preference_email");
        preferences.remove("preference_admin_password");

        Analytics.trackState("Settings", preferences);
    }

    @Override
    public void onPause(){
        super.onPause();
        Config.pauseCollectingLifecycleData();
    }

    /**
     * True puts the headers and the chosen fragment side by side; through isXLargeTablet this
     * holds for every screen of normal size or larger.
     */
    @Override
    public boolean onIsMultiPane() {
        return isXLargeTablet(this);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // Each header from R.xml.pref_headers names a fragment to show, and that fragment must
        // pass isValidFragment.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * PreferenceActivity calls this before it instantiates a fragment named in a header or intent;
     * any class not listed here is refused.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {

        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || DataSyncPreferenceFragment.class.getName().equals(fragmentName)
                || UiPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * Sets both tutorial flags in MyAppPreference to false, shows a long toast through the
     * application context and records the click as an analytics action.
     */
    public void resetTutorials(View v){
        MyAppPreference.getInstance().setTutorialPulsatorFileIconSeen(false);
        MyAppPreference.getInstance().setTutorialDone(false);

        Toast.makeText(getApplicationContext(), getResources().getText(R.string.pref_tooltip_resetTutorials), Toast.LENGTH_LONG).show();
        Analytics.trackAction("Settings - Click 'Reset Tutorials'", null);
    }

    /**
     * Hosts the e-mail, admin password, analytics and Spotify settings, and owns
     * generalPrefFragmentInitialized.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {

        @Override
        public void onDestroy() {
            super.onDestroy();

            LogUtils.LOGD(TAG, "onDestroy GeneralPreferenceFragment");

            // Cleared so that the next instance's initial binding sends no tracking actions and
            // skips the e-mail check.
            generalPrefFragmentInitialized = false;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);

            // All four keys are bound before the flag is set, so their initial summary passes are
            // neither tracked nor validated.
            bindPreferenceSummaryToValue(findPreference("preference_email"));
            bindPreferenceSummaryToValue(findPreference("preference_admin_password"));
            bindPreferenceSummaryToValue(findPreference("preference_analytics_tracking"));
            bindPreferenceSummaryToValue(findPreference("preference_spotify_integration"));

            generalPrefFragmentInitialized = true;

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            LogUtils.LOGD("onOptionsItemSelected", String.valueOf(item.getItemId()));

            // The up arrow finishes the whole activity with RESULT_OK instead of returning to the
            // header list; super still runs afterwards.
            if (id == android.R.id.home) {

                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only inflates R.xml.pref_data_sync and binds no summaries, so its preferences get neither
     * summaries nor tracking from the shared listener.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DataSyncPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_data_sync);
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // Handles up the same way as the general fragment.
            if (id == android.R.id.home) {

                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Works like the general fragment for the playback, touch, button and timeout keys, and owns
     * uiPrefFragmentInitialized.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class UiPreferenceFragment extends PreferenceFragment {

        @Override
        public void onDestroy() {
            super.onDestroy();

            LogUtils.LOGD(TAG, "onDestroy UiPreferenceFragment");
            // Cleared for the same reason as in the general fragment's onDestroy.
            uiPrefFragmentInitialized = false;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_ui);
            setHasOptionsMenu(true);

            bindPreferenceSummaryToValue(findPreference("preference_loop_playlist"));
            bindPreferenceSummaryToValue(findPreference("preference_enable_vibrate"));
            bindPreferenceSummaryToValue(findPreference("preference_throttle_touches"));
            bindPreferenceSummaryToValue(findPreference("preference_throttle_touches_delay"));
            bindPreferenceSummaryToValue(findPreference("preference_lock_physical_buttons"));
            bindPreferenceSummaryToValue(findPreference("preference_disable_volume_buttons"));
            bindPreferenceSummaryToValue(findPreference("preference_enable_screenTimeout"));
            bindPreferenceSummaryToValue(findPreference("preference_screenTimeout"));
            bindPreferenceSummaryToValue(findPreference("preference_continue_audio"));
            bindPreferenceSummaryToValue(findPreference("preference_inactivity_music_timeout"));
            bindPreferenceSummaryToValue(findPreference("preference_locked_device_volume"));

            // Set last, so the eleven initial summary passes above are not reported.
            uiPrefFragmentInitialized = true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {

                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
