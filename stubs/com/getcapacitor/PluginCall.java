// Stand-in for Capacitor's Android runtime: a call of the web app.
package com.getcapacitor;

import java.util.function.Consumer;

import org.json.JSONObject;

public class PluginCall {
    private final JSONObject options;
    private final Consumer<String> toWebApp;

    PluginCall(JSONObject options, Consumer<String> toWebApp) {
        this.options = options;
        this.toWebApp = toWebApp;
    }

    public String getString(String name) {
        return options.opt(name) instanceof String value ? value : null;
    }

    public void resolve(JSObject data) {
        toWebApp.accept(data.toString());
    }

    /**
     * Sends the bare message; Capacitor sends an error object holding it.
     */
    public void reject(String message) {
        toWebApp.accept(message);
    }
}
