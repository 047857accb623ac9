/*
 * Static helpers that read theme attributes. Colours come from obtainStyledAttributes with a
 * fallback for an unset attribute, and resource ids come from resolveAttribute. Any theme can be
 * applied through a wrapper context first.
 */
package com.mivorio.TaylorSwiftAllSongs.insurance;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Falls back to 0, a fully transparent ARGB colour, when the theme sets no colour.
     */
    static int getColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * The resource id that the theme gives the attribute, 0 when it sets none.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references through to the final value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context wrapWithTheme(Context context, int themeId) {
        // Returns a new wrapper; the given context keeps its own theme.
        return new ContextThemeWrapper(context, themeId);
    }

    static int getForegroundColor(Context context) {
        // Falls back to opaque black.
        return getColor(context, android.R.attr.textColorPrimary, 0xFF000000);
    }

    static int getSecondaryColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            // Recycled in finally, even when getColor throws, because a TypedArray has to be given
            // back after use.
            array.recycle();
        }
    }
}
