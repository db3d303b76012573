/*
 * Holds one HTTP header name and value, and turns the header fields of an HttpURLConnection into
 * an array of these pairs with one entry per value.
 */
package app.download;

import android.text.TextUtils;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BasicHeader implements RequestHeader, Cloneable, Serializable {

    public String name;

    public String value;

    public BasicHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Each name and value pair becomes its own entry, so a header sent twice, such as two
     * Set-Cookie lines, yields two entries. Pairs with a null or empty name or value are skipped.
     * This drops the status line, which HttpURLConnection reports under a null key.
     */
    public static RequestHeader[] parseHeaders(HttpURLConnection connection) {
        Map<String, List<String>> mapHeaders = connection.getHeaderFields();
        // The capacity is only the number of distinct names, and the list grows when a name
        // carries several values.
        List<RequestHeader> headers = new ArrayList<>(mapHeaders.size());
        for (Map.Entry<String, List<String>> entry : mapHeaders.entrySet()) {
            String headerName = entry.getKey();
            for (String headerValue : entry.getValue()) {
                if (TextUtils.isEmpty(headerName) || TextUtils.isEmpty(headerValue)) {
                    continue;
                }
                headers.add(new BasicHeader(headerName, headerValue));
            }
        }
        RequestHeader[] array = new RequestHeader[headers.size()];
        headers.toArray(array);
        return array;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "BasicHeader{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
