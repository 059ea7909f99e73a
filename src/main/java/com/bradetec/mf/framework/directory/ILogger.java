package com.bradetec.mf.framework.directory;

/**
 * Logging services the Directory Service is given by its host.
 */
public interface ILogger
{
    public void logInformativeMessage( String msg );

    /**
     * Logs msg when any bit of mask is set in the trace mask (see IDebuggingMasks).
     */
    public void logDebugMessage( int mask, String msg );
}
