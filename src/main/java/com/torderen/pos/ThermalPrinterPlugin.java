/*
 * Exposes Bluetooth thermal printing to the web layer under the name ThermalPrinter. Each method
 * that touches devices first checks hasRequiredPermissions, which chooses the permission pair by
 * Android version. requestPermissions goes through Capacitor's prompt and answers through
 * permissionCallback. Both print methods share one flow: pick a BluetoothConnection by exact
 * address or take the first paired one, wrap it in an EscPosPrinter, send the markup text with a
 * cut, and disconnect in a finally block. Failures become rejections carrying the exception
 * message, while a bad logo only drops the logo.
 */
package com.torderen.pos;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothPrintersConnections;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Capacitor plugin for thermal printer communication.
 *
 * Methods:
 * - requestPermissions: Request Bluetooth permissions
 * - checkPermissions: Check if permissions granted
 * - listBluetoothDevices: List available Bluetooth printers
 * - printReceipt: Send formatted text to printer
 * - printReceiptWithLogo: Send logo as bitmap + text
 */
@CapacitorPlugin(
    name = "ThermalPrinter",
    permissions = {
        @Permission(alias = "bluetooth", strings = { Manifest.permission.BLUETOOTH }),
        @Permission(alias = "bluetoothAdmin", strings = { Manifest.permission.BLUETOOTH_ADMIN }),
        @Permission(alias = "bluetoothConnect", strings = { Manifest.permission.BLUETOOTH_CONNECT }),
        @Permission(alias = "bluetoothScan", strings = { Manifest.permission.BLUETOOTH_SCAN })
    }
)
public class ThermalPrinterPlugin extends Plugin {
    private static final String TAG = "ThermalPrinterPlugin";
    private static final int PERMISSION_REQUEST_CODE = 1001;

    /**
     * Check Bluetooth permissions status.
     */
    @PluginMethod
    @Override
    public void checkPermissions(PluginCall call) {
        // Reports one combined boolean from hasRequiredPermissions, not which individual
        // permission is missing, and resolves rather than rejects when it is false.
        boolean granted = hasRequiredPermissions();
        JSObject result = new JSObject();
        result.put("granted", granted);
        call.resolve(result);
    }

    /**
     * Request Bluetooth permissions from user.
     */
    @PluginMethod
    @Override
    public void requestPermissions(PluginCall call) {
        // Resolves at once with the same {granted} shape as checkPermissions, so no prompt is
        // shown when access is already held.
        if (hasRequiredPermissions()) {
            JSObject result = new JSObject();
            result.put("granted", true);
            call.resolve(result);
        } else {
            // requestAllPermissions triggers the standard Capacitor permission request flow
            requestAllPermissions(call, "permissionCallback");
        }
    }

    /**
     * Answers requestPermissions once the user has answered Android's prompt.
     */
    @PermissionCallback
    private void permissionCallback(PluginCall call) {
        // Recomputes the state after the prompt and resolves the same {granted} object, so a
        // denial resolves with false instead of rejecting.
        checkPermissions(call);
    }

    /**
     * List paired Bluetooth printer devices.
     */
    @PluginMethod
    public void listBluetoothDevices(PluginCall call) {
        // Rejects before touching the Bluetooth stack, because reading device names and addresses
        // needs the permissions that hasRequiredPermissions checks.
        if (!hasRequiredPermissions()) {
            call.reject("Bluetooth permissions not granted");
            return;
        }

        try {
            BluetoothConnection[] printers = 
                new BluetoothPrintersConnections().getList();
            
            JSObject result = new JSObject();
            // Having no printers is a normal outcome: the call resolves with an empty devices
            // array rather than a rejection.
            if (printers == null || printers.length == 0) {
                result.put("devices", new JSArray());
                call.resolve(result);
                return;
            }

            JSArray devices = new JSArray();
            // Builds one {name, address} object per connection; address is the value printReceipt
            // and printReceiptWithLogo later match against deviceAddress.
            for (int i = 0; i < printers.length; i++) {
                JSObject device = new JSObject();
                device.put("name", printers[i].getDevice().getName());
                device.put("address", printers[i].getDevice().getAddress());
                devices.put(device);
            }
            
            result.put("devices", devices);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error listing devices", e);
            call.reject("Failed to list Bluetooth devices: " + e.getMessage());
        }
    }

