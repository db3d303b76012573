/*
 * Plain fields, filled by CoreDownloadCallback and saved under JSON keys of the same names.
 */
package app.loader.download;

/**
 * The record of an installed script engine core.
 */
public class CoreInfo {
    public String version;
    public String url;
    public String fNameMd5;
    public long fTotalSize;
    public long fTotalSizeEgretDexJar;
    public long fTotalSizeLibEgretSo;
}
