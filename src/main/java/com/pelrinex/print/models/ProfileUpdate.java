package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A ProfileUpdate is built with a ProfileUpdate.Builder and is the body of a profile
 * update request. It is serialized into JSON using the Gson library as
 * a web request is made
 */
public class ProfileUpdate {

    @Expose
    @SerializedName("firstname")
    private String firstName;
    @Expose
    @SerializedName("lastname")
    private String lastName;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("old_password")
    private String oldPassword;
    @Expose
    @SerializedName("new_password")
    private String newPassword;
    @Expose
    @SerializedName("mdm_auth_key")
    private String mdmAuthKey;

    /**
     * Fields left unset stay null. With Gson's default null handling they are left out of the
     * JSON, so only the given fields are sent.
     */
    public static class Builder {
        private String firstName;
        private String lastName;
        private String email;
        private String oldPassword;
        private String newPassword;
        private String mdmAuthKey;

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder setLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder setOldPassword(String oldPassword) {
            this.oldPassword = oldPassword;
            return this;
        }

        public Builder setNewPassword(String newPassword) {
            this.newPassword = newPassword;
            return this;
        }

        /**
         * Each call makes a new ProfileUpdate. Later changes to the builder do not affect ones
         * already built.
         */
        public ProfileUpdate build() {
            return new ProfileUpdate(this);
        }
    }


    /**
     * Copies every builder field once. The object has no setters, so its contents are fixed after
     * construction apart from reflection-based deserialization.
     */
    public ProfileUpdate(Builder builder) {
        this.email = builder.email;
        this.firstName = builder.firstName;
        this.lastName = builder.lastName;
        this.oldPassword = builder.oldPassword;
        this.newPassword = builder.newPassword;
        this.mdmAuthKey = builder.mdmAuthKey;
    }


    /**
     * Necessary empty constructor
     * Note: Use Builder pattern to instantiate class fields
     */
    public ProfileUpdate() {
    }

}
