package app.download;

/**
 * Marker type; it declares no members.
 */
public interface PackageTag {
}
