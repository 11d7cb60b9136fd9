/*
 * Wraps an SLF4J logger, named by a string or by a class, and passes debug, info and
 * error-with-throwable calls straight through. Each getLogger call builds a new wrapper around
 * what LoggerFactory returns.
 */
package logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's logger. It writes through SLF4J, so every line reaches the logback appenders that
 * ObrazoApplication sets up.
 */
public final class AppLogger {

    private final Logger logger;

    private AppLogger(Logger logger) {
        this.logger = logger;
    }

    public static AppLogger getLogger(String name) {
        return new AppLogger(LoggerFactory.getLogger(name));
    }

    public static AppLogger getLogger(Class<?> type) {
        return new AppLogger(LoggerFactory.getLogger(type));
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }
}
