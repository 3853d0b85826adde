package com.cyvolio.plugin.facetofacetransfer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.widget.TextView;

import com.cyvolio.common.report.ThunderReport;
import com.cyvolio.common.report.analytics.StatEvent;
import com.cyvolio.plugin.facetofacetransfer.receiver.ReceiveFileActivity;
import com.cyvolio.plugin.facetofacetransfer.sender.SendFileActivity;
import com.cyvolio.plugin.facetofacetransfer.transfer.FileTransfer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.transfer.util.ReceiveServiceStarter;
import app.transfer.util.TransferStorage;

/** Stop sends type 5 and the other side shows the interruption; a confirmed exit sends type 6. */
@RunWith(RobolectricTestRunner.class)
public class TransferInterruptTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        Peer.destroyAll();
        ReceiveServiceStarter.bindHost = null;
        ThunderReport.events.clear();
    }

    @Test
    public void stopDuringSendIsShownOnBothSides() throws Exception {
        // The sender is stopped while its file is on the wire: the receiver peer gets type 5.
        ReceiveServiceStarter.bindHost = "127.0.0.31";
        File big = tmp.newFile("big.bin");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(64 << 20);
        }
        try (Peer receiver = new Peer().receiveFiles("127.0.0.32").receiveMessages("127.0.0.32")) {
            receiver.holdFiles = true;
            ActivityController<SendFileActivity> c = Peer.startSender("127.0.0.32", big);
            SendFileActivity sender = c.get();
            Peer.await(() -> receiver.fileStarts == 1);
            sender.stopSendButton.performClick();
            Peer.await(() -> !receiver.messages.isEmpty());
            assertEquals(5, receiver.messages.poll().type);
            assertEquals(-1, sender.adapter.items.get(0).progress);
            Peer.assertResult("send", "interrupt", 0);
            Peer.destroyAll();
        }

        // A receiver told type 5 by its sender shows the interruption.
        ReceiveServiceStarter.bindHost = "127.0.0.34";
        TransferStorage.INSTANCE.setObbDirectory(tmp.newFolder("obb").getPath());
        ActivityController<ReceiveFileActivity> c = Peer.startReceiver("127.0.0.33");
        ReceiveFileActivity receiverApp = c.get();
        Peer.sendObject("127.0.0.34", 2, Peer.list(new FileTransfer(big.getPath())), null);
        Peer.await(() -> receiverApp.fileAdapter.getItemCount() == 1);
        Peer.sendMessage("127.0.0.34", 5, null);
        Peer.await(() -> receiverApp.pendingFlag && receiverApp.fileAdapter.items.get(0).progress == -1);
        assertFalse(receiverApp.stopButton.isEnabled());
        Peer.assertResult("receive", "fail", 0);
        Peer.destroyAll();
    }

    @Test
    public void receiverStopEndsTheFileOnTheWire() throws Exception {
        // The user stops while a 64 MB file arrives: the receiver drops that connection and the
        // sender's remaining bytes fail to go.
        ReceiveServiceStarter.bindHost = "127.0.0.34";
        TransferStorage.INSTANCE.setObbDirectory(tmp.newFolder("obb").getPath());
        File big = tmp.newFile("big.bin");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(64 << 20);
        }
        FileTransfer t = new FileTransfer(big.getPath());
        try (Peer senderPeer = new Peer().receiveMessages("127.0.0.33")) {
            ReceiveFileActivity receiverApp = Peer.startReceiver("127.0.0.33").get();
            Peer.sendObject("127.0.0.34", 2, Peer.list(t), null);
            Peer.await(() -> receiverApp.fileAdapter.getItemCount() == 1);
            CountDownLatch stopped = new CountDownLatch(1);
            AtomicReference<Object> end = new AtomicReference<>();
            new Thread(() -> {
                try (Socket s = new Socket("127.0.0.34", 8888)) {
                    OutputStream out = s.getOutputStream();
                    FileTransferObject o = new FileTransferObject();
                    o.setType(1);
                    o.setFileTransferList(Peer.list(t));
                    new ObjectOutputStream(out).writeObject(o);
                    for (int i = 0; i < 64; i++) {
                        out.write(new byte[1 << 20]);
                        stopped.await();
                    }
                    end.set("all sent");
                } catch (Exception e) {
                    end.set(e);
                }
            }).start();
            receiverApp.stopButton.performClick();
            stopped.countDown();
            Peer.await(() -> end.get() != null);
            assertTrue(String.valueOf(end.get()), end.get() instanceof IOException);
            Peer.destroyAll();
        }
    }

    @Test
    public void receiverExitTellsSenderWhichShowsNoConnection() throws Exception {
        // The receiver has one file; back asks to confirm, and the confirmed exit sends type 6.
        ReceiveServiceStarter.bindHost = "127.0.0.34";
        TransferStorage.INSTANCE.setObbDirectory(tmp.newFolder("obb").getPath());
        File one = tmp.newFile("one.txt");
        java.nio.file.Files.write(one.toPath(), new byte[] {1, 2, 3});
        FileTransfer t = new FileTransfer(one.getPath());
        try (Peer senderPeer = new Peer().receiveMessages("127.0.0.33")) {
            ActivityController<ReceiveFileActivity> c = Peer.startReceiver("127.0.0.33");
            ReceiveFileActivity receiverApp = c.get();
            Peer.sendObject("127.0.0.34", 2, Peer.list(t), null);
            Peer.sendObject("127.0.0.34", 1, Peer.list(t), new byte[] {1, 2, 3});
            Peer.await(() -> receiverApp.isTransferActive());
            receiverApp.onBackPressed();
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertTrue(confirm.isShowing());
            confirm.findViewById(com.cyvolio.thunder.commonui.R.id.dlg_confirm_btn).performClick();
            Peer.await(() -> receiverApp.isFinishing());
            assertEquals(6, senderPeer.messages.poll(1, TimeUnit.SECONDS).type);
            Peer.destroyAll();
        }

        // A sender told type 6 shows its no-connection dialog.
        ReceiveServiceStarter.bindHost = "127.0.0.31";
        try (Peer receiver = new Peer().receiveFiles("127.0.0.32")) {
            ActivityController<SendFileActivity> c = Peer.startSender("127.0.0.32", one);
            SendFileActivity sender = c.get();
            Peer.await(() -> sender.transferDone && receiver.ends == 1);
            Peer.sendMessage("127.0.0.31", 6, null);
            Peer.await(() -> sender.pendingFlag);
            Dialog noConnect = ShadowDialog.getLatestDialog();
            assertTrue(noConnect.isShowing());
            TextView content = noConnect.findViewById(com.cyvolio.thunder.commonui.R.id.dlg_content);
            assertEquals("Sent 1 files", content.getText().toString());
            Peer.assertResult("send", "fail", 1);
            Peer.destroyAll();
        }
    }

    @Test
    public void linkLostAfterFinishedTransferIsNoFailure() throws Exception {
        // The sender has sent its file, then the receiver leaves the P2P group.
        ReceiveServiceStarter.bindHost = "127.0.0.31";
        File one = tmp.newFile("one.txt");
        java.nio.file.Files.write(one.toPath(), new byte[] {1, 2, 3});
        try (Peer receiver = new Peer().receiveFiles("127.0.0.32")) {
            SendFileActivity sender = Peer.startSender("127.0.0.32", one).get();
            Peer.await(() -> sender.transferDone && receiver.ends == 1);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(sender.dialog);
            Peer.destroyAll();
        }

        // The receiver has its file, then the phone leaves the sender's Wi-Fi.
        ReceiveServiceStarter.bindHost = "127.0.0.34";
        TransferStorage.INSTANCE.setObbDirectory(tmp.newFolder("obb").getPath());
        ReceiveFileActivity receiverApp = Peer.startReceiver("127.0.0.33").get();
        FileTransfer t = new FileTransfer(one.getPath());
        Peer.sendObject("127.0.0.34", 2, Peer.list(t), null);
        Peer.sendObject("127.0.0.34", 1, Peer.list(t), new byte[] {1, 2, 3});
        Peer.sendObject("127.0.0.34", 4, null, null);
        Peer.await(() -> receiverApp.transferDone);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(receiverApp.dialog);
        for (StatEvent e : ThunderReport.events) {
            assertNotEquals("fail", e.values.get("result"));
        }
        Peer.destroyAll();
    }
}
