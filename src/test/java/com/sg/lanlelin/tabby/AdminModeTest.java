/*
 * Robolectric tests of the first-run tutorial and admin set-up dialog, of entering admin mode by
 * four taps on the parents' view plus the password, and of leaving admin mode and the app. Dialogs
 * are DialogFragments looked up by tag on the main activity's fragment manager: a null lookup
 * means the dialog is gone, and a different instance means it was shown anew. Static helpers type
 * into dialogs, press their buttons, run the tutorial and advance the main looper's clock. Effects
 * that come after a delay, such as the action bar, are checked only after pass has moved that
 * clock.
 */
package com.sg.lanlelin.tabby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.sg.lanlelin.tabby.activities.Introduction;
import com.sg.lanlelin.tabby.activities.MainActivity;
import com.sg.lanlelin.tabby.fragments.PlayerControlsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * First-run set-up, entering admin mode with the parental taps and password,
 * leaving admin mode and the app; then the rules they rest on.
 */
@RunWith(HostRunner.class)
public class AdminModeTest {

    private static final String SET_UP = "SetAdminPasswordDialog";
    private static final String ASK = "AdminPasswordDialog";

    @Test
    public void firstRunTutorialThenSetUpTurnsAdminModeOn() {
        // Without skipFirstRun the launch starts the tutorial, which tutorial runs to the end.
        MainActivity main = AppHost.launch().get();
        Introduction intro = tutorial(main, R.id.next, R.id.next, R.id.done);
        // The two next presses and done match the tutorial's three pages.
        assertEquals(3, ((ViewPager) intro.findViewById(R.id.view_pager)).getAdapter().getCount());

        DialogFragment setUp = dialog(main, SET_UP);
        type(setUp, R.id.dialog_admin_first_time_password, "1234");
        type(setUp, R.id.dialog_admin_first_time_email, "mum@example.com");
        press(setUp, DialogInterface.BUTTON_POSITIVE);

        assertEquals("1234", AppHost.prefs().getString("preference_admin_password", null));
        assertEquals("mum@example.com", AppHost.prefs().getString("preference_email", null));
        assertTrue(MyAppPreference.getInstance().isAdminMode());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
        // The action bar appears only after a delay, hence the clock is moved on 1000 ms first.
        pass(1000);
        assertTrue(main.getSupportActionBar().isShowing());
    }

