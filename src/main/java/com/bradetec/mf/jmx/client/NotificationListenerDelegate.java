package com.bradetec.mf.jmx.client;

import java.io.Serializable;

import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * Stands for a remote JMX client's listener when it subscribes through the connector. The
 * container sends the listener's notifications to m_destination, tagged with m_listenerHash; on
 * the client side the delegate hands them to the listener itself.
 */
public class NotificationListenerDelegate implements NotificationListener, Serializable
{
    private static final long serialVersionUID = 1L;

    // where the container sends the notifications
    public String m_destination;
    // tells the client's listeners apart
    public int m_listenerHash;

    private transient NotificationListener m_listener;

    public NotificationListenerDelegate(String destination, NotificationListener listener)
    {
        m_destination = destination;
        m_listener = listener;
        m_listenerHash = System.identityHashCode(listener);
    }

    public void handleNotification(Notification notification, Object handback)
    {
        m_listener.handleNotification(notification, handback);
    }
}
