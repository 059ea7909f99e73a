package com.bradetec.mf.framework.directory.storage;

import com.bradetec.mf.framework.container.EncryptionException;

/**
 * The store cannot be read with the password given (a wrong or a lacking one).
 */
public class DSEncryptionException extends StorageException
{
    public DSEncryptionException( String message )
    {
        super( message );
    }

    public DSEncryptionException( String message, EncryptionException cause )
    {
        super( message );
        initCause( cause );
    }
}
