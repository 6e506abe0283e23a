/*
 * Holds one view resource identifier as an integer compile-time constant.
 */
package app.resources;

public final class ViewResourceIds {
    public static final int viewId = 0x7f09001e;

}
