package com.bradetec.mf.framework.monitor.storage;

/**
 * Thrown when the history storage cannot be set up, written or read. It is unchecked, so the
 * monitor's management operations pass it on to the caller without declaring it.
 */
public class StorageException extends RuntimeException
{
    public StorageException(String message)
    {
        super(message);
    }

    public StorageException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
