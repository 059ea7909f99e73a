package com.bradetec.mf.common.runtime;

/**
 * Severity levels of log messages, errors and notifications.
 */
public class Level
{
    /**
     * Text of each level, indexed by the level: 1 is an error, 2 a warning, 3 information and
     * 7 a trace.
     */
    public static final String[] LEVEL_TEXT = { "UNKNOWN", "ERROR", "WARNING", "INFO", "NOTICE", "DETAIL", "DEBUG", "TRACE" };
}
