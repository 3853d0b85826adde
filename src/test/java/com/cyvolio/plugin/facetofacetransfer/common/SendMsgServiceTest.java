package com.cyvolio.plugin.facetofacetransfer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.transfer.util.SendResultEvent;

/** SendMsgService delivers an SrMessage to ip:9999 and posts the result on EventBus. */
@RunWith(RobolectricTestRunner.class)
public class SendMsgServiceTest {
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onSendResult(SendResultEvent event) {
        events.add(event);
    }

    @After
    public void reset() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void sendsTheMessageAndPostsTheResult() throws Exception {
        EventBus.getDefault().register(this);
        SrMessage message = new SrMessage();
        message.type = 5;
        message.msg = "stop";
        try (Peer listener = new Peer().receiveMessages("127.0.0.35")) {
            Intent intent = new Intent()
                    .putExtra("key_target_ip", "127.0.0.35")
                    .putExtra("key_srmessage", message)
                    .putExtra("key_try_times", 2);
            SendMsgService service = Robolectric.buildService(SendMsgService.class, intent).create().get();
            service.onHandleIntent(intent);

            SrMessage got = listener.messages.poll(5, TimeUnit.SECONDS);
            assertEquals(5, got.type);
            assertEquals("stop", got.msg);
            SendResultEvent ok = (SendResultEvent) events.get(0);
            assertTrue(ok.success);
            assertSame(message, ok.message);

            service.onHandleIntent(new Intent().putExtra("key_srmessage", message));
            SendResultEvent failed = (SendResultEvent) events.get(1);
            assertFalse(failed.success);
            assertEquals(2, events.size());
            assertNull(listener.messages.poll());
        }
    }
}
