/*
 * Robolectric tests that enter admin mode through the main screen's four taps and password, then
 * drive the options menu into the settings, the FAQ, the upgrade dialog and the tab editor.
 * Afterwards they check what the main screen and MyAppPreference hold. Robolectric only records
 * activities started for a result, so each test takes the started intent from the shadow, builds
 * the next activity itself and feeds its result back with receiveResult. Shared helpers open a
 * settings header, tap a preference row and answer its dialog, click buttons by their text, and
 * seed saved tabs with albums before launch. AppHost.idle follows each step so posted work has run
 * before any assertion.
 */
package com.sg.lanlelin.tabby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Process;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.sg.lanlelin.tabby.activities.FaqActivity;
import com.sg.lanlelin.tabby.activities.MainActivity;
import com.sg.lanlelin.tabby.activities.SettingsActivity;
import com.sg.lanlelin.tabby.fragments.MediaItemsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Settings, media tabs, FAQ and upgrade, driven from the main screen's
 * menu in admin mode, then the rules they rest on.
 */
@RunWith(HostRunner.class)
public class AdminMenuTest {

    /** A setting changed on its screen reaches the main screen on return. */
    @Test
    public void settingChangedOnItsScreenActsOnReturn() {
        MainActivity main = adminMain();
        menu(main, R.id.option_settings);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // The three headers are used by index throughout: 0 holds the e-mail and password, 1 the
        // playback, volume and lock settings, and 2 the tutorial reset.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        assertEquals(3, settings.getListAdapter().getCount());

        // The row click alone flips a switch, so no text is passed.
        change(openScreen(settings, 1), "preference_show_seekbar", null);
        // The up arrow carries no text, only a content description, hence a different search flag
        // from the other clickText calls.
        clickText(settings.getWindow(), R.string.abc_action_bar_up_description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The settings activity's result code has to be handed back by hand. The main screen sees
        // the change only once this result arrives, which is what the test checks.
        shadowOf(main).receiveResult(started, shadowOf(settings).getResultCode(), null);
        AppHost.idle();
        // Since one flip gives GONE, the seek bar setting must have started out on.
        assertEquals(View.GONE, main.findViewById(R.id.seekBar).getVisibility());
    }

    /** Labels and colours set in the tab editor rebuild the tabs; Save needs a first label. */
    @Test
    public void tabEditorRebuildsTheTabs() {
        // Installed before launch: free users never see the tab editor button, as
        // freeUsersSeeNoTabs checks.
        AppHost.installProApp();
        MainActivity main = adminMain();
        main.findViewById(R.id.button_edit_tab_configuration).performClick();
        AppHost.idle();
        // The editor is a DialogFragment found by its tag; its AlertDialog holds the inputs and
        // the buttons.
        AlertDialog editor = (AlertDialog) ((DialogFragment) main.getFragmentManager()
                .findFragmentByTag("configureMediaTabsDialogFragment")).getDialog();
        EditText first = editor.findViewById(R.id.configure_tabs_input1);
        // With the first label empty, Save is disabled; typing a label in it enables Save again.
        first.setText("");
        assertFalse(editor.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        first.setText("Music");
        ((EditText) editor.findViewById(R.id.configure_tabs_input2)).setText("Stories");
        editor.findViewById(R.id.input2Color).performClick();
        AppHost.idle();
        // Clicking child 2 of the picker view chooses the colour asserted below as
        // R.color.mediaitem_2_border.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ColorPickerView) shadowOf(picker).getView()).getChildAt(2).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        // Tab index 1 is the second tab, the one given the "Stories" label.
        assertEquals("Stories", ((TabLayout) main.findViewById(R.id.tabsss)).getTabAt(1).getText().toString());
        View tab2 = tabStrip(main).getChildAt(1);
        assertEquals(View.VISIBLE, tab2.getVisibility());
        int chosen = main.getResources().getColor(R.color.mediaitem_2_border);
        // A GradientDrawable with the same colour at both stops draws a solid fill in the chosen
        // colour.
        assertArrayEquals(new int[]{chosen, chosen}, ((GradientDrawable) tab2.getBackground()).getColors());
        // The third tab was never given a label, so its strip view is hidden.
        assertEquals(View.GONE, tabStrip(main).getChildAt(2).getVisibility());
    }

    /** Neither back nor a return to the app drops the editor's unsaved labels. */
    @Test
    public void tabEditorKeepsUnsavedEdits() {
        AppHost.installProApp();
        AppHost.skipFirstRun();
        // Admin mode is written straight into the preferences rather than entered by taps, so the
        // launch goes through a controller the test keeps for lifecycle steps.
        AppHost.prefs().edit().putBoolean("preference_admin_mode", true).apply();
        ActivityController<MainActivity> controller = AppHost.launch();
        controller.get().findViewById(R.id.button_edit_tab_configuration).performClick();
        AppHost.idle();
        AlertDialog editor = (AlertDialog) ((DialogFragment) controller.get().getFragmentManager()
                .findFragmentByTag("configureMediaTabsDialogFragment")).getDialog();
        EditText first = editor.findViewById(R.id.configure_tabs_input1);
        first.setText("Songs");
        // Back on the editor dialog must not dismiss it.
        editor.onBackPressed();
        AppHost.idle();
        assertTrue(editor.isShowing());
        // The full pause-to-resume cycle is what leaving for another app and coming back produces.
        controller.pause().stop().restart().start().resume();
        AppHost.idle();
        assertEquals("Songs", first.getText().toString());
    }

    /** Each question shows its answer alone; tapped again, it hides it. */
    @Test
    public void faqShowsOneAnswerAtATime() {
        MainActivity main = adminMain();
        menu(main, R.id.option_faq);
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        View content = faq.getWindow().getDecorView();
        // Each question's view is tagged "layout" plus its number. After each click, all ten
        // answers are checked, 100 assertions in total; a message such as "q3 a5" names the
        // failing pair.
        for (int q = 1; q <= 10; q++) {
            content.findViewWithTag("layout" + q).performClick();
            for (int a = 1; a <= 10; a++) {
                assertEquals("q" + q + " a" + a, a == q ? View.VISIBLE : View.GONE, answer(faq, a));
            }
        }
        // Question 10 is still open from the last round of the loop, so a second tap on it must
        // close it.
        content.findViewWithTag("layout10").performClick();
        assertEquals(View.GONE, answer(faq, 10));
    }

    /** "Upgrade" opens the store for the pro app, "cancel" closes the dialog. */
    @Test
    public void upgradeOpensTheStoreForTheProApp() {
        MainActivity main = adminMain();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.option_upgrade).isEnabled());
        menu(main, R.id.option_upgrade);
        Dialog pro = ShadowDialog.getLatestDialog();
        clickText(pro.getWindow(), R.string.dialog_pro_features_upgrade, View.FIND_VIEWS_WITH_TEXT);
        Intent store = shadowOf(main).getNextStartedActivity();
        // Action and data are joined into one string so a single failure shows both; the store
        // address is the package name with ".pro" appended.
        assertEquals(Intent.ACTION_VIEW + " market://details?id=" + main.getPackageName() + ".pro",
                store.getAction() + " " + store.getDataString());

        // The upgrade click leaves the dialog open, so the same window still holds the cancel
        // button.
        clickText(pro.getWindow(), R.string.cancel, View.FIND_VIEWS_WITH_TEXT);
        assertFalse(pro.isShowing());
    }

