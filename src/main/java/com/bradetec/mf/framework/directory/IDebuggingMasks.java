package com.bradetec.mf.framework.directory;

/**
 * Trace mask bits of the Directory Service (DSComponent.getTraceMaskValues lists them all).
 */
public interface IDebuggingMasks
{
    public static final int TRACE_UPDATES = 32;
    public static final int TRACE_VALIDATION_TRIGGERS = 512;
    public static final int TRACE_ALL_DS_ACCESS = 1024;
}
