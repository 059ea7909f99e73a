package com.bradetec.mf.common;

/**
 * A registered receiver (a subscription or a request handler) that can be closed.
 */
public interface IConsumer
{
    public void close();
}
