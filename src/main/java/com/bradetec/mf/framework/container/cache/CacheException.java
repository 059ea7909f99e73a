package com.bradetec.mf.framework.container.cache;

/**
 * Base of the configuration cache failures.
 */
public class CacheException extends Exception
{
    public CacheException(String message)
    {
        super(message);
    }
}
