package app.transfer.util;

import com.cyvolio.plugin.facetofacetransfer.common.SrMessage;

/**
 * Result of one SendMsgService send, posted on EventBus. message may be null on failure.
 */
public class SendResultEvent {
    public final boolean success;
    public final SrMessage message;
    public final String detailMsg;

    public SendResultEvent(boolean success, SrMessage message, String detailMsg) {
        this.success = success;
        this.message = message;
        this.detailMsg = detailMsg;
    }
}
