/*
 * Drives SenderActivity under Robolectric through the checks that gate connecting and through the
 * connecting dialog. Each test builds the activity with start() and ends in tearDown, which
 * destroys it and empties ThunderReport.events so report assertions only see their own test's
 * events. One test walks a permission denial and then Bluetooth off, read from the tag on
 * noPermissionLayout. The other two open the connecting dialog and either let its time-out run out
 * on the main looper's clock or cancel it with frames paused.
 */
package com.cyvolio.plugin.facetofacetransfer.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.cyvolio.common.report.ThunderReport;
import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.sender.SenderActivity;
import com.cyvolio.plugin.facetofacetransfer.transfer.FileTransfer;
import com.cyvolio.plugin.facetofacetransfer.widget.ConnectingAniView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

/** The checks every connect starts with, and the connecting dialog's time-out. */
@RunWith(RobolectricTestRunner.class)
public class BaseConnectActivityTest {
    /**
     * Set only by start(). tearDown calls destroy on it, so every test has to call start() first.
     */
    ActivityController<SenderActivity> controller;

    @After
    public void tearDown() {
        controller.destroy();
        ThunderReport.events.clear();
    }

    SenderActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        // The screen is opened with an empty file list under the key it reads.
        Intent intent = new Intent(app, SenderActivity.class)
                .putParcelableArrayListExtra("key_file_transfer_list", new ArrayList<FileTransfer>());
        // setup() takes the activity through create, start and resume, so the first permission
        // request is already recorded when start() returns.
        controller = Robolectric.buildActivity(SenderActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void deniedPermissionsThenBluetoothOffEachShowTheirPanelUntilReady() {
        // Bluetooth is off from the start, so once permissions are granted the next check to fail
        // is the Bluetooth one.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        SenderActivity sender = start();
        answerPermissions(sender, PackageManager.PERMISSION_DENIED);
        assertEquals("tag_storage_location", sender.noPermissionLayout.getTag());

        sender.openPermissionButton.performClick();
        Peer.readyPhone();
        // Set off again after Peer.readyPhone(), so Bluetooth is off whatever that call left.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        answerPermissions(sender, PackageManager.PERMISSION_GRANTED);
        assertEquals("tag_ble", sender.noPermissionLayout.getTag());

        // Bluetooth is switched on from the panel; back from that screen the checks pass.
        sender.openPermissionButton.performClick();
        ShadowActivity.IntentForResult enable = shadowOf(sender).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Delivers RESULT_OK for the enable request; the activity reruns its checks, and with
        // Bluetooth now on the panel is hidden.
        shadowOf(sender).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, sender.noPermissionLayout.getVisibility());
        assertEquals(2, sender.statusTracker.getValue());
    }

    /**
     * Answers the last recorded request with its own request code and one result per permission.
     * For example, three permissions and PERMISSION_DENIED give {-1, -1, -1}.
     */
    static void answerPermissions(SenderActivity sender, int answer) {
        ShadowActivity.PermissionsRequest request = shadowOf(sender).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, answer);
        sender.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void connectingDialogTimesOutBackToSearchingAndReportsFail() {
        Peer.readyPhone();
        SenderActivity sender = start();
        sender.showConnectingDialog("Me", "Pixel");
        // Moves the main looper's clock 100 ms past CONNECT_TIMEOUT, so anything posted with that
        // delay when the dialog opened has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BaseConnectActivity.CONNECT_TIMEOUT + 100));
        assertNull(sender.connectingDialog);
        assertEquals(2, sender.statusTracker.getValue());
        assertEquals("fail", ThunderReport.events.get(ThunderReport.events.size() - 1).values.get("result"));
    }

    @Test
    public void cancelledConnectingDialogStopsItsDots() {
        Peer.readyPhone();
        SenderActivity sender = start();
        // Frames advance only with the clock, so the dots keep running until they are stopped.
        ShadowChoreographer.setPaused(true);
        sender.showConnectingDialog("Me", "Pixel");
        ConnectingAniView dots = sender.connectingDialog.findViewById(R.id.connecting_ani_view);
        sender.connectingDialog.cancel();
        // Runs the main-thread work queued by the cancel before the dots are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dots.animatorSet.isStarted());
    }
}
