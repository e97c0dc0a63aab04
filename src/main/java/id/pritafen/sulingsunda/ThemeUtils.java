package id.pritafen.sulingsunda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource that a theme attribute points at, or 0 when the theme does not set it.
     */
    static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs follows a chain of references to the final resource; a literal value such as
        // a colour leaves resourceId 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The background colour that a theme or style sets, or white when it sets none.
     */
    static int getThemeBackgroundColor(Context context, int themeResId) {
        TypedArray attributes = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.background});
        try {
            return attributes.getColor(0, Color.WHITE);
        } finally {
            // The TypedArray is recycled on every path, including when getColor throws.
            attributes.recycle();
        }
    }

    /**
     * Black on a light colour, white on a dark one.
     */
    static int getContrastingColor(int color) {
        // The weighted sum of 0 to 255 channels is divided down to 0..1. Pure red gives 0.299, so
        // its contrasting colour is white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return (luminance > 0.5) ? Color.BLACK : Color.WHITE;
    }

    /**
     * A quieter shade of the accent: halfway between it and the background.
     */
    static int getSecondaryColor(int backgroundColor, int accentColor) {
        // Each channel is averaged and rounded down, so white and (0, 0, 255) give (127, 127,
        // 255). Alpha is dropped and the result is opaque.
        return Color.rgb((Color.red(backgroundColor) + Color.red(accentColor)) / 2,
                (Color.green(backgroundColor) + Color.green(accentColor)) / 2,
                (Color.blue(backgroundColor) + Color.blue(accentColor)) / 2);
    }

    /**
     * Reads from the context's current theme; black when the attribute is unset.
     */
    static int getAttributeColor(Context context, int attr) {
        TypedArray attributes = context.obtainStyledAttributes(new int[] {attr});
        try {
            return attributes.getColor(0, Color.BLACK);
        } finally {
            attributes.recycle();
        }
    }
}
