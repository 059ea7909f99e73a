package com.bradetec.mf.comm;

/**
 * A request timed out because the connection to the broker was down.
 */
public class InvokeTimeoutCommsException extends InvokeTimeoutException
{
    public InvokeTimeoutCommsException(String message)
    {
        super(message);
    }
}
