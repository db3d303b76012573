/*
 * RequestTask sets each header on the connection as a request property.
 */
package app.download;

/**
 * One HTTP header, a name and a value.
 */
public interface RequestHeader {
    String getName();

    String getValue();
}
