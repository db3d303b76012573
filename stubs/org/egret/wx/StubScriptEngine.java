/*
 * Stand-in for the script engine that drives WXGame. The engine is a host this project does not
 * rebuild: this plain stand-in implements WXGame.ScriptBridge, keeps every event and settled promise
 * it is sent, and makes the calls a game's script would (create an object, send it an event, run a
 * promise, the life-cycle notices).
 */
package org.egret.wx;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class StubScriptEngine implements WXGame.ScriptBridge {
    /** One entry per event sent to a script object: target, name and data. */
    public static class Event {
        public final WxObject target;
        public final String name;
        public final JSONObject data;

        Event(WxObject target, String name, JSONObject data) {
            this.target = target;
            this.name = name;
            this.data = data;
        }
    }

    /** One entry per settled promise. */
    public static class Settlement {
        public final CoreVerifier promise;
        public final boolean resolved;
        public final JSONObject result;

        Settlement(CoreVerifier promise, boolean resolved, JSONObject result) {
            this.promise = promise;
            this.resolved = resolved;
            this.result = result;
        }
    }

    public final List<Event> events = new ArrayList<>();
    public final List<Settlement> settlements = new ArrayList<>();
    public WXGame game;

    @Override
    public void onEvent(WxObject target, String name, JSONObject data) {
        events.add(new Event(target, name, data));
    }

    @Override
    public void onSettled(CoreVerifier promise, boolean resolved, JSONObject result) {
        settlements.add(new Settlement(promise, resolved, result));
    }

    public WxObject create(WxObject.ObjectFactory factory, String params) throws Exception {
        return game.createObject(factory, new JSONObject(params));
    }

    public boolean send(WxObject target, String name, String data) throws Exception {
        return game.sendEventToObject(target, name, data == null ? null : new JSONObject(data));
    }

    public Settlement call(CoreVerifier promise, String params) throws Exception {
        int before = settlements.size();
        game.runPromise(promise, new JSONObject(params));
        return settlements.size() > before ? settlements.get(settlements.size() - 1) : null;
    }

    public Event lastEvent() {
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }
}
