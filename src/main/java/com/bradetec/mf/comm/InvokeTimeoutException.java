package com.bradetec.mf.comm;

import com.bradetec.mf.common.MFRuntimeException;

/**
 * No reply to a request arrived within its timeout.
 */
public class InvokeTimeoutException extends MFRuntimeException
{
    public InvokeTimeoutException(String message)
    {
        super(message);
    }
}
