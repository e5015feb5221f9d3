// Stand-in for Capacitor's Android runtime: a JSON object for the web app.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException nullKeyOrNonFiniteNumber) {
            // left out
        }
        return this;
    }
}
