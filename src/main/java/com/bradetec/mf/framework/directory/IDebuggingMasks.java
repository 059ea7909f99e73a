package com.bradetec.mf.framework.directory;

/**
 * Trace mask bits of the Directory Service.
 */
public interface IDebuggingMasks
{
    public static final int TRACE_VERBOSE = 1;
    public static final int TRACE_OPERATION_INVOKED = 4;
    public static final int TRACE_STARTUP = 16;
    public static final int TRACE_UPDATES = 32;
    public static final int TRACE_PASS = 64;
    public static final int TRACE_CONTAINER_ACCESS = 128;
    public static final int TRACE_CONFIGURATION_NOTIFICATIONS = 256;
    public static final int TRACE_VALIDATION_TRIGGERS = 512;
    public static final int TRACE_ALL_DS_ACCESS = 1024;
}
