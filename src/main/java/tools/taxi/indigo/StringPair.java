/*
 * Holds two public strings, first and second, with no behaviour.
 */
package tools.taxi.indigo;

public class StringPair {

    public String first, second;
}
