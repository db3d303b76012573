/*
 * Contract shared by the stage loaders: load runs one stage for a GameInfo and its parameters, and
 * release ends it.
 */
package app.loader.stage;

import android.os.Bundle;

import tech.sud.mgp.core.GameInfo;

public interface Loader {
    void load(GameInfo gameInfo, Bundle bundle);

    void release();

    // Implemented by LoadingManager.StageCallback, to which loaders cast it
    interface Callback {

    }
}
