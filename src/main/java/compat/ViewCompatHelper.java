package compat;

import android.view.View;

/**
 * The view's own scale, for platforms that have it (Honeycomb and later).
 */
public final class ViewCompatHelper {

    public static void setScaleX(View v, float scaleX) {
        v.setScaleX(scaleX);
    }

    public static void setScaleY(View v, float scaleY) {
        v.setScaleY(scaleY);
    }
}
