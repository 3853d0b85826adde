/*
 * Drives the pre-connect checks and the connecting dialog for subclasses, which supply the hooks.
 * Each settings screen it opens uses REQUEST_SETTINGS, so coming back re-enters
 * requestRequiredPermissions and runs every check from the top. The dialog, the main-thread
 * handler and the timeout runnable share the connectingDialog field, which names the dialog whose
 * timeout is pending.
 */
package com.cyvolio.plugin.facetofacetransfer.common;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.widget.ConnectingAniView;
import com.cyvolio.thunder.commonui.dialog.XLBaseDialog;

import app.transfer.nearby.WifiHelper;

/**
 * Base of the two connect screens. requestRequiredPermissions() checks, in this order, the storage
 * and location permissions, Bluetooth, Wi-Fi and location services, and ends in exactly one hook:
 * onPermissionDenied, onBluetoothDenied, onWifiUnavailable, onGpsDisabled or onConnectReady.
 * Returning from any settings screen it opened checks again. The connecting dialog shows the two
 * names; back cancels it (onConnectCancelled), it times out (onConnectTimeout), and every
 * dismissal reports onConnectDismissed.
 */
public abstract class BaseConnectActivity extends BaseCommonActivity {

    public static final int REQUEST_PERMISSIONS = 1001;
    /**
     * One code serves every settings screen, so onActivityResult cannot tell which one returned,
     * and any return restarts the checks.
     */
    public static final int REQUEST_SETTINGS = 1002;
    /**
     * In milliseconds: one minute from showing the dialog to onConnectTimeout.
     */
    public static final long CONNECT_TIMEOUT = 60000L;

    /**
     * If even one of these is missing, all four are requested together in a single system prompt.
     */
    public static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /** 0 = nearby (BLE), 1 = QR code. */
    public int connectMode;
    public WifiManager wifiManager;

    public XLBaseDialog connectingDialog;
    /**
     * Uses the main looper, so the timeout runs on the UI thread, where the dialog may be touched.
     */
    public final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    public final Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Going through dismissConnectingDialog clears the field first, and the dismiss
            // listener still reports onConnectDismissed in addition to onConnectTimeout.
            dismissConnectingDialog();
            onConnectTimeout();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending timeout must not reach onConnectTimeout after the activity is gone.
        timeoutHandler.removeCallbacks(connectTimeoutRunnable);
    }

    public abstract void onConnectReady();

    public abstract void onPermissionDenied();

    public abstract void onBluetoothDenied();

    public abstract void onWifiUnavailable();

    public abstract void onGpsDisabled();

    public abstract void onConnectDismissed();

    public void onConnectCancelled() {
    }

    public void onConnectTimeout() {
    }

    public void requestRequiredPermissions() {
        // Stops at the first missing permission. For example, storage granted but fine location
        // missing requests all four and continues in onRequestPermissionsResult. Only when all
        // four are held does it go straight to checkRadios.
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_PERMISSIONS);
                return;
            }
        }
        checkRadios();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are left to the superclass.
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // A single denial ends in onPermissionDenied. An empty result array passes the loop and
        // goes on to checkRadios.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                onPermissionDenied();
                return;
            }
        }
        checkRadios();
    }

    public final void checkRadios() {
        // The order is Bluetooth, Wi-Fi, then location, and the first one that is off picks the
        // hook. Wi-Fi that is off counts as unavailable only when enableWifi also returns false.
        if (!BleManager.getInstance().isBlueEnable()) {
            onBluetoothDenied();
        } else if (!WifiHelper.isWifiEnabled() && !WifiHelper.enableWifi()) {
            onWifiUnavailable();
        } else if (!isLocationEnabled()) {
            onGpsDisabled();
        } else {
            onConnectReady();
        }
    }

    public final boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // A missing location service is treated as location off, which gives onGpsDisabled.
        if (locationManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        // Before API 28, either the GPS provider or the network provider being on is enough.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code, including a cancelled settings screen, reruns the whole chain. If
        // nothing changed, the same hook fires again.
        if (requestCode == REQUEST_SETTINGS) {
            requestRequiredPermissions();
        }
    }

    public void retryPermissionRequest() {
        requestRequiredPermissions();
    }

    public void requestEnableBluetooth() {
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_SETTINGS);
    }

    public void openBleSettings() {
        startActivityForResult(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), REQUEST_SETTINGS);
    }

    public void openWifiSettings() {
        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_SETTINGS);
    }

    public void openLocationSettings() {
        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_SETTINGS);
    }

    /** The app's own settings page, where storage and location can be allowed. */
    public void openStorageSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, REQUEST_SETTINGS);
    }

    /** Shows "senderName ... receiverName" while the two phones connect; replaces any shown one. */
    public void showConnectingDialog(String senderName, String receiverName) {
        // Clears any earlier dialog and its timeout first, so at most one timeout is pending at a
        // time.
        dismissConnectingDialog();
        XLBaseDialog dialog = new XLBaseDialog(this) {
        };
        dialog.setContentView(R.layout.dialog_connecting);
        ((TextView) dialog.findViewById(R.id.sender_name)).setText(senderName);
        ((TextView) dialog.findViewById(R.id.receiver_name)).setText(receiverName);
        final ConnectingAniView aniView = dialog.findViewById(R.id.connecting_ani_view);
        // Back cancels the dialog, which reports onConnectCancelled and then dismisses it. Taps
        // outside the dialog are ignored.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                onConnectCancelled();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                aniView.stopAnimation();
                // A dismissal of an older dialog can arrive after connectingDialog points
                // elsewhere or is null, and it must not clear the newer dialog or cancel its
                // timeout. onConnectDismissed is reported either way.
                if (d == connectingDialog) {
                    connectingDialog = null;
                    timeoutHandler.removeCallbacks(connectTimeoutRunnable);
                }
                onConnectDismissed();
            }
        });
        connectingDialog = dialog;
        dialog.show();
        aniView.startAnimation();
        // Posted after the field is set, so the runnable dismisses this dialog.
        timeoutHandler.postDelayed(connectTimeoutRunnable, CONNECT_TIMEOUT);
    }

    /** Safe when no dialog is showing. */
    public void dismissConnectingDialog() {
        // Removed before dismissing, so a manual dismissal never also reports a timeout.
        timeoutHandler.removeCallbacks(connectTimeoutRunnable);
        XLBaseDialog dialog = connectingDialog;
        // Nulled before dismiss, so the dismiss listener's identity check fails and it skips its
        // own cleanup.
        connectingDialog = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** May be called from any thread. */
    public void showToast(final int resId) {
        // runOnUiThread runs the toast at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public void disconnectBleDevices() {
        // Drops every BLE connection that BleManager holds.
        BleManager.getInstance().disconnectAllDevice();
    }
}
