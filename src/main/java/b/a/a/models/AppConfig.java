/*
 * Plain data holders for app configuration: a version and title, plus a section that groups a key,
 * download details, extra and title pairs, and parameter maps.
 */
package b.a.a.models;

import b.a.a.state.DefaultingMap;

public class AppConfig {
    public int version;
    public String title;
    public ConfigSection section;


    public static class ConfigSection {
        public String key;
        public DetailInfo meta;
        public ExtraInfo extra;
        public TitleInfo info;
        public ParamSet params;
    }


    public static class TitleInfo {
        public String name;
        public String value;

    }

    /**
     * Three DefaultingMap sets reached through AppState.getParams. Each one stays null until
     * assigned.
     */
    public static class ParamSet {
        public DefaultingMap primary;
        public DefaultingMap secondary;
        public DefaultingMap fallback;
    }

    public static class ExtraInfo {
        public String key;
        public String value;

    }

    public static class DetailInfo {
        /**
         * One URL field per CPU architecture name, alongside a key and a version string.
         */
        public String urlX86_64;
        public String urlArm64V8a;
        public String key;
        public String urlX86;
        public String urlArmeabiV7a;
        public String version;
    }

}
