/* Stand-in for the obfuscated FastBle write callback d.a.a.c.k (names kept as called); written
 * from its callers. */
package d.a.a.c;

import com.clj.fastble.exception.BleException;

/**
 * Write callback, called on the main thread once per written packet.
 */
public abstract class k {
    /** Packet current of total (counted from 1) was written. */
    public abstract void a(int current, int total, byte[] justWrite);

    public abstract void a(BleException exception);
}
