/*
 * Collects granted authorization scopes and turns them into a JSON map from scope name to true.
 * Four scopes have boolean flags, and any other scope name can be added as a string. toJson merges
 * both sources into one object.
 */
package org.egret.wx.open;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthSetting {

    public boolean scope_userInfo;
    public boolean scope_userLocation;
    public boolean scope_run;
    public boolean scope_writePhotosAlbum;

    /**
     * addAuthScope keeps this list free of duplicates, and insertion order is the order in which
     * names are written to JSON.
     */
    private List<String> authScopes = new ArrayList<>();

    public void addAuthScope(String scope) {
        if (!authScopes.contains(scope)) {
            authScopes.add(scope);
        }
    }

    public JSONObject toJson() {
        JSONObject res = new JSONObject();
        try {
            for (String i : authScopes) {
                res.put(i, true);
            }
            // Flags only add keys, and scope_run maps to "scope.werun". A false flag cannot remove
            // a name added through addAuthScope: addAuthScope("scope.userInfo") with
            // scope_userInfo false still writes that key as true.
            if (scope_userInfo) {
                res.put("scope.userInfo", true);
            }
            if (scope_userLocation) {
                res.put("scope.userLocation", true);
            }
            if (scope_run) {
                res.put("scope.werun", true);
            }
            if (scope_writePhotosAlbum) {
                res.put("scope.writePhotosAlbum", true);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }
}
