/*
 * Carries an action sheet request. parseParams copies the JSON itemList into a String array, and
 * dispatch hands the promise to the game's UIListener, or to the base class dispatch when no
 * listener is set. The listener answers with success(tapIndex) or with fail(), which rejects with
 * null.
 */
package org.egret.wx.ui;

import org.egret.wx.CoreVerifier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShowActionSheetPromise extends CoreVerifier {

    public String[] itemList;

    /**
     * Resolves with {"tapIndex": tapIndex}, the zero-based index into itemList.
     */
    public void success(int tapIndex) {
        try {
            JSONObject res = new JSONObject();
            res.put("tapIndex", tapIndex);
            resolve(res);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void fail() {
        reject(null);
    }

    @Override
    public final void parseParams(JSONObject data) throws JSONException {
        // itemList is required; a missing one throws.
        JSONArray arr = data.getJSONArray("itemList");
        // The array is sized from the JSON array, so an empty itemList gives a zero-length array,
        // not null.
        itemList = new String[arr.length()];
        for (int i = 0; i < arr.length(); i++) {
            itemList[i] = arr.getString(i);
        }
    }

    @Override
    public void dispatch() {
        UIListener listener = getGame().getUIListener();
        if (listener != null) {
            listener.onShowActionSheet(this);
        }
        else {
            super.dispatch();
        }
    }
}
