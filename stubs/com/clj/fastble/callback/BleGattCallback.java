/* Stand-in for the FastBle library's GATT connect callback com.clj.fastble.callback.BleGattCallback;
 * written from its callers. */
package com.clj.fastble.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

/**
 * Connect callback, called on the main thread. The GATT events themselves are also handed on to
 * the BluetoothGattCallback methods.
 */
public abstract class BleGattCallback extends BluetoothGattCallback {
    /** Connecting started. */
    public abstract void onStartConnect();

    /** Connected and services discovered. */
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    /** The connection could not be made. */
    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    /** The connection closed; isActive is true when this side closed it. */
    public abstract void onDisConnected(boolean isActive, BleDevice device, BluetoothGatt gatt, int status);
}
