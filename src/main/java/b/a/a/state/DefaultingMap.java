/*
 * A string map whose lookup falls back to the "default" entry, then to an empty string.
 */
package b.a.a.state;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DefaultingMap implements Serializable {
    public Map<String, String> values = new HashMap<>();

    public String getValueOrDefault(String key) {
        String value;
        // A null key goes straight to the default entry. For example, with only default=x, both
        // "a" and null give x, and an empty map gives "".
        if (null == key && (value = values.get("default")) != null) {
            return value;
        }

        if ((value = values.get(key)) != null) {
            return value;
        }

        if ((value = values.get("default")) != null) {
            return value;
        }

        return "";
    }
}
