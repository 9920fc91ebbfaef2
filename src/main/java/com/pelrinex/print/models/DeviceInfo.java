/*
 * Carries the fields of a device registration body, which Gson writes to JSON under the snake_case
 * keys from each @SerializedName. A DeviceInfo.Builder collects values through chained setters
 * that each return the same builder. build then passes that builder to the copying constructor, so
 * one expression can set any subset of fields. Fields left unset stay null in the built object.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A DeviceInfo is built with a DeviceInfo.Builder and is the body of a device
 * registration request. It is serialized into JSON using the Gson library as
 * a web request is made
 */
public class DeviceInfo {
    @Expose
    @SerializedName("device_id")
    private String deviceId;
    @Expose
    @SerializedName("version")
    private String version;
    @Expose
    @SerializedName("host_name")
    private String hostName;
    @Expose
    @SerializedName("mac_address")
    private String macAddress;
    @Expose
    @SerializedName("lan_ip")
    private String lanIp;
    @Expose
    @SerializedName("os_and_runtime_version")
    private String osAndRuntimeVersion;
    @Expose
    @SerializedName("public_key_modulus")
    private String publicKeyModulus;
    @Expose
    @SerializedName("public_key_exponent")
    private String publicKeyExponent;

    /**
     * Mutable staging object whose fields mirror DeviceInfo one for one. Calling build more than
     * once yields separate DeviceInfo objects holding the values present at each call.
     */
    public static class Builder {

        private String deviceId;
        private String version;
        private String hostName;
        private String macAddress;
        private String lanIp;
        private String osAndRuntimeVersion;
        private String publicKeyModulus;
        private String publicKeyExponent;

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder setHostName(String hostName) {
            this.hostName = hostName;
            return this;
        }

        public Builder setMacAddress(String macAddress) {
            this.macAddress = macAddress;
            return this;
        }

        public Builder setLanIp(String lanIp) {
            this.lanIp = lanIp;
            return this;
        }

        public Builder setOsAndRuntimeVersion(String osAndRuntimeVersion) {
            this.osAndRuntimeVersion = osAndRuntimeVersion;
            return this;
        }

        public Builder setPublicKeyModulus(String publicKeyModulus) {
            this.publicKeyModulus = publicKeyModulus;
            return this;
        }

        public Builder setPublicKeyExponent(String publicKeyExponent) {
            this.publicKeyExponent = publicKeyExponent;
            return this;
        }

        public DeviceInfo build() {
            return new DeviceInfo(this);
        }
    }


    /**
     * Copies each builder field reference once. A builder setter called later reassigns the
     * builder's own field, so an object already built keeps its earlier strings.
     */
    public DeviceInfo(DeviceInfo.Builder builder) {
        this.deviceId = builder.deviceId;
        this.version = builder.version;
        this.hostName = builder.hostName;
        this.macAddress = builder.macAddress;
        this.lanIp = builder.lanIp;
        this.osAndRuntimeVersion = builder.osAndRuntimeVersion;
        this.publicKeyModulus = builder.publicKeyModulus;
        this.publicKeyExponent = builder.publicKeyExponent;
    }


    /**
     * Leaves every field null, giving Gson a no-argument constructor to use when it reads JSON.
     */
    public DeviceInfo() {
    }
}
