package gameapp.sdk.internal.store;

/**
 * The application's key-value store; it declares no members.
 */
public interface StoreContract {
}
