/* Stand-in for the FastBle library's scan callback com.clj.fastble.callback.BleScanCallback;
 * written from its callers. */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/**
 * Scan callback, called on the main thread.
 */
public abstract class BleScanCallback {
    /** The scan started (false: it could not start). */
    public abstract void onScanStarted(boolean success);

    /** A device seen for the first time in this scan. */
    public abstract void onScanning(BleDevice bleDevice);

    /** The scan ended (time-out or cancel) with every device seen. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);

    /** Every advertisement received, repeats included. */
    public void onLeScan(BleDevice bleDevice) {
    }
}
