/* Stand-in for the FastBle library's com.clj.fastble.exception.BleException; written from its
 * callers, which receive it in the failure callbacks and ignore it. */
package com.clj.fastble.exception;

/**
 * A failed BLE operation: a code and a description.
 */
public class BleException {
    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + code + ", description='" + description + "' }";
    }
}
