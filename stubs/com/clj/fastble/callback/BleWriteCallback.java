/* Stand-in for the FastBle library's write callback com.clj.fastble.callback.BleWriteCallback;
 * written from its callers. */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * Write callback, called on the main thread once per written packet.
 */
public abstract class BleWriteCallback {
    /** Packet current of total (counted from 1) was written. */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
