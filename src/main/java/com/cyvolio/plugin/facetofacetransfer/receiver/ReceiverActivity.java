/*
 * Runs the receiving side of a face-to-face transfer. It gets the sender's Wi-Fi SSID, passphrase,
 * IP and display name from a QR payload or from BLE writes to a GATT server it hosts while
 * advertising. It then joins that Wi-Fi network, starts a receive service, trades IP messages with
 * the sender and opens ReceiveFileActivity. GATT and broadcast callbacks hand work to the main
 * thread through ReceiveHandler messages 88 to 94, which share connectInfo, connectMode and three
 * retry counters. Progress is recorded as statusReporter percent values, and 13 means success.
 * resetState tears everything down on destroy, before each new attempt and when a request is
 * confirmed.
 */
package com.cyvolio.plugin.facetofacetransfer.receiver;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.common.BaseConnectActivity;
import com.cyvolio.plugin.facetofacetransfer.common.SrMessage;
import com.cyvolio.plugin.facetofacetransfer.widget.NearbySearchView;

import app.transfer.util.ReceiveServiceStarter;
import app.transfer.util.SrMessageSender;
import app.transfer.util.StatReporter;
import app.transfer.receive.TransferProgress;
import app.transfer.nearby.BleAdvertiser;
import app.transfer.nearby.WifiHelper;
import app.text.Base64Utils;
import app.text.ListUtils;
import app.util.thread.ThreadUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

/**
 * connectMode selects the flow: 0 hosts a GATT server and advertises, 1 waits for QR data. It and
 * wifiManager are fields inherited from BaseConnectActivity.
 */
public class ReceiverActivity extends BaseConnectActivity {
    /**
     * Sender's details: address holds the sender's IP. The QR paths fill it, the GATT write
     * handler fills it, and applyConnectInfo can replace the whole object. resetState leaves it
     * untouched, so a confirmed request still has it afterwards.
     */
    private ReceiverBaseConnectInfo connectInfo;
    /**
     * 1 means the launch intent carried a usable QR payload. It drops to 0 for an empty or
     * malformed payload and in resetState, so a rescan never reuses the launch payload.
     */
    private int businessType;
    /**
     * Last state seen by wifiStateReceiver. unregisterWifiReceiver sets it to UNKNOWN.
     * checkWifiConnectState only keeps polling without using a retry while it reads CONNECTING.
     */
    private NetworkInfo.State wifiState;
    /**
     * Open only in nearby mode. closeGattServer sets it to null, after which sendNotification
     * falls into its catch.
     */
    private BluetoothGattServer gattServer;
    private BluetoothLeAdvertiser advertiser;
    /**
     * Kept because stopAdvertising must pass the same callback instance that started advertising.
     */
    private AdvertiseCallback advertiseCallback;
    private ReceiveHandler uiHandler;
    /**
     * Central most recently reported as connected, cleared on any other connection state.
     * sendNotification sends its notifications to it.
     */
    private BluetoothDevice connectedDevice;
    /**
     * Holds a single percent value overwritten at each step (2 to 13). onConnectDismissed reads it
     * to report the result.
     */
    private TransferProgress statusReporter;
    /**
     * At most one receive service task exists, because startConnectTask cancels the previous one
     * before creating a new one.
     */
    private ReceiveServiceStarter connectTask;

    // 黑盒相关
    private View nearbySearchLayout;
    private NearbySearchView nearbySearchView;
    private View searchButton;
    private View qrcodeButton;

    // 异常相关
    private View noPermissionLayout;
    private TextView noPermissionText;
    private TextView openPermissionButton;

    /**
     * The activity is held weakly, so delayed messages still queued do not keep it reachable.
     * Messages that arrive after it is collected are dropped. Codes: 88 apply scanned info, 89 ask
     * the user, 90 join Wi-Fi, 91 advertise, 92 poll Wi-Fi, 93 send own IP, 94 acknowledge the
     * sender.
     */
    private static class ReceiveHandler extends Handler {

        private WeakReference<ReceiverActivity> activityRef;

