package com.bradetec.mf.common.config;

/**
 * Change types a validator is told about.
 */
public interface IValidationConstants
{
    public static final int NEW_ELEMENT = 0;
    public static final int MODIFIED_ELEMENT = 1;
    public static final int DELETED_ELEMENT = 2;
}
