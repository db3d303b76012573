/*
 * Passes a request to open a customer service conversation, including its session source and
 * optional message-card settings, to the game's open listener. The listener settles it with
 * success or fail.
 */
package org.egret.wx.open;

import org.egret.wx.CoreVerifier;
import org.json.JSONObject;

public final class OpenCustomerServiceConversationPromise extends CoreVerifier {

    public String sessionFrom;
    public boolean showMessageCard;
    public String sendMessageTitle;
    public String sendMessagePath;
    public String sendMessageImg;

    public void success() {
        resolve(null);
    }

    public void fail() {
        reject(null);
    }

    @Override
    public final void parseParams(JSONObject data) {
        // Every field is optional: missing strings become empty and showMessageCard becomes false,
        // so parsing never throws here.
        sessionFrom = data.optString("sessionFrom");
        showMessageCard = data.optBoolean("showMessageCard");
        sendMessageTitle = data.optString("sendMessageTitle");
        sendMessagePath = data.optString("sendMessagePath");
        sendMessageImg = data.optString("sendMessageImg");
    }

    @Override
    public void dispatch() {
        OpenListener listener = getGame().getOpenListener();
        if (listener != null) {
            listener.onOpenCustomerServiceConversation(this);
        }
        else {
            super.dispatch();
        }
    }
}
