/*
 * Writes messages to Android logcat under the tag's enum name, one method per level. A message
 * longer than 4000 characters is written whole at the requested level, then everything after
 * character 4000 is written again at verbose level, recursively. For example, a 9000-character
 * debug message gives one debug entry of 9000 characters, one verbose entry of 5000 and one
 * verbose entry of 1000.
 */
package com.soldelin.core.frontend.payment.log;

import android.util.Log;

public class AndroidLogger implements ILogger {

    private static final int MAX_LOGCAT_LINE_OUTPUT = 4000;

    @Override
    public void debug(LoggerTag tag, final String message) {
        // A null message throws NullPointerException here, before anything is logged.
        if (message.length() > MAX_LOGCAT_LINE_OUTPUT) {
            Log.d(tag.name(), message);
            // The recursion stops once the remainder is 4000 characters or fewer.
            verbose(tag, message.substring(MAX_LOGCAT_LINE_OUTPUT));
        } else {
            Log.d(tag.name(), message);
        }
    }

    @Override
    public void error(LoggerTag tag, final String message) {
        if (message.length() > MAX_LOGCAT_LINE_OUTPUT) {
            Log.e(tag.name(), message);
            verbose(tag, message.substring(MAX_LOGCAT_LINE_OUTPUT));
        } else {
            Log.e(tag.name(), message);
        }
    }

    @Override
    public void verbose(LoggerTag tag, final String message) {
        if (message.length() > MAX_LOGCAT_LINE_OUTPUT) {
            Log.v(tag.name(), message);
            verbose(tag, message.substring(MAX_LOGCAT_LINE_OUTPUT));
        } else {
            Log.v(tag.name(), message);
        }
    }

    @Override
    public void warning(LoggerTag tag, final String message) {
        if (message.length() > MAX_LOGCAT_LINE_OUTPUT) {
            Log.w(tag.name(), message);
            verbose(tag, message.substring(MAX_LOGCAT_LINE_OUTPUT));
        } else {
            Log.w(tag.name(), message);
        }
    }
}
