// Replacement for the ESC/POS printer library: a paired Bluetooth printer.
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnection {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private BluetoothSocket socket;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Connects an RFCOMM socket on the first write. */
    public void write(byte[] bytes) throws IOException {
        if (socket == null) {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
        }
        socket.getOutputStream().write(bytes);
    }

    /** Closes the socket, if one is open. */
    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // left open
        }
        socket = null;
    }
}
