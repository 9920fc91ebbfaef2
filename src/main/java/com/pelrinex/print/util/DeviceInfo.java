/*
 * Collects app and device details into a plain-text block and opens an email chooser for a support
 * request with that block as the body. buildDeviceInfo joins the app name with the results of
 * getAppVersion, getDeviceModel and getOsVersion, and sendSupportEmail places that text in the
 * email intent. getAppVersion and getMacAddress read through the BaseApplication singleton rather
 * than a passed context, so that application instance must already exist when they run.
 */
package com.pelrinex.print.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.pelrinex.print.R;
import com.pelrinex.print.base.BaseApplication;
import com.pelrinex.print.error.GenericException;

public class DeviceInfo {

    //------------------------------------------------------- Public Functions --------------------------------------------------------

    /**
     * Opens an email chooser addressed to support, prefilled with device information.
     */
    public static void sendSupportEmail(Context context) throws GenericException {
        // ACTION_SENDTO with a bare mailto: URI lets only email-capable apps resolve the intent;
        // the recipient and body travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@acme.example"});
        intent.putExtra(Intent.EXTRA_TEXT, buildDeviceInfo(context));

        // resolveActivity returns null when no installed app can handle the intent, so the check
        // happens before startActivity, which would otherwise fail with no handler.
        ComponentName emailApp = intent.resolveActivity(context.getPackageManager());

        if (emailApp != null) {
            context.startActivity(Intent.createChooser(intent, "Contact Acme Support"));
        } else {
            // With no email app, nothing is opened and the caller gets a GenericException carrying
            // the localized message.
            throw new GenericException(context.getString(R.string.no_email_application_found));
        }
    }

    public static String buildDeviceInfo(Context context) {

        // The four leading newlines leave empty lines above the details; the model line already
        // carries its own labels, e.g. "Manufacturer : X, Model : Y".
        StringBuffer stringBuffer = new StringBuffer().append("\n\n\n\n")
                .append("Device Information:\n")
                .append("Application Name : " + context.getResources().getString(R.string.app_name) + "\n")
                .append("Application Version : " + getAppVersion() + "\n")
                .append(getDeviceModel() + "\n")
                .append("OS Version : " + getOsVersion() + "\n");
        return stringBuffer.toString();
    }

    public static String getAppVersion() {
        String version = "";
        try {
            // The version is read for the app's own package; if the lookup throws
            // NameNotFoundException, the empty string set above is returned.
            PackageInfo packageInfo = BaseApplication.getInstance().getPackageManager()
                    .getPackageInfo(BaseApplication.getInstance().getApplicationContext().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    public static String getDeviceModel() {
        StringBuffer stringBuffer = new StringBuffer()
                .append("Manufacturer : " + Build.MANUFACTURER + ", Model : " + Build.MODEL);
        return stringBuffer.toString();
    }

    public static String getOsVersion() {
        // A release of "13" yields "Android-13".
        return "Android-" + Build.VERSION.RELEASE;
    }

    public static String getMacAddress() {
        Context context = BaseApplication.getInstance().getApplicationContext();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String address = wifi.getConnectionInfo().getMacAddress();
        // A null address is mapped to "", so callers get a string rather than null.
        return address == null ? "" : address;
    }

}
