/*
 * Starts the Capacitor bridge activity and registers the thermal printer plugin so the web layer
 * can call it.
 */
package com.torderen.pos;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register custom thermal printer plugin
        registerPlugin(ThermalPrinterPlugin.class);
    }
}
