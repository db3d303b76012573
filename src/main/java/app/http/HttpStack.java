package app.http;

/**
 * The HTTP stack a client uses; it declares no members.
 */
public interface HttpStack {
}
