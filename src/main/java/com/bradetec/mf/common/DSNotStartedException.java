package com.bradetec.mf.common;

/**
 * Thrown when a request reaches a Directory Service that has not been started yet.
 */
public class DSNotStartedException extends MFRuntimeException
{
    public DSNotStartedException(String message)
    {
        super(message);
    }
}
