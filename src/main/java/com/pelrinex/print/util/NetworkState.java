/*
 * Static helpers that reformat a timestamp string for display, split an international fax number
 * into country code and national number with libphonenumber and pack the pieces into a
 * FaxPrintTarget, and read or write one boolean preference. parseFaxNumber drives the phone path,
 * calling getCountryCode and getNationalNumber, which parse the same number separately. The two
 * date formats are static state shared by every formatDate call.
 */
package com.pelrinex.print.util;

import android.util.Log;

import com.pelrinex.print.models.FaxPrintTarget;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NetworkState {

    /**
     * Both formats are created together on the first formatDate call and keep the locale that was
     * read at that moment.
     */
    private static SimpleDateFormat isoDateFormat;
    private static SimpleDateFormat displayDateFormat;

    private static void initDateFormats() {
        if ((isoDateFormat != null) && (displayDateFormat != null)) {
            return;
        }

        Locale currentLocale = SdkUtils.getCurrentLocale();
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", currentLocale);
        displayDateFormat = new SimpleDateFormat("MM-dd-yyyy hh:mm aa", currentLocale);
    }

    /**
     * Returns blank or unparsable input unchanged; otherwise a 24-hour time such as 14:05:00
     * becomes 02:05 followed by the locale's AM/PM marker.
     */
    public static String formatDate(String isoDateTime) {
        if (AppUtils.isBlank(isoDateTime)) {
            return isoDateTime;
        }

        initDateFormats();

        Date date = null;
        try {
            date = isoDateFormat.parse(isoDateTime);
        } catch (ParseException e) {
            LogUtils.logWithException(Log.ERROR, "Fax Utility", "Exception while parsing Date", e);
            return isoDateTime;
        }

        return displayDateFormat.format(date);
    }

    /**
     * A missing plus is added so the text is read as an international number, e.g. "16502530000"
     * becomes "+16502530000" and yields 1; 0 is returned when parsing fails.
     */
    public static int getCountryCode(String intlNumber) {

        if (!intlNumber.startsWith("+")) {
            intlNumber = "+" + intlNumber;
        }

        int countryCode = 0;
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            PhoneNumber phoneNumber = phoneUtil.parse(intlNumber, "US");
            countryCode = phoneNumber.getCountryCode();
        } catch (NumberParseException e) {
            LogUtils.logWithException(Log.ERROR, "Fax Utils", "Exception while parsing Fax Number", e);
        }

        return countryCode;
    }

    /**
     * Returns the national digits, e.g. "6502530000" for "16502530000", or an empty string when
     * parsing fails.
     */
    public static String getNationalNumber(String intlNumber) {

        if (!intlNumber.startsWith("+")) {
            intlNumber = "+" + intlNumber;
        }

        String nationalizedNumber = "";
        try {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            PhoneNumber phoneNumber = phoneUtil.parse(intlNumber, "US");
            nationalizedNumber = Long.toString(phoneNumber.getNationalNumber());
        } catch (NumberParseException e) {
            LogUtils.logWithException(Log.ERROR, "Fax Utils", "Exception while parsing Fax Number", e);
        }

        return nationalizedNumber;
    }

    /**
     * Returns null for blank input; an unparsable number gets country code 0 and no national
     * digits, so formattedNumber stays empty.
     */
    public static FaxPrintTarget parseFaxNumber(String faxNumber) {
        if (AppUtils.isBlank(faxNumber)) {
            return null;
        }

        PhoneNumberUtil numberUtil = PhoneNumberUtil.getInstance();

        int countryCode = getCountryCode(faxNumber);
        String countryCodeStr = "+" + Integer.toString(countryCode);
        // The region for the dial code, such as "US" for 1, decides how the formatter groups the
        // digits.
        String regionCode = numberUtil.getRegionCodeForCountryCode(countryCode);
        String nationalNumber = getNationalNumber(faxNumber);

        AsYouTypeFormatter formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(regionCode);
        formatter.clear();
        String formattedNumber = "";
        // Each inputDigit call returns the text so far, so the last result is the fully formatted
        // national number.
        for (char next : nationalNumber.toCharArray()) {
            formattedNumber = formatter.inputDigit(next);
        }
        FaxPrintTarget printTarget = new FaxPrintTarget();
        printTarget.setSenderName(Integer.toString(countryCode));
        printTarget.setContactName(countryCodeStr);
        printTarget.setFaxNumber(formattedNumber);
        printTarget.setCompany(nationalNumber);
        printTarget.setSubject(regionCode);
        // Stores the original input with every plus removed.
        printTarget.setRecipientName(stripPlus(faxNumber));
        printTarget.setDisplayNumber(countryCodeStr + " " + formattedNumber);

        return printTarget;
    }

    private static String stripPlus(String sourceNumber) {
        if (AppUtils.isBlank(sourceNumber)) {
            return sourceNumber;
        }

        // Only a leading plus triggers removal; otherwise the input is returned as is.
        if(!sourceNumber.startsWith("+")) {
            return sourceNumber;
        }

        StringBuilder sb = new StringBuilder();
        for (Character next : sourceNumber.toCharArray()) {
            if (next != '+') {
                sb.append(next);
            }
        }
        return sb.toString();
    }

    public static void setInboundFaxItemsSeen(boolean isCompleted) {
        PreferenceUtils.putPreference("SharedPreferencesInboundFax",
                                      "isSharedPreferencesInboundFaxItemsSeen",
                                      isCompleted);
    }

    /**
     * Reports true when the flag has never been written.
     */
    public static boolean isInboundFaxItemsSeen() {
        return PreferenceUtils.getPreference("SharedPreferencesInboundFax",
                                             "isSharedPreferencesInboundFaxItemsSeen",
                                             true
        );
    }
}
