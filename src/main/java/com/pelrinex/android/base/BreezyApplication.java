/*
 * Hands app-specific config objects to library singletons and starts crash reporting.
 * initDependencies gives file utilities, heartbeat, GCM, the session and API URLs each their
 * provider from the config package; initServices starts Fabric with Crashlytics.
 */
package com.pelrinex.android.base;

import com.pelrinex.android.config.AppInfoProvider;
import com.pelrinex.android.config.GcmSenderIdProvider;
import com.pelrinex.android.config.LogDirectoryProvider;
import com.pelrinex.android.config.ServiceCredentials;
import com.pelrinex.android.config.StartupOAuthTask;
import com.pelrinex.print.api.ApiUrls;
import com.pelrinex.print.base.BaseApplication;
import com.pelrinex.print.gcm.GcmManager;
import com.pelrinex.print.heartbeat.HeartbeatManager;
import com.pelrinex.print.util.FileUtils;

public class BreezyApplication extends BaseApplication {

    @Override
    public void initDependencies() {
        FileUtils.setDirectoryProvider(new LogDirectoryProvider());
        // The heartbeat config is StartupOAuthTask, whose execute reloads the last user's session.
        HeartbeatManager.setConfig(new StartupOAuthTask());
        GcmManager.setConfig(new GcmSenderIdProvider());
        setSession(new AppInfoProvider());
        ApiUrls.setConfig(new ServiceCredentials());
    }

    @Override
    public void initServices() {
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
    }

}
