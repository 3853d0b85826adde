package app.transfer.util;

import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;

import java.util.Collection;

/**
 * Wi-Fi P2P events: the four broadcasts WiFiP2pReceiver turns into calls, and the loss of the
 * P2P channel.
 */
public interface WiFiP2pCallback {
    void onWifiP2pStateChanged(boolean enabled);

    /** peers may be null when the framework gives no list. */
    void onPeersChanged(Collection<WifiP2pDevice> peers);

    void onConnectionChanged(NetworkInfo networkInfo, WifiP2pInfo wifiP2pInfo, WifiP2pGroup group);

    void onThisDeviceChanged(WifiP2pDevice device);

    void onChannelDisconnected();
}
