/*
 * Drives the ThermalPrinter plugin through MainActivity's bridge as the web app would, one call at
 * a time, and checks both its answers and the bytes that reach a printer. Before each call, a
 * fresh Robolectric socket is piped into sink, so the test reads back exactly what was printed.
 * Permissions, paired devices and the prompt's outcome are set through Robolectric shadows. The
 * start test also serves as a console harness: main pairs the printers named in its arguments,
 * then start runs each line of standard input as a call and prints the answers and the printer
 * bytes in hex.
 */
package com.torderen.pos;

import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.BLUETOOTH_ADMIN;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** The plugin's jobs, called as the web app calls them, and the app's start (README). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThermalPrinterPluginTest {
    /**
     * Single-quoted JSON, which JSONObject parses; PRINTED is compared with answers after call()
     * has turned their double quotes into single ones.
     */
    private static final String HELLO = "{'formattedText':'Hello'}";
    private static final String PRINTED = "{'success':true,'message':'Print successful'}";

    /**
     * setup() runs the activity through onCreate, so the bridge's plugin map exists before the
     * first call.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Set<BluetoothDevice> paired = new LinkedHashSet<>();
    private BluetoothSocket socket;
    /**
     * A 1 MiB pipe buffer: the plugin writes and the test reads on the same thread, so a write
     * larger than the free buffer would wait for a reader that never comes.
     */
    private final PipedInputStream sink = new PipedInputStream(1 << 20);
    private final PipedOutputStream printers = new PipedOutputStream(sink);
    private final StringBuilder answers = new StringBuilder();

    /**
     * Declared only because the PipedOutputStream constructor in the printers field throws
     * IOException.
     */
    public ThermalPrinterPluginTest() throws IOException {}

    /** The start: printers NAME=ADDRESS are paired; each line of standard input is a call. */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Robolectric loads this class again in a class loader of its own.
        System.setProperty("printers", String.join(" ", args));
        // Runs only the start test, which reads the printers property set above.
        Result result = new JUnitCore().run(Request.method(ThermalPrinterPluginTest.class, "start"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1); // or Robolectric's main thread keeps Maven waiting
    }

    @Test
    public void start() throws Exception {
        // With no arguments the property is empty and gives one empty entry, which the length
        // check skips; Kitchen=00:11:22:33:44:55 pairs a printer named Kitchen, and an entry with
        // no '=' or with more than one is skipped.
        for (String printer : System.getProperty("printers").split(" ")) {
            String[] nameAndAddress = printer.split("=");
            if (nameAndAddress.length == 2) {
                pair(nameAndAddress[0], nameAndAddress[1]);
            }
        }
        // One JSON object per line, with a method and optional options; the loop ends at end of
        // input.
        for (Scanner webApp = new Scanner(System.in); webApp.hasNextLine(); ) {
            JSONObject call = new JSONObject(webApp.nextLine());
            newSocket();
            // optString gives the options' JSON text whether they came as an object or as a
            // string; each answer is printed on its own line as the plugin sends it.
            activity.callPluginMethod("ThermalPrinter", call.getString("method"),
                new JSONObject(call.optString("options", "{}")), System.out::println);
            // A prompt asked for by this call is allowed here, so a call waiting on it prints its
            // answer before the next line is read.
            allowPermissionPrompt();
            // Draining the pipe here makes the next call's hex line show only that call's bytes.
            if (sink.available() > 0) {
                System.out.println("printer: " + HexFormat.of().formatHex(sink.readNBytes(sink.available())));
            }
        }
    }

    @Test
    public void appStartRegistersThermalPrinterWithTheBridge() throws Exception {
        assertEquals("com.torderen.pos", activity.getPackageName());
        // Any answer at all shows that a plugin is registered as ThermalPrinter; without one, the
        // bridge's lookup gives null and the call throws.
        assertEquals("{'granted':false}", call("checkPermissions", "{}"));
    }

    @Test
    public void checkPermissionsWantsTheBluetoothPairOfTheAndroidVersion() throws Exception {
        grant(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        // On the runner's default SDK level, the CONNECT and SCAN pair is enough.
        assertEquals("{'granted':true}", call("checkPermissions", "{}"));
        // Android 11; SDK_INT is reset for each test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        // Grants of the newer pair don't count on Android 11.
        assertEquals("{'granted':false}", call("checkPermissions", "{}"));
        grant(BLUETOOTH, BLUETOOTH_ADMIN);
        assertEquals("{'granted':true}", call("checkPermissions", "{}"));
    }

    @Test
    public void requestPermissionsAnswersAfterThePromptOrAtOnce() throws Exception {
        // The answer waits for the prompt, so nothing has been sent yet.
        assertEquals("", call("requestPermissions", "{}"));
        allowPermissionPrompt();
        // Read straight from answers, so the quotes stay double.
        assertEquals("{\"granted\":true}", answers.toString());
        // Once granted, the answer comes at once, without a prompt.
        assertEquals("{'granted':true}", call("requestPermissions", "{}"));
    }

    @Test
    public void listBluetoothDevicesGivesThePairedPrinters() throws Exception {
        assertEquals("Bluetooth permissions not granted", call("listBluetoothDevices", "{}"));
        grant(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        assertEquals("{'devices':[]}", call("listBluetoothDevices", "{}"));

        pairPrinter();
        pair("Bar", "00:11:22:33:44:77");
        // paired is a LinkedHashSet, so this expected order is the pairing order.
        assertEquals("{'devices':[{'name':'Kitchen','address':'00:11:22:33:44:55'},"
            + "{'name':'Bar','address':'00:11:22:33:44:77'}]}", call("listBluetoothDevices", "{}"));
    }

    @Test
    public void printReceiptSendsTheTextAndACut() throws Exception {
        pairPrinter();
        assertEquals(PRINTED, call("printReceipt",
            "{'formattedText':'[C]Hello\\n[L]Tea[R]2.50','deviceAddress':'00:11:22:33:44:55'}"));
        // ESC a 1 centres Hello. Tea and 2.50 share a 32-character line (3 + 25 spaces + 4), and
        // GS V is the cut.
        assertPrinted("\u001ba1.*Hello\n.*Tea {25}2\\.50\n.*\u001dV");
        // Without a deviceAddress, the first paired printer is used.
        assertEquals(PRINTED, call("printReceipt", HELLO));
        assertPrinted("Hello\n.*\u001dV");
    }

    @Test
    public void printingRejectsWhatItCannotPrint() throws Exception {
        // Each step removes one cause, so the answers also fix the order of the plugin's checks:
        // permission, text, a paired printer, the given address, then the write.
        assertBothPrintMethodsAnswer("Bluetooth permissions not granted", HELLO);
        grant(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        assertBothPrintMethodsAnswer("formattedText is required", "{'formattedText':''}");
        assertBothPrintMethodsAnswer("No paired Bluetooth printer found", HELLO);
        pairPrinter();
        assertBothPrintMethodsAnswer("Device not found: 00:11:22:33:44:99",
            "{'formattedText':'Hello','deviceAddress':'00:11:22:33:44:99'}");
        // Once the pipe is closed, the next write throws IOException "Pipe closed", which comes
        // back as a failed print.
        sink.close();
        assertBothPrintMethodsAnswer("Print failed: Pipe closed", HELLO);
    }

    @Test
    public void printReceiptWithLogoPrintsTheLogoBeforeTheTextOrTheTextAlone() throws Exception {
        pairPrinter();
        // 16 x 1 black pixels: a raster image 2 bytes wide, 1 row high.
        String logo = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABAAAAABCAAAAADyEnGDAAAAC0lEQVR4nGNgQAMAABEAAe4mBk8AAAAASUVORK5CYII=";
        assertEquals(PRINTED, call("printReceiptWithLogo", "{'formattedText':'Hello','logoBase64':'" + logo + "'}"));
        // The raster command comes centred and before the text, with the image's size in its
        // header and both bytes black.
        assertPrinted("\u001ba1.*\u001dv0\0\2\0\1\0\u00ff\u00ff.*Hello");
        // A logo that isn't a decodable image still lets the text print.
        assertEquals(PRINTED, call("printReceiptWithLogo", "{'formattedText':'Hello','logoBase64':'bm90IGEgUE5H'}"));
        // \A anchors the lookahead at the start, so find() cannot succeed from a position past a
        // raster command.
        assertPrinted("\\A(?!.*\u001dv0).*Hello");
    }

    /** A call of the web app, and its answers as the web app gets them, ' for ". */
    private String call(String method, String options) throws Exception {
        answers.setLength(0);
        newSocket();
        activity.callPluginMethod("ThermalPrinter", method, new JSONObject(options), answers::append);
        // After every call, the socket must be closed or never opened.
        assertFalse(socket.isConnected());
        return answers.toString().replace('"', '\'');
    }

    private void assertBothPrintMethodsAnswer(String answer, String options) throws Exception {
        assertEquals(answer, call("printReceipt", options));
        assertEquals(answer, call("printReceiptWithLogo", options));
    }

    /** What reached the printers since the last time holds the pattern. */
    private void assertPrinted(String pattern) throws IOException {
        String printed = new String(sink.readNBytes(sink.available()), ISO_8859_1);
        // DOTALL lets .* cross line breaks; on failure, the message is the printed text.
        assertTrue(printed, Pattern.compile(pattern, Pattern.DOTALL).matcher(printed).find());
    }

    /** Robolectric hands all printers one socket till reset; its 1 KiB sink would block a receipt. */
    private void newSocket() throws IOException {
        ShadowBluetoothDevice.reset();
        // Whatever address the plugin later asks for, it gets this socket until the next reset, so
        // its writes go into the pipe.
        socket = adapter.getRemoteDevice("00:00:00:00:00:00").createRfcommSocketToServiceRecord(UUID.randomUUID());
        shadowOf(socket).setOutputStream(printers);
    }

    private void pairPrinter() {
        grant(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        pair("Kitchen", "00:11:22:33:44:55");
    }

    private void pair(String name, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Only devices of this major class pass the printer list's filter.
        shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING));
        paired.add(device);
        // The whole set is handed over each time, so earlier pairings stay bonded.
        shadowOf(adapter).setBondedDevices(paired);
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** The user at Android's permission prompt allows. */
    private void allowPermissionPrompt() {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // Granting before reporting makes later permission checks agree with the result.
            grant(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length]; // PERMISSION_GRANTED is 0
            // Reaches the plugins through the bridge, which answers the call waiting on the
            // prompt.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
    }
}
