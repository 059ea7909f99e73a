package com.bradetec.mf.framework.container;

import java.io.IOException;

/**
 * Reads the encoded form of a password property. PBE.decrypt(byte[]) loads it by name and calls
 * its declared decrypt method; an IOException means the value is not encoded and is used as
 * given. No encoded form is known here, so every value is taken as given.
 */
public class PBEString
{
    public byte[] decrypt(byte[] data) throws IOException
    {
        throw new IOException("The value is not encoded.");
    }
}
