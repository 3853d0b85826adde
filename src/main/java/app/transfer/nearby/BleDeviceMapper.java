/*
 * Turns a scanned BLE device into an XLBleDevice by parsing its raw scan record. It extracts the
 * name, the 5 GHz flag and the ID that BleAdvertiser placed in service data. One shared instance
 * keeps the parse method, looked up by reflection on first use and reused afterwards. A failure
 * during parsing still yields a device, with the default name and the flag set to false.
 */
package app.transfer.nearby;

import android.bluetooth.le.ScanRecord;
import android.os.ParcelUuid;

import com.clj.fastble.data.BleDevice;
import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.TransferApplication;
import com.cyvolio.plugin.facetofacetransfer.common.XLBleDevice;

import java.lang.reflect.Method;

public class BleDeviceMapper {

	public static class InstanceHolder {
		public final static BleDeviceMapper instance = new BleDeviceMapper();

		public static BleDeviceMapper getInstance() {
			return instance;
		}
	}

	public static BleDeviceMapper getInstance() {
		return InstanceHolder.getInstance();
	}
	
	public Method parseMethod;//该方法是SDK隐藏的

	public XLBleDevice parseDevice(BleDevice bleDevice) {
		String defaultExtra = TransferApplication.getInstance().getString(R.string.default_name);
		XLBleDevice result;
		try {
			
			if(parseMethod == null)
				parseMethod = ScanRecord.class.getMethod("parseFromBytes", byte[].class);
			
			// The method is static, so the receiver is null; the raw advertisement bytes from the
			// scan are decoded into a ScanRecord.
			ScanRecord scanRecord = (ScanRecord) parseMethod.invoke(null, bleDevice.getScanRecord());
			byte[] serviceData = scanRecord.getServiceData(ParcelUuid.fromString("00001152-0000-1000-8000-00805f9b34fb"));
			byte[] bleIdServiceData = scanRecord.getServiceData(ParcelUuid.fromString("00001153-0000-1000-8000-00805f9b34fb"));
			// The alias stays empty when the peer sent no ID payload.
			String bleIdStr = "";
			if (bleIdServiceData != null) {
				bleIdStr = new String(bleIdServiceData);
			}
			
			boolean supports5GHz = false;
			String extra = defaultExtra;
			if(serviceData != null) {
				String data = new String(serviceData);
				// "1Phone" yields flag true and name "Phone". An empty payload throws here and
				// lands in the catch with the defaults.
				supports5GHz = "1".equals(data.substring(0, 1));
				extra = data.substring(1);
			}
			result = new XLBleDevice(bleDevice.getDevice(), bleDevice.getRssi(), bleDevice.getScanRecord(),
				bleDevice.getTimestampNanos());
			result.setExtra(extra);
			result.setFlag(supports5GHz);
			result.setAlias(bleIdStr);
		} catch (Exception e) {
			e.printStackTrace();
			
			result = new XLBleDevice(bleDevice.getDevice(), bleDevice.getRssi(), bleDevice.getScanRecord(),
				bleDevice.getTimestampNanos());
			result.setExtra(defaultExtra);
			result.setFlag(false);
		}
		return result;
	}
}
