/*
 * Runs the sending side of a face-to-face file transfer. The device creates a Wi-Fi P2P group and
 * gives its SSID, passphrase and group-owner address to a receiver in one of two ways: a BLE GATT
 * write to a scanned device (connectMode 0) or a QR code the receiver scans (connectMode 1).
 * Control passes through removeGroupThenCreate, createGroup, a channel step, requestGroupInfo, an
 * optional BLE connect and startReceive, then into waitForGroupOwner or waitForGroupOwnerQr. The
 * receiver's IP arrives as a message, the sender answers with a handshake, and a final type-4
 * message launches SendFileActivity. Each stage is recorded as a number in statusTracker, and
 * cleanup resets it to 1.
 */
package com.cyvolio.plugin.facetofacetransfer.sender;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.common.BaseConnectActivity;
import com.cyvolio.plugin.facetofacetransfer.common.SrMessage;
import com.cyvolio.plugin.facetofacetransfer.common.XLBleDevice;
import com.cyvolio.plugin.facetofacetransfer.transfer.FileTransfer;
import com.cyvolio.plugin.facetofacetransfer.widget.NearbySearchView;
import com.cyvolio.thunder.commonui.widget.UnifiedLoadingView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import app.plugin.transfer.core.service.P2pController;
import app.transfer.util.ReceiveServiceStarter;
import app.transfer.util.SrMessageSender;
import app.transfer.util.StatReporter;
import app.transfer.send.ui.ProgressHolder;
import app.transfer.nearby.BleDeviceMapper;
import app.transfer.nearby.WifiHelper;
import app.util.thread.ThreadUtils;
import app.text.ListUtils;
import app.util.DensityUtils;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * connectMode is not declared here, so it comes from BaseConnectActivity. The mode switches, the
 * connect callbacks and the async P2P and BLE listeners all read it to choose the nearby or the QR
 * branch.
 */
public class SenderActivity extends BaseConnectActivity {

    public TextView nearbyButton;
    public TextView qrcodeButton;
    public TextView tipText;

    public NearbySearchView nearbySearchView;
    public TextView openPermissionButton;

    /**
     * Used only to post the 500 ms retry Runnables. clearHandler empties its queue, which is the
     * only thing that ends those retry loops.
     */
    public SenderHandler handler;
    /**
     * Holds the list read from the intent extra in readIntent. It is copied into a new list before
     * SendFileActivity is launched.
     */
    public ArrayList<FileTransfer> fileTransferList;
    /**
     * Holds the current connection stage as a number. The value 25 is set only when the receiver's
     * type-4 message arrives, and both onDestroy and onConnectDismissed test for it.
     */
    public ProgressHolder statusTracker;

    public UnifiedLoadingView loadingView;

    /**
     * At most one receive task is kept. startReceive cancels the previous task before creating the
     * next one.
     */
    public ReceiveServiceStarter receiveTask;
    /**
     * This is the device the user tapped in nearby mode. configureChannel, writeConnectInfo and
     * the indicate calls all use it, and it is never assigned in QR mode.
     */
    public XLBleDevice bleDevice;
    /**
     * Collects the group SSID, passphrase and owner IP, plus the receiver's IP and name, and is
     * handed to SendFileActivity. removeGroup clears the first three fields.
     */
    public SenderBaseConnectInfo connectInfo;

    public ImageView qrcodeIcon;
    /**
     * Its tag records which problem the panel is showing. openPermissionButton reads the tag to
     * choose its action.
     */
    public View noPermissionLayout;
    public TextView noPermissionText;

    public View nearbyLayout;
    public View qrcodeLayout;

