/*
 * Translates Wi-Fi P2P system broadcasts into calls on a WiFiP2pCallback. The constructor takes
 * the manager and channel from the WiFiP2pHelper singleton; they are needed only to request peers
 * when a peers-changed broadcast carries none. onReceive first maps the action to an internal code
 * and then dispatches on that code. createIntentFilter lists the same four actions, so registering
 * with that filter delivers exactly the broadcasts onReceive handles.
 */
package com.cyvolio.plugin.facetofacetransfer.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.text.TextUtils;

import app.text.ListUtils;
import app.transfer.util.WiFiP2pCallback;
import app.transfer.util.WiFiP2pHelper;

import java.util.ArrayList;

public class WiFiP2pReceiver extends BroadcastReceiver{

    public static final String TAG = WiFiP2pReceiver.class.getSimpleName();

    public WiFiP2pCallback callback;
    public WifiP2pManager manager;
    public WifiP2pManager.Channel channel;

    /**
     * The callback is invoked without null checks in onReceive, so it must be non-null.
     */
    public WiFiP2pReceiver(WiFiP2pCallback callback){
        this.callback = callback;
        manager = WiFiP2pHelper.getInstance().getManager();
        channel = WiFiP2pHelper.getInstance().getChannel();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null) return;
        String action = intent.getAction();
        if(TextUtils.isEmpty(action))return;
        // Unrecognized actions leave the code at -1, which matches no case below, so they are
        // ignored.
        int event = -1;
        switch (action){
            case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
                event = 0;
                break;
            case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                event = 1;
                break;
            case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                event = 2;
                break;
            case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
                event = 3;

                break;
        }
        switch (event) {
            case 0:
                // Check to see if Wi-Fi is enabled and notify appropriate activity
                int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    // Wifi P2P is enabled
                    callback.onWifiP2pStateChanged(true);
                } else {
                    // Wi-Fi P2P is not enabled
                    callback.onWifiP2pStateChanged(false);
                    // When P2P is off, an empty peer list is also reported, so the callback sees
                    // no peers while P2P is off.
                    ArrayList<WifiP2pDevice> list = new ArrayList<WifiP2pDevice>();
                    callback.onPeersChanged(list);
                }
                break;
            case 1:

                WifiP2pDeviceList peers = intent
                        .getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                // Uses the list in the broadcast when it has at least one device; a null or empty
                // list falls through to an asynchronous request.
                if (peers != null && ListUtils.size(peers.getDeviceList()) > 0) {
                    callback.onPeersChanged(peers.getDeviceList());
                } else {
                    // requestPeers answers later through the listener, so onPeersChanged may run
                    // after onReceive has returned, and it may receive null.
                    manager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
                        @Override
                        public void onPeersAvailable(WifiP2pDeviceList wifiP2pDeviceList) {
                            if (wifiP2pDeviceList != null) {
                                callback.onPeersChanged(wifiP2pDeviceList.getDeviceList());
                            } else {
                                callback.onPeersChanged(null);
                            }
                        }
                    });
                }
                break;
            case 2:
                WifiP2pInfo wifiP2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                WifiP2pGroup wifiP2pGroup = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // Each extra is passed on as read; getParcelableExtra returns null for a missing
                // extra, so the callback must accept nulls.
                callback.onConnectionChanged(networkInfo, wifiP2pInfo, wifiP2pGroup);
                break;
            case 3:
                WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                // The device may be null if the broadcast lacks the extra.
                callback.onThisDeviceChanged(device);
                break;
        }
    }


    /**
     * Each call builds a new filter holding the four P2P actions that onReceive recognizes.
     */
    public static IntentFilter createIntentFilter(){
        IntentFilter intentFilter = new IntentFilter();
        // Indicates a change in the Wi-Fi P2P status.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        // Indicates a change in the list of available peers.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        // Indicates the state of Wi-Fi P2P connectivity has changed.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        // Indicates this device's details have changed.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        return intentFilter;
    }
}
