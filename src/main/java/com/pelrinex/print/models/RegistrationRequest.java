/*
 * Carries an account registration body whose five fields Gson writes under first_name, last_name,
 * email, password and accepted_tos. The nested Builder gathers values through chained setters, and
 * build hands them to the public five-argument constructor, which can also be called directly. The
 * no-argument constructor leaves the strings null and acceptedTos false.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A RegistrationRequest is built with a RegistrationRequest.Builder and is the body of a
 * registration request. It is serialized into JSON using the Gson library as
 * a web request is made
 */
public class RegistrationRequest {

    @Expose
    @SerializedName("first_name")
    private String firstName;
    @Expose
    @SerializedName("last_name")
    private String lastName;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("password")
    private String password;
    @Expose
    @SerializedName("accepted_tos")
    private boolean acceptedTos;

    public static class Builder {
        private String firstName;
        private String lastName;
        private String email;
        private String password;
        /**
         * Stays false unless setAcceptedTos is called, so a built request reports the terms as not
         * accepted by default.
         */
        private boolean acceptedTos;

        public Builder setPassword(String password) {
            this.password = password;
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

        public Builder setAcceptedTos(boolean accepted) {
            this.acceptedTos = accepted;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public RegistrationRequest build() {
            // Arguments go in constructor order (password, first name, last name, terms flag,
            // email), which differs from field order. Since three of them are strings, swapping
            // two would still compile.
            return new RegistrationRequest(password, firstName, lastName, acceptedTos, email);
        }
    }


    public RegistrationRequest(String password, String firstName, String lastName, boolean acceptedTos, String email) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
        this.acceptedTos = acceptedTos;
    }

    public RegistrationRequest() {
    }
}
