// Replacement for the ESC/POS printer library: the paired Bluetooth printers.
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;

public class BluetoothPrintersConnections {
    public static BluetoothConnection selectFirstPaired() {
        BluetoothConnection[] printers = new BluetoothPrintersConnections().getList();
        return printers.length == 0 ? null : printers[0];
    }

    /** The paired devices of the major class IMAGING. */
    public BluetoothConnection[] getList() {
        return BluetoothAdapter.getDefaultAdapter().getBondedDevices().stream()
            .filter(device -> device.getBluetoothClass() != null
                && device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING)
            .map(BluetoothConnection::new).toArray(BluetoothConnection[]::new);
    }
}
