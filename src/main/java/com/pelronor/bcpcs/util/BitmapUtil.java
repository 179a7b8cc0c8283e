/*
 * Builds rounded GradientDrawable button backgrounds in code. Each call returns a new drawable, so
 * buttons using them share no state.
 */
package com.pelronor.bcpcs.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * Button backgrounds drawn in code: rounded solid shapes, blue (the title bar's #003f98) while the
 * button works and grey while it is disabled.
 */
public class BitmapUtil {

    public static Drawable createRoundCornerShapeDrawable() {
        return createRoundDrawable("#003f98");
    }

    public static Drawable createRoundDisableDrawable() {
        return createRoundDrawable("#B4B4B4");
    }

    private static Drawable createRoundDrawable(String color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor(color));
        // 5dp corners; no Context is passed in, so the system density is used.
        drawable.setCornerRadius(5 * Resources.getSystem().getDisplayMetrics().density);
        return drawable;
    }
}
