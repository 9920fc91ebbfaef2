/*
 * Reads the sender id from the app's string resources through the application singleton on every
 * call, without caching it.
 */
package com.pelrinex.android.config;

import com.pelrinex.android.base.BreezyApplication;
import com.pelrinex.print.R;
import com.pelrinex.print.config.TitleProvider;

/**
 * Returns the GCM sender id.
 * @see com.pelrinex.print.gcm.GcmManager
 */
public class GcmSenderIdProvider implements TitleProvider {

    @Override
    public String getSenderId() {
        return BreezyApplication.getInstance().getString(R.string.gcm_defaultSenderId);
    }

}
