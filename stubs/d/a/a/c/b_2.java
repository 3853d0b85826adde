/* Stand-in for the obfuscated FastBle GATT connect callback d.a.a.c.b_2 (names kept as called);
 * written from its callers. */
package d.a.a.c;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

/**
 * Connect callback, called on the main thread. The GATT events themselves are also handed on to
 * the BluetoothGattCallback methods.
 */
public abstract class b_2 extends BluetoothGattCallback {
    /** Connecting started. */
    public abstract void a();

    /** Connected and services discovered. */
    public abstract void a(BleDevice bleDevice, BluetoothGatt gatt, int status);

    /** The connection could not be made. */
    public abstract void a(BleDevice bleDevice, BleException exception);

    /** The connection closed; isActive is true when this side closed it. */
    public abstract void a(boolean isActive, BleDevice device, BluetoothGatt gatt, int status);
}
