package compat;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Colours from resources, read through the support library on every API level.
 */
public final class ColorUtils {

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
