package com.bradetec.mf.common.config;

/**
 * Thrown when an attribute name or value does not fit the attribute set (for example a value of
 * an unsupported type, or a name that is null or empty).
 */
public class AttributeSetTypeException extends ConfigException
{
    public AttributeSetTypeException(String message)
    {
        super(message);
    }
}
