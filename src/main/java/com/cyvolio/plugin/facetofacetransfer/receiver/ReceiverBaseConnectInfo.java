/*
 * Carries the sender hotspot's SSID, passphrase, address and display name through an Intent as a
 * Parcelable. ReceiveFileActivity checks Wi-Fi against the SSID, sends messages to the address and
 * shows the display name.
 */
package com.cyvolio.plugin.facetofacetransfer.receiver;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.TransferApplication;

/**
 * 连接到wifi热点后，用到的信息
 */
public class ReceiverBaseConnectInfo implements Parcelable {

    /**
     * Compared by substring against the active network's extra info in
     * ReceiveFileActivity.isWifiMismatch.
     */
    public String ssid;
    public String passphrase;
    public String address;
    public String displayName;


    public ReceiverBaseConnectInfo() {

    }

    public String getAddress() {
        return address;
    }

    public String getPassphrase() {
        return passphrase;
    }

    /**
     * sender name, falls back to the default name when empty
     */
    public String getDisplayName() {
        if (TextUtils.isEmpty(displayName)) {
            // The fallback text is read through the application instance, so it works without an
            // activity context.
            return TransferApplication.getInstance().getString(R.string.default_name);
        } else {
            return displayName;
        }
    }


    /**
     * wifi name
     */
    public String getSsid() {
        return ssid;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is ssid, passphrase, address, displayName. It must stay identical to the read
        // order in the Parcel constructor.
        dest.writeString(ssid);
        dest.writeString(passphrase);
        dest.writeString(address);
        dest.writeString(displayName);
    }

    public static final Creator<ReceiverBaseConnectInfo> CREATOR = new Creator<ReceiverBaseConnectInfo>() {
        @Override
        public ReceiverBaseConnectInfo createFromParcel(Parcel source) {
            // Reads the fields in write order through the Parcel constructor.
            return new ReceiverBaseConnectInfo(source);
        }

        @Override
        public ReceiverBaseConnectInfo[] newArray(int size) {
            return new ReceiverBaseConnectInfo[size];
        }
    };

    public ReceiverBaseConnectInfo(Parcel in) {
        ssid = in.readString();
        passphrase = in.readString();
        address = in.readString();
        displayName = in.readString();
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
