package app.core.plugin.transfer.util;

/**
 * app.transfer.util.WiFiP2pCallback under the name the transfer screen uses.
 */
public interface WifiP2pCallback extends app.transfer.util.WiFiP2pCallback {
}
