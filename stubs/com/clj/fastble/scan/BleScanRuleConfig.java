/* Stand-in for the FastBle library's scan rule com.clj.fastble.scan.BleScanRuleConfig and its
 * Builder; written from its callers. */
package com.clj.fastble.scan;

import java.util.UUID;

/**
 * What a scan looks for (service UUIDs) and how long it runs.
 */
public class BleScanRuleConfig {
    public UUID[] serviceUuids;
    public long scanTimeout;

    public static class Builder {
        private UUID[] serviceUuids;
        private long scanTimeout = 10000L;

        public Builder setServiceUuids(UUID[] uuids) {
            serviceUuids = uuids;
            return this;
        }

        public Builder setScanTimeOut(long timeout) {
            scanTimeout = timeout;
            return this;
        }

        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.serviceUuids = serviceUuids;
            config.scanTimeout = scanTimeout;
            return config;
        }
    }
}
