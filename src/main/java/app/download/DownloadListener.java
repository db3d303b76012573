/*
 * Callbacks for one download, each given a tag; CacheStorage passes its download key as that tag.
 */
package app.download;

import androidx.annotation.NonNull;

public interface DownloadListener {

    void onStart(@NonNull String tag);

    void onProgress(@NonNull String tag, long progress, long total);

    void onCode(@NonNull String tag, int code);

    void onSuccess(@NonNull String tag, String cache);

    void onFailure(@NonNull String tag, Throwable throwable);

}
