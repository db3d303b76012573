/*
 * HttpStack implementation that adds no members of its own and uses only what the interface itself
 * supplies.
 */
package app.download;

import app.http.HttpStack;

public class DefaultHttpStack implements HttpStack {
}
