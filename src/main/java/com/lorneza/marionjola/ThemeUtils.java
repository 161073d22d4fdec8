package com.lorneza.marionjola;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours of the app's theme and of its toolbar theme.
 */
public class ThemeUtils {
    /**
     * The colour that a theme attribute names.
     */
    static int resolveColor(Context context, int attrRes) {
        TypedValue value = new TypedValue();

        // With true, references are followed, so an attribute that points at a colour resource
        // yields the colour itself.
        context.getTheme().resolveAttribute(attrRes, value, true);

        return value.data;
    }

    /**
     * The style or theme that a theme attribute names; 0 for none.
     */
    static int resolveThemeAttr(Context context, int attrRes) {
        TypedValue value = new TypedValue();

        // Gives 0 when the attribute is not set in the theme.
        return context.getTheme().resolveAttribute(attrRes, value, true) ? value.resourceId : 0;
    }

    /**
     * The primary text colour of a theme.
     */
    static int resolveTextColor(Context context, int themeRes) {
        TypedArray values = context.obtainStyledAttributes(themeRes, new int[] {android.R.attr.textColorPrimary});

        try {
            // Black is used when the theme sets no primary text colour.
            return values.getColor(0, Color.BLACK);
        }
        finally {
            // The array is recycled in finally, so it is returned even if getColor throws.
            values.recycle();
        }
    }

    /**
     * White for a light colour, black for a dark one: the colour of most contrast on the ground
     * that the given text colour is read on.
     */
    static int contrastColor(int color) {
        // The weights sum to 1000, so 128000 corresponds to 128 on the 0–255 scale. Grey
        // 128,128,128 reaches exactly 128000 and gives white. Pure red gives 76245 and so black.
        return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 >= 128000
                ? Color.WHITE : Color.BLACK;
    }

    /**
     * The two colours mixed half and half, faded to half their strength.
     */
    static int blendColor(int color, int otherColor) {
        // Alpha is averaged and then halved: two opaque colours give 510 / 4 = 127. Each channel
        // is a plain average, so 255 and 0 give 127.
        return Color.argb((Color.alpha(color) + Color.alpha(otherColor)) / 4,
                (Color.red(color) + Color.red(otherColor)) / 2,
                (Color.green(color) + Color.green(otherColor)) / 2,
                (Color.blue(color) + Color.blue(otherColor)) / 2);
    }
}
