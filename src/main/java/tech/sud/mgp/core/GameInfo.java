/*
 * Plain mutable holder for a game's identifiers, URLs, hash, version and local paths, with no
 * behaviour of its own.
 */
package tech.sud.mgp.core;

/**
 * The game a LoadingManager loads, and the paths its stages fill in.
 */
public class GameInfo {
    public String etCorePath;
    public String url;
    public String hash;
    public long mgId;
    public String eUrl;
    public String version;
    public String etGamePath;
    public String appID;
    public String name;
}
