/*
 * Carries an add-card request. parseParams builds cardList from the request's "cardList" array,
 * and dispatch passes the promise to the game's open listener. The listener reports back through
 * success with per-card results, or through fail. CardForAddResult serializes each result entry,
 * and CardExt has its own toJson for a card extension. With no open listener the base class
 * dispatch runs.
 */
package org.egret.wx.open;

import org.egret.wx.CoreVerifier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AddCardPromise extends CoreVerifier {

    /**
     * Null until parseParams runs; afterwards it holds one entry per element of the request array,
     * in the same order.
     */
    public CardForAdd[] cardList;

    public void success(CardForAddResult[] result) {
        try {
            JSONObject res = new JSONObject();
            JSONArray arr = new JSONArray();
            // A null result array and null entries are skipped, so the payload always carries a
            // "cardList" array, possibly an empty one.
            if (result != null) {
                for (CardForAddResult i : result) {
                    if (i != null) {
                        arr.put(i.toJson());
                    }
                }
            }
            res.put("cardList", arr);
            super.resolve(res);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void fail() {
        reject(null);
    }

    @Override
    public void parseParams(JSONObject data) throws JSONException {
        // getJSONArray throws JSONException if "cardList" is missing or is not an array, and the
        // exception propagates out of parseParams.
        JSONArray arr = data.getJSONArray("cardList");
        if (arr != null) {
            cardList = new CardForAdd[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                // Each element must be an object with a "cardId"; otherwise getJSONObject or
                // getString throws and parsing stops partway.
                JSONObject obj = arr.getJSONObject(i);
                CardForAdd card = new CardForAdd();
                card.cardId = obj.getString("cardId");
                // cardExt may arrive as a nested object, which is kept as its JSON text, or as a
                // plain string. For example, {"cardExt":{"code":"x"}} stores {"code":"x"} as text.
                // If the key is absent, getString throws.
                JSONObject extObj = obj.optJSONObject("cardExt");
                if (extObj != null) {
                    card.cardExt = extObj.toString();
                }
                else {
                    card.cardExt = obj.getString("cardExt");
                }
                cardList[i] = card;
            }
        }
    }

    @Override
    public void dispatch() {
        OpenListener listener = getGame().getOpenListener();
        if (listener != null) {
            listener.onAddCard(this);
        }
        else {
            super.dispatch();
        }
    }

    /**
     * Holds the fields of a card extension. toJson writes each field under the same name; on a
     * JSON error it prints the exception and returns the partly filled object.
     */
    public static class CardExt {
        public String code;
        public String openid;
        public long timestamp;
        public String nonce_str;
        public long fixed_begintimestamp;
        public String outer_str;
        public String signature;

        public JSONObject toJson() {
            JSONObject res = new JSONObject();
            try {
                res.put("code", code);
                res.put("openid", openid);
                res.put("timestamp", timestamp);
                res.put("nonce_str", nonce_str);
                res.put("fixed_begintimestamp", fixed_begintimestamp);
                res.put("outer_str", outer_str);
                res.put("signature", signature);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            return res;
        }
    }

    public static class CardForAdd {
        public String cardId;
        public String cardExt;

        /**
         * Private constructor, so only parseParams creates these.
         */
        private CardForAdd() {}
    }

    /**
     * One per-card outcome supplied by the listener; toJson maps its fields one to one for the
     * success payload.
     */
    public static class CardForAddResult {
        public String code;
        public String cardId;
        public String cardExt;
        public boolean isSuccess;

        public JSONObject toJson() {
            JSONObject res = new JSONObject();
            try {
                res.put("code", code);
                res.put("cardId", cardId);
                res.put("cardExt", cardExt);
                res.put("isSuccess", isSuccess);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            return res;
        }
    }
}
