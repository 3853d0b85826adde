package app.plugin.transfer.core.service;

import android.net.wifi.p2p.WifiP2pManager;

import app.transfer.nearby.WifiHelper;
import app.transfer.util.WiFiP2pHelper;

/**
 * The sender's Wi-Fi P2P group: create, remove, channel choice and queries, over WiFiP2pHelper's
 * manager and channel.
 */
public class P2pController {
    private static final P2pController INSTANCE = new P2pController();

    public static P2pController getInstance() {
        return INSTANCE;
    }

    private WifiP2pManager manager() {
        return WiFiP2pHelper.getInstance().getManager();
    }

    private WifiP2pManager.Channel channel() {
        return WiFiP2pHelper.getInstance().getChannel();
    }

    /** listener may be null. */
    public void removeGroup(WifiP2pManager.ActionListener listener) {
        manager().removeGroup(channel(), listener);
    }

    /** A temporary (not remembered) group, with this device as group owner. */
    public void createGroup(WifiP2pManager.ActionListener listener) {
        WifiHelper.createTemporaryGroup(manager(), channel(), listener);
    }

    /** use5GHz false keeps the group on a 2.4 GHz channel. */
    public void setChannelPreference(boolean use5GHz, WifiP2pManager.ActionListener listener) {
        WifiHelper.setP2pChannels(use5GHz, manager(), channel(), listener);
    }

    public void requestGroupInfo(WifiP2pManager.GroupInfoListener listener) {
        manager().requestGroupInfo(channel(), listener);
    }

    public void requestConnectionInfo(WifiP2pManager.ConnectionInfoListener listener) {
        manager().requestConnectionInfo(channel(), listener);
    }
}
