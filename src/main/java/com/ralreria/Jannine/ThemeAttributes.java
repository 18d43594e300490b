package com.ralreria.Jannine;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme or from a theme overlay such as the
 * toolbar's.
 */
public final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /** The colour a theme attribute holds, or 0 when it has none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Returns 0 when the theme does not define the attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A colour resource reference is looked up; otherwise data holds the literal ARGB value.
        return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
    }

    /** The resource a theme attribute points at, or 0 when it has none. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemeContext(Context context, int themeResId) {
        // A new wrapper on every call, with the theme applied over the base context's theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of controls drawn on the theme: its primary text colour. */
    public static int getControlColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The active colour at half its opacity. */
    public static int getInactiveColor(Context themed, int activeColor) {
        // Only the alpha changes, so the context plays no part.
        return getInactiveColor(0, activeColor);
    }

    /** The primary text colour of a theme. */
    public static int getThemePrimaryColor(Context context, int themeResId) {
        return getControlColor(getThemeContext(context, themeResId));
    }

    /** Controls are active in the theme's primary text colour. */
    public static int getActiveColor(int themePrimaryColor) {
        return themePrimaryColor;
    }

    /** The active colour at half its opacity, whatever the theme's colour. */
    public static int getInactiveColor(int themePrimaryColor, int activeColor) {
        // Halves the alpha byte and keeps the RGB, e.g. 0xFF202020 gives 0x7F202020 and 0x80FFFFFF
        // gives 0x40FFFFFF.
        return (activeColor & 0x00ffffff) | ((activeColor >>> 25) << 24);
    }
}
