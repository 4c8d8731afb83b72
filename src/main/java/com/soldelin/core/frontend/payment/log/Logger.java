/*
 * Static front for logging: every call goes through getLogger. That method returns the ILogger
 * installed with SetLogger, or an AndroidLogger by default.
 */
package com.soldelin.core.frontend.payment.log;

public class Logger {

    private static ILogger _logger;

    public static void SetLogger(ILogger logger) {
        _logger = logger;
    }

    public static void debug(LoggerTag tag, String message) {
        getLogger().debug(tag, message);
    }

    public static void error(LoggerTag tag, String message) {
        getLogger().error(tag, message);
    }

    /**
     * The default AndroidLogger is created on first use. Passing null to SetLogger makes the next
     * call create a new one.
     */
    public static ILogger getLogger() {
        return null != _logger ? _logger : (_logger = new AndroidLogger());
    }

    public static void verbose(LoggerTag tag, String message) {
        getLogger().verbose(tag, message);
    }

    public static void warning(LoggerTag tag, String message) {
        getLogger().warning(tag, message);
    }
}
