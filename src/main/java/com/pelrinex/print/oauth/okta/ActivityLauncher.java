package com.pelrinex.print.oauth.okta;

import android.content.Intent;

/**
 * Used to Start Activity
 */
public interface ActivityLauncher {

    void startActivityForResult(Intent intent, int requestCode);
}
