/*
 * Builds the Bluetooth LE advertising settings and payloads that a nearby-transfer device
 * broadcasts, and reports whether Bluetooth is on. Each builder returns null when the BLE library
 * reports no BLE support, so callers must check before they advertise. Both payloads use
 * service-data UUIDs that BleDeviceMapper reads back from scan results.
 */
package app.transfer.nearby;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.clj.fastble.BleManager;

public class BleAdvertiser {
	
	public static boolean isEnabled() {
		return BleManager.getInstance().isBlueEnable();
	}
	
	/**
	 * Low-latency mode with ultra-low transmit power aims at quick discovery by devices close by.
	 * Connectable lets a scanner open a link afterwards.
	 */
	public static AdvertiseSettings buildAdvertiseSettings() {
		if (!BleManager.getInstance().isSupportBle()) {
			return null;
		}
		
		AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
		builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
		builder.setConnectable(true);
		builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW);
		return builder.build();
	}
	
	public static AdvertiseData buildBleIdAdvertiseData() {
		if (!BleManager.getInstance().isSupportBle()) {
			return null;
		}
		// The persisted ID, so every advertisement from this install carries the same identifier.
		String bleId = BleIdStore.getOrCreateBleId();
		
		AdvertiseData.Builder builder = new AdvertiseData.Builder();
		builder.setIncludeDeviceName(false);
		builder.setIncludeTxPowerLevel(false);
		builder.addServiceData(ParcelUuid.fromString("00001153-0000-1000-8000-00805f9b34fb"), bleId.getBytes());
		return builder.build();
	}
	
	
	public static AdvertiseData buildAdvertiseData(String deviceName, boolean supports5GHz) {
		if (!BleManager.getInstance().isSupportBle()) {
			return null;
		}
		
		if (TextUtils.isEmpty(deviceName)) {
			return null;
		}
		
		// The first byte is the 5 GHz flag and the rest is the name: ("Phone", true) gives
		// "1Phone". BleDeviceMapper splits the payload at index 1.
		String content = (supports5GHz ? "1" : "0") + deviceName;
		
		AdvertiseData.Builder builder = new AdvertiseData.Builder();
		builder.setIncludeDeviceName(false);
		builder.setIncludeTxPowerLevel(false);
		builder.addServiceUuid(ParcelUuid.fromString("00001150-0000-1000-8000-00805f9b34fb"));
		builder.addServiceData(ParcelUuid.fromString("00001152-0000-1000-8000-00805f9b34fb"), content.getBytes());
		return builder.build();
	}
	
	
	
	/**
	 * Only disconnects connected devices; advertising itself is not stopped here.
	 */
	public static void release() {
		if (BleManager.getInstance().isBlueEnable()) {
			BleManager.getInstance().disconnectAllDevice();
		}
	}
	
}
