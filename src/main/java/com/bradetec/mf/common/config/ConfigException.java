package com.bradetec.mf.common.config;

/**
 * Base of the checked exceptions of the configuration model.
 */
public class ConfigException extends Exception
{
    public ConfigException(String message)
    {
        super(message);
    }
}
