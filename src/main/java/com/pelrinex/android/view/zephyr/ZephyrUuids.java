/*
 * Holds UUID strings in text form for a setup service and its characteristics, as package-private
 * static fields shared within this package. The fields are not final, so any class in the package
 * can reassign them.
 */
package com.pelrinex.android.view.zephyr;

public class ZephyrUuids {
  static String SETUP_SERVICE_UUID       = "D07CB5B7-4D52-44A6-AD82-078A7A32AE21";
  static String SCAN_CHARACTERISTIC_UUID = "00000000-0000-0000-0000-0000FFFF0001";
  static String WIFI_SSID_UUID           = "00000000-0000-0000-0000-0000FFFF0010";
  static String WIFI_PASSWORD_UUID       = "00000000-0000-0000-0000-0000FFFF0011";
  static String CONFIG_STATUS_UUID       = "00000000-0000-0000-0000-0000FFFF0012";

  static String DEVICE_NAME_UUID         = "00000000-0000-0000-0000-0000FFFF0002";
  static String COMMAND_UUID             = "00000000-0000-0000-0000-0000FFFF0003";
  static String RESULT_UUID              = "00000000-0000-0000-0000-0000FFFF0004";
  static String CONTROL_UUID             = "00000000-0000-0000-0000-0000FFFF0000";
}
