/*
 * Resolves theme attributes through TypedValue. The colour lookups resolve references and read
 * either the referenced colour resource or the inline colour in data. getAttrResourceId does not
 * resolve references, so it returns the resource id itself. A missing attribute gives 0, except in
 * getIconColor, which returns the caller's fallback.
 */
package com.torvalin.djlilyalanwalker;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A non-zero resourceId means the attribute pointed to a colour resource; otherwise data
        // holds the colour itself.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a reference attribute's data is the id it points to, not the
        // resolved value.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
            if (value.resourceId != 0) {
                // Loads the resource as a colour state list and returns its default-state colour.
                return context.getResources().getColorStateList(value.resourceId).getDefaultColor();
            }
            return value.data;
        }
        return 0;
    }

    /**
     * The theme's colorControlNormal, or the fallback when it has none.
     */
    public static int getIconColor(Context context, int fallback) {
        TypedValue value = new TypedValue();
        // Resolves the same way as getTextColor, but falls back to the caller's value instead of
        // 0.
        if (context.getTheme().resolveAttribute(R.attr.colorControlNormal, value, true)) {
            if (value.resourceId != 0) {
                return context.getResources().getColorStateList(value.resourceId).getDefaultColor();
            }
            return value.data;
        }
        return fallback;
    }
}
