package com.galrimex.ost.boruto.full.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes for the screens' control colours.
 */
public final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /** The resource id the theme gives the attribute, 0 if the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value, and that value's
        // resource id is returned.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context themed with the style, to read that style's attributes. */
    public static Context getStyledAttributes(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, or the fallback when the theme does not set one. */
    public static int getAccentColor(Context themed, int fallback) {
        return resolveColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour of a colour attribute of the theme. */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, Color.BLACK);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        // Reads through the context's theme, so to get a style's colour pass the context from
        // getStyledAttributes.
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });

        try {
            return array.getColor(0, fallback);
        }
        finally {
            // Recycled in finally, even when getColor throws, because TypedArrays are pooled.
            array.recycle();
        }
    }
}