        ReceiveHandler(ReceiverActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null || activityRef == null) return;
            ReceiverActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                case 88:
                    // obj must be a ReceiverBaseConnectInfo, and only scanResultReceiver posts
                    // code 88.
                    activity.applyConnectInfo((ReceiverBaseConnectInfo)msg.obj);
                    break;

                case 89:
                    activity.showConnectRequestDialog();
                    break;

                case 90:
                    activity.startWifiConnect();
                    break;

                case 91:
                    activity.startAdvertising();
                    break;

                case 92:
                    activity.checkWifiConnectState();
                    break;

                case 93:
                    activity.sendReceiverIp();
                    break;

                case 94:
                    activity.sendIpResponse();
                    break;

                default:
                    break;
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initData must run before initViews, because handleModeChanged there reads the
        // connectMode that initData sets.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receiver);
        initData();
        initViews();
        initBle();

        // 确保wifi没有连接到任何热点
        WifiHelper.removeDirectNetworks();

        // Connection work only starts from onConnectReady, not directly from onCreate.
        requestRequiredPermissions();
        StatReporter.reportShow("receive");
    }

    /**
     * Passing null removes every pending message, including delayed Wi-Fi polls and send retries,
     * so an abandoned attempt cannot resume from a stale timer.
     */
    private void removeHandlerMessages() {
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Exceptions from close are swallowed so that resetState can go on with the rest of its
     * teardown.
     */
    private void closeGattServer() {
        try {
            if (gattServer != null) {
                gattServer.close();
                gattServer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the launch intent. With business_type 1 and a valid four-field payload, connectInfo is
     * prefilled and connectMode becomes 1. Every other case gives connectMode 0. For example,
     * business_type 1 with an empty scan result ends in nearby mode.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // The handler, reporter and info object are created only after the null-intent check.
        uiHandler = new ReceiveHandler(this);
        statusReporter = new TransferProgress();
        connectInfo = new ReceiverBaseConnectInfo();

        businessType = intent.getIntExtra("business_type", 0);
        if (businessType == 1) {
            String content = intent.getStringExtra("qrcode_scan_result");
            if (TextUtils.isEmpty(content)) {
                businessType = 0;
            } else {
                // The payload is Base64 text. After the "[face-to-face-transfer]" marker is
                // removed, it must split on ";" into exactly four fields:
                // ssid;passphrase;ownerIp;displayName. For example, "A;B;C;D" gives 4 fields.
                String text = Base64Utils.decodeBase64(content, "utf-8");
                // The marker is removed wherever it occurs in the decoded text, not just at the
                // start.
                text = text.replace("[face-to-face-transfer]", "");
                String[] contents = text.split(";");
                if (contents.length == 4) {
                    // Only stores the fields here. startConnect later sees businessType 1 and
                    // starts the Wi-Fi join through applyConnectInfo.
                    String ssid = contents[0];
                    String passphrase = contents[1];
                    String ownerIP = contents[2];
                    String senderDisplayName = contents[3];
                    connectInfo.setSsid(ssid);
                    connectInfo.setPassphrase(passphrase);
                    connectInfo.setAddress(ownerIP);
                    connectInfo.setDisplayName(senderDisplayName);
                } else {
                    businessType = 0;
                }
            }
        }

        if (businessType == 1) {
            connectMode = 1;
        } else {
            connectMode = 0;
        }
    }

    /**
     * Success is judged by the device's Wi-Fi IP being on the same subnet as the sender's address,
     * not by SSID. On success it stops listening for Wi-Fi changes and starts the receive service
     * at progress 6. While the state stays CONNECTING it checks again every 500 ms without using a
     * retry. Any other state uses one of the seven attempts.
     */
    private void checkWifiConnectState() {
        String ip = WifiHelper.getWifiIpAddress();
        String ownerIp = connectInfo.getAddress();
        if (WifiHelper.isSameSubnet(ip, ownerIp)) {
            // 连接network成功，发消息
            statusReporter.setPercent(6);
            unregisterWifiReceiver();
            startConnectTask();
        } else if (wifiState == NetworkInfo.State.CONNECTING) {
            scheduleWifiCheck(500L);
        } else {
            retryWifiConnect();
        }
    }

    private void startWifiConnect() {
        // Unregistering first resets wifiState to UNKNOWN so that state left from an earlier
        // attempt is not read, and it keeps the receiver registered only once.
        unregisterWifiReceiver();
        registerWifiReceiver();
        showConnectingDialog(connectInfo.getDisplayName(), getString(R.string.me));
        if (connectWifi()) {
            // The first check runs 2 s after the join request. Later CONNECTING checks run every
            // 500 ms.
            scheduleWifiCheck(2000L);
        } else {
            onWifiJoinFailed();
        }
    }

    /**
     * Sends message type 4 to the sender's address. A failure retries through message 94 after 500
     * ms. Success sets progress 13, the only value onConnectDismissed reports as success, then
     * opens the file screen with connectInfo.
     */
    private void sendIpResponse() {
        SrMessage msg = new SrMessage();
        msg.type = 4;
        SrMessageSender task = new SrMessageSender(connectInfo.getAddress(), msg, new SrMessageSender.SendCallback() {
            @Override
            public void onError(String errorMsg) {
                trySendReceiveIpResponse(500L);
            }

            @Override
            public void onSuccess() {
                ipResponseRetryCount = 0;
                statusReporter.setPercent(13);
                dismissConnectingDialog();
                ReceiveFileActivity.start(ReceiverActivity.this, connectInfo);
            }
        });
        task.executeOnExecutor(ThreadUtils.getThreadPool());
    }

    /**
     * Nearby mode sends type 1 with the bare IP. QR mode sends type 2 as "<ip>;<model>". A failed
     * send is queued again after 500 ms through message 93.
     */
    private void sendReceiverIp() {
        String ip = WifiHelper.getWifiIpAddress();
        String ownerIp = connectInfo.getAddress();
        SrMessage msg = new SrMessage();
        if (connectMode == 0) {
            msg.type = 1;
            msg.msg = ip;
        } else {
            msg.type = 2;
            msg.msg = ip + ";" + getDeviceModel();
        }
        SrMessageSender task = new SrMessageSender(ownerIp, msg, new SrMessageSender.SendCallback() {
            @Override
            public void onError(String errorMsg) {
                trySendReceiverIp(500L);
            }

            @Override
            public void onSuccess() {
                ipSendRetryCount = 0;
                statusReporter.setPercent(10);
            }
        });
        task.executeOnExecutor(ThreadUtils.getThreadPool());
    }

    /**
     * Configures the shared BleManager: 2 reconnects 5 s apart, a 20 s connect timeout and a 5 s
     * operation timeout. init must come first, because openGattServer and startAdvertising fetch
     * the system Bluetooth objects through this singleton.
     */
    private void initBle() {
        BleManager.getInstance().init(getApplication());
        BleManager bleManager = BleManager.getInstance();
        bleManager.enableLog(false);
        bleManager.setReConnectCount(2, 5000L);
        bleManager.setConnectOverTime(20000L);
        bleManager.setOperateTimeout(5000);
    }

    /**
     * Nearby mode hosts the GATT server. QR mode with a launch payload joins Wi-Fi at once. QR
     * mode without one listens for the scan-result broadcast and shows the panel whose button
     * starts a new scan.
     */
    private void startConnect() {
        if (connectMode == 0) {
            openGattServer();
        } else {
            // 二维码扫描模式下
            if (businessType == 1) {
                applyConnectInfo(connectInfo);
            } else {
                // 注册二维码扫描结果接收，扫描结束，发送intent，更新连接信息
                registerScanReceiver();

                showScanFailed();
            }
        }
    }

    private void initViews() {
        nearbySearchLayout = findViewById(R.id.cl_nearby_search);
        noPermissionLayout = findViewById(R.id.cl_no_permission);
        noPermissionText = findViewById(R.id.no_permission_text);
        openPermissionButton = findViewById(R.id.open_permission_btn);
        // The panel button picks its action from the tag that showScanFailed or one of the denial
        // hooks set last.
        openPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tag = (String) noPermissionLayout.getTag();
                if (TextUtils.equals(tag, "tag_wifi")) {
                    openWifiSettings();
                } else if (TextUtils.equals(tag, "tag_ble")) {
                    openBleSettings();
                } else if (TextUtils.equals(tag, "tag_scan_again")) {
                    // 重新扫描
                    connectMode = 1;
                    // handleQrCodeMode resets businessType to 0 through resetState, so the next
                    // startConnect waits for a broadcast instead of reusing old data.
                    handleQrCodeMode();
                } else if (TextUtils.equals(tag, "tag_storage_location")) {
                    openStorageSettings();
                }
            }
        });
        nearbySearchView = findViewById(R.id.nearby_search_view);
        searchButton = findViewById(R.id.search_btn);
        qrcodeButton = findViewById(R.id.qrcode_btn);
        // A click on the mode that is already active is ignored. Any other click switches mode,
        // tears down the current attempt and re-checks permissions.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (connectMode == 0) {
                    return;
                }
                connectMode = 0;
                handleNearbyMode();
            }
        });
        qrcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (connectMode == 1) {
                    return;
                }
                connectMode = 1;
                handleQrCodeMode();
            }
        });
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The first selection follows the connectMode that initData derived.
        handleModeChanged(connectMode == 0);
    }

    /**
     * Returns without any progress value when BleManager has no BluetoothManager. Otherwise it
     * reports 2, opens the server and adds the service. onServiceAdded then posts 91 so
     * advertising starts on the main thread.
     */
    private void openGattServer() {
        BluetoothManager bleManager = BleManager.getInstance().getBluetoothManager();
        if (bleManager == null) {
            return;
        }
        statusReporter.setPercent(2);
        gattServer = bleManager.openGattServer(this, new BluetoothGattServerCallback() {
            // Holds partial payload text for this server only. It is cleared on every connection
            // state change, so fragments from a dropped link never join the next payload.
            private String receiveBuffer = "";

            @Override
            public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                receiveBuffer = "";
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // 被连接了
                    connectedDevice = device;
                } else {
                    connectedDevice = null;
                }
            }

            @Override
            public void onServiceAdded(int status, BluetoothGattService service) {
                // 添加service后，开始Ble广播
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(91);
                }
            }

            @Override
            public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                                     boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                // Every write is answered with success and its own value echoed back, including
                // writes that do not complete a payload.
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
                // A payload may arrive in several writes, so the pieces are concatenated and
                // parsed only when the text ends with "okEod". It must then split into five
                // fields: ssid;passphrase;ownerIp;displayName;okEod. For example, "A;B;C;D;okEod"
                // gives 5. Any other count, or an empty ssid or owner IP, discards the payload.
                receiveBuffer = receiveBuffer + new String(value);
                if (!TextUtils.isEmpty(receiveBuffer) && receiveBuffer.endsWith("okEod")) {
                    String[] contents = receiveBuffer.split(";");
                    // Cleared once the terminator arrives, even when the payload is then rejected,
                    // so the next payload starts empty.
                    receiveBuffer = "";
                    if (contents.length == 5) {
                        connectInfo.setSsid(contents[0]);
                        String ssid = contents[0];
                        String passphrase = contents[1];
                        String ownerIP = contents[2];
                        String senderDisplayName = contents[3];
                        if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(ownerIP)) {
                            // 保存connect info
                            connectInfo.setSsid(ssid);
                            connectInfo.setPassphrase(passphrase);
                            connectInfo.setAddress(ownerIP);
                            connectInfo.setDisplayName(senderDisplayName);
                            // The request is posted as message 89 because the confirmation dialog
                            // must be built on the main thread.
                            statusReporter.setPercent(5);
                            // 显示确认弹框
                            uiHandler.sendEmptyMessage(89);
                        }
                    }
                }
            }

            @Override
            public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                    BluetoothGattCharacteristic characteristic) {
                // Reads always return the fixed bytes "hello", using the requested offset.
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, "hello".getBytes());
            }

            @Override
            public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattDescriptor descriptor) {
                String note = "receiver, on Descriptor Read Request, value: " + new String(descriptor.getValue());
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, "hello".getBytes());
            }

            @Override
            public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                                 boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                String note = "receiver, on descriptor write request, value: " + new String(value);
                // Descriptor writes are acknowledged by echoing the written value, and nothing is
                // stored.
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
        });
        addGattService();

    }

    private void registerScanReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cyvolio.plugin.facetofacetransfer.ACTION_QRCODE_SCAN_RESULT");
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(scanResultReceiver, filter);
    }

    /**
     * Handles one scan result and unregisters itself before parsing, so a malformed result is
     * dropped and later results are ignored until startConnect registers it again. A valid
     * four-field payload becomes a new info object and is passed to the main thread as message 88.
     */
    private BroadcastReceiver scanResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if ("com.cyvolio.plugin.facetofacetransfer.ACTION_QRCODE_SCAN_RESULT".equals(action)) {
                // 更新黑盒信息
                unregisterScanReceiver();
                String content = intent.getStringExtra("sender_connect_info");
                String text = Base64Utils.decodeBase64(content, "utf-8");
                text = text.replace("[face-to-face-transfer]", "");
                String[] contents = text.split(";");
                if (contents.length == 4) {
                    String ssid = contents[0];
                    String passphrase = contents[1];
                    String ownerIP = contents[2];
                    String senderDisplayName = contents[3];
                    ReceiverBaseConnectInfo info = new ReceiverBaseConnectInfo();
                    info.setSsid(ssid);
                    info.setPassphrase(passphrase);
                    info.setAddress(ownerIP);
                    info.setDisplayName(senderDisplayName);
                    // 更新扫描结果
                    ReceiveHandler handler = uiHandler;
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = 88;
                        msg.obj = info;
                        handler.sendMessage(msg);
                    }
                }
            }
        }
    };

    private void registerWifiReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // Registration errors are printed and swallowed. wifiState then stays UNKNOWN, so
            // polls use retries.
            registerReceiver(wifiStateReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the screen to idle. It zeroes all three counters, drops BLE links, closes the GATT
     * server, clears pending messages, stops advertising, the service task and the radar,
     * unregisters both receivers and removes direct networks. connectInfo and connectMode are
     * kept.
     */
    private void resetState() {
        wifiRetryCount = 0;
        ipSendRetryCount = 0;
        ipResponseRetryCount = 0;
        businessType = 0;
        if (noPermissionLayout != null) {
            noPermissionLayout.setVisibility(View.GONE);
        }
        disconnectBleDevices();
        closeGattServer();
        removeHandlerMessages();
        stopAdvertising();
        stopConnectTask();
        stopSearch();
        unregisterScanReceiver();
        unregisterWifiReceiver();
        WifiHelper.removeDirectNetworks();
    }

    /**
     * The dialog cannot be dismissed except through its two buttons. Confirming resets state
     * first, which closes the GATT server, and then queues Wi-Fi attempt 1 of 7 with the kept
     * connectInfo.
     */
    private void showConnectRequestDialog() {
        nearbySearchView.stopSearch();

        RequestConnectDialog dialog = new RequestConnectDialog(ReceiverActivity.this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setTitle(String.format(getString(R.string.want_connect), connectInfo.getDisplayName()));
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 确定连接
                resetState();
                retryWifiConnect();
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The refusal is sent before resetState, because resetState closes the GATT server
                // that sendNotification needs. onConnectDismissed then reports a failure, since
                // progress is not 13.
                sendNotification("XL_SIGN_101");
                resetState();
                requestRequiredPermissions();
                onConnectDismissed();
            }
        });
        dialog.show();
    }

    /**
     * The tag is read by the panel button, which starts a new QR scan.
     */
    private void showScanFailed() {
        noPermissionLayout.setVisibility(View.VISIBLE);
        noPermissionLayout.setTag("tag_scan_again");
        noPermissionText.setText(R.string.scan_fail_tip);
        openPermissionButton.setText(R.string.re_scan);
    }

    /**
     * Returns quietly when there is no adapter or the device cannot advertise. The data carries
     * the device model and a 5 GHz flag, and the third argument is the scan response from
     * buildBleIdAdvertiseData. Start success reports 3, and failure reports 4 and stops the radar.
     */
    private void startAdvertising() {
        BluetoothAdapter adapter = BleManager.getInstance().getBluetoothAdapter();
        if (adapter != null) {
            advertiser = adapter.getBluetoothLeAdvertiser();
        }
        if (advertiser == null) {
            return;
        }
        AdvertiseSettings settings = BleAdvertiser.buildAdvertiseSettings();
        String name = getDeviceModel();
        boolean is5GHzSupported = WifiHelper.is5GHzSupported();
        AdvertiseData data = BleAdvertiser.buildAdvertiseData(name, is5GHzSupported);
        // The radar animation starts before the advertising result is known, and onStartFailure
        // stops it.
        nearbySearchView.startSearch();
        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
                statusReporter.setPercent(3);
            }

            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);
                statusReporter.setPercent(4);
                nearbySearchView.stopSearch();
            }
        };
        advertiser.startAdvertising(settings, data, BleAdvertiser.buildBleIdAdvertiseData(), advertiseCallback);
    }

    /**
     * Cancels any earlier task so that only one runs, and reports 8. When the service starts (9),
     * the device's IP is sent at once. A type 3 message from the sender stops the task, reports 12
     * and sends the type 4 reply. An error closes the dialog and restarts the current mode.
     */
    private void startConnectTask() {
        if (connectTask != null) {
            connectTask.cancel();
            connectTask = null;
        }
        statusReporter.setPercent(8);
        connectTask = new ReceiveServiceStarter(new ReceiveServiceStarter.ReceiveCallback() {
            @Override
            public void onError(String errorMsg) {
                // socket 连接失败
                dismissConnectingDialog();
                onConnectCancelled();
            }

            @Override
            public void onStarted() {
                statusReporter.setPercent(9);
                // 连接成功，发IP
                trySendReceiverIp(0L);
            }

            @Override
            public void onMessage(SrMessage msg) {
                if (msg == null) return;
                if (msg.type == 3) {
                    if (connectTask != null) {
                        connectTask.cancel();
                    }
                    statusReporter.setPercent(12);
                    trySendReceiveIpResponse(0L);
                }
            }
        });
        connectTask.executeOnExecutor(ThreadUtils.getThreadPool());
    }

    private void stopAdvertising() {
        if (advertiser != null && advertiseCallback != null) {
            try {
                // Errors while stopping are ignored, because resetState calls this whether or not
                // advertising was started.
                advertiser.stopAdvertising(advertiseCallback);
            } catch (Exception e) {
            }
        }
    }

    private void stopSearch() {
        if (nearbySearchView != null) {
            nearbySearchView.stopSearch();
        }
    }

    private void stopConnectTask() {
        // The reference is kept after cancel, and startConnectTask replaces it.
        if (connectTask != null) {
            connectTask.cancel();
        }
    }

    /**
     * Queues one wifi attempt through message 90. The counter passes for values 0 to 6, so there
     * are at most 7 attempts between resets. Beyond that, the join has failed: the failure is
     * shown as when a connect attempt can't be made.
     */
    private void retryWifiConnect() {
        if (uiHandler != null && wifiRetryCount <= 6) {
            wifiRetryCount = wifiRetryCount + 1;
            uiHandler.sendEmptyMessage(90);
        } else {
            onWifiJoinFailed();
        }
    }

    /** The Wi-Fi join failed: report step 7, close the dialog and tell the sender (XL_SIGN_102). */
    private void onWifiJoinFailed() {
        statusReporter.setPercent(7);
        dismissConnectingDialog();
        onConnectCancelled();
        showToast(R.string.connect_failed);
        sendNotification("XL_SIGN_102");
    }

    /**
     * Wrapped so that resetState can call it whether or not the receiver is registered at that
     * moment.
     */
    private void unregisterScanReceiver() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(scanResultReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Context.unregisterReceiver throws for a receiver that is not registered. That case is caught
     * here so that teardown can call this at any time.
     */
    private void unregisterWifiReceiver() {
        wifiState = NetworkInfo.State.UNKNOWN;
        try {
            unregisterReceiver(wifiStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the button selection and the radar's visibility. Callers set connectMode
     * themselves.
     */
    private void handleModeChanged(boolean intoSearch) {
        searchButton.setSelected(intoSearch);
        qrcodeButton.setSelected(!intoSearch);
        int vis = intoSearch ? View.VISIBLE : View.GONE;
        nearbySearchLayout.setVisibility(vis);
    }














    /**
     * Wi-Fi attempts queued since the last resetState. retryWifiConnect stops after the seventh.
     */
    private int wifiRetryCount = 0;
    // 向sender发送receiver的ip，times计数
    private int ipSendRetryCount = 0;
    // 向sender反馈接收到了sender的ip，times计数
    private int ipResponseRetryCount = 0;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the GATT server, receivers, advertising and queued messages so that nothing
        // calls back into a finished screen.
        resetState();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 二维码扫描模式选中
     */
    private void handleQrCodeMode() {
        handleModeChanged(false);
        resetState();
        requestRequiredPermissions();
    }

    /**
     * 州际雷达模式选中
     */
    private void handleNearbyMode() {
        // 停止二维码扫描，开启州际雷达
        handleModeChanged(true);
        resetState();
        requestRequiredPermissions();
    }

    @Override
    public void onConnectReady() {
        noPermissionLayout.setVisibility(View.GONE);
        startConnect();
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
    public void onBluetoothDenied() {
        noPermissionLayout.setVisibility(View.VISIBLE);
        noPermissionLayout.setTag("tag_ble");
        noPermissionText.setText(R.string.no_ble_tip);
        openPermissionButton.setText(R.string.open_ble_tip);
        nearbySearchView.hideCenterIcon();
    }

    @Override
    public void onWifiUnavailable() {
        noPermissionLayout.setVisibility(View.VISIBLE);
        noPermissionLayout.setTag("tag_wifi");
        noPermissionText.setText(R.string.no_wifi_tip);
        openPermissionButton.setText(R.string.open_wifi_tip);
        nearbySearchView.hideCenterIcon();
    }

    @Override
    public void onGpsDisabled() {
    }

    @Override
    public void onConnectDismissed() {
        if (statusReporter == null) return;
        String action = statusReporter.getPercent() == 13 ? "success" : "fail";
        StatReporter.reportResult("receive", action);
    }

    @Override
    public void onConnectCancelled() {
        if (connectMode == 1) {
            handleQrCodeMode();
        } else {
            handleNearbyMode();
        }
    }

    /**
     * 当收到蓝牙请求后，尝试连接wifi
     */
    private boolean connectWifi() {
        String ssid = connectInfo.getSsid();
        String passphrase = connectInfo.getPassphrase();
        String ownerIp = connectInfo.getAddress();
        boolean connected = false;
        List<WifiConfiguration> configs = WifiHelper.getConfiguredNetworks();
        WifiConfiguration targetNw = null;
        if (!ListUtils.isEmpty(configs)) {
            for (WifiConfiguration config : configs) {
                if (TextUtils.equals(config.SSID, ssid)) {
                    targetNw = config;
                }
            }
        }
        if (targetNw == null) {
            targetNw = WifiHelper.buildWifiConfiguration(ssid, passphrase);
        }
        // SDK_INT above P means API 29 (Android 10) or later. Only older versions get the static
        // IP derived from the sender's address.
        boolean isAndroid10Up = Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
        if (!isAndroid10Up) {
            WifiHelper.setStaticIp(targetNw, ownerIp);
        }
        int netId;
        // A networkId of -1 marks a configuration not yet saved, which is added rather than
        // updated.
        if (targetNw.networkId == -1) {
            netId = wifiManager.addNetwork(targetNw);
            if (isAndroid10Up) {
                wifiManager.enableNetwork(netId, true);
            }
        } else {
            netId = wifiManager.updateNetwork(targetNw);
            // If updating fails, the existing saved id is still used for the connect attempt.
            if (netId == -1) {
                netId = targetNw.networkId;
            }
        }
        if (netId == -1) {
            connected = false;
        } else {
            connected = WifiHelper.connectToNetwork(netId);
        }
        return connected;
    }

    /**
     * Builds one primary service holding one readable, writable and notifiable characteristic and
     * a descriptor that uses the characteristic's UUID, preset to the enable-notification value.
     * sendNotification looks up these same UUIDs. The result arrives in onServiceAdded.
     */
    private void addGattService() {
        BluetoothGattService gattService = new BluetoothGattService(UUID.fromString("00001150-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // 接收消息的特征
        BluetoothGattCharacteristic msgCharacteristic = new BluetoothGattCharacteristic(
                UUID.fromString("00001151-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                26
        );

        BluetoothGattDescriptor notifyDescriptor = new BluetoothGattDescriptor(
                UUID.fromString("00001151-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE
        );
        notifyDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        msgCharacteristic.addDescriptor(notifyDescriptor);
        gattService.addCharacteristic(msgCharacteristic);

        gattServer.addService(gattService);
    }

    /**
     * Empty messages and messages over 15 bytes are dropped without sending. For example,
     * "XL_SIGN_101" is 11 bytes and is sent. A missing server, service or device ends in the
     * catch. The true flag asks for an indication, so the central must confirm it.
     */
    private void sendNotification(String msg) {
        if (TextUtils.isEmpty(msg)) return;
        if (msg.getBytes().length > 15) return;
        try {
            BluetoothGattCharacteristic messageToServer = gattServer
                    .getService(UUID.fromString("00001150-0000-1000-8000-00805f9b34fb"))
                    .getCharacteristic(UUID.fromString("00001151-0000-1000-8000-00805f9b34fb"));
            messageToServer.setValue(msg);
            gattServer.notifyCharacteristicChanged(connectedDevice, messageToServer, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only records the state, and checkWifiConnectState makes every decision. A broadcast with no
     * NetworkInfo sets UNKNOWN, so the next poll uses a retry instead of waiting.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null) {
                    wifiState = networkInfo.getState();
                    // 普通wifi状态处理
                } else {
                    wifiState = NetworkInfo.State.UNKNOWN;
                }
            }
        }
    };

    /**
     * Ignores null. Otherwise it adopts the info, whether it is a new object from the scan
     * broadcast or the prefilled one from the launch, reports 5 and queues the first Wi-Fi
     * attempt.
     */
    private void applyConnectInfo(ReceiverBaseConnectInfo info) {
        if (info == null) return;
        connectInfo = info;
        statusReporter.setPercent(5);
        retryWifiConnect();
    }

    /**
     * The counter passes for values 0 to 6, so there are at most seven sends. The call from
     * onStarted moves it from 0 to 1, and after the seventh failed send it reads 7 and the attempt
     * ends with progress 11, a toast and a restart.
     */
    private void trySendReceiverIp(long delay) {
        if (uiHandler != null && ipSendRetryCount <= 6) {
            ipSendRetryCount = ipSendRetryCount + 1;
            uiHandler.sendEmptyMessageDelayed(93, delay);
        } else {
            showToast(R.string.connect_failed);
            statusReporter.setPercent(11);
            dismissConnectingDialog();
            onConnectCancelled();
        }
    }

    /**
     * Also allows at most seven sends. Giving up sets no progress value, so the last value stays
     * 12 and the result is reported as a failure.
     */
    private void trySendReceiveIpResponse(long delay) {
        if (uiHandler != null && ipResponseRetryCount <= 6) {
            ipResponseRetryCount = ipResponseRetryCount + 1;
            uiHandler.sendEmptyMessageDelayed(94, delay);
        } else {
            dismissConnectingDialog();
            onConnectCancelled();
            showToast(R.string.connect_failed);
        }
    }

    /**
     * These polls do not touch wifiRetryCount. Only retryWifiConnect uses up attempts.
     */
    private void scheduleWifiCheck(long delay) {
        if (uiHandler == null) return;
        uiHandler.sendEmptyMessageDelayed(92, delay);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
     * Activity. Only business_type is passed, so business_type 1 given here has no scan result,
     * and initData falls back to nearby mode.
     */
    public static void launch(Context context, int businessType) {
        if (context == null) return;

        Intent intent = new Intent(context, ReceiverActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("business_type", businessType);
        context.startActivity(intent);
    }

}
