/*
 * Supplies BaseColumns names and the content URI for the apps path of AppProvider.
 */
package app.download;

import android.net.Uri;
import android.provider.BaseColumns;

import com.cocos.game.content.AppProvider;

public class AppsContract implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://" + AppProvider.authority + "/" + "apps");
}
