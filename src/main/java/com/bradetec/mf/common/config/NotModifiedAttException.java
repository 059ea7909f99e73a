package com.bradetec.mf.common.config;

/**
 * Thrown when a delta is asked for the new value of an attribute that it neither adds nor
 * modifies.
 */
public class NotModifiedAttException extends ConfigException
{
    public NotModifiedAttException(String message)
    {
        super(message);
    }
}
