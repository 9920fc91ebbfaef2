/*
 * Small helpers for checking URLs, pulling a code value out of a URL, and reading the default
 * display's size in pixels.
 */
package com.pelrinex.print.util;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.URLUtil;

public class ScreenUtils {
  public static boolean isValidUrl(String url) {
    return URLUtil.isValidUrl(url);
  }

  public static String getCodeParam(String url) {
    // Returns everything after the first "code=" up to any second one, so "cb?code=abc&state=1"
    // gives "abc&state=1"; without the marker the result is empty.
    String[] params = url.split("code=");
    if (params != null && params.length >= 2) {
      return params[1];
    }
    return "";
  }

  public static int[] getScreenSize(Activity context) {
    int width;
    int height;
    Point size = new Point();
    WindowManager w = context.getWindowManager();

    // Older releases lack Display.getSize, so the separate width and height getters are used
    // there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      w.getDefaultDisplay().getSize(size);
      width = size.x;
      height = size.y;
    } else {
      Display d = w.getDefaultDisplay();
      width = d.getWidth();
      height = d.getHeight();
    }

    // The result holds the width first, then the height.
    int[] values = new int[2];
    values[0] = width;
    values[1] = height;

    return values;
  }
}
