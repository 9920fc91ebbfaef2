/*
 * Credential and profile fields for a user, mapped by Gson to JSON keys such as auth_token and
 * client_key. An instance is either empty from the public constructor or copied from a
 * UserCredentialsBuilder, whose with methods collect values and whose build call passes the
 * builder itself to the private constructor. The class exposes no getters, so values leave it only
 * through serialization.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.SerializedName;

public class UserCredentials {

    @SerializedName(value = "auth_token")
    private String authToken;

    /**
     * No builder method sets userGroup, firstName or lastName, so built objects keep them null and
     * only Gson can fill them.
     */
    @SerializedName(value = "user_group")
    private String userGroup;

    @SerializedName(value = "client_key")
    private String clientKey;

    /**
     * Primitive long, so it reads 0 when neither the builder nor the JSON supplies it.
     */
    @SerializedName(value = "timestamp")
    private long timestamp;

    @SerializedName(value = "signature")
    private String signature;

    @SerializedName(value = "client_id")
    private int clientId;

    @SerializedName(value = "email")
    private String email;

    @SerializedName(value = "first_name")
    private String firstName;

    @SerializedName(value = "last_name")
    private String lastName;

    public UserCredentials() {
    }

    //private constructor
    private UserCredentials(UserCredentialsBuilder builder) {
        // Reads the builder's private fields, which the outer class may access because the builder
        // is nested; reassigning builder fields afterwards leaves this object unchanged.
        this.authToken = builder.authToken;
        this.userGroup = builder.userGroup;
        this.clientKey = builder.clientKey;
        this.timestamp = builder.timestamp;
        this.signature = builder.signature;
        this.clientId = builder.clientId;
        this.email = builder.email;
        this.firstName = builder.firstName;
        this.lastName = builder.lastName;
    }

    /**
     * Builder class for UserCredentials instances
     */
    public static class UserCredentialsBuilder {

        //region Attributes

        private String authToken;
        private String userGroup;
        private String clientKey;
        private long timestamp;
        private String signature;
        private int clientId;
        private String email;
        private String firstName;
        private String lastName;

        //endregion

        public UserCredentialsBuilder() {
        }

        /**
         * Each with method overwrites one field and returns this for chaining; order of calls does
         * not matter.
         */
        public UserCredentialsBuilder withAuthToken(String authToken) {
            this.authToken = authToken;
            return this;
        }

        public UserCredentialsBuilder withClientKey(String clientKey) {
            this.clientKey = clientKey;
            return this;
        }

        public UserCredentialsBuilder withTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public UserCredentialsBuilder withSignature(String signature) {
            this.signature = signature;
            return this;
        }

        public UserCredentialsBuilder withClientId(int clientId) {
            this.clientId = clientId;
            return this;
        }

        public UserCredentialsBuilder withEmail(String email) {
            this.email = email;
            return this;
        }

        /**
         * Each call creates a new UserCredentials from the builder's current values, so one
         * builder can produce several objects.
         */
        public UserCredentials build() {
            return new UserCredentials(this);
        }
    }
}
