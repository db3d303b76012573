/*
 * Banner ad built from JSON holding an ad unit id and a style (left, top, width, height), kept in
 * logical units and turned into pixels by multiplying by the game's density. The script side
 * drives it through handleEvent: "style" changes one style property and tells the listener, while
 * "show" and "hide" are passed straight to the listener. The ad module reports the rendered size
 * through setRealSize or setRealPixelSize, which sends a "resize" event back only when that size
 * changes. createAd, reached from BaseAd.onCreate, hands the banner to the game's AdListener, or
 * sends error 1008 when none is set.
 */
package org.egret.wx.ad;

import org.egret.wx.WxObject;
import org.json.JSONException;
import org.json.JSONObject;

public final class BannerAd extends BaseAd {
    public interface IEventListener {
        void onShow(BannerAd bannerAd);
        void onResize(BannerAd bannerAd);
        void onMove(BannerAd bannerAd);
        void onHide(BannerAd bannerAd);
        void onDestroy(BannerAd bannerAd);
    }

    public static class Factory extends ObjectFactory {
        @Override
        public final WxObject create(JSONObject data) {
            try {
                // getString and getJSONObject throw when adUnitId or style is absent, so the
                // factory prints the trace and returns null; style keys that are absent become 0
                // through optInt.
                final String adUnitId = data.getString("adUnitId");
                final JSONObject style = data.getJSONObject("style");
                return new BannerAd(adUnitId, style.optInt("left"),
                        style.optInt("top"), style.optInt("width"), style.optInt("height"));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    private int left;
    private int top;
    private int width;
    private int height;
    /**
     * Rendered size as reported by the ad module; starting at 0 means the first nonzero report
     * always sends a resize event.
     */
    private int realWidth;
    private int realHeight;
    private IEventListener listener;

    private BannerAd(String adUnitId, int left, int top, int width, int height) {
        super(adUnitId);
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.realWidth = 0;
        this.realHeight = 0;
        this.listener = null;
    }

    /**
     * Each "style" event changes one property, named by "prop"; an unknown name is ignored and an
     * absent value becomes 0. left and top trigger onMove and width triggers onResize, but a
     * height change is stored without telling the listener.
     */
    private void updateStyle(JSONObject data) {
        final String prop = data.optString("prop");
        switch (prop) {
            case "left":
                left = data.optInt("value");
                if (listener != null) {
                    listener.onMove(this);
                }
                break;
            case "top":
                top = data.optInt("value");
                if (listener != null) {
                    listener.onMove(this);
                }
                break;
            case "width":
                width = data.optInt("value");
                if (listener != null) {
                    listener.onResize(this);
                }
                break;
            case "height":
                height = data.optInt("value");
                break;
        }
    }

    private void notifyShow() {
        if (listener != null) {
            listener.onShow(this);
        }
    }

    private void notifyHide() {
        if (listener != null) {
            listener.onHide(this);
        }
    }

    /**
     * Repeated reports are dropped: reporting 320x50 twice sends "resize" once, carrying width 320
     * and height 50, and a later 320x60 sends it again.
     */
    public final void setRealSize(int realWidth, int realHeight) {
        if (this.realWidth != realWidth || this.realHeight != realHeight) {
            this.realWidth = realWidth;
            this.realHeight = realHeight;
            final JSONObject data = new JSONObject();
            try {
                data.put("width", realWidth);
                data.put("height", realHeight);
            } catch (JSONException ignored) {}
            sendEvent("resize", data);
        }
    }

    /**
     * Division by density truncates, so at density 3.0 both 960 and 961 pixels become 320, and the
     * change-check in setRealSize then skips the second report.
     */
    public final void setRealPixelSize(int realPixelWidth, int realPixelHeight) {
        final float density = getGame().getDensity();
        setRealSize((int)(realPixelWidth / density), (int)(realPixelHeight / density));
    }

    public final int getLeft() {
        return left;
    }
    /**
     * Pixel getters multiply by density and truncate, e.g. left 10 at density 2.75 gives 27.
     */
    public final int getPixelLeft() {
        return (int)(left * getGame().getDensity());
    }
    public final int getTop() {
        return top;
    }
    public final int getPixelTop() {
        return (int)(top * getGame().getDensity());
    }
    public final int getWidth() {
        return width;
    }
    public final int getPixelWidth() {
        return (int)(width * getGame().getDensity());
    }
    public final int getHeight() {
        return height;
    }
    public final int getPixelHeight() {
        return (int)(height * getGame().getDensity());
    }
    public final int getRealWidth() {
        return realWidth;
    }
    public final int getRealPixelWidth() {
        return (int)(realWidth * getGame().getDensity());
    }
    public final int getRealHeight() {
        return realHeight;
    }
    public final int getRealPixelHeight() {
        return (int)(realHeight * getGame().getDensity());
    }

    public final void setEventListener(IEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void createAd() {
        final AdListener listener = getGame().getAdListener();
        if (listener != null) {
            listener.onCreateBannerAd(this);
        } else {
            sendError("没有广告模块", 1008);
        }
    }

    /**
     * The base handler gets first pick; names neither it nor this switch know return false so the
     * caller sees the event as unhandled.
     */
    @Override
    public final boolean handleEvent(String name, JSONObject data) {
        if (super.handleEvent(name, data)) {
            return true;
        } else {
            switch (name) {
                case "style":
                    updateStyle(data);
                    return true;
                case "show":
                    notifyShow();
                    return true;
                case "hide":
                    notifyHide();
                    return true;
            }
            return false;
        }
    }

    /**
     * Only informs the listener; the stored style, size and listener are left as they were.
     */
    @Override
    public void destroy() {
        if (listener != null) {
            listener.onDestroy(this);
        }
    }
}
