/*
 * Zero-length arrays shared as constants, so callers need not allocate their own.
 */
package com.bradetec.mx.util;

/**
 * Shared empty arrays.
 */
public interface IEmptyArray
{
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
}
