/*
 * Server connection settings, read from JSON through Gson using the short keys in the annotations
 * and passed between components as a Parcelable. The parcel constructor reads fields in exactly
 * the order writeToParcel writes them. Adding, removing or reordering a field requires changing
 * both methods together; otherwise every later value is read into the wrong field.
 */
package com.elrelix.security.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ServerConfig implements Parcelable {
    @SerializedName("a")
    private String host = null;

    @SerializedName("r")
    private int port = 0;

    /**
     * This value remains when the parsed input has no m key.
     */
    @SerializedName("m")
    private String method = "aes-256-cfb";

    @SerializedName("p")
    private String password = null;

    @SerializedName("region_code")
    private String regionCode = null;

    @SerializedName("region_uuid")
    private String regionUuid = null;

    @SerializedName("n")
    private String name = null;


    @SerializedName("k")
    private int keyIndex = 0;

    @SerializedName("vip")
    private int vipLevel = 0;

    @SerializedName("ad_unit_lite")
    private String adUnitLite = null;

    /**
     * Gson can use this no-argument constructor, so the field initializers act as defaults for
     * keys missing from the JSON.
     */
    public ServerConfig() {
    }

    /**
     * Reads ten values in write order: one string, one int, five strings, two ints, then a final
     * string.
     */
    public ServerConfig(Parcel parcel) {
        host = parcel.readString();
        port = parcel.readInt();
        method = parcel.readString();
        password = parcel.readString();
        regionCode = parcel.readString();
        regionUuid = parcel.readString();
        name = parcel.readString();
        keyIndex = parcel.readInt();
        vipLevel = parcel.readInt();
        adUnitLite = parcel.readString();
    }


    public String getAdUnitLite() {
        return adUnitLite;
    }

    public String getHost() {
        return host;
    }

    public String getMethod() {
        return method;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getRegionUuid() {
        return regionUuid;
    }

    public int getPort() {
        return port;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(host);
        dest.writeInt(port);
        dest.writeString(method);
        dest.writeString(password);
        dest.writeString(regionCode);
        dest.writeString(regionUuid);
        dest.writeString(name);
        dest.writeInt(keyIndex);
        dest.writeInt(vipLevel);
        dest.writeString(adUnitLite);
    }

    /**
     * Required by the Parcelable contract for unmarshalling. newArray returns an array of nulls of
     * the requested size.
     */
    public static final Creator<ServerConfig> CREATOR = new Creator<ServerConfig>() {
        @Override
        public ServerConfig createFromParcel(Parcel source) {
            return new ServerConfig(source);
        }

        @Override
        public ServerConfig[] newArray(int size) {
            return new ServerConfig[size];
        }
    };
}
