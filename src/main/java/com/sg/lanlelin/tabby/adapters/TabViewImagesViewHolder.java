package com.sg.lanlelin.tabby.adapters;

import android.widget.ImageView;

/**
 *
 * View Holder for fast scrolling
 */
class TabViewImagesViewHolder {
    /**
     * Image view found in an inflated cover item layout.
     */
    ImageView imageView;
}
