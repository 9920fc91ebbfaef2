/*
 * Static helpers used across the app. They post work to the UI thread, check for blank strings
 * (null counts as blank), look up installed packages, validate required EditText fields and
 * compare dotted version strings. A package lookup that fails is logged and returns null instead
 * of throwing.
 */
package com.pelrinex.print.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;

import com.pelrinex.print.R;
import com.pelrinex.print.base.BaseApplication;

public class AppUtils {
	private static Handler mainHandler;
	
	
	////////////////  Util Methods  ///////////////

	public static void postToMainThread(Runnable runnable) {
		// Created on first use and then reused for every later post.
		if(mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		mainHandler.post(runnable);
	}


	// One Arg Blank Logic
	public static boolean isBlank(String str) {
		return isBlankOrTrim(str, true);
	}

	// Returns true if at least one of the strings is not blank
	public static boolean anyNotBlank(String... str) {
		for(String s : str) {
			if(!isBlank(s)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * With trim false, a string of spaces such as "  " is not blank; with trim true it is.
	 */
	public static boolean isBlankOrTrim(String str, boolean trim) {
		if(str != null) {
			if(trim) {
				str = str.trim();
			}
			return str.equalsIgnoreCase("");
		}
		return true;
	}


	public static PackageInfo getPackageInfo(String pkgId) {
		PackageManager packageManager = BaseApplication.getInstance().getPackageManager();
		PackageInfo info = null;
		try {
			info = packageManager.getPackageInfo(pkgId, 0);
		} catch (PackageManager.NameNotFoundException e) {
			String LOG_TAG = "PackageManager";
			LogUtils.logWithException(Log.ERROR, LOG_TAG, "App is Not Available : " + pkgId, e);
		}
		return info;
	}

	/**
	 * Returns true when at least one field is blank, so true means the form has errors. Every
	 * field is visited, so in one pass each field gets its error set or cleared.
	 */
	public static boolean validateRequiredFields(Context context, EditText... editTexts) {
		boolean hasError = false;
		for(EditText editText : editTexts) {

			if(AppUtils.isBlank(editText.getText().toString())) {
				editText.setError(context.getString(R.string.fragment_settings_error_field_empty));
				hasError = true;
			}
			else {
				editText.setError(null);
			}
		}

		return hasError;
	}

	// Compares dotted numeric versions; returns -1, 0 or 1
	public static int compareVersions(String version1, String version2) {
		// Everything except digits and dots is dropped first, so "v1.2-beta" becomes "1.2".
		String[] parts1 = version1.replaceAll("[^\\d.]", "").split("\\.");
		String[] parts2 = version2.replaceAll("[^\\d.]", "").split("\\.");

		int i = 0;

		// Example: "1.2.10" vs "1.2.9" skips two equal parts, then 10 vs 9 gives 1. "1.2" vs
		// "1.2.0" matches every shared part and falls to the length test, giving -1.
		while (i < parts1.length && i < parts2.length && parts1[i].equals(parts2[i])) {
			i++;
		}

		if (i < parts1.length && i < parts2.length) {
			int diff = Integer.valueOf(parts1[i]).compareTo(Integer.valueOf(parts2[i]));
			return Integer.signum(diff);
		}
		return Integer.signum(parts1.length - parts2.length);
	}

}
