/*
 * Gives the app one shared WifiP2pManager and channel. getInstance builds the helper on its first
 * call from the application context, the constructor fetches the system service and opens a
 * channel, and callers read both through the getters. When the framework reports the channel lost,
 * the channel is replaced with a new one.
 */
package app.transfer.util;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.cyvolio.plugin.facetofacetransfer.TransferApplication;

/**
 * Holds the app's one WifiP2pManager and its channel, made on first use. A lost channel is opened
 * again.
 */
public class WiFiP2pHelper {
    private static WiFiP2pHelper instance;

    private final WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private final Context context;

    public static synchronized WiFiP2pHelper getInstance() {
        if (instance == null) {
            // Needs TransferApplication.onCreate to have run first, since the context comes from
            // its static instance.
            instance = new WiFiP2pHelper(TransferApplication.getInstance().getApplicationContext());
        }
        return instance;
    }

    private WiFiP2pHelper(Context context) {
        this.context = context;
        manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        initChannel();
    }

    private void initChannel() {
        // A device without the P2P service gives a null manager, and the channel then stays null.
        if (manager != null) {
            channel = manager.initialize(context, Looper.getMainLooper(), new WifiP2pManager.ChannelListener() {
                @Override
                public void onChannelDisconnected() {
                    initChannel();
                }
            });
        }
    }

    public WifiP2pManager getManager() {
        return manager;
    }

    public WifiP2pManager.Channel getChannel() {
        return channel;
    }
}