    @Test
    public void fourTapsAndTheRightPasswordEnterAdminMode() {
        AppHost.skipFirstRun();
        AppHost.prefs().edit().putBoolean("preference_lock_physical_buttons", true).apply();
        // With overlays allowed, the button lock shows one overlay in child mode.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = AppHost.launch().get();
        assertEquals(1, ChildLockTest.overlays());
        tapParents(main, 4);
        DialogFragment ask = dialog(main, ASK);
        type(ask, R.id.dialog_admin_password, "secret");
        press(ask, DialogInterface.BUTTON_POSITIVE);

        assertTrue(MyAppPreference.getInstance().isAdminMode());
        // Entering admin mode removes the lock overlay.
        assertEquals(0, ChildLockTest.overlays());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.pulsator2).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
        // The pro-features dialog does not appear at once; it shows only after 2000 ms have
        // passed.
        assertNull(dialog(main, "ShowProFeaturesDialogFragment"));
        pass(2000);
        assertTrue(main.getSupportActionBar().isShowing());
        assertNotNull(dialog(main, "ShowProFeaturesDialogFragment"));
    }

    @Test
    public void leavingAdminModeLocksButtonsAgainAndExitGoesHome() {
        AppHost.skipFirstRun();
        AppHost.prefs().edit().putBoolean("preference_admin_mode", true)
                .putBoolean("preference_lock_physical_buttons", true).apply();
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = AppHost.launch().get();
        // Starting in admin mode adds no overlay even with the lock setting on.
        assertEquals(0, ChildLockTest.overlays());

        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.option_leave_admin_mode));
        // Hiding the action bar and restoring the overlay happen after a delay, so the clock moves
        // first.
        pass(1000);
        assertFalse(MyAppPreference.getInstance().isAdminMode());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.fab).getVisibility());
        assertFalse(main.getSupportActionBar().isShowing());
        assertEquals(1, ChildLockTest.overlays());
        assertEquals(main.getString(R.string.disable_home_button), ShadowToast.getTextOfLatestToast());

        // Leaving the app starts the launcher's home intent rather than finishing the activity.
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.option_leave_app));
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * Cancelling the set-up dialog while the password or e-mail is missing shows it again; once the
     * tutorial was done, seeing it again does not ask for them.
     */
    @Test
    public void setUpDialogComesBackUntilPasswordAndEmailAreGiven() {
        MainActivity main = AppHost.launch().get();
        tutorial(main, R.id.skip);

        DialogFragment first = dialog(main, SET_UP);
        // A cancel with nothing entered shows the toast and a new set-up dialog instance.
        press(first, DialogInterface.BUTTON_NEGATIVE);
        String required = main.getString(R.string.toast_password_required);
        assertEquals(required, ShadowToast.getTextOfLatestToast());
        DialogFragment second = dialog(main, SET_UP);
        assertNotSame(first, second);
        type(second, R.id.dialog_admin_first_time_password, "1234");
        ShadowToast.reset();
        // A password alone is not enough: cancelling with no e-mail brings the dialog back again.
        second.getDialog().cancel();
        AppHost.idle();
        assertEquals(required, ShadowToast.getTextOfLatestToast());
        DialogFragment third = dialog(main, SET_UP);
        assertNotSame(second, third);

        type(third, R.id.dialog_admin_first_time_password, "1234");
        type(third, R.id.dialog_admin_first_time_email, "mum@example.com");
        press(third, DialogInterface.BUTTON_POSITIVE);
        assertNull(dialog(main, SET_UP));
        // The e-mail emptied in the settings; the tutorial seen again from the menu
        AppHost.prefs().edit().remove("preference_email").apply();
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.option_show_tutorial));
        tutorial(main, R.id.skip);
        assertNull(dialog(main, SET_UP));
    }

    /**
     * A wrong password brings a fresh dialog, with the buttons free, and no admin mode; cancelling
     * keeps child mode and locks the buttons again.
     */
    @Test
    public void wrongPasswordAsksAgainAndCancelKeepsChildMode() {
        AppHost.skipFirstRun();
        AppHost.prefs().edit().putBoolean("preference_lock_physical_buttons", true).apply();
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = AppHost.launch().get();
        tapParents(main, 4);
        DialogFragment first = dialog(main, ASK);
        // "Secret" differs only in case from the stored password, and it still counts as wrong.
        type(first, R.id.dialog_admin_password, "Secret");
        press(first, DialogInterface.BUTTON_POSITIVE);

        DialogFragment again = dialog(main, ASK);
        assertNotSame(first, again);
        assertTrue(again.getDialog().isShowing());
        assertFalse(MyAppPreference.getInstance().isAdminMode());
        // The buttons stay free while the parent types again
        assertEquals(0, ChildLockTest.overlays());
        press(again, DialogInterface.BUTTON_NEGATIVE);
        assertNull(dialog(main, ASK));
        assertFalse(MyAppPreference.getInstance().isAdminMode());
        // Cancelling restores the single lock overlay.
        assertEquals(1, ChildLockTest.overlays());
    }

    /**
     * Four taps open the password dialog only inside the 15 s that start with the first tap.
     */
    @Test
    public void fourTapsCountOnlyWithinFifteenSeconds() throws Exception {
        AppHost.skipFirstRun();
        MainActivity main = AppHost.launch().get();
        ManualTimer clock = new ManualTimer();
        Field timer = PlayerControlsFragment.class.getDeclaredField("adminButtonTabTimer");
        timer.setAccessible(true);
        // Reflection puts a ManualTimer in place of the fragment's timer, so the 15 s reset runs
        // only when the test calls elapse.
        timer.set(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_playercontrols), clock);

        // Three taps, then the reset, then three more taps give a count of three, which opens no
        // dialog; the fourth tap makes four and opens it.
        tapParents(main, 3);
        clock.elapse();
        tapParents(main, 3);
        assertNull(dialog(main, ASK));
        tapParents(main, 1);
        assertNotNull(dialog(main, ASK));
    }

    /** Stands in for the fragment's timer: its tasks run when the test lets their time pass. */
    static class ManualTimer extends Timer {
        final List<TimerTask> tasks = new ArrayList<>();

        @Override
        public void schedule(TimerTask task, long delay) {
            // Every scheduled delay must be 15000 ms, so a changed window fails here.
            assertEquals(15000, delay);
            tasks.add(task);
        }

        /**
         * All pending tasks run and are then cleared, so each runs once.
         */
        void elapse() {
            for (TimerTask task : tasks) {
                task.run();
            }
            tasks.clear();
        }
    }

    /**
     * All taps go in before idling, so they count as one quick series.
     */
    static void tapParents(MainActivity main, int taps) {
        for (int i = 0; i < taps; i++) {
            main.findViewById(R.id.pulsator1text).performClick();
        }
        AppHost.idle();
    }

    /** Runs the tutorial the main screen started: its buttons pressed, its result fed back. */
    static Introduction tutorial(MainActivity main, int... buttons) {
        // The intent is consumed from the shadow, so each call takes the next activity the main
        // screen started for a result.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        Introduction intro = Robolectric.buildActivity(Introduction.class, started).setup().get();
        for (int button : buttons) {
            intro.findViewById(button).performClick();
            AppHost.idle();
        }
        // The tutorial must have finished by itself after its buttons were pressed; its result is
        // then passed back by hand.
        assertTrue(intro.isFinishing());
        shadowOf(main).receiveResult(started, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());
        AppHost.idle();
        return intro;
    }

    /**
     * The lookup uses the platform fragment manager, not the support one.
     */
    static DialogFragment dialog(MainActivity main, String tag) {
        return (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The text is set on the dialog's own view, so the dialog must already be shown.
     */
    static void type(DialogFragment dialog, int id, String text) {
        ((EditText) dialog.getDialog().findViewById(id)).setText(text);
    }

    /**
     * The pressed button's work is posted, so the looper is idled.
     */
    static void press(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        AppHost.idle();
    }

    /**
     * idleFor advances the main looper's clock and runs each task that falls due within it.
     */
    static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
