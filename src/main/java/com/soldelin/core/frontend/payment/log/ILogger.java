/*
 * A logging sink with four severity levels, each message tagged with its area.
 */
package com.soldelin.core.frontend.payment.log;

public interface ILogger {

    void debug(LoggerTag tag, String message);

    void error(LoggerTag tag, String message);

    void verbose(LoggerTag tag, String message);

    void warning(LoggerTag tag, String message);
}
