/*
 * Drives the receive screen over loopback. The test thread sends a file list and payloads to the
 * receiver and waits for the adapter to reach a final state. It then fakes a switch to mobile data
 * and checks the tip dialog, and a second test presses back before anything has arrived. After
 * each test, reset clears the live peers, bindHost and the report events, so no receiver or host
 * carries over into the next test.
 */
package com.cyvolio.plugin.facetofacetransfer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.cyvolio.common.report.ThunderReport;
import com.cyvolio.plugin.facetofacetransfer.receiver.ReceiveFileActivity;
import com.cyvolio.plugin.facetofacetransfer.transfer.FileTransfer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

import app.transfer.util.ReceiveServiceStarter;
import app.transfer.util.TransferStorage;

/** Receive-side rules: a short file fails and is removed, a lost link shows the tip, back asks only when needed. */
@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        Peer.destroyAll();
        ReceiveServiceStarter.bindHost = null;
        ThunderReport.events.clear();
    }

    @Test
    public void shortFileFailsAndLostLinkShowsTheTip() throws Exception {
        // Every sendObject below targets this same address, while the receiver itself is started
        // with a different loopback address.
        ReceiveServiceStarter.bindHost = "127.0.0.34";
        File obb = tmp.newFolder("obb");
        TransferStorage.INSTANCE.setObbDirectory(obb.getPath());
        File whole = tmp.newFile("whole.txt");
        File cut = tmp.newFile("cut.txt");
        Files.write(whole.toPath(), new byte[] {1, 2, 3});
        // cut.txt holds 10 bytes but only 4 are sent for it below, so its copy comes up short;
        // whole.txt holds 3 bytes and gets all 3.
        Files.write(cut.toPath(), new byte[10]);
        FileTransfer w = new FileTransfer(whole.getPath());
        FileTransfer s = new FileTransfer(cut.getPath());
        ActivityController<ReceiveFileActivity> c = Peer.startReceiver("127.0.0.33");
        ReceiveFileActivity activity = c.get();
        // The first message carries both entries and no payload; the next two carry one entry
        // each, together with its bytes.
        Peer.sendObject("127.0.0.34", 2, Peer.list(w, s), null);
        Peer.sendObject("127.0.0.34", 1, Peer.list(w), new byte[] {1, 2, 3});
        Peer.sendObject("127.0.0.34", 1, Peer.list(s), new byte[4]);
        // Waiting for the second row's progress to reach -1 makes sure both files have settled
        // before the first one is checked.
        Peer.await(() -> activity.fileAdapter.items.size() == 2 && activity.fileAdapter.items.get(1).progress == -1);
        assertEquals(100, activity.fileAdapter.items.get(0).progress);
        // The short copy must not be left behind in the receive folder.
        assertFalse(new File(obb, "cut.txt").exists());

        // The phone leaves the sender's Wi-Fi: the transfer ends with the "received N files" tip.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The dialog is read only after the receiver has set pendingFlag in response to the
        // connectivity broadcast.
        Peer.await(() -> activity.pendingFlag);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        TextView title = tip.findViewById(com.cyvolio.thunder.commonui.R.id.dlg_title);
        // The 1 counts only whole.txt; the failed cut.txt is not counted.
        assertEquals("Received 1 files", title.getText().toString());
        Peer.destroyAll();
    }

    @Test
    public void backWithoutAReceivedFileLeavesAtOnce() {
        ReceiveServiceStarter.bindHost = "127.0.0.34";
        ActivityController<ReceiveFileActivity> c = Peer.startReceiver("127.0.0.33");
        // Nothing was received, so back finishes the screen at once instead of asking first.
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
        // No dialog of any kind has been shown.
        assertNull(ShadowDialog.getLatestDialog());
        Peer.destroyAll();
    }
}
