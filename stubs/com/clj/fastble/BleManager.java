/* Stand-in for the FastBle library's manager com.clj.fastble.BleManager; written from its callers.
 * It hands on to android.bluetooth: LE scan filtered by service UUIDs, GATT connect,
 * characteristic write in 20-byte packets and indications. */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * BLE manager singleton. Every callback is delivered on the main thread.
 */
public class BleManager {
    private static final String TAG = "FastBle";
    private static final int PACKET_SIZE = 20;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final BleManager INSTANCE = new BleManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Application context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    private boolean logEnabled;
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime = 10000L;
    private int operateTimeout = 5000;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();

    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private BleScanCallback scanListener;
    private List<BleDevice> scanResults;
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            cancelScan();
        }
    };

    /** Connected (or connecting) devices by address. */
    private final Map<String, Connection> connections = new HashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
        bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    public BleManager enableLog(boolean enableLog) {
        logEnabled = enableLog;
        return this;
    }

    /** Retries of a failed connect and the pause before each. */
    public BleManager setReConnectCount(int count, long intervalMs) {
        reConnectCount = count;
        reConnectInterval = intervalMs;
        return this;
    }

    public BleManager setConnectOverTime(long connectOverTimeMs) {
        connectOverTime = connectOverTimeMs;
        return this;
    }

    /** Time-out of one write or descriptor write. */
    public BleManager setOperateTimeout(int operateTimeoutMs) {
        operateTimeout = operateTimeoutMs;
        return this;
    }

    public void initScanRule(BleScanRuleConfig rule) {
        scanRule = rule;
    }

    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /** Bluetooth is on. */
    public boolean isBlueEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /** The device has Bluetooth LE. */
    public boolean isSupportBle() {
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private void log(String msg) {
        if (logEnabled) {
            Log.i(TAG, msg);
        }
    }

    // ---------------------------------------------------------------- scan

    /**
     * Scans for devices advertising one of the rule's service UUIDs until the rule's time-out or
     * cancelScan(). Each device is reported once by onScanning; every advertisement by onLeScan.
     */
    public void scan(final BleScanCallback callback) {
        if (scanListener != null || !isBlueEnable()) {
            callback.onScanStarted(false);
            return;
        }
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        if (scanRule.serviceUuids != null) {
            for (UUID uuid : scanRule.serviceUuids) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
            }
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanListener = callback;
        scanResults = new ArrayList<>();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onScanned(callback, result);
                    }
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                log("scan failed: " + errorCode);
                mainHandler.post(scanTimeout);
            }
        };
        // FastBle itself scans through BluetoothAdapter.startLeScan with the service UUIDs. This
        // stub instead uses BluetoothLeScanner with one filter per UUID, which is the scanner
        // whose shadow callbacks the tests drive.
        scanner.startScan(filters, settings, scanCallback);
        callback.onScanStarted(true);
        if (scanRule.scanTimeout > 0) {
            mainHandler.postDelayed(scanTimeout, scanRule.scanTimeout);
        }
    }

    private void onScanned(BleScanCallback callback, ScanResult result) {
        if (scanListener != callback) {
            return;
        }
        byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
        BleDevice device = new BleDevice(result.getDevice(), result.getRssi(), record, result.getTimestampNanos());
        callback.onLeScan(device);
        for (BleDevice known : scanResults) {
            if (known.getDevice().getAddress().equals(device.getDevice().getAddress())) {
                return;
            }
        }
        scanResults.add(device);
        callback.onScanning(device);
    }

    /** Stops the scan; its callback gets the devices found. */
    public void cancelScan() {
        BleScanCallback listener = scanListener;
        if (listener == null) {
            return;
        }
        mainHandler.removeCallbacks(scanTimeout);
        try {
            scanner.stopScan(scanCallback);
        } catch (Exception e) {
            log("stop scan: " + e);
        }
        List<BleDevice> found = scanResults;
        scanListener = null;
        scanCallback = null;
        scanResults = null;
        listener.onScanFinished(found);
    }

    // ---------------------------------------------------------------- connect

    public boolean isConnected(BleDevice device) {
        Connection connection = device == null ? null : connections.get(device.getDevice().getAddress());
        return connection != null && connection.connected;
    }

    /** Connects over GATT and discovers the services; retries a failed connect. */
    public BluetoothGatt connect(BleDevice device, BleGattCallback callback) {
        // FastBle's connect first calls onConnectFail and returns null when Bluetooth is off or
        // the device is null. This stub makes neither check and connects at once.
        Connection connection = new Connection(device, callback);
        connections.put(device.getDevice().getAddress(), connection);
        callback.onStartConnect();
        connection.connect();
        return connection.gatt;
    }

    /** Closes every connection this side opened; each callback hears of it at once. */
    public void disconnectAllDevice() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            connection.close();
            if (connection.connected) {
                connection.connected = false;
                connection.callback.onDisConnected(true, connection.device, connection.gatt, 0);
            }
        }
    }

    private Connection connectionOf(BleDevice device) {
        Connection connection = device == null ? null : connections.get(device.getDevice().getAddress());
        return connection != null && connection.connected ? connection : null;
    }

    private static BluetoothGattCharacteristic findCharacteristic(Connection connection, String service, String characteristic) {
        BluetoothGattService gattService = connection.gatt.getService(UUID.fromString(service));
        return gattService == null ? null : gattService.getCharacteristic(UUID.fromString(characteristic));
    }

    // ---------------------------------------------------------------- write

    /** Writes data in 20-byte packets, each after the previous one is acknowledged. */
    public void write(BleDevice device, String service, String characteristic, byte[] data, BleWriteCallback callback) {
        Connection connection = connectionOf(device);
        if (connection == null) {
            callback.onWriteFailure(new BleException(102, "This device not connect!"));
            return;
        }
        BluetoothGattCharacteristic chr = findCharacteristic(connection, service, characteristic);
        if (chr == null || (chr.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            callback.onWriteFailure(new BleException(101, "this characteristic not support write!"));
            return;
        }
        if (data == null || data.length == 0) {
            callback.onWriteFailure(new BleException(101, "the data to be written is empty"));
            return;
        }
        List<byte[]> packets = new ArrayList<>();
        for (int from = 0; from < data.length; from += PACKET_SIZE) {
            packets.add(Arrays.copyOfRange(data, from, Math.min(data.length, from + PACKET_SIZE)));
        }
        connection.startWrite(chr, packets, callback);
    }

    // ---------------------------------------------------------------- indicate

    /**
     * Switches indications of the characteristic on, through the descriptor whose UUID equals the
     * characteristic's own (useCharacteristicDescriptor) or the standard 0x2902 one.
     */
    public void indicate(BleDevice device, String service, String characteristic, boolean useCharacteristicDescriptor, BleIndicateCallback callback) {
        Connection connection = connectionOf(device);
        if (connection == null) {
            callback.onIndicateFailure(new BleException(102, "This device not connect!"));
            return;
        }
        BluetoothGattCharacteristic chr = findCharacteristic(connection, service, characteristic);
        if (chr == null || (chr.getProperties() & (BluetoothGattCharacteristic.PROPERTY_INDICATE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY)) == 0) {
            callback.onIndicateFailure(new BleException(101, "this characteristic not support indicate!"));
            return;
        }
        BluetoothGattDescriptor descriptor = descriptorOf(chr, useCharacteristicDescriptor);
        if (!connection.gatt.setCharacteristicNotification(chr, true) || descriptor == null) {
            callback.onIndicateFailure(new BleException(101, "gatt setCharacteristicNotification fail"));
            return;
        }
        connection.indicateCallbacks.put(chr.getUuid(), callback);
        connection.pendingIndicate = callback;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.pendingIndicate = null;
            callback.onIndicateFailure(new BleException(101, "gatt writeDescriptor fail"));
            return;
        }
        connection.startOperationTimeout();
    }

    /** Switches indications off; false when that could not be asked. */
    public boolean stopIndicate(BleDevice device, String service, String characteristic, boolean useCharacteristicDescriptor) {
        Connection connection = connectionOf(device);
        if (connection == null) {
            return false;
        }
        BluetoothGattCharacteristic chr = findCharacteristic(connection, service, characteristic);
        if (chr == null) {
            return false;
        }
        connection.indicateCallbacks.remove(chr.getUuid());
        BluetoothGattDescriptor descriptor = descriptorOf(chr, useCharacteristicDescriptor);
        if (!connection.gatt.setCharacteristicNotification(chr, false) || descriptor == null) {
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return connection.gatt.writeDescriptor(descriptor);
    }

    private static BluetoothGattDescriptor descriptorOf(BluetoothGattCharacteristic chr, boolean useCharacteristicDescriptor) {
        return chr.getDescriptor(useCharacteristicDescriptor ? chr.getUuid() : CLIENT_CHARACTERISTIC_CONFIG);
    }

    /**
     * One device's GATT link. The radio's callbacks arrive on any thread and are handed to the
     * main thread.
     */
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        BluetoothGatt gatt;
        boolean connected;
        boolean closed;
        int retries;

        BluetoothGattCharacteristic writeCharacteristic;
        List<byte[]> packets;
        int written;
        BleWriteCallback writeCallback;
        BleIndicateCallback pendingIndicate;
        final Map<UUID, BleIndicateCallback> indicateCallbacks = new HashMap<>();

        final Runnable connectTimeout = new Runnable() {
            @Override
            public void run() {
                connectFailed(new BleException(100, "connect time out"));
            }
        };
        final Runnable operationTimeout = new Runnable() {
            @Override
            public void run() {
                operationDone(BluetoothGatt.GATT_FAILURE, new BleException(100, "operate time out"));
            }
        };

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void connect() {
            log("connect " + device.getDevice().getAddress() + ", try " + retries);
            gatt = device.getDevice().connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            mainHandler.postDelayed(connectTimeout, connectOverTime);
        }

        void close() {
            closed = true;
            mainHandler.removeCallbacks(connectTimeout);
            mainHandler.removeCallbacks(operationTimeout);
            connections.remove(device.getDevice().getAddress());
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        void connectFailed(BleException exception) {
            mainHandler.removeCallbacks(connectTimeout);
            if (gatt != null) {
                gatt.close();
            }
            if (retries < reConnectCount) {
                retries++;
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!closed) {
                            connect();
                        }
                    }
                }, reConnectInterval);
                return;
            }
            close();
            callback.onConnectFail(device, exception);
        }

        void startWrite(BluetoothGattCharacteristic chr, List<byte[]> packets, BleWriteCallback callback) {
            writeCharacteristic = chr;
            this.packets = packets;
            written = 0;
            writeCallback = callback;
            writeNext();
        }

        void writeNext() {
            writeCharacteristic.setValue(packets.get(written));
            if (!gatt.writeCharacteristic(writeCharacteristic)) {
                BleWriteCallback cb = writeCallback;
                writeCallback = null;
                cb.onWriteFailure(new BleException(101, "gatt writeCharacteristic fail"));
                return;
            }
            startOperationTimeout();
        }

        void startOperationTimeout() {
            mainHandler.removeCallbacks(operationTimeout);
            mainHandler.postDelayed(operationTimeout, operateTimeout);
        }

        /** Ends the write packet or descriptor write that is under way. */
        void operationDone(int status, BleException failure) {
            mainHandler.removeCallbacks(operationTimeout);
            if (writeCallback != null) {
                BleWriteCallback cb = writeCallback;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    writeCallback = null;
                    cb.onWriteFailure(failure);
                    return;
                }
                written++;
                cb.onWriteSuccess(written, packets.size(), packets.get(written - 1));
                if (written < packets.size()) {
                    writeNext();
                } else {
                    writeCallback = null;
                }
            } else if (pendingIndicate != null) {
                BleIndicateCallback cb = pendingIndicate;
                pendingIndicate = null;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    cb.onIndicateSuccess();
                } else {
                    cb.onIndicateFailure(failure);
                }
            }
        }

        private void onMain(Runnable runnable) {
            mainHandler.post(runnable);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (closed || g != gatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        if (!gatt.discoverServices()) {
                            connectFailed(new BleException(101, "discover services fail"));
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        if (connected) {
                            connected = false;
                            close();
                            callback.onDisConnected(false, device, g, status);
                        } else {
                            connectFailed(new BleException(status, "gatt connect fail, status " + status));
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (closed || g != gatt || connected) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        mainHandler.removeCallbacks(connectTimeout);
                        connected = true;
                        callback.onConnectSuccess(device, g, status);
                    } else {
                        connectFailed(new BleException(status, "discover services fail, status " + status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (!closed && characteristic == writeCharacteristic) {
                        operationDone(status, new BleException(status, "write fail, status " + status));
                    }
                    callback.onCharacteristicWrite(g, characteristic, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    if (!closed && writeCallback == null) {
                        operationDone(status, new BleException(status, "indicate fail, status " + status));
                    }
                    callback.onDescriptorWrite(g, descriptor, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            onMain(new Runnable() {
                @Override
                public void run() {
                    BleIndicateCallback cb = closed ? null : indicateCallbacks.get(characteristic.getUuid());
                    if (cb != null) {
                        cb.onCharacteristicChanged(value);
                    }
                    callback.onCharacteristicChanged(g, characteristic);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    callback.onCharacteristicRead(g, characteristic, status);
                }
            });
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    callback.onDescriptorRead(g, descriptor, status);
                }
            });
        }
    }
}
