package com.bradetec.mf.common.dirconfig;

/**
 * An update was made against a version of an element other than the current one.
 */
public class VersionOutofSyncException extends DirectoryServiceException
{
    public VersionOutofSyncException(String message)
    {
        super(message);
    }
}
