/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package tools.taxi.indigo;

public final class EmptyMarkerM {

}
