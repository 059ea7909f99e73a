package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.MFException;

/**
 * A request the directory service rejects or cannot carry out.
 */
public class DirectoryServiceException extends MFException
{
    public DirectoryServiceException(String message)
    {
        super(message);
    }
}
