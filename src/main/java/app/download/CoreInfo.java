/*
 * Plain mutable holder of a core's metadata; the fields are public and boxed, so any may be null.
 */
package app.download;

public class CoreInfo {
    public String name;
    public String version;
    public Integer versionCode;
    public Long size;
    public Integer state;
    public Integer priority;
    public Integer flags;
    public Integer minApi;
    public Integer maxApi;

    @Deprecated
    public Integer legacyCode;

    public String infoUrl;
    public String infoHash;
}
