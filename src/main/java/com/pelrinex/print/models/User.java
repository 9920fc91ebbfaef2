/*
 * Holds a user's id, email, names and fax page count, mapped from JSON keys and persisted by
 * Realm, with a plain getter and setter for each field. It has no primary key, so Realm does not
 * stop several rows from sharing a user id.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class User extends RealmObject {

    @Expose
    @SerializedName("user_id")
    private int userId;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("first_name")
    private String firstName;

    @Expose
    @SerializedName("last_name")
    private String lastName;

    @Expose
    @SerializedName("fax_pages")
    private int faxPages;

    public User() {
    }

    /**
     * Copies all five values from a UserValues. Because it is private, only code inside User can
     * call it, and Java lets it read the nested class's private fields directly.
     */
    private User(UserValues userValues) {
        this.userId = userValues.userId;
        this.email = userValues.email;
        this.firstName = userValues.firstName;
        this.lastName = userValues.lastName;
        this.faxPages = userValues.faxPages;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public int getFaxPages() {
        return faxPages;
    }

    public void setFaxPages(int faxPages) {
        this.faxPages = faxPages;
    }

    /**
     * Static nested holder with the same five fields as User and no accessors, so only code within
     * User can read or write them.
     */
    public static class UserValues {
        private int userId;
        private String email;
        private String firstName;
        private String lastName;
        private int faxPages;

    }

}
