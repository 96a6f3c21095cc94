/*
 * Caches a row's icon view so FileIconsAdapter can reuse rows without calling findViewById.
 */
package com.sg.lanlelin.tabby.adapters;

import android.widget.ImageView;

class FileIconsViewHolder {
    ImageView thumb;
}
