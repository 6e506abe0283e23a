/*
 * Static helpers set a view's horizontal or vertical scale through one call on any API level.
 * NativeScaleHelper holds the direct View scale calls, with lint's NewApi check suppressed for
 * that class only.
 */
package tools.taxi.indigo;

import android.annotation.SuppressLint;
import android.view.View;

/**
 * Scale goes through ViewTransformAnimation before Honeycomb and through the view's own
 * setScaleX/setScaleY otherwise.
 */
public final class ViewScaleCompat {

  public static void setScaleXCompat(View v, float scaleX) {
    if (ViewTransformAnimation.isPreHoneycomb) {
      ViewTransformAnimation.attachTo(v).setScaleX(scaleX);
    } else {
      NativeScaleHelper.setScaleX(v, scaleX);
    }
  }

  public static void setScaleYCompat(View v, float scaleY) {
    if (ViewTransformAnimation.isPreHoneycomb) {
      ViewTransformAnimation.attachTo(v).setScaleY(scaleY);
    } else {
      NativeScaleHelper.setScaleY(v, scaleY);
    }
  }

  @SuppressLint("NewApi")
  private static final class NativeScaleHelper {
    static void setScaleX(View v, float scaleX) {
      v.setScaleX(scaleX);
    }

    static void setScaleY(View v, float scaleY) {
      v.setScaleY(scaleY);
    }
  }
}
