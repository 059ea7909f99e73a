package com.bradetec.security.pass.mf;

/**
 * This class represents errors related to the connection to the management system.
 */
public class ConnectionException extends Exception
{

    /**
     * Default constructor
     */
    public ConnectionException()
    {
        // No detail message, so getMessage() returns null.
        super();
    }

    /**
     * Constructor
     * 
     * @param msg detail message
     */
    public ConnectionException(String msg)
    {
        super(msg);
    }
}
