package com.bradetec.mf.framework.container.cache;

/**
 * The persistent cache could not be opened, read or written.
 */
public class PersistentCacheException extends CacheException
{
    public PersistentCacheException(String message)
    {
        super(message);
    }
}
