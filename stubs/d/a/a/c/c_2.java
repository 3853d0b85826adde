/* Stand-in for the obfuscated FastBle indicate callback d.a.a.c.c_2 (names kept as called);
 * written from its callers. */
package d.a.a.c;

import com.clj.fastble.exception.BleException;

/**
 * Indication callback, called on the main thread.
 */
public abstract class c_2 {
    /** An indication arrived with this value. */
    public abstract void a(byte[] data);

    /** Indications could not be switched on. */
    public abstract void a(BleException exception);

    /** Indications are on. */
    public abstract void c();
}
