package com.bradetec.security.pass.mf;

/**
 * The connection properties given to the management system are missing or not valid.
 */
public class InvalidConfigurationException extends ConnectionException
{

    /**
     * Constructor
     * 
     * @param msg detail message
     */
    public InvalidConfigurationException(String msg)
    {
        super(msg);
    }
}
