/*
 * Declares an empty final class with no fields or methods.
 */
package tools.taxi.indigo;

public final class Constants {
}
