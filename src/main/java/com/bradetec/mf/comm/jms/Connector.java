package com.bradetec.mf.comm.jms;

import com.bradetec.mf.comm.IExceptionListener;
import com.bradetec.mf.comm.InvokeTimeoutCommsException;
import com.bradetec.mf.common.IConsumer;

import java.util.HashMap;
import java.util.StringTokenizer;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.BrokerInfo;
import org.apache.activemq.transport.TransportListener;

/**
 * A connector's connection to the broker: topic subscriptions, publishing from any thread,
 * and the table of requests waiting for their reply.
 *
 * The broker URLs are used through ActiveMQ's failover transport. A lost connection is
 * retried for the reconnect timeout; the exception listener is then told of the
 * reconnect, or of a permanent failure.
 */
public final class Connector implements TransportListener
{
  private static final long RECONNECT_DELAY = 500; // ms between two reconnect attempts
  private static final Object RELEASED = new Object(); // reply slot emptied by cleanupPending

  private ActiveMQConnection m_connection;
  private Session m_publishSession;
  private MessageProducer m_producer;
  private IExceptionListener m_listener;
  private HashMap m_pending; // correlation id -> Object[1] slot for the reply
  private boolean m_connected;
  private boolean m_interrupted;
  private boolean m_closed;
  private int m_cleanups; // wakes publishers waiting for the connection

  Connector(String urls,
            String user,
            String password,
            long reconnectTimeout,
            long sendTimeout,
            IExceptionListener listener)
    throws JMSException
  {
    m_listener = listener;
    m_pending = new HashMap();

    StringBuffer url = new StringBuffer("failover:(");
    StringTokenizer st = new StringTokenizer(urls, ", ");
    while (st.hasMoreTokens())
    {
      url.append(st.nextToken());
      if (st.hasMoreTokens())
      {
        url.append(',');
      }
    }
    url.append(")?startupMaxReconnectAttempts=0&useExponentialBackOff=false" +
               "&initialReconnectDelay=" + RECONNECT_DELAY +
               "&maxReconnectAttempts=" + Math.max(1, reconnectTimeout / RECONNECT_DELAY) +
               "&timeout=" + sendTimeout);

    m_connection = (ActiveMQConnection)
      new ActiveMQConnectionFactory(url.toString()).createConnection(user, password);
    m_connection.addTransportListener(this);
    try
    {
      m_connection.start();
      m_publishSession = m_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
      m_producer = m_publishSession.createProducer(null);
      m_producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
    }
    catch (JMSException e)
    {
      m_connection.close();
      throw e;
    }
    m_connected = true;
  }

  /**
   * Subscribes a listener to a subject, which may hold '*' wildcards for single segments.
   * @param name - names the subscription for its caller; a plain topic subscription,
   * which lasts as long as the connection, needs no name of its own
   * @return the subscription; closing it ends the subscription
   */
  public IConsumer subscribe(String subject, String name, MessageListener listener)
    throws JMSException
  {
    final Session session = m_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    session.createConsumer(session.createTopic(subject)).setMessageListener(listener);

    return new IConsumer()
    {
      public void close()
      {
        try
        {
          session.close();
        }
        catch (JMSException e)
        {
          // the connection is gone, and the subscription with it
        }
      }
    };
  }

  /**
   * Publishes a message from any thread.
   * @exception InvokeTimeoutCommsException - if the connection is down for the whole timeout
   */
  public void publish(String subject, Message msg, long timeout)
    throws JMSException
  {
    synchronized (this)
    {
      long end = System.currentTimeMillis() + timeout;
      int cleanups = m_cleanups;
      long left = timeout;

      while (!m_connected && !m_closed && cleanups == m_cleanups && left > 0)
      {
        try
        {
          wait(left);
        }
        catch (InterruptedException e)
        {
          break;
        }
        left = end - System.currentTimeMillis();
      }

      if (!m_connected)
      {
        throw new InvokeTimeoutCommsException("Not connected, cannot publish to " + subject);
      }
    }

    synchronized (m_producer)
    {
      try
      {
        m_producer.send(m_publishSession.createTopic(subject), msg);
      }
      catch (JMSException e)
      {
        if (!m_connected)
        {
          throw new InvokeTimeoutCommsException("Connection lost while publishing to " + subject);
        }
        throw e;
      }
    }
  }

