package com.sg.lanlelin.tabby.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sg.lanlelin.tabby.MyAppPreference;
import com.sg.lanlelin.tabby.fragments.MediaItemsTabContainerFragment;
import com.sg.lanlelin.tabby.utils.LogUtils;

/**
 * A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Logging tag.
     */
    private String TAG = SectionsPagerAdapter.class.getSimpleName();

    public SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
     }

    /**
     * Passes straight to the superclass, which brings back the pages' saved fragment state; this
     * only adds a log line.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
        LogUtils.LOGD(TAG, "restoreState");
    }

    /**
     * Positions are 0-based, while tab numbers are 1-based: position 0 creates tab 1.
     */
    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        return MediaItemsTabContainerFragment.newInstance(position + 1);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Uses the same 1-based numbering as getItem, so each page's title matches its fragment.
        return MyAppPreference.getInstance().getMediaTabLabel(position + 1);
    }

    /**
     * Fixed at five pages, covering positions 0 to 4 and tabs 1 to 5.
     */
    @Override
    public int getCount() {
        // Show 5 total pages.
        return 5;
    }

}
