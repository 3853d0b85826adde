/*
 * Serializable message exchanged between sender and receiver devices: a text payload plus an
 * integer type code, with a lookup that turns the code into a readable name for logging.
 */
package com.cyvolio.plugin.facetofacetransfer.common;

import java.io.Serializable;

public class SrMessage implements Serializable {
    public String msg;
    public int type;

    @Override
    public String toString() {
        return "type: = " + getTypeString(type) + ", msg = " + msg;
    }


    public static String getTypeString(int type) {
        if (type == 1) {
            return "RECEIVER_IP_TO_SENDER_BLE";
        } else if (type == 2) {
            return "RECEIVER_IP_TO_SENDER_QRCODE";
        } else if (type == 3) {
            return "RECEIVER_IP_RESPONSE_SENDER_TO_RECEIVER";
        } else if (type == 4) {
            return "NOTIFY_RECEIVE_RECEIVER_IP_RESPONSE_TO_SENDER";
        } else if (type == 5) {
            return "NOTIFY_STOP_TRANSFER";
        } else if (type == 6) {
            return "NOTIFY_HAND_DISCONNECTED";
        }
        // Codes outside 1 to 6 map to an empty string.
        return "";
    }

}