  /**
   * Wakes every thread waiting for a reply or for the connection, so that closing does
   * not hang. The waiting requests fail with InvokeTimeoutCommsException.
   */
  public void cleanupPending()
  {
    Object[] slots;
    synchronized (m_pending)
    {
      slots = m_pending.values().toArray();
    }

    for (int i = 0; i < slots.length; i++)
    {
      Object[] slot = (Object[])slots[i];
      synchronized (slot)
      {
        if (slot[0] == null)
        {
          slot[0] = RELEASED;
        }
        slot.notifyAll();
      }
    }

    synchronized (this)
    {
      m_cleanups++;
      notifyAll();
    }
  }

  /**
   * Publishes a request and waits for the reply with the same correlation id.
   * @return the reply, or null if none arrived within the timeout
   */
  Message request(String subject, Message msg, long timeout)
    throws JMSException
  {
    String id = msg.getJMSCorrelationID();
    Object[] slot = new Object[1];
    long end = System.currentTimeMillis() + timeout;

    synchronized (m_pending)
    {
      m_pending.put(id, slot);
    }

    try
    {
      publish(subject, msg, timeout);

      synchronized (slot)
      {
        long left = timeout;
        while (slot[0] == null && left > 0)
        {
          slot.wait(left);
          left = end - System.currentTimeMillis();
        }
      }
    }
    catch (InterruptedException e)
    {
      // as a timeout
    }
    finally
    {
      synchronized (m_pending)
      {
        m_pending.remove(id);
      }
    }

    if (slot[0] == RELEASED)
    {
      throw new InvokeTimeoutCommsException("Request to " + subject + " released at close");
    }
    return (Message)slot[0];
  }

  /**
   * Hands a reply to the request waiting for it; a reply to a request that timed out is dropped.
   */
  void replyReceived(Message reply)
    throws JMSException
  {
    Object[] slot;
    synchronized (m_pending)
    {
      slot = (Object[])m_pending.get(reply.getJMSCorrelationID());
    }

    if (slot != null)
    {
      synchronized (slot)
      {
        slot[0] = reply;
        slot.notifyAll();
      }
    }
  }

  String getBrokerName()
  {
    return m_connection.getBrokerName();
  }

  synchronized boolean isConnected()
  {
    return m_connected;
  }

  void close()
  {
    synchronized (this)
    {
      m_closed = true;
      m_connected = false;
    }
    cleanupPending();

    try
    {
      m_connection.close();
    }
    catch (JMSException e)
    {
      // closed anyway
    }
  }

  // TransportListener methods, called on the transport's threads. The exception listener
  // is called on a thread of its own, as it uses the connection itself.

  public void onCommand(Object command)
  {
    // the broker introduces itself on each connection
    if (command instanceof BrokerInfo)
    {
      synchronized (this)
      {
        if (!m_interrupted || m_closed)
        {
          return;
        }
        m_interrupted = false;
      }

      final String nodeName = ((BrokerInfo)command).getBrokerName();
      if (m_listener != null)
      {
        new Thread("MF reconnect")
        {
          public void run()
          {
            // told once the transport has resumed, with its subscriptions restored
            synchronized (Connector.this)
            {
              while (!m_connected && !m_closed)
              {
                try
                {
                  Connector.this.wait();
                }
                catch (InterruptedException e)
                {
                  return;
                }
              }
              if (m_closed)
              {
                return;
              }
            }
            m_listener.onReconnect(nodeName);
          }
        }.start();
      }
    }
  }

  public void onException(final java.io.IOException e)
  {
    synchronized (this)
    {
      m_connected = false;
      notifyAll();
      if (m_closed)
      {
        return;
      }
      // the transport has given up: from now on publishing fails at once
      m_closed = true;
    }

    if (m_listener != null)
    {
      new Thread("MF communications failure")
      {
        public void run()
        {
          m_listener.onException(e);
        }
      }.start();
    }
  }

  public synchronized void transportInterupted()
  {
    m_connected = false;
    m_interrupted = true;
  }

  public synchronized void transportResumed()
  {
    if (!m_closed)
    {
      m_connected = true;
      notifyAll();
    }
  }
}
