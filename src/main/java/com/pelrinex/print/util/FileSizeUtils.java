package com.pelrinex.print.util;

import com.pelrinex.print.R;
import com.pelrinex.print.base.BaseApplication;

import java.text.DecimalFormat;

public class FileSizeUtils {
  /**
   * The stored limit is in bytes. The resource default is read as the same unit.
   */
  public static long getFileSizeWarningLimit() {
    // user setting if there is one, otherwise the default limit from resources
    long defaultLimit =
        BaseApplication.getInstance()
            .getResources()
            .getInteger(R.integer.default_file_size_limit);

    return PreferenceUtils.getPreference(
        "USER_SETTINGS", "USER_FILE_SIZE_WARNING_LIMIT",
            defaultLimit);
  }

  public static void setFileSizeWarningLimit(double limitMb) {
    // The setting is given in MiB and stored in bytes: 2.5 becomes 2,621,440.
    long limitBytes = (long) (limitMb * 1024d * 1024d);
    PreferenceUtils.putPreference(
        "USER_SETTINGS", "USER_FILE_SIZE_WARNING_LIMIT",
            limitBytes);
  }

  public static String getWarningLimitInMb() {
    // Scales by 1024 squared, so the unit is always MB (MiB). For
    // example, 2,621,440 gives "2.50", while 524,288 gives ".50".
    DecimalFormat decimalFormat = new DecimalFormat("##.00");

    double byteSize = getFileSizeWarningLimit();
    int power = 2;
    return decimalFormat.format(byteSize / Math.pow(1024, power));
  }

  public static String getWarningLimitDisplay() {
    return formatByteSize(getFileSizeWarningLimit(), false);
  }

  public static void setFileSizeWarningEnabled(boolean enabled) {
    PreferenceUtils.putPreference(
        "USER_SETTINGS", "USER_FILE_SIZE_WARNING_LIMIT_ENABLED",
            enabled);
  }

  public static boolean isFileSizeWarningEnabled() {
    // Warnings are on until the user turns them off.
    return PreferenceUtils.getPreference(
        "USER_SETTINGS", "USER_FILE_SIZE_WARNING_LIMIT_ENABLED",
            true);
  }

  /**
   * @param byteSize bytes
   * @param si       Boolean, use kB, MB, etc as multiples of 1000 rather than 1024
   * @return size formatted for display
   */
  public static String formatByteSize(long byteSize, boolean si) {
    int unit = si ? 1000 : 1024;
    if (byteSize < unit) {
      return byteSize + " B";
    }

    // For 1,536,000 bytes, binary units give exp 2 and "1.46 MiB", while SI units give "1.54 MB".
    // String.format uses the default locale, so the decimal separator may be a comma.
    int exp = (int) (Math.log(byteSize) / Math.log(unit));
    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
    return String.format("%.2f %sB", byteSize / Math.pow(unit, exp), pre);
  }
}
