/*
 * Supplies the album-cover picker's tabs: one AddMediaAlbumCoversPageFragment per theme, each
 * titled with its theme's title. FragmentStatePagerAdapter creates pages on demand through getItem
 * and may destroy and recreate them, so each page receives its data as arguments.
 */
package com.sg.lanlelin.tabby.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sg.lanlelin.tabby.MediaItem;
import com.sg.lanlelin.tabby.Theme;
import com.sg.lanlelin.tabby.fragments.AddMediaAlbumCoversPageFragment;
import com.sg.lanlelin.tabby.utils.LogUtils;

import java.util.List;

public class AddMediaAlbumCoversTabsPagerAdapter extends FragmentStatePagerAdapter {

	private List<Theme> themesList;
    private MediaItem currentMediaItem;

	public AddMediaAlbumCoversTabsPagerAdapter(FragmentManager fm, List<Theme> themesList, Context context, MediaItem currentMediaItem) {
		super(fm);
		this.themesList = themesList;
		this.currentMediaItem = currentMediaItem;
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
		Fragment fragment = new AddMediaAlbumCoversPageFragment();
		args.putInt("position", position);
        args.putSerializable("currentMediaItem", this.currentMediaItem);

		fragment.setArguments(args);

        LogUtils.LOGD("Fragment get position ", String.valueOf(position));

		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
        return this.themesList.get(position).getTitle();
	}

	@Override
	public int getCount() {
		return this.themesList.size();
	}
}
