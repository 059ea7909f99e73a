package com.bradetec.mf.common;

/**
 * Checked exception of the management framework. It can carry a linked exception that holds the
 * original cause of the failure.
 */
public class MFException extends Exception
{
    private Throwable m_linkedException;

    public MFException()
    {
        super();
    }

    public MFException(String message)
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
