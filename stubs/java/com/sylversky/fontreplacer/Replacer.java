// Small replacement for the font replacer library's Replacer (com.sylversky.fontreplacer):
// loads fonts from assets and puts them in place of android.graphics.Typeface's defaults.
package com.sylversky.fontreplacer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Map;

public class Replacer {

    private static final String TAG = "FontReplacer";

    private final Context context;
    private String defaultFont, boldFont, lightFont;

    Replacer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Asset file name of the regular font. */
    public void setDefaultFont(String asset) {
        defaultFont = asset;
    }

    /** Asset file name of the bold font. */
    public void setBoldFont(String asset) {
        boldFont = asset;
    }

    /** Asset file name of the light font. */
    public void setLightFont(String asset) {
        lightFont = asset;
    }

    /**
     * Regular becomes Typeface.DEFAULT and SANS_SERIF, bold becomes DEFAULT_BOLD and light
     * "sans-serif-light" in the system font map. Anything that fails is logged and skipped.
     */
    public void applyFont() {
        Typeface regular = load(defaultFont);
        Typeface bold = load(boldFont);
        Typeface light = load(lightFont);
        if (regular != null) {
            replace("DEFAULT", regular);
            replace("SANS_SERIF", regular);
        }
        if (bold != null) replace("DEFAULT_BOLD", bold);
        if (light != null) {
            try {
                Field f = Typeface.class.getDeclaredField("sSystemFontMap");
                f.setAccessible(true);
                @SuppressWarnings("unchecked")
                Map<String, Typeface> map = (Map<String, Typeface>) f.get(null);
                map.put("sans-serif-light", light);
            } catch (Exception e) {
                Log.w(TAG, "Light font kept loaded only: " + e);
            }
        }
    }

    private Typeface load(String asset) {
        if (asset == null) return null;
        try {
            return Typeface.createFromAsset(context.getAssets(), asset);
        } catch (Exception e) {
            Log.w(TAG, "Cannot load font " + asset + ": " + e);
            return null;
        }
    }

    private static void replace(String field, Typeface typeface) {
        try {
            Field f = Typeface.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, typeface);
        } catch (Exception e) {
            Log.w(TAG, "Cannot replace Typeface." + field + ": " + e);
        }
    }
}
