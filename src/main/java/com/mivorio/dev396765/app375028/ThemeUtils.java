package com.mivorio.dev396765.app375028;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.StyleRes;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of a theme overlay (such as R.attr.toolbar_theme) for the player controls. */
public final class ThemeUtils {
    /** The resource an attribute of ctx's theme points at, or 0 when the theme does not set it. */
    public static int resolveAttr(Context ctx, @AttrRes int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of references is followed to its end; false means the
        // theme does not set attr.
        return ctx.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** ctx with the style laid over its theme. */
    public static Context getThemedContext(Context ctx, @StyleRes int style) {
        return new ContextThemeWrapper(ctx, style);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        // ARGB fallback when the theme sets no primary text colour: white with alpha 0xDF.
        return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /** The theme's secondary text colour, or primary when the theme has none. */
    public static int getSecondaryColor(Context themed, int primary) {
        return getColor(themed, android.R.attr.textColorSecondary, primary);
    }

    /**
     * fallback is returned when the theme does not set attr.
     */
    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray values = themed.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, fallback);
        // A TypedArray must be recycled once read; its colour is copied out first.
        values.recycle();
        return color;
    }
}
