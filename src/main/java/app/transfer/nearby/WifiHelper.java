/*
 * Wraps the Wi-Fi and Wi-Fi Direct steps behind a nearby transfer link. These cover reading the
 * local address, building and joining WPA networks, comparing subnets, stepping IPv4 addresses,
 * choosing P2P channels and assigning a static IP. Several steps reach non-public framework
 * members through reflection. When that fails they fall back to public calls or only log the
 * error. setStaticIp combines the address helpers, stepping from a gateway and checking the result
 * with isUsableHost.
 */
package app.transfer.nearby;

import android.content.Context;
import android.net.LinkAddress;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import app.text.ListUtils;
import com.cyvolio.plugin.facetofacetransfer.TransferApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WifiHelper {

	public static String getWifiIpAddress() {
		Context context = TransferApplication.getInstance().getApplicationContext();
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String ipAddr = "0.0.0.0";
		if (wifiManager.isWifiEnabled()) {
			WifiInfo wifiinfo = wifiManager.getConnectionInfo();
			int ip_addr = wifiinfo.getIpAddress();
			ipAddr = "" + (ip_addr & 0xFF) + "." + ((ip_addr >> 8) & 0xFF) + "." + ((ip_addr >> 16) & 0xFF) + "." + ((ip_addr >> 24) & 0xFF);
		}
		return ipAddr;
	}

	/**
	 * Builds an unsaved WPA-PSK profile for the given SSID and passphrase that allows both TKIP
	 * and CCMP ciphers.
	 */
	public static WifiConfiguration buildWifiConfiguration(String ssid, String password) {
		WifiConfiguration result = new WifiConfiguration();
        
        result.allowedAuthAlgorithms.clear();  
        result.allowedGroupCiphers.clear();  
        result.allowedKeyManagement.clear();  
        result.allowedPairwiseCiphers.clear();  
        result.allowedProtocols.clear();  
                 
        // Both values are wrapped in double quotes, the form WifiConfiguration takes for
        // plain-text SSIDs and passphrases.
        result.SSID = "\"" + ssid + "\"";
        result.preSharedKey = "\"" + password + "\"";
         
        result.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN); 
        result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);  
        result.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);  
        result.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);  
        result.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);  
        result.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);  
        result.status = WifiConfiguration.Status.ENABLED;
        // A networkId of -1 marks the profile as not yet added to the system list.
        result.networkId = -1;
        
        return result;
	}
	
	/**
	 * Get configured networks
	 * 
	 * @return List of the configured networks
	 */
	public static List<WifiConfiguration> getConfiguredNetworks() {

		Context context = TransferApplication.getInstance().getApplicationContext();
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		List<WifiConfiguration> result = wifiManager.getConfiguredNetworks();// The list of configured networks

		return result;
	}
	
	
	public static boolean isSameSubnet(String ipAddr, String remoteIpAddr) {
		if (TextUtils.isEmpty(ipAddr) || TextUtils.isEmpty(remoteIpAddr)) {
			return false;
		}
		String[] localIps = ipAddr.split("\\.");
		String[] remoteIps = remoteIpAddr.split("\\.");
		if (localIps.length!= 4 || remoteIps.length != 4) {
			return false;
		}
		for (int i = 0; i < 3; i++) {
			if (!localIps[i].equals(remoteIps[i])) {
				return false;
			}
		}
		return true;
		
	}

	
	/**
	 * Deletes every saved network whose SSID contains "DIRECT-", the prefix of Wi-Fi Direct group
	 * names.
	 */
	public static void removeDirectNetworks() {
		Context context = TransferApplication.getInstance().getApplicationContext();
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> networks = manager.getConfiguredNetworks();
		if (ListUtils.size(networks) > 0) {
			for (WifiConfiguration wifiConfig : networks) {
				if (wifiConfig != null && wifiConfig.SSID != null && wifiConfig.SSID.contains("DIRECT-")) {
					manager.removeNetwork(wifiConfig.networkId);
				}
			}
			// Saves only when the list had entries, even if none of them matched.
			manager.saveConfiguration();
		}
	}
	
	public static boolean isWifiEnabled() {
		Context context = TransferApplication.getInstance().getApplicationContext();
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}
	
	
	public static InetAddress decrementAddress(InetAddress address) {
		byte[] addr = address.getAddress();
		int i = addr.length - 1;
		while (i >= 0 && addr[i] == 0) {
			addr[i] = (byte) 0xff;
			i--;
		}

		addr[i]--;
		InetAddress ret = toInetAddress(addr);
		// Returns the unchanged input when the bytes cannot form an address.
		return ret != null ? ret : address;
	}

	public static boolean isUsableHost(InetAddress address) {
		byte[] addr = address.getAddress();
		byte lastByte = addr[addr.length - 1];
		return lastByte != 0 && lastByte != 1 && lastByte != (byte) 0xff;
	}

	/**
	 * Returns null instead of throwing; the increment and decrement helpers turn null into keeping
	 * their input.
	 */
	public static InetAddress toInetAddress(byte[] addr) {
		try {
			return InetAddress.getByAddress(addr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static InetAddress incrementAddress(InetAddress address) {
		byte[] addr = address.getAddress();
		int i = addr.length - 1;
		while (i >= 0 && addr[i] == (byte) 0xff) {
			addr[i] = 0;
			i--;
		}

		addr[i]++;
		InetAddress ret = toInetAddress(addr);
		return ret != null ? ret : address;
	}

	/**
	 * First tries the framework's connect(int, ActionListener) with no listener. Success is
	 * assumed once the call returns. If reflection fails, it falls back to enableNetwork, which
	 * also disables the other networks.
	 */
	public static boolean connectToNetwork(int networkId) {
		Context context = TransferApplication.getInstance().getApplicationContext();
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		boolean result = false;
		try {
			Class<?> listener = Class.forName("android.net.wifi.WifiManager$ActionListener");
			Method connect = WifiManager.class.getDeclaredMethod("connect", int.class, listener);
			connect.setAccessible(true);
			connect.invoke(wifiManager, networkId, null);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = wifiManager.enableNetwork(networkId, true);
		}

		return result;
	}

	/**
	 * Sends the channel's create-group request carrying the temporary network ID by writing
	 * directly to its internal async channel. The listener key lets the reply reach listener.
	 */
	public static void createTemporaryGroup(WifiP2pManager wifiP2pManager, Channel channel, ActionListener listener) {
		try {
			Field asyncChannelField = WifiP2pManager.Channel.class.getDeclaredField("mAsyncChannel");
			asyncChannelField.setAccessible(true);
			Object asyncChannel = asyncChannelField.get(channel);

			Method putListener = channel.getClass().getDeclaredMethod("putListener", Object.class);
			putListener.setAccessible(true);
			int listenerKey = (Integer) putListener.invoke(channel, listener);

			Field createGroupField = WifiP2pManager.class.getDeclaredField("CREATE_GROUP");
			createGroupField.setAccessible(true);
			int createGroup = (Integer) createGroupField.get(null);

			Field temporaryNetId = WifiP2pGroup.class.getDeclaredField("TEMPORARY_NET_ID");
			temporaryNetId.setAccessible(true);
			int tempNetId = (Integer) temporaryNetId.get(null);

			Method sendMessage = asyncChannel.getClass().getDeclaredMethod("sendMessage",
					int.class, int.class, int.class);
			sendMessage.setAccessible(true);
			// The arguments go in this order: create-group code, temporary net ID, listener key.
			sendMessage.invoke(asyncChannel, createGroup, tempNetId, listenerKey);
		} catch (Exception e) {
			// Reflection failed: fall back to a persistent group.
			wifiP2pManager.createGroup(channel, listener);
		}
	}
	
	/**
	 * Picks one entry per device from the hash of its Android ID. A hash magnitude of 10 over {1,
	 * 6, 11} gives index 1, which is channel 6. A null ID uses index 0, and any exception returns
	 * 6.
	 */
	public static int pickChannel(Integer[] channels) {
		try {
			String androidID = Settings.Secure.getString(
				TransferApplication.getInstance().getContentResolver(), "android_id");
			int index = 0;
			if (androidID != null) {
				index = Math.abs(androidID.hashCode()) % channels.length;
			}
			return channels[index];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 6;
	}

	/**
	 * API 21 and later use the public band check. Older releases call isDualBandSupported by
	 * reflection, and the answer defaults to true if that call fails.
	 */
	public static boolean is5GHzSupported() {
		WifiManager wifiManager = (WifiManager) TransferApplication.getInstance().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		boolean isSupport5Ghz = true;
		if (Build.VERSION.SDK_INT >= 21) {
			isSupport5Ghz = wifiManager.is5GHzBandSupported();
		} else {
			try {
				Method isDualBandSupported = wifiManager.getClass().getMethod("isDualBandSupported");// 请注意true,false的判断
				isDualBandSupported.setAccessible(true);
				isSupport5Ghz = (Boolean) isDualBandSupported.invoke(wifiManager);
			} catch (Exception e) {
				isSupport5Ghz = true;
				e.printStackTrace();
			}
		}
		return isSupport5Ghz;
	}

	/**
	 * The listen channel comes from 1, 6 or 11. The operating channel equals it, unless is5Ghz is
	 * set, in which case it is picked from 36, 40, 44 and 48 using the same hash. On a reflection
	 * failure the error is only logged and listener gets no callback from here.
	 */
	public static void setP2pChannels(boolean is5Ghz, WifiP2pManager wifiP2pManager,
			Channel channel, ActionListener listener) {
		try {
			int listenChannel = pickChannel(new Integer[] { 1, 6, 11 });
			int operatingChannel = listenChannel;
			if (is5Ghz) {
				operatingChannel = pickChannel(new Integer[] { 36, 40, 44, 48 });
			}

			Method setChannels = WifiP2pManager.class.getMethod("setWifiP2pChannels", Channel.class,
					int.class, int.class, ActionListener.class);
			setChannels.setAccessible(true);
			setChannels.invoke(wifiP2pManager, channel, listenChannel, operatingChannel, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns setWifiEnabled's result only when Wi-Fi was off. If Wi-Fi was already on the result
	 * is false, so false does not mean Wi-Fi is off.
	 */
	public static boolean enableWifi() {
		Context context = TransferApplication.getInstance().getApplicationContext();
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			return wifiManager.setWifiEnabled(true);
		}
		return false;
	}

	public static void setStaticIp(WifiConfiguration wifiConfig, String gateway) {
		try {
			InetAddress gatewayAddr = InetAddress.getByName(gateway);
			if (!(gatewayAddr instanceof Inet4Address)) {
				return;
			}

			InetAddress ipAddr = incrementAddress(gatewayAddr);
			if (!isUsableHost(ipAddr)) {
				ipAddr = decrementAddress(gatewayAddr);
			}

			String ipAddrStr = ipAddr.getHostAddress();
			Constructor<LinkAddress> linkCon = null;
			LinkAddress linkAddress = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				linkCon = LinkAddress.class.getDeclaredConstructor(String.class);
				linkAddress = linkCon.newInstance(ipAddrStr + "/24");
			} else {
				return;
			}

			// StaticIpConfiguration is loaded by name and filled field by field with the address,
			// the gateway and one fixed DNS server.
			Class<?> staticIpConfigClass = Class.forName("android.net.StaticIpConfiguration");
			Object staticIpConfig = staticIpConfigClass.getDeclaredConstructor().newInstance();
			Field ipField = staticIpConfigClass.getDeclaredField("ipAddress");
			ipField.setAccessible(true);
			ipField.set(staticIpConfig, linkAddress);

			Field gatewayField = staticIpConfigClass.getDeclaredField("gateway");
			gatewayField.setAccessible(true);
			gatewayField.set(staticIpConfig, gatewayAddr);

			Field dnsField = staticIpConfigClass.getDeclaredField("dnsServers");
			dnsField.setAccessible(true);
			ArrayList<InetAddress> dnsServers = new ArrayList<>();
			dnsServers.add(InetAddress.getByName("8.8.8.8"));
			dnsField.set(staticIpConfig, dnsServers);

			Method setStaticIp = WifiConfiguration.class.getDeclaredMethod("setStaticIpConfiguration",
				staticIpConfigClass);
			setStaticIp.setAccessible(true);
			setStaticIp.invoke(wifiConfig, staticIpConfig);

			// Hack for setIpAssignment() method.
			Class<?> ipConfigClass = Class.forName("android.net.IpConfiguration");
			// The IpAssignment enum nested in IpConfiguration is found by simple name. If the enum
			// or its "static" constant is absent, the method returns with the static config
			// already applied.
			Class<?> ipAssignmentClass = null;
			for (Class<?> clz : ipConfigClass.getDeclaredClasses()) {
				if(clz.getSimpleName().equals("IpAssignment")) {
					ipAssignmentClass = clz;
					break;
				}
			}
			if (ipAssignmentClass == null) {
				return;
			}
			
			Object[] ipAssignmentArray = ipAssignmentClass.getEnumConstants();
			if (ipAssignmentArray == null) 
				return;
			
			Object ipAssignmentArg = null;
			for (Object obj : ipAssignmentArray) {
				if (((Enum<?>) obj).name().toLowerCase(Locale.ROOT).equals("static")) {
					ipAssignmentArg = obj;
					break;
				}
			}
			if (ipAssignmentArg == null) 
				return;
				
			Method setIpAssignment = WifiConfiguration.class.getDeclaredMethod("setIpAssignment",
					ipAssignmentArg.getClass());
			setIpAssignment.setAccessible(true);
			setIpAssignment.invoke(wifiConfig, ipAssignmentArg);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
