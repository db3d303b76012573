/*
 * Holds the target URI, the headers and the connect and read timeouts for one request, and both
 * timeouts start at 10000. Header names always match without regard to case. setHeader replaces
 * the first header with the same name in place, keeping its position, or appends a new one.
 * removeHeader drops every matching header.
 */
package app.download;

import java.net.URI;
import java.util.Iterator;

public final class HttpRequest {
    public HeaderList headers = new HeaderList();

    public URI uri;

    public int connectTimeout = 10000;

    public int readTimeout = 10000;

    public HttpRequest(String url) {
        // URI.create throws IllegalArgumentException for a malformed url, so a bad string fails in
        // the constructor.
        setUri(URI.create(url));
    }

    public void setHeader(String name, String value) {
        RuntimeUtils.requireNonNull(name, "Header name");
        BasicHeader header = new BasicHeader(name, value);
        // replace a header with the same name, otherwise append
        for (int i = 0; i < headers.headers.size(); i++) {
            if (headers.headers.get(i).getName().equalsIgnoreCase(header.name)) {
                headers.headers.set(i, header);
                return;
            }
        }
        headers.headers.add(header);
    }

    public void removeHeader(String name) {
        final Iterator<RequestHeader> i = headers.headers.iterator();
        while (i.hasNext()) {
            if (name.equalsIgnoreCase(i.next().getName())) {
                i.remove();
            }
        }
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public boolean hasHeader(String name) {
        for (int i = 0; i < headers.headers.size(); i++) {
            if (headers.headers.get(i).getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

}
