/*
 * Holds three color resource identifiers as integer compile-time constants.
 */
package app.resources;

public final class ColorResourceIds {
    public static final int colorId1 = 0x7f06009f;

    public static final int colorId2 = 0x7f0600c3;

    public static final int colorId3 = 0x7f0600c4;

}
