/*
 * Wraps Android API-level checks and reads the app's current locale in the way each API level
 * supports.
 */
package com.pelrinex.print.util;

import android.os.Build;
import android.os.LocaleList;

import com.pelrinex.print.base.BaseApplication;

import java.util.Locale;

public class SdkUtils {
  public static boolean isOreoOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  public static boolean isLollipopOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  public static boolean isMarshmallowOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  public static boolean isNougatOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
  }

  /**
   * Returns the same result as isKitKatOrLater.
   */
  public static boolean supportsKitKatApi() {
    return isKitKatOrLater();
  }

  public static boolean isKitKatOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  public static Locale getCurrentLocale() {
    // Android 7.0 replaced the single configuration locale with a ranked list, whose first entry
    // is the user's top preference.
    if(SdkUtils.isNougatOrLater()) {
      LocaleList locales = BaseApplication.getInstance().getResources().getConfiguration().getLocales();
      return locales.get(0);
    } else {
      return BaseApplication.getInstance().getResources().getConfiguration().locale;
    }
  }
}
