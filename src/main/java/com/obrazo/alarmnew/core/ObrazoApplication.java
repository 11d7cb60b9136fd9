/*
 * Sets up logback file logging, turns on Crashlytics, initializes and starts the shared
 * AppContainer, and may launch the foreground service when the process starts. onCreate fixes the
 * order: logging is configured before the first logger is obtained, and the container is
 * initialized before its services start and before its settings are read. The other lifecycle
 * callbacks log through the logger field that onCreate assigns.
 */
package com.obrazo.alarmnew.core;

import android.content.res.Configuration;

import application.BaseApplication;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obrazo.alarmnew.service.ObrazoForegroundService;

import compat.ForegroundRule;

import core.AppContainer;

import java.io.File;

import logging.AppLogger;

import org.slf4j.LoggerFactory;

import privacy.Anonymizer;

public class ObrazoApplication extends BaseApplication {

    private AppLogger logger;

    private void configureLogging() {
        LoggerContext loggerContext =  (LoggerContext) LoggerFactory.getILoggerFactory();
        // Resetting drops whatever configuration logback loaded by itself, so the root logger ends
        // up writing only to the file appender added below.
        loggerContext.reset();

        String path = new File(getFilesDir(), "logs").getAbsolutePath();

        RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
        appender.setAppend(true);
        appender.setContext(loggerContext);

        TimeBasedRollingPolicy<ILoggingEvent> policy = new TimeBasedRollingPolicy<>();
        // The bare %d token rolls to a new file once per day, so with a max history of 7 about a
        // week of daily log files is kept under the app's files directory.
        policy.setFileNamePattern(path + "/" + "application-log." + "%d" + ".log");
        policy.setMaxHistory(7);
        policy.setParent(appender);
        policy.setContext(loggerContext);
        // The policy is given its parent appender and started before the appender starts, and the
        // encoder is likewise started before it is attached; the appender needs both in place when
        // it starts.
        policy.start();

        appender.setRollingPolicy(policy);

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        encoder.setContext(loggerContext);
        encoder.start();

        appender.setEncoder(encoder);
        appender.start();

        Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // TRACE on the root logger lets every level through to the file.
        root.setLevel(Level.TRACE);
        root.addAppender(appender);

        StatusPrinter.print(loggerContext);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        logger.info("ObrazoAlarmApplication onConfigurationChanged:" + this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        configureLogging();
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        logger = AppLogger.getLogger(getClass());
        logger.info("ObrazoAlarmApplication onCreate:" + this);

        // Initialize app container
        AppContainer.getInstance().init(this);
        AppContainer.getInstance().startServices();

        // Because && binds tighter than ||, the service starts in every case except one: the
        // foreground rule applies and the app is not in the foreground.
        if (ForegroundRule.requiresForeground() && AppContainer.getInstance().isInForeground()
            || !ForegroundRule.requiresForeground()) {
            ObrazoForegroundService.startSelf(this);
        }

        String phoneNumber = AppContainer.getInstance().getSettingsStore().getString("phonenumber");
        // The Crashlytics user id is the stored "phonenumber" setting after it passes through
        // Anonymizer.anonymize.
        FirebaseCrashlytics.getInstance().setUserId(Anonymizer.anonymize(phoneNumber));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        logger.info("ObrazoAlarmApplication onLowMemory:" + this);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        logger.info("ObrazoAlarmApplication onTrimMemory:" + this + ",level:" + level);
    }
}
