package com.bradetec.mf.common.config;

/**
 * Thrown on an attempt to change an element, attribute set or list that is not writable.
 */
public class ReadOnlyException extends ConfigException
{
    public ReadOnlyException(String message)
    {
        super(message);
    }
}
