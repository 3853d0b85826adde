/*
 * BLE scan result extended with an alias, an extra string and a boolean flag, all carried across
 * Parcel boundaries. writeToParcel appends the three fields after the parent's data. CREATOR
 * rebuilds the parent first and then reads the three fields back in the same order.
 */
package com.cyvolio.plugin.facetofacetransfer.common;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;

import com.clj.fastble.data.BleDevice;

public class XLBleDevice extends BleDevice {

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setExtra(String data) {
        this.extra = data;
    }
    public void setAlias(String alias) {
        this.alias = alias;
    }
    public String getAlias()
    {
        return alias;
    }

    public String getExtra() {
        return extra;
    }

    public boolean getFlag() {
        return flag;
    }
    public String alias;
    public String extra;
    public boolean flag;

    public XLBleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        super(device, rssi, scanRecord, timestampNanos);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(extra);
        // The flag is stored as an int, 1 for true and 0 for false.
        dest.writeInt(flag ? 1 : 0);
        dest.writeString(alias);
    }

    /** Reads the parent's fields as BleDevice writes them, then extra, flag and alias. */
    public static final Creator<XLBleDevice> CREATOR = new Creator<XLBleDevice>() {
        @Override
        public XLBleDevice createFromParcel(Parcel in) {
            // Java evaluates these arguments left to right, so the four parent fields are read in
            // sequence before the subclass fields.
            XLBleDevice device = new XLBleDevice(
                    in.<BluetoothDevice>readParcelable(BluetoothDevice.class.getClassLoader()),
                    in.readInt(), in.createByteArray(), in.readLong());
            device.extra = in.readString();
            // Any value other than 1 decodes as false.
            device.flag = in.readInt() == 1;
            device.alias = in.readString();
            return device;
        }

        @Override
        public XLBleDevice[] newArray(int size) {
            return new XLBleDevice[size];
        }
    };
}
