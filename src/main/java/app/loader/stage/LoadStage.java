/*
 * Names the loading stages that are passed to stage callbacks and progress listeners.
 */
package app.loader.stage;

public enum LoadStage {
    GetMGInfo,
    LoadCore,
    LoadPackage,
    LoadPlugin,
}
