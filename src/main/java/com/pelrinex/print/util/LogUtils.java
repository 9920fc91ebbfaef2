package com.pelrinex.print.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.SparseIntArray;

import com.pelrinex.print.base.BaseApplication;
import com.pelrinex.print.error.ApiException;
import com.pelrinex.print.oauth.ClientSettingsStore;
import com.crashlytics.android.Crashlytics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for abstracting logging operations
 */
public class LogUtils {
  /**
   * Read once when the class loads, so later changes to the session setting are not seen until the
   * process restarts.
   */
  private static final boolean loggingEnabled =
      BaseApplication.getInstance().getSession().isLoggingEnabled();

  /**
   * Each level maps to a mask that is compared with the trace level. With a trace level of 0b00111
   * (7), ERROR (3) and WARN (7) are written, while INFO (15) and DEBUG (31) are skipped. Levels
   * missing from the map read as 0, so they pass this check.
   */
  private static final SparseIntArray levelThrottles = new SparseIntArray(4) {
    {
      put(Log.DEBUG, 0b11111);
      put(Log.INFO, 0b01111);
      put(Log.WARN, 0b00111);
      put(Log.ERROR, 0b00011);
    }
  };

  /**
   * Log a message with the given parameters to Crashlytics and to the local logger. When logging is
   * enabled, the level and tag are sent to Crashlytics as well; otherwise only the message is sent
   *
   * @param level   The log level match the constants in android.util.Log
   * @param tag     Generally, the class name from which the log originates
   * @param message The log message
   */
  public static void log(int level, String tag, String message) {
    logWithException(level, tag, message, null);
  }

  /**
   * Log a message with the given parameters to Crashlytics and to the local logger. When logging is
   * enabled, the level and tag are sent to Crashlytics as well; otherwise only the message is sent
   *
   * @param level   The log level match the constants in android.util.Log
   * @param tag     Generally, the class name from which the log originates
   * @param message The log message
   * @param ex      An exception to log
   */
  public static void logWithException(int level, String tag, String message, Exception ex) {
    if (loggingEnabled) {
      Crashlytics.getInstance().core.log(level, tag, message);
    } else {
      Crashlytics.getInstance().core.log(message);
    }

    logException(ex);

    logToSlf4j(level, tag, message);
  }

  /**
   * Print the stack trace of an exception and log it to Crashlytics, with the details of an API
   * exception logged first
   *
   * @param ex The exception to log
   */
  public static void logException(Exception ex) {
    if (ex == null) {
      return;
    }
    if(ex instanceof ApiException) {
      ApiException apiException = (ApiException)ex;
      String errorMessage = "Error Message : "+ apiException.getDisplayMessage();
      String statusCode = "Status Code : "+ apiException.getStatusCode();
      String requestUrl = "Request URL : "+ apiException.getAction();
      if (loggingEnabled) {
        String appTag = "BreezyApiException";
        Crashlytics.getInstance().core.log(Log.DEBUG,appTag,errorMessage);
        Crashlytics.getInstance().core.log(Log.DEBUG,appTag,statusCode);
        Crashlytics.getInstance().core.log(Log.DEBUG,appTag,requestUrl);
      } else {
        Crashlytics.getInstance().core.log(errorMessage);
        Crashlytics.getInstance().core.log(statusCode);
        Crashlytics.getInstance().core.log(requestUrl);
      }

    }
    ex.printStackTrace();

    Crashlytics.getInstance().core.logException(ex);
  }

  public static void logToSlf4j(int level, String tag, String message) {
    // Levels that pass the throttle but match no branch below, such as VERBOSE or ASSERT, are
    // dropped without being written.
    if (levelThrottles.get(level) > ClientSettingsStore.getTraceLevel()) {
      return;
    }

    Logger logger = LoggerFactory.getLogger(getLogTag());

    if (Log.DEBUG == level) {
      logger.debug(tag + ":" + message);
    } else if (Log.INFO == level) {
      logger.info(tag + ":" + message);
    } else if (Log.ERROR == level) {
      logger.error(tag + ":" + message);
    } else if (Log.WARN == level) {
      logger.warn(tag + ":" + message);
    }
  }

  /**
   * The logger name is the version name alone, or "version:email:clientId" once a user has signed
   * in.
   */
  public static String getLogTag() {
    String version = getAppVersionName();
    String lastUser = ClientSettingsStore.getLastUserEmail();
    if (AppUtils.isBlank(lastUser)) {
      return version;
    } else {
      int clientId = ClientSettingsStore.getClientId(lastUser);
      return version + ":" + lastUser + ":" + clientId;
    }
  }

  /**
   * Returns "" if the package info cannot be found.
   */
  public static String getAppVersionName() {
    Context context = BaseApplication.getInstance().getApplicationContext();
    String appName = "";
    try {
      PackageManager packageManager = context.getPackageManager();
      PackageInfo info =
          packageManager.getPackageInfo(context.getPackageName(), 0);
      appName = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // do nothing
    }
    return appName;
  }
}
