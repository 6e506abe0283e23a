/*
 * Holds a tag and value pair plus three more strings, all set by the five-argument constructor;
 * the empty constructor leaves them null.
 */
package tools.taxi.indigo;

class ServiceInfo {
    private String second;
    private String third;
    private String[] values = new String[2];
    private String first;

    public ServiceInfo() {
    }

    public String getSecond() {
        return second;
    }

    public String getThird() {
        return third;
    }

    /**
     * Index 0 gives the tag and 1 the value; any other index throws.
     */
    public String getValue(int index) {
        return values[index];
    }

    public String getFirst() {
        return first;
    }

    public ServiceInfo(String tag, String value, String first, String second, String third) {
        values[0] = tag;
        values[1] = value;
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
