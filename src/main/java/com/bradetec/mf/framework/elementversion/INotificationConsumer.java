package com.bradetec.mf.framework.elementversion;

/**
 * A registration for change notifications; close ends it.
 */
public interface INotificationConsumer
{
    public void close();
}
