// Stand-in for Capacitor's Android runtime: the web app's activity, bridging its calls to the plugins.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

public class BridgeActivity extends Activity {
    private Map<String, Plugin> plugins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map is made only here, so registerPlugin works only after super.onCreate, unlike
        // Capacitor, which takes plugins registered before super.onCreate.
        plugins = new HashMap<>();
    }

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        try {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.activity = this;
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs a plugin's @PluginMethod; the answer goes to toWebApp. */
    public void callPluginMethod(String pluginName, String methodName, JSONObject options, Consumer<String> toWebApp) {
        PluginCall call = new PluginCall(options, toWebApp);
        Plugin plugin = plugins.get(pluginName);
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException("no @PluginMethod " + methodName);
            }
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            call.reject(pluginName + "." + methodName + ": " + (e.getCause() == null ? e : e.getCause()));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        plugins.values().forEach(Plugin::onPermissionResult);
    }
}
