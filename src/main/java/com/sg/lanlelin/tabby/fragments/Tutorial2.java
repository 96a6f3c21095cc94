/*
 * Inflates the fragment_tutorial2 layout without attaching it to the container, which the fragment
 * manager does itself; the fragment holds no state of its own.
 */
package com.sg.lanlelin.tabby.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sg.lanlelin.tabby.R;

/**
 * Second slide of the tutorial: the admin mode.
 */
public class Tutorial2 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial2, container, false);
    }
}
