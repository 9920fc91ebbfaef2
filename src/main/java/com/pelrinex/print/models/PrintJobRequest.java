package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A PrintJobRequest is built with a PrintJobRequest.Builder and is the body of a print
 * job request. It is serialized into JSON using the Gson library as
 * a web request is made
 */
public class PrintJobRequest {
    @Expose
    @SerializedName("print_options")
    private PrintOptions printOptions;

    @Expose
    @SerializedName("encrypted_symmetric_key")
    private String encryptedSymmetricKey;

    @Expose
    @SerializedName("encrypted_symmetric_iv")
    private String encryptedSymmetricIv;

    @Expose
    @SerializedName("file")
    private FileDetails file;


    /**
     * Builder fields are package-private, so code in this package can set them without the
     * setters.
     */
    public static class Builder {
        PrintOptions printOptions;
        FileDetails file;
        String encryptedSymmetricKey;
        String encryptedSymmetricIv;

        public Builder setPrintOptions(PrintOptions printOptions) {
            this.printOptions = printOptions;
            return this;
        }

        public Builder setFile(FileDetails file) {
            this.file = file;
            return this;
        }

        public Builder setEncryptedSymmetricKey(String key) {
            this.encryptedSymmetricKey = key;
            return this;
        }

        public Builder setEncryptedSymmetricIv(String iv) {
            this.encryptedSymmetricIv = iv;
            return this;
        }

        /**
         * Every call creates a new request. Unset fields stay null and, by Gson default, are not
         * serialized.
         */
        public PrintJobRequest build() {
            return new PrintJobRequest(this);
        }
    }


    /**
     * Private, so outside code can only build a populated request through Builder or start from
     * the empty constructor.
     */
    private PrintJobRequest(Builder builder) {
        this.printOptions = builder.printOptions;
        this.file = builder.file;
        this.encryptedSymmetricKey = builder.encryptedSymmetricKey;
        this.encryptedSymmetricIv = builder.encryptedSymmetricIv;
    }

    /**
     * Key and IV are the only fields that can be changed after build. They form a pair, so both
     * must be updated together.
     */
    public void setEncryptedSymmetricKey(String encryptedSymmetricKey) {
        this.encryptedSymmetricKey = encryptedSymmetricKey;
    }

    public void setEncryptedSymmetricIv(String encryptedSymmetricIv) {
        this.encryptedSymmetricIv = encryptedSymmetricIv;
    }

    /**
     * Necessary empty constructor
     * Note: Use Builder pattern to instantiate class fields
     */
    public PrintJobRequest() {
    }
}
