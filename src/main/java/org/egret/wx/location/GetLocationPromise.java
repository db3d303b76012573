/*
 * Carries a location request. parseParams reads the requested type and the altitude flag, dispatch
 * hands the promise to the game's location listener, and that listener completes it through
 * success or fail. With no listener the base class dispatch runs instead.
 */
package org.egret.wx.location;

import org.egret.wx.CoreVerifier;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetLocationPromise extends CoreVerifier {

    /**
     * Empty string when the request has no "type", because optString defaults to it.
     */
    public String type;
    /**
     * False when the "altitude" key is missing.
     */
    public boolean altitude;

    /**
     * Copies all seven Result fields into the resolve payload. If a NaN or infinite value makes
     * put throw, the exception is only printed and resolve is skipped.
     */
    public void success(Result result) {
        try {
            JSONObject res = new JSONObject();
            res.put("latitude", result.latitude);
            res.put("longitude", result.longitude);
            res.put("speed", result.speed);
            res.put("accuracy", result.accuracy);
            res.put("altitude", result.altitude);
            res.put("verticalAccuracy", result.verticalAccuracy);
            res.put("horizontalAccuracy", result.horizontalAccuracy);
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
    public final void parseParams(JSONObject data) {
        type = data.optString("type");
        altitude = data.optBoolean("altitude");
    }

    @Override
    public final void dispatch() {
        LocationListener listener = getGame().getLocationListener();
        if (listener != null) {
            listener.onGetLocation(this);
        }
        else {
            super.dispatch();
        }
    }

    /**
     * Plain holder that the listener fills in; any field left unset goes out as 0.
     */
    public static class Result {
        public float latitude;
        public float longitude;
        public float speed;
        public float accuracy;
        public float altitude;
        public float verticalAccuracy;
        public float horizontalAccuracy;
    }
}
