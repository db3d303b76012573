/*
 * Holds a path, a name and an int size for one record, with no behaviour.
 */
package b.a.a.models;

public class RecordInfo {
    public String path;
    public int size;
    public String name;
}
