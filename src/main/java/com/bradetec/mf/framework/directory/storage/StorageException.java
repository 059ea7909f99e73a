package com.bradetec.mf.framework.directory.storage;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

/**
 * A failure of the element store; the Directory Service passes it on to its callers as it is.
 */
public class StorageException extends DirectoryServiceException
{
    public StorageException( String message )
    {
        super( message );
    }
}