    /** Every setting the app reads is written by its settings screen. */
    @Test
    public void everySettingTheAppReadsCanBeChanged() {
        PreferenceFragment ui = settingsScreen(1);
        // Each line reads a setting through the app's own getter, changes its row on screen, and
        // reads it again; a getter that does not follow its key fails with the key as the message.
        MyAppPreference app = MyAppPreference.getInstance();
        changes(ui, "preference_loop_playlist", app::getPreferencePlaylistCanLoop);
        changes(ui, "preference_remember_last_track", app::getPreferenceRememberLastTrack);
        changes(ui, "preference_show_seekbar", app::getPreferenceShowSeekbar);
        changes(ui, "preference_show_volume_buttons", app::getPreferenceShowVolumeButtons);
        changes(ui, "preference_enable_vibrate", app::getPreferenceIsVibrateEnabled);
        changes(ui, "preference_throttle_touches", app::getPreferenceThrottleTouches);
        changes(ui, "preference_throttle_touches_delay", app::getPreferencesKeyThrottleTouchesDelay);
        changes(ui, "preference_lock_physical_buttons", app::getPreferenceIsPhysicalButtonsLocked);
        changes(ui, "preference_disable_volume_buttons", app::getPreferenceLockVolumeButtons);
        changes(ui, "preference_locked_device_volume", app::getPreferenceLockedVolume);
        changes(ui, "preference_enable_screenTimeout", app::getPreferenceEnableScreenTimeout);
        changes(ui, "preference_screenTimeout", app::getPreferenceScreenTimeout);
        changes(ui, "preference_continue_audio", app::getPreferenceContinueAudioOnDisplayTimeout);
        changes(ui, "preference_inactivity_music_timeout", app::getPreferenceInactivtyMusicTimeout);
    }

