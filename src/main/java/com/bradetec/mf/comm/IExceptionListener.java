package com.bradetec.mf.comm;

/**
 * Told of the state of a connector's connection to the broker.
 */
public interface IExceptionListener
{
    /**
     * The connection is lost for good.
     */
    void onException(Exception e);

    /**
     * The connection was lost and is restored.
     * @param nodeName - the name of the broker (routing node) now connected to
     */
    void onReconnect(String nodeName);
}
