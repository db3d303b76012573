package app.download;

import java.net.URI;

public final class HttpRequest {
    public HeaderList headers = new HeaderList();

    public URI uri;

    public int connectTimeout = 10000;

    public int readTimeout = 10000;

    public HttpRequest(String url) {
        setUri(URI.create(url));
    }

    /**
     * Header names compare case-insensitively. A match is replaced in place, keeping its position;
     * otherwise the header is appended.
     */
    public void setHeader(String name, String value) {
        CryptoUtil.requireNonNull(name, "Header name");
        BasicHeader header = new BasicHeader(name, value);
        // replace a header with the same name, otherwise append
        for (int i = 0; i < headers.entries.size(); i++) {
            if (headers.entries.get(i).getName().equalsIgnoreCase(header.name)) {
                headers.entries.set(i, header);
                return;
            }
        }
        headers.entries.add(header);
    }

    /**
     * Removes every header with this name, ignoring case.
     */
    public void removeHeader(String name) {
        final HeaderIterator i = new HeaderIterator(headers.entries);
        while (i.hasNext()) {
            if (name.equalsIgnoreCase(i.nextHeader().getName())) {
                i.remove();
            }
        }
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    /**
     * The name comparison ignores case.
     */
    public boolean hasHeader(String name) {
        for (int i = 0; i < headers.entries.size(); i++) {
            if (headers.entries.get(i).getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

}