    /** An invalid e-mail is refused with its dialog and the old one kept; a valid one is stored. */
    @Test
    public void invalidEmailIsRefused() {
        PreferenceFragment general = settingsScreen(0);
        // The e-mail row is an EditTextPreference, so change types this text and presses OK.
        change(general, "preference_email", "not-an-address");
        assertEquals(general.getString(R.string.preferences_alert_dialog_invalid_input_headline),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The address stored before the test survives the refused entry.
        assertEquals("parent@example.com", MyAppPreference.getInstance().getEmailAddress());

        change(general, "preference_email", "new@example.com");
        assertEquals("new@example.com", MyAppPreference.getInstance().getEmailAddress());
    }

    /** The password is never shown; opening or rotating the screen checks no e-mail, entering one does. */
    @Test
    public void generalScreenHidesPasswordAndChecksOnlyEnteredEmails() {
        MainActivity main = adminMain();
        // With no e-mail stored, any check run on opening or rotating the screen would raise the
        // invalid-input dialog.
        AppHost.prefs().edit().remove("preference_email").apply();
        menu(main, R.id.option_settings);
        // Earlier dialogs, such as the admin password one, are cleared so getLatestAlertDialog can
        // only report dialogs shown by the settings screen.
        ShadowAlertDialog.reset();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        PreferenceFragment general = openScreen(settings.get(), 0);
        assertNotEquals("secret", general.findPreference("preference_admin_password").getSummary());

        // Recreating stands for a rotation; the null below shows no e-mail check ran on it.
        settings.recreate();
        AppHost.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        change(openScreen(settings.get(), 0), "preference_email", "not-an-address");
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        // settings.get() now returns the recreated activity, so the refusal must be tied to the
        // live instance, not to the destroyed one.
        assertSame(settings.get(), ((ContextWrapper) refused.getContext()).getBaseContext());
        assertTrue(refused.isShowing());
    }

    @Test
    public void resetTutorialsClearsBothFlags() {
        // The tutorial-done flag is already set before launch; the pulsator flag is set here so
        // that clearing both can be observed.
        PreferenceFragment sync = settingsScreen(2);
        MyAppPreference.getInstance().setTutorialPulsatorFileIconSeen(true);
        // getView builds the row for the list, and its first child is the view that carries the
        // reset click.
        Preference reset = sync.findPreference("preference_reset_tutorials");
        ((ViewGroup) reset.getView(null, sync.getView().findViewById(android.R.id.list))).getChildAt(0).performClick();

        assertFalse(MyAppPreference.getInstance().getTutorialDone());
        assertFalse(MyAppPreference.getInstance().getTutorialPulsatorFileIconSeen());
        assertEquals(sync.getString(R.string.pref_tooltip_resetTutorials), ShadowToast.getTextOfLatestToast());
    }

    /** On return from the settings the permissions they need are asked for; refused ones reset theirs. */
    @Test
    public void returnFromSettingsAsksForPermissionsAndResetsRefusedSettings() {
        // App ops are set to MODE_ERRORED so the check for writing system settings fails.
        MainActivity main = adminMain();
        // the user has not let this app write the system settings
        shadowOf((AppOpsManager) main.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), main.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Each of these three settings depends on a permission; the screen timeout needs
        // WRITE_SETTINGS and the button lock needs SYSTEM_ALERT_WINDOW, as the toasts below show.
        AppHost.prefs().edit().putBoolean("preference_enable_screenTimeout", true)
                .putBoolean("preference_lock_physical_buttons", true)
                .putBoolean("preference_enable_vibrate", true).apply();
        menu(main, R.id.option_settings);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        AppHost.idle();

        // VIBRATE is the only runtime permission asked for; the other two go through their
        // settings screens.
        assertArrayEquals(new String[]{Manifest.permission.VIBRATE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // Pressing OK on each explanation dialog still showing starts the settings screen for its
        // permission.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                clickText(dialog.getWindow(), R.string.ok, View.FIND_VIEWS_WITH_TEXT);
            }
        }
        Set<String> asked = new HashSet<>();
        // The loop drains every started-for-result intent. Only those whose data is "package:"
        // plus this package are special-permission screens; each is answered with RESULT_CANCELED,
        // as a refusal.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (("package:" + main.getPackageName()).equals(next.intent.getDataString())) {
                asked.add(next.intent.getAction());
                shadowOf(main).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
            }
        }
        assertEquals(Set.of("android.settings.action.MANAGE_WRITE_SETTINGS",
                "android.settings.action.MANAGE_OVERLAY_PERMISSION"), asked);
        // Each refused permission switches its setting off and shows a toast naming the permission
        // and the setting's title.
        assertFalse(MyAppPreference.getInstance().getPreferenceEnableScreenTimeout());
        assertFalse(MyAppPreference.getInstance().getPreferenceIsPhysicalButtonsLocked());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.permission_not_given_disabling_x,
                "WRITE_SETTINGS", main.getString(R.string.pref_title_enable_screenTimeout))));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.permission_not_given_disabling_x,
                "SYSTEM_ALERT_WINDOW", main.getString(R.string.pref_title_lock_physical_buttons))));
    }

    @Test
    public void freeUsersSeeNoTabs() {
        // A tab and an album saved for a free user still leave the tab bar and its edit button
        // hidden.
        savedTab(2, "Stories", -1, "Fairy_Tales");
        MainActivity main = adminMain();
        assertEquals(View.GONE, main.findViewById(R.id.button_edit_tab_configuration).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tabsss).getVisibility());
    }

    /**
     * Tabs are styled in their colours, the selected one (tapped or swiped to) active and the
     * others lighter; a tab without label is hidden; the selected tab shows its own albums, and a
     * new album goes there.
     */
    @Test
    public void tabsAreStyledHiddenAndKeepTheirAlbums() {
        AppHost.installProApp();
        // The colours are arbitrary opaque values, used only to match the tab backgrounds.
        int red = 0xFF993322, blue = 0xFF224499;
        // Tabs are numbered from 1 while strip children count from 0, so tabs 1 and 3 are children
        // 0 and 2. Tab 2 has no label and is hidden.
        savedTab(1, "Music", red, "Songs");
        savedTab(3, "Stories", blue, "Fairy_Tales");
        MainActivity main = adminMain();

        ViewGroup strip = tabStrip(main);
        assertEquals(View.GONE, strip.getChildAt(1).getVisibility());
        // Every named tab takes room on the strip
        assertTrue(strip.getChildAt(0).getWidth() > 0);
        assertTrue(strip.getChildAt(2).getWidth() > 0);
        // Selecting tab 3 shows it in its full colour and the others in a colour made lighter by
        // MediaItemsFragment.manipulateColor.
        strip.getChildAt(2).performClick();
        AppHost.idle();
        assertArrayEquals(new int[]{blue, blue}, ((GradientDrawable) strip.getChildAt(2).getBackground()).getColors());
        int lighter = MediaItemsFragment.manipulateColor(red, 1.15f);
        assertArrayEquals(new int[]{lighter, lighter}, ((GradientDrawable) strip.getChildAt(0).getBackground()).getColors());
        // The saved folder name "Fairy_Tales" is shown with a space for the underscore.
        assertEquals("Fairy Tales", ((TextView) main.findViewById(R.id.drag_list_view3).findViewById(R.id.textView)).getText().toString());
        // A swipe restyles the tabs as well
        ViewPager pager = main.findViewById(R.id.container);
        pager.setCurrentItem(0);
        assertArrayEquals(new int[]{red, red}, ((GradientDrawable) strip.getChildAt(0).getBackground()).getColors());
        // The pager returns to tab 3 so the album added next lands there.
        pager.setCurrentItem(2);

        main.findViewById(R.id.fab).performClick();
        AppHost.idle();
        MediaItem added = new MediaItem();
        added.folderName = "Bedtime";
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("mediaItem", added));
        // Tab 3 now holds the seeded album plus "Bedtime", while tab 1 keeps its single album.
        assertEquals(2, MyAppPreference.getInstance().getMediaItems(3).size());
        assertEquals(1, MyAppPreference.getInstance().getMediaItems(1).size());
    }

    /** Without a store app the web address opens; for pro the upgrade item is disabled. */
    @Test
    public void upgradeFallsBackToTheWebAndIsDisabledForPro() {
        MainActivity main = adminMain();
        // With checkActivities on, a start whose intent resolves to no activity throws. Only an
        // https browser is registered, so the market intent fails and the web address is opened
        // instead.
        shadowOf(AppHost.app()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, web);
        menu(main, R.id.option_upgrade);
        clickText(ShadowDialog.getLatestDialog().getWindow(), R.string.dialog_pro_features_upgrade, View.FIND_VIEWS_WITH_TEXT);
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName() + ".pro",
                shadowOf(main).getNextStartedActivity().getDataString());

        AppHost.installProApp();
        // The upgrade item's enabled state is read when the menu is rebuilt, so the menu is
        // invalidated after the pro app is installed.
        main.invalidateOptionsMenu();
        AppHost.idle();
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.option_upgrade).isEnabled());
    }

    /** A returning user's main screen, in admin mode entered as the parent does. */
    private static MainActivity adminMain() {
        // skipFirstRun is called first, so no setup is needed from the caller; each call launches
        // a new main activity.
        AppHost.skipFirstRun();
        MainActivity main = AppHost.launch().get();
        // Four taps on the parents' view open the password dialog; "secret" has to match the
        // stored admin password, as the other tests here also assume after skipFirstRun.
        for (int i = 0; i < 4; i++) {
            main.findViewById(R.id.pulsator1text).performClick();
        }
        AppHost.idle();
        AlertDialog password = (AlertDialog) ((DialogFragment) main.getFragmentManager()
                .findFragmentByTag("AdminPasswordDialog")).getDialog();
        ((EditText) password.findViewById(R.id.dialog_admin_password)).setText("secret");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        return main;
    }

    private static void menu(MainActivity main, int id) {
        // The item is taken from the shadow's options menu and passed straight to the handler; an
        // id missing from the menu would pass null.
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(id));
        AppHost.idle();
    }

    private static PreferenceFragment settingsScreen(int header) {
        MainActivity main = adminMain();
        menu(main, R.id.option_settings);
        // The settings activity is built from the intent the main screen itself started, so it
        // gets the same extras.
        return openScreen(Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get(), header);
    }

    /** Taps a header and returns the screen it shows. */
    private static PreferenceFragment openScreen(SettingsActivity settings, int header) {
        // performItemClick opens the header; the loop then keeps the last PreferenceFragment
        // listed, which is the one just shown, and null is returned if there is none.
        shadowOf(settings.getListView()).performItemClick(header);
        AppHost.idle();
        PreferenceFragment shown = null;
        for (android.app.Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) {
                shown = (PreferenceFragment) fragment;
            }
        }
        return shown;
    }

    private static void changes(PreferenceFragment screen, String key, Supplier<Object> reader) {
        Object before = reader.get();
        change(screen, key, null);
        // The key is the failure message, so a failing setting names itself.
        assertNotEquals(key, before, reader.get());
    }

    /** Taps a setting's row: a switch flips, a list takes another entry, a text is typed. */
    private static void change(PreferenceFragment screen, String key, String text) {
        Preference preference = screen.findPreference(key);
        ListView list = screen.getView().findViewById(android.R.id.list);
        ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        // The row is found by identity in the root adapter, because category rows shift positions
        // away from the order of the preferences.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        AppHost.idle();
        // For a switch the row click has already flipped it. A ListPreference picks entry 1 if the
        // current value is entry 0, else entry 0, so the value always changes; for example, 2
        // becomes 0, and no value (-1) becomes 0.
        if (preference instanceof ListPreference) {
            ListPreference choice = (ListPreference) preference;
            // An EditTextPreference instead gets the text typed and its OK button pressed.
            shadowOf((AlertDialog) choice.getDialog()).clickOnItem(choice.findIndexOfValue(choice.getValue()) == 0 ? 1 : 0);
        } else if (preference instanceof EditTextPreference) {
            ((EditTextPreference) preference).getEditText().setText(text);
            ((AlertDialog) ((EditTextPreference) preference).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        AppHost.idle();
    }

    /** Taps the button with this text (or content description). */
    private static void clickText(Window window, int text, int flags) {
        // FIND_VIEWS_WITH_TEXT matches text that contains the string, ignoring case. Only buttons
        // among the matches are clicked, so a label with the same wording is skipped, while every
        // matching button is pressed.
        ArrayList<View> found = new ArrayList<>();
        window.getDecorView().findViewsWithText(found, window.getContext().getString(text), flags);
        for (View view : found) {
            if (view instanceof Button || view instanceof ImageButton) {
                view.performClick();
            }
        }
        AppHost.idle();
    }

    private static int answer(FaqActivity faq, int number) {
        // Answers are looked up by a resource id named "layout" plus the number, while the
        // questions are found by tag.
        return faq.findViewById(faq.getResources().getIdentifier("layout" + number, "id", faq.getPackageName())).getVisibility();
    }

    private static ViewGroup tabStrip(MainActivity main) {
        // The TabLayout's first child is the strip holding one view per tab, in tab order.
        return (ViewGroup) ((TabLayout) main.findViewById(R.id.tabsss)).getChildAt(0);
    }

    /** A tab labelled and coloured, with an album saved in it by an earlier run. */
    private static void savedTab(int tab, String label, int color, String album) {
        // No activity exists yet, so the context is set to the application before the preference
        // calls.
        MainActivity.mContext = AppHost.app();
        MyAppPreference.getInstance().setMediaTabLabel(tab, label);
        MyAppPreference.getInstance().setMediaTabColor(tab, color);
        // Saved data is loaded before the album is added, so earlier tabs are kept, and then saved
        // so the activity launched afterwards loads it.
        MyAppPreference.getInstance().loadMediaItemsData(AppHost.app());
        MediaItem item = new MediaItem();
        item.folderName = album;
        MyAppPreference.getInstance().getMediaItems(tab).add(item);
        MyAppPreference.getInstance().saveMediaItemsData(AppHost.app());
    }
}
