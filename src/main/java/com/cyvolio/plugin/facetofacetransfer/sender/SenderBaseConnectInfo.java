package com.cyvolio.plugin.facetofacetransfer.sender;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cyvolio.plugin.facetofacetransfer.R;
import com.cyvolio.plugin.facetofacetransfer.TransferApplication;

/**
 * Connection details passed from the connect step to SendFileActivity through an Intent.
 */
public class SenderBaseConnectInfo implements Parcelable{

    public String sessionKey;
    public String ipAddress;
    public String deviceAddress ;
    public String deviceType;
    public String name;


    public SenderBaseConnectInfo() {
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getDisplayName() {
        // Falls back to the default name when name is null or empty.
        if(TextUtils.isEmpty(name)) {
            return TransferApplication.getInstance().getString(R.string.default_name);
        }
        return name;
    }

    public String getDeviceType() {
        return deviceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ipAddress);
        dest.writeString(sessionKey);
        dest.writeString(deviceType);
        dest.writeString(deviceAddress);
        dest.writeString(name);
    }

    public SenderBaseConnectInfo(Parcel in) {
        ipAddress = in.readString();
        sessionKey = in.readString();
        deviceType = in.readString();
        deviceAddress = in.readString();
        name = in.readString();

    }

    public static final Creator<SenderBaseConnectInfo> CREATOR = new Creator<SenderBaseConnectInfo>() {
        @Override
        public SenderBaseConnectInfo createFromParcel(Parcel source) {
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

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setName(String name) {
        this.name = name;
    }
}
