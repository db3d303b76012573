/*
 * Plain fields for a game package, held by PackageDownloadHandler.
 */
package app.loader.download;

/**
 * The game package being downloaded.
 */
public class GamePackageInfo {
    public long mgId;
    public String version;
    public String fileName;
}
