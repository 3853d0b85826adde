/*
 * Drives SenderActivity through a nearby connection that is first declined and then accepted. The
 * shadow Wi-Fi P2P manager supplies the group the sender offers. tapAndConnect delivers a BLE scan
 * result, taps the found device and scripts the GATT peer. A setValue override on the fake
 * characteristic collects every packet the sender writes into the shared written buffer. A Peer at
 * the receiver address then plays the receiver in the type 1, 3 and 4 exchange. The test expects
 * SendFileActivity to open with the files and connect info, and a success report to be logged.
 */
package com.cyvolio.plugin.facetofacetransfer.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.cyvolio.common.report.ThunderReport;
import com.cyvolio.plugin.facetofacetransfer.common.Peer;
import com.cyvolio.plugin.facetofacetransfer.transfer.FileTransfer;
import com.cyvolio.plugin.facetofacetransfer.widget.DevicePortraitView;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.WifiP2pGroupBuilder;

import app.transfer.util.ReceiveServiceStarter;
import app.transfer.util.WiFiP2pHelper;

/** The sender finds a receiver nearby and connects over BLE, Wi-Fi P2P and 9999. */
@RunWith(RobolectricTestRunner.class)
public class SenderNearbyConnectTest {
    static final String SENDER = "127.0.0.21", RECEIVER = "127.0.0.22";
    static final UUID SERVICE = UUID.fromString("00001150-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("00001151-0000-1000-8000-00805f9b34fb");

    ActivityController<SenderActivity> controller;
    /**
     * Gathers the bytes of each write to the fake characteristic, in order, so all the packets can
     * be compared as one string.
     */
    final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @After
    public void tearDown() {
        controller.destroy();
        ReceiveServiceStarter.bindHost = null;
        // ThunderReport.events is a static list; it is cleared so the newest-event check sees only
        // this test's reports.
        ThunderReport.events.clear();
    }

    @Test
    public void tapOnReceiverConnectsAndOpensSendScreen() throws Exception {
        Peer.readyPhone();
        // The sender's own address, the same one given as group owner below.
        ReceiveServiceStarter.bindHost = SENDER;
        WifiP2pManager p2p = WiFiP2pHelper.getInstance().getManager();
        WifiP2pManager.Channel channel = WiFiP2pHelper.getInstance().getChannel();
        shadowOf(p2p).setGroupInfo(channel, WifiP2pGroupBuilder.newBuilder()
                .setNetworkName("DIRECT-ab-Sender").setPassphrase("pass1234").build());
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupOwnerAddress = InetAddress.getByName(SENDER);
        shadowOf(p2p).setConnectionInfo(channel, info);

        ArrayList<FileTransfer> files = new ArrayList<>();
        files.add(new FileTransfer("/sdcard/a.jpg"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SenderActivity.class)
                .putParcelableArrayListExtra("key_file_transfer_list", files);
        controller = Robolectric.buildActivity(SenderActivity.class, intent).setup();
        SenderActivity sender = controller.get();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

        try (Peer receiver = new Peer().receiveMessages(RECEIVER)) {
            // The receiver declines: the screen searches again.
            BluetoothGatt gatt = tapAndConnect(sender, device);
            // The joined writes are SSID, passphrase, owner address and device model, then okEod,
            // joined by semicolons. This is the same layout ReceiverAcceptTest writes to the
            // receiver.
            assertEquals("DIRECT-ab-Sender;pass1234;" + SENDER + ";" + sender.getDeviceModel() + ";okEod",
                    written.toString());
            BluetoothGattCharacteristic chr = gatt.getService(SERVICE).getCharacteristic(CHARACTERISTIC);
            // The decline is played by putting XL_SIGN_101 on the characteristic and firing the
            // change callback by hand, as a notification from the receiver would.
            chr.setValue("XL_SIGN_101".getBytes());
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, chr);
            // The test expects status 2 after a decline, with the connecting dialog gone and the
            // search animation running again.
            Peer.awaitIdle(() -> sender.statusTracker.getValue() == 2);
            assertNull(sender.connectingDialog);
            assertTrue(sender.nearbySearchView.searchAnimView.running);

            // Tapped again, the receiver accepts: type 1 -> type 3 -> type 4.
            written.reset();
            // written was reset just above, so only this round's packets are collected.
            tapAndConnect(sender, device);
            // Plays the receiver: type 1 to the sender, carrying the receiver's address, which
            // must come back in the connect info.
            Peer.sendMessage(SENDER, 1, RECEIVER);
            assertEquals(3, receiver.take().type);
            Peer.sendMessage(SENDER, 4, null);
            // 25 is the status the test expects once the sender has finished the handshake.
            Peer.awaitIdle(() -> sender.statusTracker.getValue() == 25);
            Intent next = shadowOf(sender).getNextStartedActivity();
            assertEquals(SendFileActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(1, next.getParcelableArrayListExtra("key_file_transfer_list").size());
            SenderBaseConnectInfo connectInfo = next.getParcelableExtra("key_sender_base_connect_info");
            assertEquals(RECEIVER, connectInfo.getReceiverIp());
            assertEquals("DIRECT-ab-Sender", connectInfo.getSsid());
            // Only the newest report event is checked, and its result must become success.
            Peer.awaitIdle(() -> "success".equals(
                    ThunderReport.events.get(ThunderReport.events.size() - 1).values.get("result")));
        }
    }

    /** Delivers the receiver's advertisement, taps its portrait and lets the GATT link come up. */
    BluetoothGatt tapAndConnect(SenderActivity sender, BluetoothDevice device) throws Exception {
        // A raw advertisement record; the test expects it to give a portrait whose extra reads
        // Pixel.
        byte[] record = {2, 0x01, 0x06, 3, 0x03, 0x50, 0x11,
                9, 0x16, 0x52, 0x11, '1', 'P', 'i', 'x', 'e', 'l',
                9, 0x16, 0x53, 0x11, '4', '2', '.', '1', '0', '0'};
        // No real scan runs, so the result is handed straight to every callback registered with
        // the shadow LE scanner.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0L);
        for (ScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        // Waits for two children and takes child 1 as the portrait of the found device.
        Peer.awaitIdle(() -> sender.nearbySearchView.getChildCount() == 2);
        DevicePortraitView portrait = (DevicePortraitView) sender.nearbySearchView.getChildAt(1);
        assertEquals("Pixel", portrait.getXLBleDevice().getExtra());

        // GATT objects from earlier rounds stay in the shadow's list, so the one this tap opens is
        // found at the old count as its index.
        int gatts = shadowOf(device).getBluetoothGatts().size();
        portrait.performClick();
        assertTrue(sender.connectingDialog.isShowing());
        Peer.awaitIdle(() -> shadowOf(device).getBluetoothGatts().size() > gatts);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(gatts);
        // The shadow GATT has no remote side, so the test builds the receiver's service itself and
        // registers it for discovery.
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic chr = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 26) {
            // Every value the sender sets is copied into written. The FastBle stub sets one packet
            // of up to 20 bytes per write, so written gathers the whole message.
            @Override
            public boolean setValue(byte[] value) {
                written.write(value, 0, value.length);
                return super.setValue(value);
            }
        };
        // A descriptor under the characteristic's own UUID, the one the stub's indicate looks up
        // when told to use the characteristic's descriptor instead of 0x2902.
        chr.addDescriptor(new BluetoothGattDescriptor(CHARACTERISTIC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(chr);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(chr);
        // Reporting the connection makes the stub go on to service discovery; the test then waits
        // for status 19.
        shadowOf(gatt).notifyConnection(device.getAddress());
        Peer.awaitIdle(() -> sender.statusTracker.getValue() == 19);
        return gatt;
    }
}
