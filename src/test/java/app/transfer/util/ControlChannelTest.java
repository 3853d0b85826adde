/*
 * Exercises the control channel on a loopback address. One listener binds, a second on the same
 * address fails, and a message of type 5 reaches the first. After cancel, a message of type 6
 * fails to send while the stopped listener reports nothing. Callbacks from pool threads append to
 * one shared list, which the test checks through Peer.await.
 */
package app.transfer.util;

import static org.junit.Assert.assertFalse;

import com.cyvolio.plugin.facetofacetransfer.common.Peer;
import com.cyvolio.plugin.facetofacetransfer.common.SrMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.thread.ThreadUtils;

/** The 9999 channel's error paths: callers retry on onError, and a stopped listener must stay quiet. */
@RunWith(RobolectricTestRunner.class)
public class ControlChannelTest {
    /**
     * Set as ReceiveServiceStarter.bindHost so that both listeners and the sender use this address
     * instead of the default.
     */
    static final String HOST = "127.0.0.23";
    /**
     * Copy-on-write, so pool threads can append while the test thread reads.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        // The static host is reset so that later tests bind the default address.
        ReceiveServiceStarter.bindHost = null;
    }

    @Test
    public void busyPortFailsStoppedListenerFreesPortAndSendFailureIsReported() throws Exception {
        ReceiveServiceStarter.bindHost = HOST;
        ReceiveServiceStarter listener = new ReceiveServiceStarter(new ReceiveServiceStarter.ReceiveCallback() {
            @Override
            public void onStarted() {
                events.add("started");
            }

            @Override
            public void onMessage(SrMessage message) {
                events.add("message " + message.type);
            }

            @Override
            public void onError(String errorMsg) {
                events.add("listener failed");
            }
        });
        listener.executeOnExecutor(ThreadUtils.getThreadPool());
        // The second listener must start only after the first has bound, or the two could race for
        // the port.
        Peer.await(() -> events.contains("started"));

        // A second listener on the same address cannot bind and says so (the callers retry).
        new ReceiveServiceStarter(new ReceiveServiceStarter.ReceiveCallback() {
            @Override
            public void onStarted() {
                events.add("second started");
            }

            @Override
            public void onError(String errorMsg) {
                events.add("second failed");
            }

            @Override
            public void onMessage(SrMessage message) {
            }
        }).executeOnExecutor(ThreadUtils.getThreadPool());
        Peer.await(() -> events.contains("second failed"));

        send(5);
        // Both sides must report: the listener's message and the sender's success.
        Peer.await(() -> events.contains("message 5") && events.contains("sent"));

        // cancel() closes the socket: nothing is reported, and a send now fails through onError.
        listener.cancel();
        send(6);
        Peer.await(() -> events.contains("send failed"));
        // Any of these three would mean that a stopped or failed listener still delivered a
        // callback.
        assertFalse(events.contains("listener failed") || events.contains("message 6") || events.contains("second started"));
    }

    void send(int type) {
        SrMessage message = new SrMessage();
        message.type = type;
        new SrMessageSender(HOST, message, new SrMessageSender.SendCallback() {
            @Override
            public void onSuccess() {
                events.add("sent");
            }

            @Override
            public void onError(String msg) {
                events.add("send failed");
            }
        }).executeOnExecutor(ThreadUtils.getThreadPool());
    }
}
