/*
 * Holds the connection details that launch passes to SendFileActivity as a Parcelable extra: the
 * receiver IP that the sender connects to, another IP address, SSID, passphrase and display name.
 */
package com.cyvolio.plugin.facetofacetransfer.sender;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.TransferApplication;

public class SenderBaseConnectInfo implements Parcelable{

    public String receiverIp;
    public String ipAddress;
    public String passphrase ;
    public String ssid;
    public String name;


    public SenderBaseConnectInfo() {
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public String getReceiverIp() {
        return receiverIp;
    }

    /**
     * Falls back to the default_name string resource when name is null or empty.
     */
    public String getDisplayName() {
        if(TextUtils.isEmpty(name)) {
            return TransferApplication.getInstance().getString(R.string.default_name);
        }
        return name;
    }

    public String getSsid() {
        return ssid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written in this order, which the Parcel constructor reads back in the
        // same order; changing one side without the other mixes up the values.
        dest.writeString(ipAddress);
        dest.writeString(receiverIp);
        dest.writeString(ssid);
        dest.writeString(passphrase);
        dest.writeString(name);
    }

    public SenderBaseConnectInfo(Parcel in) {
        ipAddress = in.readString();
        receiverIp = in.readString();
        ssid = in.readString();
        passphrase = in.readString();
        name = in.readString();

    }

    public static final Creator<SenderBaseConnectInfo> CREATOR = new Creator<SenderBaseConnectInfo>() {
        @Override
        public SenderBaseConnectInfo createFromParcel(Parcel source) {
            // Rebuilds the object through the Parcel constructor, which reads the fields in the
            // order writeToParcel wrote them.
            return new SenderBaseConnectInfo(source);
        }

        @Override
        public SenderBaseConnectInfo[] newArray(int size) {
            return new SenderBaseConnectInfo[size];
        }
    };

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public void setReceiverIp(String receiverIp) {
        this.receiverIp = receiverIp;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setName(String name) {
        this.name = name;
    }
}
