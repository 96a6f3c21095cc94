/*
 * Runs a three-slide tutorial on AppIntro2 and reports how the user left it. The action bar and
 * status bar are hidden, and the progress button is enabled. Skip and Done each log an analytics
 * action and then finish with RESULT_OK and a boolean extra, "skipPressed" or "donePressed", so
 * the launching activity can tell the two apart. Resume and pause start and stop analytics
 * lifecycle collection.
 */
package com.sg.lanlelin.tabby.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.github.paolorotolo.appintro.AppIntro2;
import com.sg.lanlelin.tabby.fragments.Tutorial1;
import com.sg.lanlelin.tabby.fragments.Tutorial2;
import com.sg.lanlelin.tabby.fragments.Tutorial3;
import com.sg.lanlelin.tabby.utils.LogUtils;

public class Introduction extends AppIntro2 {

    String TAG = "Introduction";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null when the theme has no action bar, so the hide is
        // guarded.
        if (actionBar != null) {
            actionBar.hide();
        }

        // Slides are shown in the order they are added.
        addSlide(new Tutorial1());
        addSlide(new Tutorial2());
        addSlide(new Tutorial3());

        showStatusBar(false);
        setProgressButtonEnabled(true);

    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);

        LogUtils.LOGD(TAG, "onSkipPressed");
        Analytics.trackAction("Tutorial - Click 'Skip'", null);

        // Only one of the two keys is ever set, so a caller reading the other key from the extras
        // gets the Bundle default of false.
        Bundle conData = new Bundle();
        conData.putBoolean("skipPressed", true);
        Intent intent = new Intent();
        intent.putExtras(conData);
        // The result must be set before finish so it reaches the launching activity.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        LogUtils.LOGD(TAG, "onDonePressed");
        Analytics.trackAction("Tutorial - Click 'Done'", null);

        Bundle conData = new Bundle();
        conData.putBoolean("donePressed", true);
        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);

        // Only logs the change; it adds no behaviour to the library's own slide handling.
        LogUtils.LOGD(TAG, "onSlideChanged");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Adobe Analytics
        Config.collectLifecycleData(this);
        // The state "Introduction" is tracked again each time the screen resumes, not only on the
        // first launch.
        Analytics.trackState("Introduction", null);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Adobe Analytics
        Config.pauseCollectingLifecycleData();
    }

}
