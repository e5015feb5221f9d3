// Stand-in for Capacitor's Android runtime: the base of a native plugin.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.Method;
import java.util.Arrays;

public class Plugin {
    BridgeActivity activity;
    private PluginCall permissionCall;
    private String permissionCallback;

    public Context getContext() {
        return activity;
    }

    /**
     * In this stub, this and requestPermissions reject with "Not implemented", unlike Capacitor,
     * whose defaults answer with each permission alias's state.
     */
    public void checkPermissions(PluginCall call) {
        call.reject("Not implemented");
    }

    public void requestPermissions(PluginCall call) {
        call.reject("Not implemented");
    }

    public boolean hasRequiredPermissions() {
        return Arrays.stream(permissions()).allMatch(
            permission -> getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    /** Asks Android for the plugin's permissions; the @PermissionCallback callbackName answers. */
    protected void requestAllPermissions(PluginCall call, String callbackName) {
        permissionCall = call;
        permissionCallback = callbackName;
        activity.requestPermissions(permissions(), 1);
    }

    void onPermissionResult() {
        PluginCall call = permissionCall;
        permissionCall = null;
        if (call != null) {
            try {
                Method callback = getClass().getDeclaredMethod(permissionCallback, PluginCall.class);
                if (callback.isAnnotationPresent(PermissionCallback.class)) {
                    callback.setAccessible(true);
                    callback.invoke(this, call);
                }
            } catch (ReflectiveOperationException e) {
                call.reject(e.toString());
            }
        }
    }

    private String[] permissions() {
        return Arrays.stream(getClass().getAnnotation(CapacitorPlugin.class).permissions())
            .flatMap(permission -> Arrays.stream(permission.strings())).toArray(String[]::new);
    }
}
