// Small replacement for the font replacer library's FontReplacer (com.sylversky.fontreplacer).
package com.sylversky.fontreplacer;

import android.content.Context;

public class FontReplacer {

    /** Starts a replacer that loads its fonts from the assets of context. */
    public static Replacer Build(Context context) {
        return new Replacer(context);
    }
}
