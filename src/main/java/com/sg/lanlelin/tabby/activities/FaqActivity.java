/*
 * Shows the FAQ screen as an accordion of text views with ids layout1 through layout10, of which
 * at most one is visible at a time. A click handler reads the id name from the clicked view's tag,
 * hides every entry, and then shows the chosen one unless it was already open, in which case it
 * closes. Resume and pause start and stop analytics lifecycle collection.
 */
package com.sg.lanlelin.tabby.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.sg.lanlelin.tabby.R;

public class FaqActivity extends AppCompatActivity {

    public Context mContext = null;
    FragmentManager fragmentManager = this.getSupportFragmentManager();

    /**
     * Holds the id name of the open entry, or an empty string when every entry is closed.
     */
    String activeLayoutId = "";
    AppCompatTextView activeLayout;
    /**
     * Every id from layout1 up to layoutN must exist in activity_faq, or the lookup in hideLayouts
     * returns null and setVisibility throws.
     */
    int accordionEntries = 10;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        mContext = this;

        hideLayouts();

    }

    @Override
    public void onBackPressed() {
        // Going back returns RESULT_CANCELED to the calling activity.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Adobe Analytics
        Config.collectLifecycleData(this);
        Analytics.trackState("FAQ", null);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Adobe Analytics
        Config.pauseCollectingLifecycleData();
    }

    public void handleAccordionClick(View view) {

        // Example: a tag of "layout3" resolves to R.id.layout3. The first tap opens that entry,
        // and a second tap matches activeLayoutId, so everything stays hidden and the open state
        // is cleared.
        String layoutId = String.valueOf(view.getTag());
        hideLayouts();

        int resID = getResources().getIdentifier(layoutId, "id", getPackageName());
        if (!activeLayoutId.equals(layoutId)) {
            activeLayout = (AppCompatTextView) findViewById(resID);
            activeLayout.setVisibility(View.VISIBLE);
            activeLayoutId = layoutId;
        } else {
            activeLayoutId = "";
        }
    }

    private void hideLayouts() {

        for (int i = 0; i < accordionEntries; i++) {

            int j = i + 1;
            // This local variable hides the field of the same name, so the open-entry state is not
            // changed here.
            String activeLayoutId = "layout" + j;
            int resID = getResources().getIdentifier(activeLayoutId, "id", getPackageName());
            AppCompatTextView activeTextView = (AppCompatTextView) findViewById(resID);
            activeTextView.setVisibility(View.GONE);

        }

    }

}
