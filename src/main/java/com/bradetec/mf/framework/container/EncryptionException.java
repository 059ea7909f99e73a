package com.bradetec.mf.framework.container;

/**
 * Data could not be encrypted or decrypted with the given password.
 */
public class EncryptionException extends Exception
{
    public EncryptionException(String message)
    {
        super(message);
    }
}
