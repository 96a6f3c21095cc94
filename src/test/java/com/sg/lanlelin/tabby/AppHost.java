package com.sg.lanlelin.tabby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sg.lanlelin.tabby.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the app's host for tests and the start program: starts the launcher activity of the
 * manifest and binds MusicService for real, as Android would.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A returning user: tutorial done, admin password "secret" and e-mail set.
     */
    public static void skipFirstRun() {
        prefs().edit().putBoolean("preference_tutorial_done", true)
                .putString("preference_admin_password", "secret")
                .putString("preference_email", "parent@example.com").apply();
    }

    /**
     * Installs the pro app next to this one, which is what the purchase check looks for. Test
     * code only.
     */
    public static void installProApp() {
        PackageInfo pro = new PackageInfo();
        pro.packageName = app().getPackageName() + ".pro";
        shadowOf(app().getPackageManager()).installPackage(pro);
    }

    /**
     * The service a bindService call of the app gets: created by Robolectric, its binder handed
     * to the caller.
     */
    public static MusicService bindMusicService() {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MusicService.class), service.onBind(new Intent(app(), MusicService.class)));
        return service;
    }

    /**
     * Resolves the launcher intent and starts that activity through its whole start-up.
     */
    public static ActivityController<MainActivity> launch() {
        bindMusicService();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller;
    }
}
