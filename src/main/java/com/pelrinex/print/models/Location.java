/*
 * Stores one location record as a Realm object that Gson fills from the location_id, name, phone,
 * availability, address_* and tags JSON keys. The record holds a name, a phone number, an
 * availability string, a postal address, coordinates and a tags value. The location_id field is
 * the Realm primary key, so it identifies the stored record. The public getters and setters do no
 * checking or conversion; each forwards to its realmGet$ or realmSet$ accessor, which in this
 * class only reads or writes the field, so a subclass can override the accessors. Instances should
 * come through the no-argument constructor so a RealmObjectProxy subclass gets its object context
 * injected.
 */
package com.pelrinex.print.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_pelrinex_print_models_LocationRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class Location extends RealmObject implements com_pelrinex_print_models_LocationRealmProxyInterface {
    /**
     * As the Realm primary key, locationId must be distinct across stored Location records;
     * because it is a primitive int, a JSON object without location_id leaves it at 0.
     */
    @PrimaryKey
    @Expose
    @SerializedName("location_id")
    private int locationId;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("phone")
    private String phone;

    /**
     * Availability is kept as the raw string from JSON; nothing here parses it.
     */
    @Expose
    @SerializedName("availability")
    private String availability;

    @Expose
    @SerializedName("address_line1")
    private String addressLine1;

    @Expose
    @SerializedName("address_line2")
    private String addressLine2;

    @Expose
    @SerializedName("address_city")
    private String city;

    @Expose
    @SerializedName("address_state")
    private String state;

    @Expose
    @SerializedName("address_zip")
    private String zip;

    @Expose
    @SerializedName("address_country")
    private String country;

    /**
     * Latitude and longitude are primitive doubles, so a missing key leaves 0.0 rather than null,
     * and a reader cannot tell an absent coordinate from one that is exactly zero.
     */
    @Expose
    @SerializedName("address_latitude")
    private double latitude;

    @Expose
    @SerializedName("address_longitude")
    private double longitude;

    /**
     * The value under JSON key "tags" is held as a RealmMap; this class only stores it and passes
     * it through getLocationTags and setLocationTags.
     */
    @Expose
    @SerializedName("tags")
    private RealmMap locationTags;

    public Location() {
        // Only a proxy subclass passes this check; a plain new Location() keeps every field at its
        // default: null for the strings and tags, 0 for the id and coordinates.
        if( this instanceof RealmObjectProxy ) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public int getLocationId() {
        return realmGet$locationId();
    }

    public void setLocationId(int locationId) {
        realmSet$locationId( locationId );
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name( name );
    }

    public String getPhone() {
        return realmGet$phone();
    }

    public void setPhone(String phone) {
        realmSet$phone( phone );
    }

    public String getAvailability() {
        return realmGet$availability();
    }

    public void setAvailability(String availability) {
        realmSet$availability( availability );
    }

    public String getAddressLine1() {
        return realmGet$addressLine1();
    }

    public void setAddressLine1(String addressLine1) {
        realmSet$addressLine1( addressLine1 );
    }

    public String getAddressLine2() {
        return realmGet$addressLine2();
    }

    public void setAddressLine2(String addressLine2) {
        realmSet$addressLine2( addressLine2 );
    }

    public String getCity() {
        return realmGet$city();
    }

    public void setCity(String city) {
        realmSet$city( city );
    }

    public String getState() {
        return realmGet$state();
    }

    public void setState(String state) {
        realmSet$state( state );
    }

    public String getZip() {
        return realmGet$zip();
    }

    public void setZip(String zip) {
        realmSet$zip( zip );
    }

    public String getCountry() {
        return realmGet$country();
    }

    public void setCountry(String country) {
        realmSet$country( country );
    }

    public double getLatitude() {
        return realmGet$latitude();
    }

    /**
     * There is no range check, so any double, including values outside -90 to 90, is stored as
     * given.
     */
    public void setLatitude(double latitude) {
        realmSet$latitude( latitude );
    }

    public double getLongitude() {
        return realmGet$longitude();
    }

    public void setLongitude(double longitude) {
        realmSet$longitude( longitude );
    }

    public RealmMap getLocationTags() {
        return realmGet$locationTags();
    }

    public void setLocationTags(RealmMap locationTags) {
        realmSet$locationTags( locationTags );
    }

    /**
     * These accessors are the only code that reads or writes the fields; every public getter and
     * setter above funnels into them.
     */
    @Override
    public String realmGet$addressLine1() {
        return addressLine1;
    }

    @Override
    public String realmGet$addressLine2() {
        return addressLine2;
    }

    @Override
    public String realmGet$availability() {
        return availability;
    }

    @Override
    public String realmGet$city() {
        return city;
    }

    @Override
    public String realmGet$country() {
        return country;
    }

    @Override
    public double realmGet$latitude() {
        return latitude;
    }

    @Override
    public int realmGet$locationId() {
        return locationId;
    }

    @Override
    public RealmMap realmGet$locationTags() {
        return locationTags;
    }

    @Override
    public double realmGet$longitude() {
        return longitude;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$phone() {
        return phone;
    }

    @Override
    public String realmGet$state() {
        return state;
    }

    @Override
    public String realmGet$zip() {
        return zip;
    }

    @Override
    public void realmSet$addressLine1(String value) {
        addressLine1 = value;
    }

    @Override
    public void realmSet$addressLine2(String value) {
        addressLine2 = value;
    }

    @Override
    public void realmSet$availability(String value) {
        availability = value;
    }

    @Override
    public void realmSet$city(String value) {
        city = value;
    }

    @Override
    public void realmSet$country(String value) {
        country = value;
    }

    @Override
    public void realmSet$latitude(double value) {
        latitude = value;
    }

    @Override
    public void realmSet$locationId(int value) {
        locationId = value;
    }

    @Override
    public void realmSet$locationTags(RealmMap value) {
        locationTags = value;
    }

    @Override
    public void realmSet$longitude(double value) {
        longitude = value;
    }

    @Override
    public void realmSet$name(String value) {
        name = value;
    }

    @Override
    public void realmSet$phone(String value) {
        phone = value;
    }

    @Override
    public void realmSet$state(String value) {
        state = value;
    }

    @Override
    public void realmSet$zip(String value) {
        zip = value;
    }
}
