/* Stand-in for the FastBle library's indicate callback com.clj.fastble.callback.BleIndicateCallback;
 * written from its callers. */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * Indication callback, called on the main thread.
 */
public abstract class BleIndicateCallback {
    /** An indication arrived with this value. */
    public abstract void onCharacteristicChanged(byte[] data);

    /** Indications could not be switched on. */
    public abstract void onIndicateFailure(BleException exception);

    /** Indications are on. */
    public abstract void onIndicateSuccess();
}
