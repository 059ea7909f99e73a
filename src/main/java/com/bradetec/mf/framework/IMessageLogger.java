package com.bradetec.mf.framework;

/**
 * Receives each formatted log line of the container once logging has begun.
 */
public interface IMessageLogger
{
    public void logMessage(String message);
}