    /**
     * A null context returns without doing anything. A non-Activity context needs
     * FLAG_ACTIVITY_NEW_TASK, because Android requires a task for startActivity calls made outside
     * an Activity.
     */
    public static void start(Context context, ArrayList<FileTransfer> fileList) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, SenderActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The key must match the one readIntent reads.
        intent.putParcelableArrayListExtra("key_file_transfer_list", fileList);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sender);

        // readIntent has to run before initViews, because initViews shows the file count from
        // fileTransferList.
        readIntent();
        initViews();
        // BleManager is initialised and given its scan rule before the permission flow starts,
        // which may lead to a scan.
        initBle();

        requestRequiredPermissions();

        StatReporter.reportShow("send");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The check must come before cleanup, because cleanup resets the stage to 1 and would hide
        // the value 25.
        if (statusTracker.getValue() != 25) {
            //未完成完整的传输建立，需要移除已创建的群组
            P2pController.getInstance().removeGroup(null);
        }

        cleanup();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The four denial hooks each show the same panel, with their own tag and texts. The tag
     * decides what openPermissionButton does next.
     */
    @Override
    public void onWifiUnavailable() {
        noPermissionLayout.setVisibility(View.VISIBLE);
        noPermissionLayout.setTag("tag_wifi");
        noPermissionText.setText(R.string.no_wifi_tip);
        openPermissionButton.setText(R.string.open_wifi_tip);
        nearbySearchView.hideCenterIcon();
    }

    @Override
    public void onBluetoothDenied() {
        noPermissionLayout.setVisibility(View.VISIBLE);
        noPermissionLayout.setTag("tag_ble");
        noPermissionText.setText(R.string.no_ble_tip);
        openPermissionButton.setText(R.string.open_ble_tip);
        nearbySearchView.hideCenterIcon();
    }

    @Override
    public void onPermissionDenied() {
        noPermissionLayout.setVisibility(View.VISIBLE);
        noPermissionLayout.setTag("tag_storage_location");
        noPermissionText.setText(R.string.no_storage_location_tip);
        openPermissionButton.setText(R.string.open_storage_location_tip);
        nearbySearchView.hideCenterIcon();
    }

    @Override
    public void onConnectTimeout() {
        // In QR mode the QR layout is kept and rebuilt. Otherwise resetToQrView runs, which,
        // judged by updateViewsForMode(true), shows the nearby layout.
        if (connectMode == 1) {
            resetState();
        } else {
            resetToQrView();
        }
    }

    @Override
    public void onConnectDismissed() {
        if (statusTracker == null) {
            return;
        }

        // Any stage other than 25 is reported as "fail", including a user who simply backs out.
        final String status = (statusTracker.getValue() == 25 ? "success" : "fail");
        StatReporter.reportResult("send", status);
    }

    @Override
    public void onGpsDisabled() {
        noPermissionLayout.setVisibility(View.VISIBLE);
        noPermissionLayout.setTag("tag_gps");
        noPermissionText.setText(R.string.no_gps_tip);
        openPermissionButton.setText(R.string.open_gps_tip);
        nearbySearchView.hideCenterIcon();
    }

    @Override
    public void onConnectReady() {
        // Hides any denial panel before restarting the flow for the current mode.
        noPermissionLayout.setVisibility(View.GONE);

        handleRetry();
    }

    /**
     * Nearby mode only scans here, since the group is created after a device is tapped. QR mode
     * creates the group at once, because the code has to carry its credentials.
     */
    public final void handleRetry() {
        if (connectMode == 0) {
            startScan();
        } else {
            showLoading();
            removeGroupThenCreate();
        }
    }

    public final void initViews() {
        // Nearby mode is the default, which matches the updateViewsForMode(true) call at the end.
        connectMode = 0;
        handler = new SenderHandler(this);
        statusTracker = new ProgressHolder();
        connectInfo = new SenderBaseConnectInfo();

        nearbyButton = findViewById(R.id.nearby_btn);
        nearbyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the active mode does nothing. Switching modes tears down the other
                // mode's state through resetToQrView or resetState.
                if (connectMode == 0) {
                    return;
                }

                connectMode = 0;
                resetToQrView();
            }
        });
        qrcodeButton = findViewById(R.id.qrcode_btn);
        qrcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connectMode == 1) {
                    return;
                }

                connectMode = 1;
                resetState();
            }
        });

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nearbySearchView = findViewById(R.id.nearby_search_view);
        // Scanning stops before the group is set up. The tapped device is stored before
        // removeGroupThenCreate, because configureChannel reads its flag and the later BLE steps
        // use it.
        nearbySearchView.setClickListener(new NearbySearchView.DeviceClickListener() {
            @Override
            public void onDeviceClick(XLBleDevice bleDevice) {
                if (bleDevice == null) {
                    return;
                }

                // The device's extra text serves as the receiver's display name until a type-2
                // message replaces it.
                String deviceName = bleDevice.getExtra();
                showConnectingDialog(getString(R.string.me), deviceName);
                nearbySearchView.stopSearch();
                stopBleScan();
                connectInfo.setName(deviceName);
                SenderActivity.this.bleDevice = bleDevice;

                removeGroupThenCreate();
            }
        });

        qrcodeIcon = findViewById(R.id.qrcode_icon);
        nearbyLayout = findViewById(R.id.cl_nearby_search);
        qrcodeLayout = findViewById(R.id.cl_qrcode);

        TextView fileCountToSend = findViewById(R.id.file_count_to_send);
        fileCountToSend.setText(String.format(getString(R.string.waiting_tip), ListUtils.size(fileTransferList)));

        noPermissionLayout = findViewById(R.id.cl_no_permission);
        noPermissionText = findViewById(R.id.no_permission_text);
        openPermissionButton = findViewById(R.id.open_permission_btn);
        openPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cleanup sets the tag to null. TextUtils.equals returns false for null, so no
                // branch matches and the button does nothing.
                String tag = (String) noPermissionLayout.getTag();
                if (TextUtils.equals(tag, "tag_wifi")) {
                    openWifiSettings();
                } else if (TextUtils.equals(tag, "tag_ble")) {
                    requestEnableBluetooth();
                } else if (TextUtils.equals(tag, "tag_search_again")) {
                    // After an empty scan, the whole flow restarts from the permission check.
                    requestRequiredPermissions();
                } else if (TextUtils.equals(tag, "tag_gps")) {
                    openLocationSettings();
                } else if (TextUtils.equals(tag, "tag_storage_location")) {
                    retryPermissionRequest();
                }
            }
        });

        loadingView = findViewById(R.id.loading_view);
        tipText = findViewById(R.id.tip_text);

        updateViewsForMode(true);
    }

    /**
     * Failed connects are retried twice, 5000 ms apart. Each connect times out after 20000 ms and
     * other GATT operations after 5000 ms.
     */
    public final void initBle() {
        BleManager.getInstance().init(getApplication());

        BleManager bleManager = BleManager.getInstance();
        bleManager.enableLog(true);
        bleManager.setReConnectCount(2, 5000L);
        bleManager.setConnectOverTime(20000L);
        bleManager.setOperateTimeout(5000);

        UUID[] serviceUuids = new UUID[1];
        // This service UUID filters the scan, and the same service is used for the write and the
        // indicate calls.
        serviceUuids[0] = UUID.fromString("00001150-0000-1000-8000-00805f9b34fb");
        BleScanRuleConfig.Builder scanRuleBuilder = new BleScanRuleConfig.Builder();
        scanRuleBuilder.setServiceUuids(serviceUuids);
        // A scan runs for at most 180000 ms, which is three minutes, and then onScanFinished
        // fires.
        scanRuleBuilder.setScanTimeOut(180000L);

        BleScanRuleConfig scanRuleConfig = scanRuleBuilder.build();

        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    public final void readIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        fileTransferList = intent.getParcelableArrayListExtra("key_file_transfer_list");
    }

    public final void updateViewsForMode(boolean nearby) {
        // true shows the nearby layout and selects the nearby button, while false shows the QR
        // layout. The two buttons' selected states always stay opposite.
        nearbyLayout.setVisibility(nearby ? View.VISIBLE : View.GONE);
        qrcodeLayout.setVisibility(nearby ? View.GONE : View.VISIBLE);

        nearbyButton.setSelected(nearby);
        qrcodeButton.setSelected(!nearby);
    }

    public final void resetState() {
        // The old bitmap is cleared so a code with stale group credentials is not shown while a
        // new group is being built.
        qrcodeIcon.setImageBitmap(null);
        updateViewsForMode(false);
        cleanup();
        requestRequiredPermissions();
    }

    public final void resetToQrView() {
        updateViewsForMode(true);
        cleanup();
        requestRequiredPermissions();
    }

    /**
     * createGroup runs whether the removal succeeds or fails, so the flow goes on both when a
     * stale group existed and when none did.
     */
    public final void removeGroupThenCreate() {
        removeGroup(new Runnable() {
            @Override
            public void run() {
                createGroup();
            }
        });
    }

    public final void createGroup() {
        // The stages here are 4 when the request is sent, 5 when the group is created and 6 on
        // failure. Failure closes the connecting dialog in nearby mode and the loading view in QR
        // mode.
        statusTracker.setValue(4);
        P2pController.getInstance().createGroup(new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                statusTracker.setValue(5);
                if (connectMode == 0) {
                    configureChannel();
                } else {
                    checkWifiChannel();
                }
            }

            @Override
            public void onFailure(int reason) {
                statusTracker.setValue(6);
                if (connectMode == 0) {
                    dismissConnectingDialog();
                    showToast(R.string.connect_failed);
                } else {
                    hideLoading();
                    showToast(R.string.create_qr_code_failed);
                }
            }
        });
    }

    public final void configureChannel() {
        // The channel preference is changed only when this device supports 5 GHz and the tapped
        // device's flag is false. For example, host true with peer false makes the call, while any
        // other pair goes straight to requestGroupInfo.
        boolean hostSupport5GHz = WifiHelper.is5GHzSupported();
        boolean connectDeviceSupport5GHz = bleDevice.getFlag();

        if (hostSupport5GHz && !connectDeviceSupport5GHz) {
            // Group info is requested on both success and failure, so a failed preference change
            // does not stop the connection.
            P2pController.getInstance().setChannelPreference(false, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    requestGroupInfo();
                }

                @Override
                public void onFailure(int reason) {
                    requestGroupInfo();
                }
            });
        } else {
            requestGroupInfo();
        }
    }

    /**
     * QR mode has no peer details, so only this device's 5 GHz support decides whether the
     * preference call is made.
     */
    public final void checkWifiChannel() {
        boolean hostSupport5GHz = WifiHelper.is5GHzSupported();
        if (hostSupport5GHz) {
            P2pController.getInstance().setChannelPreference(false, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    requestGroupInfo();
                }

                @Override
                public void onFailure(int reason) {
                    requestGroupInfo();
                }
            });
        } else {
            requestGroupInfo();
        }
    }

    public final void removeGroup(final Runnable onDone) {
        P2pController.getInstance().removeGroup(new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // The stored credentials are cleared only when the removal succeeds, so a later
                // write or QR code cannot carry the old group's values.
                connectInfo.setSsid("");
                connectInfo.setPassphrase("");
                connectInfo.setIpAddress("");

                // onDone may be null, and it runs on both outcomes.
                if (onDone != null) {
                    onDone.run();
                }
            }

            @Override
            public void onFailure(int reason) {
                if (onDone != null) {
                    onDone.run();
                }
            }
        });
    }

    public final void requestGroupInfo() {
        // Stage 7 is set on every poll. A null group is retried every 500 ms with no limit until
        // clearHandler runs.
        statusTracker.setValue(7);
        P2pController.getInstance().requestGroupInfo(new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup wifiP2pGroup) {
                if (wifiP2pGroup != null) {
                    String ssid = wifiP2pGroup.getNetworkName();
                    String passphrase = wifiP2pGroup.getPassphrase();
                    // The SSID and passphrase are stored before the empty check, so on the failure
                    // path (stage 9) connectInfo still holds the empty SSID.
                    connectInfo.setSsid(ssid);
                    connectInfo.setPassphrase(passphrase);

                    if (connectMode == 0) {
                        if (TextUtils.isEmpty(ssid)) {
                            statusTracker.setValue(9);
                            dismissConnectingDialog();
                            showToast(R.string.connect_failed);
                        } else {
                            statusTracker.setValue(8);
                            // Stage 8 means the group is ready. Nearby mode then connects over
                            // BLE, while QR mode goes straight to startReceive.
                            connectBleDevice(bleDevice);
                        }
                    } else {
                        if (TextUtils.isEmpty(ssid)) {
                            statusTracker.setValue(9);
                            hideLoading();
                            showToast(R.string.create_qr_code_failed);
                        } else {
                            statusTracker.setValue(8);
                            startReceive();
                        }
                    }
                } else {
                    // group info not ready yet, poll again
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestGroupInfo();
                        }
                    }, 500);
                }
            }
        });
    }

    /**
     * The parameter shadows the bleDevice field. An existing connection skips straight to stage 11
     * and startReceive.
     */
    public final void connectBleDevice(BleDevice bleDevice) {
        if (BleManager.getInstance().isConnected(bleDevice)) {
            statusTracker.setValue(11);
            startReceive();
        } else {
            BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
                @Override
                public void onStartConnect() {
                    // The stages here are 10 when connecting starts, 11 on success and 12 on
                    // failure. A disconnect only records stage 13 and does not close the dialog.
                    statusTracker.setValue(10);
                }

                @Override
                public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    statusTracker.setValue(11);
                    startReceive();
                }

                @Override
                public void onConnectFail(BleDevice bleDevice, BleException exception) {
                    statusTracker.setValue(12);
                    dismissConnectingDialog();
                    showToast(R.string.connect_failed);
                }

                @Override
                public void onDisConnected(boolean isActive, BleDevice device, BluetoothGatt gatt, int status) {
                    statusTracker.setValue(13);
                }

                // These characteristic and descriptor overrides only pass through to the base
                // callback.
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicRead(gatt, characteristic, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorRead(gatt, descriptor, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorWrite(gatt, descriptor, status);
                }
            });
        }
    }

    public final void startReceive() {
        // The previous task is cancelled first, so two listeners never run at once.
        cancelReceiving();

        statusTracker.setValue(14);
        receiveTask = new ReceiveServiceStarter(new ReceiveServiceStarter.ReceiveCallback() {
            @Override
            public void onStarted() {
                // Stage 15 means the receive service is running. Only now is the group-owner
                // address fetched, so any receiver reply has a listener.
                statusTracker.setValue(15);

                if (connectMode == 0) {
                    waitForGroupOwner();
                } else {
                    waitForGroupOwnerQr();
                }
            }

            @Override
            public void onError(String errorMsg) {
                // A start error is retried every 500 ms through the handler, so clearHandler also
                // ends this loop.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startReceive();
                    }
                }, 500);
            }

            @Override
            public void onMessage(SrMessage message) {
                if (message == null) {
                    return;
                }

                // Types 1 and 2 carry the receiver's IP. Type 2 also carries a name, and type 4
                // confirms that the receiver is ready.
                if (message.type == 1 || message.type == 2) {
                    String receiverIp = message.msg;
                    if (message.type == 2) {
                        // payload is "ip;name"
                        String[] ipAndName = receiverIp.split(";");
                        if (ipAndName.length == 2) {
                            receiverIp = ipAndName[0];
                            String name = ipAndName[1];
                            connectInfo.setName(name);
                        }
                    }

                    connectInfo.setReceiverIp(receiverIp);
                    // An empty IP ends the attempt at stage 22.
                    if (TextUtils.isEmpty(receiverIp)) {
                        statusTracker.setValue(22);
                        dismissConnectingDialog();
                        showToast(R.string.connect_failed);
                    } else {
                        // In nearby mode the connecting dialog was already shown when the device
                        // was tapped. In QR mode this is the first point where the receiver is
                        // known, so the dialog is shown here.
                        if (connectMode == 1) {
                            showConnectingDialog(getString(R.string.me), connectInfo.getDisplayName());
                        }

                        sendHandshake();
                    }
                } else if (message.type == 4) {
                    // The listener is cancelled before leaving, and stage 25 is the success value
                    // that onDestroy and onConnectDismissed test.
                    cancelReceiving();

                    statusTracker.setValue(25);
                    dismissConnectingDialog();
                    // A new list is passed rather than the field itself.
                    ArrayList<FileTransfer> fileList = new ArrayList<FileTransfer>(fileTransferList);
                    SendFileActivity.launch(SenderActivity.this, fileList, connectInfo);
                }
            }
        });
        receiveTask.executeOnExecutor(ThreadUtils.getThreadPool());
    }

    public final void waitForGroupOwner() {
        // Stage 16 is set on each poll. A null info is retried every 500 ms, a null owner address
        // fails at stage 18, and an address sets stage 17 before the credentials are sent over
        // BLE.
        statusTracker.setValue(16);
        P2pController.getInstance().requestConnectionInfo(new WifiP2pManager.ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
                if (wifiP2pInfo == null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            waitForGroupOwner();
                        }
                    }, 500);
                } else {
                    InetAddress groupOwnerAddress = wifiP2pInfo.groupOwnerAddress;
                    if (groupOwnerAddress == null) {
                        statusTracker.setValue(18);
                        dismissConnectingDialog();
                        showToast(R.string.connect_failed);
                    } else {
                        statusTracker.setValue(17);
                        String hostAddress = groupOwnerAddress.getHostAddress();
                        connectInfo.setIpAddress(hostAddress);
                        writeConnectInfo();
                    }
                }
            }
        });
    }

    public final void waitForGroupOwnerQr() {
        // Follows the same polling and stage rules as waitForGroupOwner. It differs only in its
        // failure UI and in ending with showQrCode instead of a BLE write.
        statusTracker.setValue(16);
        P2pController.getInstance().requestConnectionInfo(new WifiP2pManager.ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo) {
                if (wifiP2pInfo == null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            waitForGroupOwnerQr();
                        }
                    }, 500);
                } else {
                    InetAddress groupOwnerAddress = wifiP2pInfo.groupOwnerAddress;
                    if (groupOwnerAddress == null) {
                        statusTracker.setValue(18);
                        dismissConnectingDialog();
                        hideLoading();
                        showToast(R.string.create_qr_code_failed);
                    } else {
                        statusTracker.setValue(17);
                        String hostAddress = groupOwnerAddress.getHostAddress();
                        connectInfo.setIpAddress(hostAddress);
                        showQrCode();
                    }
                }
            }
        });
    }

    /**
     * Draws the code the receiver scans: Base64 of "[face-to-face-transfer]ssid;passphrase;goIp;model",
     * the four fields ReceiverActivity parses.
     */
    public final void showQrCode() {
        String content = "[face-to-face-transfer]" + connectInfo.getSsid() + ";" + connectInfo.getPassphrase() + ";" + connectInfo.getIpAddress() + ";" + getDeviceModel();
        String text = Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        try {
            int size = DensityUtils.dp2px(this, 240);
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            // The array holds one int per pixel in row-major order. For example, a size of 720
            // gives 518400 entries.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Set bits become black and unset bits white, and the index y*size+x matches
                    // the row-major layout that createBitmap expects.
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
            qrcodeIcon.setImageBitmap(bitmap);
        } catch (WriterException e) {
            showToast(R.string.create_qr_code_failed);
        }
        // Runs on both the success path and the WriterException path, so the loading view never
        // stays visible.
        hideLoading();
    }

    public final void writeConnectInfo() {
        String model = getDeviceModel();

        String message = connectInfo.getSsid() + ";" + connectInfo.getPassphrase() + ";" + connectInfo.getIpAddress() + ";" + model + ";okEod";
        BleManager.getInstance().write(bleDevice,
                "00001150-0000-1000-8000-00805f9b34fb", "00001151-0000-1000-8000-00805f9b34fb",
                message.getBytes(), new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // The callback reports progress as current and total counts. Only the
                        // final call, where current equals total, sets stage 19 and subscribes for
                        // replies.
                        if (current == total) {
                            statusTracker.setValue(19);
                            subscribeIndicate();
                        }
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        // A write failure ends the attempt at stage 20.
                        statusTracker.setValue(20);
                        dismissConnectingDialog();
                        showToast(R.string.connect_failed);
                    }
                });
    }

    public final void subscribeIndicate() {
        BleManager.getInstance().indicate(bleDevice, "00001150-0000-1000-8000-00805f9b34fb",
                "00001151-0000-1000-8000-00805f9b34fb", true, new BleIndicateCallback() {
                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        String indicateMsg = new String(data);
                        // Only these two exact payloads trigger a response, and any other payload
                        // is ignored. Either one aborts the attempt, clears all state and restarts
                        // from the permission check.
                        if (TextUtils.equals(indicateMsg, "XL_SIGN_101") || TextUtils.equals(indicateMsg, "XL_SIGN_102")) {
                            showToast(R.string.connect_failed);
                            dismissConnectingDialog();
                            unsubscribeIndicate();
                            cleanup();
                            requestRequiredPermissions();
                        }
                    }

                    @Override
                    public void onIndicateFailure(BleException exception) {
                    }

                    @Override
                    public void onIndicateSuccess() {
                    }
                });
    }

    public final void cleanup() {
        // The stage goes back to 1. Stopping the scan, the BLE link, the receive task and the
        // pending posts ends every retry loop. The panel's tag is cleared so the permission button
        // does nothing.
        statusTracker.setValue(1);
        stopBleScan();
        disconnectBleDevices();
        cancelReceiving();
        clearHandler();
        unsubscribeIndicate();
        noPermissionLayout.setTag(null);
        noPermissionLayout.setVisibility(View.GONE);
        // The null check lets cleanup run safely even if the search view has not been set up.
        if (nearbySearchView != null) {
            nearbySearchView.stopSearch();
            nearbySearchView.reset();
        }
        tipText.setText(R.string.transfer_tip);
        hideLoading();
        dismissConnectingDialog();
    }

    public final void startScan() {
        // Forces nearby mode, since a scan only serves that flow.
        connectMode = 0;
        startBleScan();
    }

    public final void startBleScan() {
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                nearbySearchView.startSearch();
                // Stage 2 marks a scan in progress.
                statusTracker.setValue(2);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                nearbySearchView.stopSearch();
                if (connectMode == 0) {
                    // The panel is shown only if the stage is still 2, meaning nothing advanced it
                    // since the scan began, and no device was found.
                    if (statusTracker.getValue() == 2) {
                        //搜索结束，如果当前没有搜索到设备，则显示需重新搜索的UI
                        if (nearbySearchView.isEmpty()) {
                            noPermissionLayout.setVisibility(View.VISIBLE);
                            noPermissionLayout.setTag("tag_search_again");
                            noPermissionText.setText(R.string.no_nearby_tip);
                            openPermissionButton.setText(R.string.re_search);
                            nearbySearchView.hideCenterIcon();
                        }
                    }
                }
                // The stage is set to 3 whether or not the panel was shown.
                statusTracker.setValue(3);
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                // Devices that parseDevice cannot map return null and are skipped. The first
                // mapped device switches the tip text.
                XLBleDevice parseBleDevice = BleDeviceMapper.getInstance().parseDevice(bleDevice);
                if (parseBleDevice != null) {
                    nearbySearchView.addDevice(parseBleDevice);
                    tipText.setText(R.string.click_transfer_tip);
                }
            }
        });
    }

    public final void stopBleScan() {
        // Exceptions are caught and printed so cleanup can continue with its remaining steps.
        try {
            BleManager.getInstance().cancelScan();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void unsubscribeIndicate() {
        try {
            // This also runs from cleanup in QR mode, where bleDevice was never assigned. Any
            // exception is caught here.
            BleManager.getInstance().stopIndicate(bleDevice,
                    "00001150-0000-1000-8000-00805f9b34fb",
                    "00001151-0000-1000-8000-00805f9b34fb",
                    true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void cancelReceiving() {
        if (receiveTask != null) {
            // Setting the field to null makes repeated calls do nothing.
            receiveTask.cancel();
            receiveTask = null;
        }
    }

    public final void clearHandler() {
        if (handler != null) {
            // A null token removes every pending callback and message, which ends the 500 ms retry
            // loops.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public final void sendHandshake() {
        // Stage 21 marks the type-3 message being sent to the receiver's IP. Success only records
        // stage 23, and the flow then waits for the receiver's type-4 message on receiveTask. An
        // error ends the attempt at stage 24.
        statusTracker.setValue(21);
        SrMessage srMessage = new SrMessage();
        srMessage.type = 3;
        new SrMessageSender(connectInfo.getReceiverIp(), srMessage, new SrMessageSender.SendCallback() {
            @Override
            public void onError(String err) {
                statusTracker.setValue(24);
                dismissConnectingDialog();
                showToast(R.string.connect_failed);
            }

            @Override
            public void onSuccess() {
                statusTracker.setValue(23);
            }
        }).executeOnExecutor(ThreadUtils.getThreadPool());
    }

    public final void showLoading() {
        // The null check guards against calls made before initViews has found the view.
        if (loadingView != null) {
            loadingView.show();
        }
    }

    public final void hideLoading() {
        if (loadingView != null) {
            loadingView.hide();
        }
    }

    /**
     * The handler is static and holds only a weak reference, so pending delayed posts do not keep
     * a finished activity reachable. Runnables posted with postDelayed run directly and do not
     * pass through handleMessage.
     */
    public static class SenderHandler extends Handler {
        public WeakReference<SenderActivity> activityRef;

        public SenderHandler(SenderActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }

            if (activityRef == null) {
                return;
            }
            SenderActivity activity = activityRef.get();
            // The activity may already have been collected, in which case there is nothing to act
            // on.
            if (activity == null) {
                return;
            }
        }
    }
}
