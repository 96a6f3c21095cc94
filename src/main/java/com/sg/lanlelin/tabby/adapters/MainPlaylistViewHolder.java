/*
 * Caches a playlist row's number, title, icon and container views in the row's tag, so
 * MainPlaylistAdapter can rebind recycled rows without calling findViewById.
 */
package com.sg.lanlelin.tabby.adapters;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class MainPlaylistViewHolder {
    TextView number;
    TextView title;
    public ImageView icon;
    public RelativeLayout container;

    int counter = 0;
    public boolean isActive = false;
}
