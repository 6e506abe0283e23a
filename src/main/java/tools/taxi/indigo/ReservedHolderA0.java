/*
 * Declares an empty final class with no fields or methods of its own.
 */
package tools.taxi.indigo;

public final class ReservedHolderA0
{
}
