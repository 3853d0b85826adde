/* Stand-in for the obfuscated FastBle scan rule d.a.a.e.b_2 and its builder b_2.a (names kept as
 * called); written from its callers. */
package d.a.a.e;

import java.util.UUID;

/**
 * What a scan looks for (service UUIDs) and how long it runs.
 */
public class b_2 {
    public UUID[] serviceUuids;
    public long scanTimeout;

    public static class a {
        private UUID[] serviceUuids;
        private long scanTimeout = 10000L;

        public a a(UUID[] uuids) {
            serviceUuids = uuids;
            return this;
        }

        public a a(long timeout) {
            scanTimeout = timeout;
            return this;
        }

        public b_2 a() {
            b_2 config = new b_2();
            config.serviceUuids = serviceUuids;
            config.scanTimeout = scanTimeout;
            return config;
        }
    }
}
