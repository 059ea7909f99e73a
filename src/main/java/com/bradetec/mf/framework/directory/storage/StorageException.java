package com.bradetec.mf.framework.directory.storage;

/**
 * A failure of the element store.
 */
public class StorageException extends Exception
{
    public StorageException( String message )
    {
        super( message );
    }
}
