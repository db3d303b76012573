/*
 * Wraps a mutable list of request headers, with an initial capacity of 16, and prints it through
 * the list's toString.
 */
package app.download;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HeaderList implements Cloneable, Serializable {
    public final List<RequestHeader> headers = new ArrayList<>(16);

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies the field reference, so a clone shares the same headers list as the
        // original.
        return super.clone();
    }

    @Override
    public String toString() {
        return headers.toString();
    }
}
