/*
 * Sends one SrMessage to a peer over TCP on a background worker and reports the outcome as a
 * SendResultEvent on the default EventBus. onHandleIntent reads the target IP, the message and the
 * retry limit from the intent extras and passes them to sendWithRetry. sendWithRetry connects to
 * the receiver's port, writes the message with Java serialization and posts success. On failure it
 * sleeps half a second and calls itself with the next attempt number, until the limit is passed.
 */
package com.cyvolio.plugin.facetofacetransfer.common;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import app.transfer.util.ReceiveServiceStarter;
import app.transfer.util.SendResultEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.Closeable;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SendMsgService extends IntentService {
    public SendMsgService() {
        super("SendMsgService");
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }

        final String targetIp = intent.getStringExtra("key_target_ip");
        final SrMessage srMessage = (SrMessage) intent.getSerializableExtra("key_srmessage");
        // A missing retry extra defaults to 0, which still allows one attempt.
        final int maxTimes = intent.getIntExtra("key_try_times", 0);
        if (TextUtils.isEmpty(targetIp) || srMessage == null) {
            // The failure event may carry a null message here.
            sendResult(false, srMessage, "ip is null or srMessage is null.");
            return;
        }

        sendWithRetry(targetIp, srMessage, 0, maxTimes);
    }

    /**
     * Attempts run from tryTime 0 through maxTimes inclusive, so maxTimes 2 gives three connects,
     * and the failure event is posted on the call with tryTime 3.
     */
    public final void sendWithRetry(final String targetIp, final SrMessage srMessage, final int tryTime, final int maxTimes) {
        if (tryTime > maxTimes) {
            String msg = "send msg times > " + maxTimes;
            sendResult(false, srMessage, msg);
            return;
        }

        Socket socket = null;
        OutputStream os = null;
        ObjectOutputStream oos = null;

        boolean isSuccess = false;
        try {
            socket = new Socket();
            // port the receiver listens on
            socket.connect(new InetSocketAddress(targetIp, ReceiveServiceStarter.PORT));
            os = socket.getOutputStream();
            oos = new ObjectOutputStream(os);
            oos.writeObject(srMessage);
            // isSuccess is set only after writeObject returns, so any exception while connecting
            // or writing leaves it false and triggers a retry.
            isSuccess = true;
            sendResult(true, srMessage, "");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(os);
            closeQuietly(oos);
            closeQuietly(socket);

            if (!isSuccess) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The retry runs from the finally block, so it happens even when the sleep is
                    // interrupted, and each retry adds a stack frame.
                    sendWithRetry(targetIp, srMessage, tryTime + 1, maxTimes);
                }
            }
        }
    }

    public final void sendResult(boolean success, SrMessage message, String detailMsg) {
        SendResultEvent event = new SendResultEvent(success, message, detailMsg);
        EventBus.getDefault().post(event);
    }

    public final void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
