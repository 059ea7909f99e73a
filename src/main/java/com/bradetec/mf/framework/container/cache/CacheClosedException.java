package com.bradetec.mf.framework.container.cache;

/**
 * The cache was used after it was closed.
 */
public class CacheClosedException extends CacheException
{
    public CacheClosedException(String message)
    {
        super(message);
    }
}
