package com.bradetec.mf.common;

/**
 * Unchecked exception of the management framework. It can carry a linked exception that holds the
 * original cause of the failure.
 */
public class MFRuntimeException extends RuntimeException
{
    private Throwable m_linkedException;

    public MFRuntimeException()
    {
        super();
    }

    public MFRuntimeException(String message)
    {
        super(message);
    }

    public Throwable getLinkedException()
    {
        return m_linkedException;
    }

    public void setLinkedException(Throwable linkedException)
    {
        m_linkedException = linkedException;
    }
}
