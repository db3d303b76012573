/*
 * Holds a user's profile fields and serializes them for the user-info replies, using one JSON key
 * per field with the same name.
 */
package org.egret.wx.open;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    public String nickName;
    public String avatarUrl;
    public int gender;
    public String country;
    public String province;
    public String city;
    public String language;

    public JSONObject toJson() {
        // Null string fields are left out of the JSON, because org.json put with null removes the
        // key; gender is always written.
        JSONObject res = new JSONObject();
        try {
            res.put("nickName", nickName);
            res.put("avatarUrl", avatarUrl);
            res.put("gender", gender);
            res.put("country", country);
            res.put("province", province);
            res.put("city", city);
            res.put("language", language);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }
}
