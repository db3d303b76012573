package gameapp.sdk.internal.store;

/**
 * The store AppState uses by default.
 */
public class DefaultStore implements StoreContract {
}
