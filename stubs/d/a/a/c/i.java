/* Stand-in for the obfuscated FastBle scan callback d.a.a.c.i (names kept as called); written
 * from its callers. */
package d.a.a.c;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/**
 * Scan callback, called on the main thread.
 */
public abstract class i {
    /** The scan started (false: it could not start). */
    public abstract void a(boolean success);

    /** A device seen for the first time in this scan. */
    public abstract void a(BleDevice bleDevice);

    /** The scan ended (time-out or cancel) with every device seen. */
    public abstract void a(List<BleDevice> scanResultList);

    /** Every advertisement received, repeats included. */
    public void b(BleDevice bleDevice) {
    }
}
