/*
 * Android application base that sets up app-wide services in a fixed startup order. Multidex is
 * installed when the base context attaches. onCreate then runs the subclass dependency setup,
 * configures Realm, does a one-time logout, runs the subclass service setup, asks OAuthManager to
 * log user info and attaches a rolling file logger. A static reference set in the constructor
 * gives other code access to the session and the Realm configuration.
 */
package com.pelrinex.print.base;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.pelrinex.print.config.Session;
import com.pelrinex.print.oauth.OAuthManager;
import com.pelrinex.print.util.FileUtils;
import com.pelrinex.print.util.PreferenceUtils;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.slf4j.LoggerFactory;

public abstract class BaseApplication extends Application {
    private static BaseApplication instance;
    private Session session;
    private RealmConfiguration realmConfig;

    public BaseApplication() {
        instance = this;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initDependencies();
        initRealm();
        forceLogOutOnUpgrade();
        initServices();
        OAuthManager.getInstance().logUserInfo();
        setupLogging();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here because attachBaseContext runs before onCreate, so classes in secondary
        // dex files can be loaded once onCreate starts.
        MultiDex.install( this );
    }

    public abstract void initDependencies();
    public abstract void initServices();

    protected void setSession(Session session) {
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    private void initRealm(){
        Realm.init(this);
        // Dropping the database whenever the schema needs migrating means a model change discards
        // stored data instead of failing to open it.
        realmConfig = new RealmConfiguration.Builder()
        .deleteRealmIfMigrationNeeded()
        .build();
        // Set RealmObject's Default Configuration
        Realm.setDefaultConfiguration(realmConfig);
    }

    public RealmConfiguration getRealmConfiguration(){
        return realmConfig;
    }

    public void setupLogging(){
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // setup FileAppender
        RollingFileAppender<ILoggingEvent> rfAppender = new RollingFileAppender<ILoggingEvent>();
        rfAppender.setAppend(true);
        rfAppender.setContext(lc);
        // setup TimeBasedRollingPolicy
        TimeBasedRollingPolicy rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
        // With a bare %d token the policy rolls over daily, so there is one log file per day in
        // the provided files directory.
        rollingPolicy.setFileNamePattern(FileUtils.getProvidedFilesDir() + "/breezy_log.%d.txt");
        //The %d means the calling time of the logging event appears in this position of the file name.
        rollingPolicy.setMaxHistory(7);// maintain logs for 7 days
        rollingPolicy.setParent( rfAppender );
        rollingPolicy.setContext( lc );
        // The policy is started only after its parent and context are set. The appender is started
        // only after both the policy and the encoder are attached.
        rollingPolicy.start();
        rfAppender.setRollingPolicy(rollingPolicy );
        // set up pattern encoder
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{100} - %msg%n");
        encoder.setContext(lc);
        encoder.start();
        rfAppender.setEncoder(encoder);
        rfAppender.start();

        // add the newly created appender to the root logger;
        // qualify Logger to disambiguate from org.slf4j.Logger
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
        root.setLevel(ch.qos.logback.classic.Level.TRACE);
        // Each call adds another appender, so calling this method twice would write every event to
        // the file twice. Level TRACE lets every event through.
        root.addAppender( rfAppender );
    }

    public void forceLogOutOnUpgrade() {
        // Ensure that the app makes a fresh login attempt after upgrading to new update version
        boolean alreadyForceLoggedOut = PreferenceUtils.getPreference( "FORCE_LOG_OUT", "FORCE_LOG_OUT_VERSION_2.9.42", false);
        // On a launch where the flag was never stored it reads false, so the logout runs once; the
        // true written below makes every later launch return here.
        if(alreadyForceLoggedOut)
            return;

        OAuthManager oAuthMgr = OAuthManager.getInstance();
        oAuthMgr.logout();

        PreferenceUtils.putPreference( "FORCE_LOG_OUT", "FORCE_LOG_OUT_VERSION_2.9.42", true );
    }
}