    /**
     * Print receipt with formatted text.
     */
    @PluginMethod
    public void printReceipt(PluginCall call) {
        // Checked before the arguments are read, so a missing permission is reported ahead of a
        // missing formattedText.
        if (!hasRequiredPermissions()) {
            call.reject("Bluetooth permissions not granted");
            return;
        }

        String formattedText = call.getString("formattedText");
        String deviceAddress = call.getString("deviceAddress");

        // formattedText holds the library's markup (tags such as [C] and <img>), and both null and
        // empty text are rejected before any connection is looked up.
        if (formattedText == null || formattedText.isEmpty()) {
            call.reject("formattedText is required");
            return;
        }

        try {
            BluetoothConnection printer = null;
            
            // An empty address counts as absent and falls through to the first paired printer; a
            // non-empty one must match exactly, because equals is case-sensitive, and a miss
            // rejects instead of falling back.
            if (deviceAddress != null && !deviceAddress.isEmpty()) {
                // Find specific device by address
                BluetoothConnection[] printers = 
                    new BluetoothPrintersConnections().getList();
                if (printers != null) {
                    for (BluetoothConnection p : printers) {
                        if (p.getDevice().getAddress().equals(deviceAddress)) {
                            printer = p;
                            break;
                        }
                    }
                }
                if (printer == null) {
                    call.reject("Device not found: " + deviceAddress);
                    return;
                }
            } else {
                // Use first paired printer
                printer = BluetoothPrintersConnections.selectFirstPaired();
                if (printer == null) {
                    call.reject("No paired Bluetooth printer found");
                    return;
                }
            }

            // Create printer instance: 203 DPI, 48mm printable width, 32 characters per line
            EscPosPrinter escPosPrinter = new EscPosPrinter(printer, 203, 48f, 32);
            
            // Print formatted text using ESC/POS library methods
            try {
                escPosPrinter.printFormattedTextAndCut(formattedText);
            } finally {
                // Runs even when printing throws, so the Bluetooth link is released before the
                // exception reaches the outer catch and becomes a rejection.
                printer.disconnect();
            }

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("message", "Print successful");
            call.resolve(result);

        } catch (Exception e) {
            Log.e(TAG, "Print error", e);
            call.reject("Print failed: " + e.getMessage());
        }
    }

    /**
     * Print receipt with logo image prepended.
     */
    @PluginMethod
    public void printReceiptWithLogo(PluginCall call) {
        if (!hasRequiredPermissions()) {
            call.reject("Bluetooth permissions not granted");
            return;
        }

        String formattedText = call.getString("formattedText");
        String logoBase64 = call.getString("logoBase64");
        String deviceAddress = call.getString("deviceAddress");

        if (formattedText == null || formattedText.isEmpty()) {
            call.reject("formattedText is required");
            return;
        }

        try {
            BluetoothConnection printer = null;
            
            // Same device lookup as printReceipt: an exact address match or a rejection, otherwise
            // the first paired printer.
            if (deviceAddress != null && !deviceAddress.isEmpty()) {
                BluetoothConnection[] printers = 
                    new BluetoothPrintersConnections().getList();
                if (printers != null) {
                    for (BluetoothConnection p : printers) {
                        if (p.getDevice().getAddress().equals(deviceAddress)) {
                            printer = p;
                            break;
                        }
                    }
                }
                if (printer == null) {
                    call.reject("Device not found: " + deviceAddress);
                    return;
                }
            } else {
                printer = BluetoothPrintersConnections.selectFirstPaired();
                if (printer == null) {
                    call.reject("No paired Bluetooth printer found");
                    return;
                }
            }

            // Built before the logo is processed because bitmapToHexadecimalString takes this
            // instance to convert the bitmap.
            EscPosPrinter escPosPrinter = new EscPosPrinter(printer, 203, 48f, 32);

            // Decode and parse logo if provided
            String finalText = formattedText;
            if (logoBase64 != null && !logoBase64.isEmpty()) {
                try {
                    // Remove data URL prefix if present
                    String base64Data = logoBase64;
                    // For a data URL such as data:image/png;base64,<payload>, keeps the text after
                    // the first comma; if the input ends in a comma, split drops the empty
                    // trailing part and index 1 throws, which the catch below turns into a print
                    // without the logo.
                    if (logoBase64.contains(",")) {
                        base64Data = logoBase64.split(",")[1];
                    }
                    
                    // Malformed base64 throws IllegalArgumentException, caught below; bytes that
                    // are not a decodable image make decodeByteArray return null, so the logo is
                    // skipped without a log entry.
                    byte[] imageBytes = Base64.decode(base64Data, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    // The logo goes on its own centered line ([C]) ahead of the caller's text,
                    // with a newline so the text starts below the image.
                    if (bitmap != null) {
                        // Use library's method to prepend image to formatted text
                        finalText = "[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(escPosPrinter, bitmap) + "</img>\n" + formattedText;
                    }
                } catch (Exception e) {
                    // Logo problems never fail the call: finalText keeps the original text, and
                    // the receipt still prints and resolves as successful.
                    Log.w(TAG, "Failed to process logo, printing without it", e);
                }
            }

            try {
                escPosPrinter.printFormattedTextAndCut(finalText);
            } finally {
                // As in printReceipt, disconnects in finally so a failed print still releases the
                // connection before the outer catch rejects.
                printer.disconnect();
            }

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("message", "Print successful");
            call.resolve(result);

        } catch (Exception e) {
            Log.e(TAG, "Print error", e);
            call.reject("Print failed: " + e.getMessage());
        }
    }

    /**
     * Check if required Bluetooth permissions are granted.
     */
    @Override
    public boolean hasRequiredPermissions() {
        // Android 12 (API 31, S) replaced the legacy BLUETOOTH and BLUETOOTH_ADMIN grants with
        // runtime BLUETOOTH_CONNECT and BLUETOOTH_SCAN, so only the pair for the running version
        // is checked, and both of that pair must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+
            return ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        } else {
            // Android 11 and below
            return ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
        }
    }
}
