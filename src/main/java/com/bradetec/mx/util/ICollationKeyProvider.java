package com.bradetec.mx.util;

import java.text.CollationKey;

/**
 * Gives the collation key by which an object is ordered among others.
 */
public interface ICollationKeyProvider
{
    public CollationKey getCollationKey(Object obj);
}
