package app.download;

import gameruntime.sdk.net.http.stack.HttpStack;

/**
 * HttpStack implementation that declares no members of its own.
 */
public class DefaultHttpStack implements HttpStack {
}
