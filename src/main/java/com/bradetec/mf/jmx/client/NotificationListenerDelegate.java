package com.bradetec.mf.jmx.client;

import java.io.Serializable;

import javax.management.NotificationListener;

/**
 * Stands for a remote JMX client's listener when it subscribes through the connector. The
 * container sends the listener's notifications to m_destination, tagged with m_listenerHash, by
 * which the client hands them to the listener.
 */
public class NotificationListenerDelegate implements Serializable
{
    private static final long serialVersionUID = 1L;

    // where the container sends the notifications
    public String m_destination;
    // tells the client's listeners apart
    public int m_listenerHash;

    public NotificationListenerDelegate(String destination, NotificationListener listener)
    {
        m_destination = destination;
        m_listenerHash = System.identityHashCode(listener);
    }
}
