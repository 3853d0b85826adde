/*
 * Runs the QR path end to end, with both activities in one Robolectric process. The shadow Wi-Fi
 * P2P manager is given a group name, passphrase and owner address, and SenderActivity draws them
 * into a QR bitmap. The test reads the code back with ZXing and decodes it from Base64.
 * ReceiverActivity is then started with the scanned text. It must join the group's network and
 * finish the handshake, and both sides must open their transfer screens. bindHost is switched from
 * the sender's address to the receiver's between the two halves.
 */
package com.cyvolio.plugin.facetofacetransfer.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.util.Base64;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.common.Peer;
import com.cyvolio.plugin.facetofacetransfer.receiver.ReceiveFileActivity;
import com.cyvolio.plugin.facetofacetransfer.receiver.ReceiverActivity;
import com.cyvolio.plugin.facetofacetransfer.transfer.FileTransfer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.WifiP2pGroupBuilder;

import app.transfer.util.ReceiveServiceStarter;
import app.transfer.util.WiFiP2pHelper;

/** The sender's QR code, scanned by the receiver, connects the two phones. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeConnectTest {
    /**
     * Distinct loopback addresses for the two phones, which share this test process.
     */
    static final String SENDER = "127.0.0.21", RECEIVER = "127.0.0.22";

    ActivityController<SenderActivity> senderController;
    ActivityController<ReceiverActivity> receiverController;

    @After
    public void tearDown() {
        senderController.destroy();
        // The receiver is built halfway through the test, so this field can still be null if an
        // earlier step failed.
        if (receiverController != null) {
            receiverController.destroy();
        }
        ReceiveServiceStarter.bindHost = null;
    }

    @Test
    public void scannedQrCodeJoinsAndBothScreensOpen() throws Exception {
        Peer.readyPhone();
        Application app = RuntimeEnvironment.getApplication();
        // The group info and connection info are set on the shadows of WiFiP2pHelper's manager and
        // channel. The decode check below shows the sender reads these values.
        WifiP2pManager p2p = WiFiP2pHelper.getInstance().getManager();
        WifiP2pManager.Channel channel = WiFiP2pHelper.getInstance().getChannel();
        shadowOf(p2p).setGroupInfo(channel, WifiP2pGroupBuilder.newBuilder()
                .setNetworkName("DIRECT-qr-Sender").setPassphrase("qrpass99").build());
        WifiP2pInfo p2pInfo = new WifiP2pInfo();
        // The group owner address is what the QR code carries as the sender address.
        p2pInfo.groupOwnerAddress = InetAddress.getByName(SENDER);
        shadowOf(p2p).setConnectionInfo(channel, p2pInfo);

        // Sender: QR mode shows the code once the group owner's address is known.
        ReceiveServiceStarter.bindHost = SENDER;
        ArrayList<FileTransfer> files = new ArrayList<>();
        files.add(new FileTransfer("/sdcard/a.jpg"));
        senderController = Robolectric.buildActivity(SenderActivity.class, new Intent(app, SenderActivity.class)
                .putParcelableArrayListExtra("key_file_transfer_list", files)).setup();
        SenderActivity sender = senderController.get();
        sender.findViewById(R.id.qrcode_btn).performClick();
        // Waits for the drawable to carry a bitmap before reading its pixels.
        Peer.awaitIdle(() -> ((BitmapDrawable) sender.qrcodeIcon.getDrawable()).getBitmap() != null);
        Bitmap qr = ((BitmapDrawable) sender.qrcodeIcon.getDrawable()).getBitmap();
        // The pixels are copied out as ARGB ints. RGBLuminanceSource and HybridBinarizer turn them
        // into the black-and-white BinaryBitmap that QRCodeReader decodes.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The scanned text is Base64 of a fixed prefix plus SSID, passphrase, owner address and
        // model, joined by semicolons. Unlike the info written over BLE in
        // SenderNearbyConnectTest, it has no trailing okEod field.
        assertEquals("[face-to-face-transfer]DIRECT-qr-Sender;qrpass99;" + SENDER + ";" + sender.getDeviceModel(),
                new String(Base64.decode(scanned, Base64.DEFAULT)));

        // Receiver, started with the scanned text: joins the group's Wi-Fi, then type 2/3/4.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(RECEIVER));
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        // bindHost is static and held the sender's address during the first half; it now switches
        // to the receiver's own address.
        ReceiveServiceStarter.bindHost = RECEIVER;
        Intent scan = new Intent(app, ReceiverActivity.class).putExtra("business_type", 1)
                .putExtra("qrcode_scan_result", scanned);
        receiverController = Robolectric.buildActivity(ReceiverActivity.class, scan).setup();
        // Advances the main-looper clock by 2.1 s, so delayed work up to then has run before the
        // configured networks are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"DIRECT-qr-Sender\"", joined.SSID);
        assertEquals("\"qrpass99\"", joined.preSharedKey);

        // The test expects sender status 25 at the end of the handshake, and by then the sender
        // must know the receiver's address.
        Peer.awaitIdle(() -> sender.statusTracker.getValue() == 25);
        assertEquals(RECEIVER, sender.connectInfo.getReceiverIp());
        Set<String> opened = new HashSet<>();
        // Each getNextStartedActivity call takes one started intent off the queue Robolectric
        // keeps for the process, and both activities add to that queue. The loop collects class
        // names until two distinct ones appear, in whatever order they started.
        Peer.awaitIdle(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                opened.add(next.getComponent().getClassName());
            }
            return opened.size() == 2;
        });
        assertTrue(opened.contains(SendFileActivity.class.getName()));
        assertTrue(opened.contains(ReceiveFileActivity.class.getName()));
    }
}
