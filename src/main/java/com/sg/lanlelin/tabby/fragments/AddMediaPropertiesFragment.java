/*
 * Edits a media item's title and cover image inside tabbed pages of cover themes. On attach the
 * host activity must implement the callback interface, and title edits and tab changes are
 * forwarded to it. On view creation image files in the item's folder are collected; if any exist
 * they are added as an extra themes entry and the first becomes the cover when none is set,
 * otherwise an unset cover falls back to a default theme cover. The pager is built from the shared
 * theme list after that step, and the added covers theme is removed again when the fragment is
 * destroyed.
 */
package com.sg.lanlelin.tabby.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sg.lanlelin.tabby.MediaItem;
import com.sg.lanlelin.tabby.MyAppPreference;
import com.sg.lanlelin.tabby.R;
import com.sg.lanlelin.tabby.Theme;
import com.sg.lanlelin.tabby.adapters.AddMediaAlbumCoversTabsPagerAdapter;
import com.sg.lanlelin.tabby.utils.LogUtils;
import com.sg.lanlelin.tabby.views.SlidingTabLayout;

import java.io.File;
import java.io.FileFilter;

public class AddMediaPropertiesFragment extends Fragment {

    private EditText title;
    private MediaItem mediaItem;
    AddMediaAlbumCoversTabsPagerAdapter adapter;
    ViewPager pager;
    SlidingTabLayout tabs;
    /**
     * Set in onAttach to the host activity; every title edit and page change goes to it.
     */
    onParamsChangedListener mCallback;


    // Callback
    public interface onParamsChangedListener {
        public void onTitleChanged(String title);
        public void onPageChanged(int position);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception
        try {
            // The host must implement onParamsChangedListener, since the cast fails for any other
            // activity.
            mCallback = (onParamsChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onTitleChangeListener");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Context context = getActivity().getBaseContext();
        View rootView = inflater.inflate(R.layout.fragment_add_media_properties, container, false);
        title = (EditText) rootView.findViewById(R.id.title);

        // get the item from extras and set values to the form fields
        Bundle arguments = getArguments();
        if (arguments != null) {
            mediaItem = (MediaItem) arguments.getSerializable("mediaItem");
            arguments.getInt("itemIndex");
        }
        if (mediaItem != null) {
            title.setText(mediaItem.getFormattedAlbumName());
            determineCoverFiles();
            // if there are cover files, add a custom tab
            if (mediaItem.containingCoverFiles != null && mediaItem.containingCoverFiles.length > 0) {
                // The covers theme goes into the shared preference singleton, which is why
                // onDestroy removes it again.
                MyAppPreference.getInstance().addCoversTheme(new Theme("Album Covers", mediaItem.containingCoverFiles));
                // An existing cover path is kept; only an empty one is replaced by the first image
                // found.
                if (TextUtils.isEmpty(mediaItem.getImageResourcePath())) {
                    mediaItem.setImageResourcePath(mediaItem.containingCoverFiles[0].getAbsolutePath());
                }
            } else if(mediaItem.imageResourceId==-1){
                // A value of -1 marks no cover resource; it is then set to the first cover of the
                // theme with id 0.
                mediaItem.imageResourceId = MyAppPreference.getInstance().getThemeById(0).covers.get(0);
            }
        }

        title.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Fires after each edit, so the host gets the full text on every keystroke, not
                // only when editing ends.
                mCallback.onTitleChanged(title.getText().toString());
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });

        // Built after the covers theme is added, so that theme appears as a tab. The pages are
        // this fragment's children, so they go with its view.
        adapter = new AddMediaAlbumCoversTabsPagerAdapter(
                getChildFragmentManager(), MyAppPreference.getInstance().getThemes(), context, mediaItem);
        pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setAdapter(adapter);



        tabs = (SlidingTabLayout) rootView.findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tabsScrollColor);
            }
        });
        tabs.setViewPager(pager);

        ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                LogUtils.LOGD("onPageSelected", String.valueOf(position));
                // Only the selected position is sent; mapping it to a theme is left to the host.
                mCallback.onPageChanged(position);
            }
        };
        tabs.setOnPageChangeListener(pageChangeListener);

        return rootView;
    }

    private void determineCoverFiles() {
        File dir = null;
        if (mediaItem.getFolderPath() != null) {
            dir = new File(mediaItem.getFolderPath());
        } else {
            // With neither a folder path nor a usable first file, dir stays null and
            // containingCoverFiles keeps its previous value.
            if (mediaItem.containingFilesArray != null && mediaItem.containingFilesArray.size() > 0 && mediaItem.containingFilesArray.get(0) != null) {
                dir = mediaItem.containingFilesArray.get(0).getParentFile();
            }
        }

        if (dir != null && dir.isDirectory() && dir.exists()) {

            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    String name = pathname.getName().toLowerCase();
                    return (name.endsWith(".jpeg") || name.endsWith(".jpg")
                            || name.endsWith(".png") || name.endsWith(".gif")
                            || name.endsWith(".bmp"))
                            && pathname.isFile();
                }
            };

            // listFiles returns null on an I/O error; the later check in onCreateView treats null
            // like an empty result.
            File[] files = dir.listFiles(filter);
            mediaItem.containingCoverFiles = files;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the covers theme here keeps it from showing among the themes of the next item
        // edited.
        if (MyAppPreference.getInstance().hasCoversThemeAdded) {
            MyAppPreference.getInstance().removeCoversTheme();
        }
    }

}
