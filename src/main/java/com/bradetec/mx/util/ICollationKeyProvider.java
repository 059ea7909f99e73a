package com.bradetec.mx.util;

import java.text.CollationKey;

/**
 * Gives the key by which Sorter orders an object.
 */
public interface ICollationKeyProvider
{
    public CollationKey getCollationKey(Object obj);
}
