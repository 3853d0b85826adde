/*
 * Keeps one BLE identifier per install in private shared preferences, creating and storing it the
 * first time it is requested.
 */
package app.transfer.nearby;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cyvolio.plugin.facetofacetransfer.TransferApplication;

public class BleIdStore {
	public static void saveBleId(String bleId) {
		SharedPreferences preference = TransferApplication.getInstance().getSharedPreferences("face_to_face_transfer", Activity.MODE_PRIVATE);
		if (preference != null) {
			// commit writes synchronously, so the ID is stored before getOrCreateBleId returns it.
			preference.edit().putString("ble_id", bleId).commit();
		}
	}
	
	public static String getOrCreateBleId() {
		SharedPreferences preference = TransferApplication.getInstance().getSharedPreferences("face_to_face_transfer", Activity.MODE_PRIVATE);
		String bleId = preference.getString("ble_id", "");
		if (TextUtils.isEmpty(bleId)) {
			bleId = generateBleId();
			saveBleId(bleId);
		}
		return bleId;
	}
	
	public static String generateBleId() {
		StringBuilder bleId = new StringBuilder();
		// The ID is the current millis, a dot, then a digit from 1 to 9 times 100000. For example,
		// random 0.5 gives 5.5, cast to 5, so the suffix is 500000.
		bleId.append(System.currentTimeMillis()).append(".").append(((int)(Math.random() * 9 + 1))*100000);
		return bleId.toString();
	}
	
}
