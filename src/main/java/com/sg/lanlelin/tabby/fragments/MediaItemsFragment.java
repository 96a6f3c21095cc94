/*
 * Hosts the tabbed media-item pager, whose pages come from SectionsPagerAdapter, and styles each
 * tab from per-tab colours and labels in the MyAppPreference singleton. onCreateView decides tab
 * and edit-button visibility from pro and admin mode and restores the saved tab. It then binds
 * TabLayout to the ViewPager and hides tabs whose label is empty. Changing page stores the new tab
 * id, which is 1-based while pager positions are 0-based. It redraws every tab background, using
 * setStyles for the selected tab and the lightened setInactiveStyle for the others.
 */
package com.sg.lanlelin.tabby.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.sg.lanlelin.tabby.MyAppPreference;
import com.sg.lanlelin.tabby.R;
import com.sg.lanlelin.tabby.adapters.SectionsPagerAdapter;
import com.sg.lanlelin.tabby.interfaces.SpotifyCommunicator;
import com.sg.lanlelin.tabby.utils.LogUtils;

import java.util.ArrayList;

public class MediaItemsFragment extends Fragment implements SpotifyCommunicator {

    private String TAG = "MediaItemsFragment";

    /**
     * Marker interface the host activity must implement; it declares no methods, so mCallback is
     * only checked at attach time.
     */
    public static interface onParamsChangedListener {


    }

    onParamsChangedListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (onParamsChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onParamsChangedListener");
        }
    }

    private Context mContext;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private ArrayList mediaItems = new ArrayList<>();
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ImageButton editTabsConfiguration;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.LOGD(TAG, "onSaveInstanceState: ");


    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.LOGD(TAG, "onResume: ");
    }

    /**
     * Reads "mediaItemsList" from the arguments, although the pager pages built here do not use
     * it.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        mContext = getActivity().getBaseContext();
        Bundle args = getArguments();
        if (args != null) {
            mediaItems = (ArrayList) args.getSerializable("mediaItemsList");
        }

        View v = inflater.inflate(R.layout.fragment_media_items, container, false);
        mViewPager = (ViewPager) v.findViewById(R.id.container);
        mTabLayout = (TabLayout) v.findViewById(R.id.tabsss);
        editTabsConfiguration = (ImageButton) v.findViewById(R.id.button_edit_tab_configuration);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getActivity().getSupportFragmentManager());
        // The edit button shows only in admin mode, and non-pro users lose both it and the tab
        // bar, so non-pro users see only the first page.
        editTabsConfiguration.setVisibility(
                (MyAppPreference.getInstance().isAdminMode() ? View.VISIBLE : View.GONE));
        if (!MyAppPreference.getInstance().isPro()) {
            editTabsConfiguration.setVisibility(View.GONE);
            mTabLayout.setVisibility(View.GONE);
        }

        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Pager position 0 is stored as tab id 1; the restore below subtracts 1 to map
                // back.
                MyAppPreference.getInstance().setCurrentTabId(position + 1);

                // Apply the active style to all tabs, then the inactive style to the unselected ones
                LinearLayout tabStrip = ((LinearLayout) mTabLayout.getChildAt(0));
                for (int i = 0; i < tabStrip.getChildCount(); i++) {
                    ((LinearLayout) tabStrip.getChildAt(i)).setBackgroundDrawable(
                            setStyles(MyAppPreference.getInstance().getMediaTabColor(i + 1),
                                    MyAppPreference.getInstance().getMediaTabColor(i + 1)));
                }
                // Overwrites every unselected tab, so only the tab at position keeps the active
                // gradient from the first loop.
                for (int i = 0; i < tabStrip.getChildCount(); i++) {
                    if (i != position) {
                        ((LinearLayout) tabStrip.getChildAt(i)).setBackgroundDrawable(
                                setInactiveStyle(MyAppPreference.getInstance().getMediaTabColor((i+1)),
                                        MyAppPreference.getInstance().getMediaTabColor((i+1))));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        if (MyAppPreference.getInstance().isPro()) {
            // A stored tab id of 3 restores pager position 2.
            mViewPager.setCurrentItem(MyAppPreference.getInstance().getCurrentTabId() - 1);

            // With at most one tab, and outside admin mode, the tab bar is hidden and the pager
            // background is set to transparent colour 0.
            if ((MyAppPreference.getInstance().getTabsCount() <= 1) && !MyAppPreference.getInstance().isAdminMode()) {
                mViewPager.setBackgroundColor(0);
                mTabLayout.setVisibility(View.GONE);

                if (MyAppPreference.getInstance().isAdminMode()) {
                    mTabLayout.setVisibility(View.VISIBLE);
                }
            } else {
                mViewPager.setBackgroundResource(R.drawable.shape_mediaitemscontainer);
                mTabLayout.setVisibility(View.VISIBLE);
            }
        } else {
            mViewPager.setCurrentItem(0);
        }

        mTabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.accent));
        mTabLayout.setSelectedTabIndicatorHeight(6);

        // Give the TabLayout the ViewPager
        mTabLayout.setupWithViewPager(mViewPager);

        // Child 0 of the TabLayout is cast to the LinearLayout holding one view per tab; tab views
        // are styled through it by index.
        LinearLayout tabStrip = ((LinearLayout) mTabLayout.getChildAt(0));
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            // A tab with an empty label is hidden rather than removed, so indices still line up
            // with tab ids.
            if (!TextUtils.isEmpty(MyAppPreference.getInstance().getMediaTabLabel(i + 1))) {

                LinearLayout tmpTab = ((LinearLayout) tabStrip.getChildAt(i));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);

                // Each visible tab gets an 8-pixel right margin as a gap. The tab matching
                // getLastTabId gets 100 pixels in admin mode and none otherwise.
                params.setMargins(0, 0, 8, 0);
                if (i == (MyAppPreference.getInstance().getLastTabId() - 1)) {
                    if (MyAppPreference.getInstance().isAdminMode()) {
                        params.setMargins(0, 0, 100, 0);
                    } else {
                        params.setMargins(0, 0, 0, 0);
                    }
                }

                tmpTab.setLayoutParams(params);
                tmpTab.setBackgroundDrawable(setStyles(MyAppPreference.getInstance().getMediaTabColor(i + 1),
                        MyAppPreference.getInstance().getMediaTabColor(i + 1)));
            } else {
                ((LinearLayout) tabStrip.getChildAt(i)).setVisibility(View.GONE);
            }
        }

        return v;
    }

    /**
     * Builds a rectangle filled with a bottom-to-top gradient between the two colours. Its 1-pixel
     * border is colorStart darkened to 70%, and every corner has radius 6 (eight values, an x and
     * y radius per corner).
     */
    public GradientDrawable setStyles(int colorStart, int colorEnd) {

        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{colorStart, colorEnd});
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setStroke(1, manipulateColor(colorStart, 0.7f));
        gradient.setCornerRadii(new float[]{
                6, 6, 6, 6, 6,
                6, 6, 6
        });

        return gradient;
    }

    /**
     * Uses only colorStart, lightened by a factor of 1.15, for both gradient stops, giving a flat
     * and paler fill. The border is the same darkened edge as the active style.
     */
    public GradientDrawable setInactiveStyle(int colorStart, int colorEnd) {

        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{manipulateColor(colorStart, 1.15f), manipulateColor(colorStart, 1.15f)});
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setStroke(1, manipulateColor(colorStart, 0.7f));
        gradient.setCornerRadii(new float[]{
                6, 6, 6, 6, 6,
                6, 6, 6
        });

        return gradient;
    }

    /**
     * Scales red, green and blue by factor, rounds, and caps at 255, leaving alpha as it is. For
     * (200, 100, 50), factor 1.15 gives (230, 115, 58), since 57.5 rounds up. Factor 0.7 gives
     * (140, 70, 35).
     */
    public static int manipulateColor(int color, float factor) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }

    /**
     * Both Spotify callbacks are empty, so Spotify events reaching this fragment change nothing.
     */
    @Override
    public void spotifyOnInitialTokensReceived() {

    }

    @Override
    public void spotifyOnUserLoginSuccessful() {

    }


}
