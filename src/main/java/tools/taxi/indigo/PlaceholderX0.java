/*
 * Declares an empty final class that holds no state or behavior.
 */
package tools.taxi.indigo;

public final class PlaceholderX0 {}
