/*
 * Carries a request to open cards. parseParams turns the "cardList" array into CardForOpen
 * entries, each with an id and a code. dispatch gives the promise to the game's open listener,
 * which settles it with success or fail.
 */
package org.egret.wx.open;

import org.egret.wx.CoreVerifier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OpenCardPromise extends CoreVerifier {

    public CardForOpen[] cardList;

    public void success() {
        resolve(null);
    }

    public void fail() {
        reject(null);
    }

    @Override
    public void parseParams(JSONObject data) throws JSONException {
        // A missing or non-array "cardList" makes getJSONArray throw JSONException.
        JSONArray arr = data.getJSONArray("cardList");
        if (arr != null) {
            cardList = new CardForOpen[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                // Every element needs both "cardId" and "code". A missing key stops parsing with
                // an exception, leaving cardList allocated but with the later slots still null.
                JSONObject obj = arr.getJSONObject(i);
                CardForOpen card = new CardForOpen();
                card.cardId = obj.getString("cardId");
                card.code = obj.getString("code");
                cardList[i] = card;
            }
        }
    }

    @Override
    public void dispatch() {
        OpenListener listener = getGame().getOpenListener();
        if (listener != null) {
            listener.onOpenCard(this);
        }
        else {
            super.dispatch();
        }
    }

    public static class CardForOpen {
        public String cardId;
        public String code;

        private CardForOpen() {}
    }
}
