/*
 * Drives ReceiverActivity under Robolectric through a nearby receive. A GATT server comes up, a
 * fake sender connects and writes its Wi-Fi details, and the user's answer in RequestConnectDialog
 * decides what follows. The helper advertiseAndReceiveWrite feeds the server's callbacks and waits
 * until the dialog shows; each test then clicks a button on it. On accept, the shadow WifiManager
 * records the joined network, and a Peer at the sender address exchanges the type 1, 3 and 4
 * messages before ReceiveFileActivity is expected. A join that never gets an address must end in a
 * failure toast.
 */
package com.cyvolio.plugin.facetofacetransfer.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.common.Peer;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import app.transfer.receive.TransferProgress;
import app.transfer.util.ReceiveServiceStarter;

/** The receiver is found over BLE, asks the user, joins the sender's Wi-Fi and shakes hands. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverAcceptTest {
    /**
     * Two distinct loopback addresses stand for the two phones, which both run inside this one
     * test process.
     */
    static final String SENDER = "127.0.0.21", RECEIVER = "127.0.0.22";
    /**
     * The helper looks up the receiver's GATT service and characteristic by these UUIDs, so they
     * must match what the receiver publishes, or getService returns null.
     */
    static final UUID SERVICE = UUID.fromString("00001150-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("00001151-0000-1000-8000-00805f9b34fb");

    /**
     * Held in a field so tearDown can destroy the activity after either test, including one that
     * fails midway.
     */
    ActivityController<ReceiverActivity> controller;

    @After
    public void tearDown() {
        controller.destroy();
        // bindHost is static, so it is cleared here to keep one test's address out of the next.
        ReceiveServiceStarter.bindHost = null;
    }

    @Test
    public void writtenConnectInfoAskedDeclinedThenAcceptedJoinsAndOpensReceiveScreen() throws Exception {
        Peer.readyPhone();
        Application app = RuntimeEnvironment.getApplication();
        // The shadow package manager reports no Bluetooth LE unless this feature is set, and it is
        // set before setup() so the activity sees it when created.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ReceiveServiceStarter.bindHost = RECEIVER;
        // This BLE-driven test passes business_type 0; QrCodeConnectTest starts the same activity
        // with 1 and a scanned code.
        Intent intent = new Intent(app, ReceiverActivity.class).putExtra("business_type", 0);
        controller = Robolectric.buildActivity(ReceiverActivity.class, intent).setup();
        ReceiverActivity receiver = controller.get();
        // The address only identifies the device that connects and writes in the helper.
        BluetoothDevice sender = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");

        // Declined: the sender hears XL_SIGN_101.
        BluetoothGattCharacteristic chr = advertiseAndReceiveWrite(receiver, sender);
        // The receiver's decline is read from the value of the characteristic the helper returned.
        // The second round that follows shows the dialog again, so after a decline the receiver
        // still takes a new request.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        assertEquals("XL_SIGN_101", chr.getStringValue(0));

        // Accepted: joins DIRECT-xy-Recv, sends type 1, gets type 3, answers type 4.
        advertiseAndReceiveWrite(receiver, sender);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The shadow Wi-Fi connection is given the receiver's address before the confirm click.
        // The second test leaves it unset, and there every join fails.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(RECEIVER));
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        // try-with-resources closes the peer listening at the sender address even when an
        // assertion fails.
        try (Peer senderPhone = new Peer().receiveMessages(SENDER)) {
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
            // Advances Robolectric's main-looper clock by 2.1 s, so work posted with delays up to
            // then has run before the configured networks are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
            WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
            // SSID and key are the first two fields of the written info. They are stored in the
            // double quotes WifiConfiguration uses for text values.
            assertEquals("\"DIRECT-xy-Recv\"", joined.SSID);
            assertEquals("\"pass5678\"", joined.preSharedKey);

            // The receiver's first message carries its own address as the body.
            assertEquals(RECEIVER, senderPhone.take().msg);
            Peer.sendMessage(RECEIVER, 3, null);
            assertEquals(4, senderPhone.take().type);
            // statusReporter is private, so it is read by reflection. The test expects 13 once the
            // handshake ends, against 3 after the GATT service is added.
            TransferProgress progress = ReflectionHelpers.getField(receiver, "statusReporter");
            Peer.awaitIdle(() -> progress.getPercent() == 13);
            Intent next = shadowOf(receiver).getNextStartedActivity();
            assertEquals(ReceiveFileActivity.class.getName(), next.getComponent().getClassName());
            // The connect info handed to ReceiveFileActivity must hold the sender address, the
            // third written field.
            ReceiverBaseConnectInfo info = next.getParcelableExtra("key_receiver_base_connect_info");
            assertEquals(SENDER, info.getAddress());
        }
    }

    @Test
    public void acceptedJoinThatNeverSucceedsShowsFailure() throws Exception {
        // The phone never gets an address in the sender's network, so every join attempt fails.
        Peer.readyPhone();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        controller = Robolectric.buildActivity(ReceiverActivity.class,
                new Intent(app, ReceiverActivity.class).putExtra("business_type", 0)).setup();
        ReceiverActivity receiver = controller.get();
        advertiseAndReceiveWrite(receiver, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        // Twenty simulated seconds is the time the test allows for the join attempts to give up.
        // By then the connecting dialog must be cleared and a failure toast shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(receiver.connectingDialog);
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
    }

    /** The GATT server comes up and advertises; the sender connects and writes in 20-byte parts. */
    BluetoothGattCharacteristic advertiseAndReceiveWrite(ReceiverActivity receiver, BluetoothDevice sender) throws Exception {
        // The gatt server is read by reflection. Its shadow keeps the callback the server was
        // opened with, so onServiceAdded can be fired by hand.
        BluetoothGattServer server = ReflectionHelpers.getField(receiver, "gattServer");
        shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, server.getService(SERVICE));
        TransferProgress progress = ReflectionHelpers.getField(receiver, "statusReporter");
        // The test expects the progress to read 3 once the service is added and advertising is
        // under way.
        Peer.awaitIdle(() -> progress.getPercent() == 3);

        shadowOf(server).notifyConnection(sender);
        BluetoothGattCharacteristic chr = server.getService(SERVICE).getCharacteristic(CHARACTERISTIC);
        // The info is 46 bytes: SSID, key, sender address and model, then a trailing okEod field,
        // joined by semicolons. The loop below sends it as three write requests at offsets 0, 20
        // and 40, carrying 20, 20 and 6 bytes. Each request passes its offset as the write offset.
        byte[] info = ("DIRECT-xy-Recv;pass5678;" + SENDER + ";Pixel;okEod").getBytes();
        for (int from = 0; from < info.length; from += 20) {
            shadowOf(server).notifyOnCharacteristicWriteRequest(sender, from, chr, false, true, 0,
                    Arrays.copyOfRange(info, from, Math.min(info.length, from + 20)));
        }
        // Checks both the dialog's type and that it is showing, on each of the two rounds of the
        // first test.
        Peer.awaitIdle(() -> ShadowDialog.getLatestDialog() instanceof RequestConnectDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title);
        // The title starts with the model field, Pixel, which shows the three parts were joined
        // back into one message.
        assertTrue(title.getText().toString().startsWith("Pixel"));
        // Returned so the caller can read the receiver's reply from the characteristic value.
        return chr;
    }
}
