/*
 * Writes a bundle's messages to standard output as "[LEVEL] symbolic-name: message", followed by
 * the stack trace of any throwable. A message prints only when its level number is at or below
 * logLevel, which starts at INFO, so errors, warnings and info all print until setLogLevel lowers
 * it.
 */
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;

/**
 * Console log of a bundle. Messages above the log level (1 error, 2 warning, 3 info, 4 debug) are left out.
 */
public class Log {
    private static final int ERROR = 1;
    private static final int WARNING = 2;
    private static final int INFO = 3;

    private String name;
    private int logLevel = INFO;

    public Log(BundleContext bc) {
        this.name = bc.getBundle().getSymbolicName();
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void info(String message) {
        log(INFO, "INFO", message, null);
    }

    public void warning(String message, Throwable throwable) {
        log(WARNING, "WARNING", message, throwable);
    }

    public void error(String message, Throwable throwable) {
        log(ERROR, "ERROR", message, throwable);
    }

    private void log(int level, String levelName, String message, Throwable throwable) {
        // With logLevel 2, a warning (2) prints and info (3) is dropped; a logLevel of 0 or less
        // drops every message.
        if (level > logLevel) {
            return;
        }
        System.out.println("[" + levelName + "] " + name + ": " + message);
        if (throwable != null) {
            throwable.printStackTrace(System.out);
        }
    }
}
