/*
 * Invokes operations on remote components and receives directed notifications over the broker
 * through a Connector. invoke encodes a request with buildInvokeRequest, publishes it and waits
 * for the reply with Connector.request, then decodes a null flag or a serialized result,
 * rethrowing any Exception or Error that came back. onMessage receives both replies and
 * notifications through the wildcard subscription made in connect: replies go to
 * Connector.replyReceived by correlation id, and notifications go to the listener registered under
 * their listener id. connect must run before invoke or onMessage can work. setExceptionListener
 * and setRequestTimeout only affect the Connector if they are called before connect.
 */
package com.bradetec.mf.comm.jms;

import com.bradetec.mf.comm.IExceptionListener;
import com.bradetec.mf.comm.InvokeTimeoutCommsException;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.framework.comm.jms.ConnectorServer;

import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * Invokes operations on components anywhere in the domain over the broker.
 *
 * Subjects are SUBJECT_ROOT + role + '.' + domain + '.' + container. A container presents
 * the empty role, as ConnectorServer.invokeOneway does, and on connect subscribes to its
 * own container from any role: replies and directed notifications arrive there.
 */
public class ConnectorClient
  implements com.bradetec.mf.comm.IConnectorClient, javax.jms.MessageListener
{
  // the subject root and the message property prefix ConnectorServer uses
  protected static final String SUBJECT_ROOT = ConnectorServer.MF_SUBJECT_ROOT;
  /**
   * JMS property names must be valid Java identifiers, so the dots of the subject root become
   * underscores.
   */
  protected static final String PROPERTY_PREFIX = "JMS_" + SUBJECT_ROOT.replace('.', '_');

  protected int m_traceMask;
  protected Connector m_connector;
  protected String m_domainName;
  protected long m_requestTimeout;

  private String m_containerName;
  private String m_subject;
  private String m_managementNode;
  private IExceptionListener m_exceptionListener;
  private HashMap m_notificationListeners;
  /**
   * Subject plus start time in ms, so correlation ids differ from other clients and from an
   * earlier run of the same container.
   */
  private String m_requestIdPrefix;
  private long m_requestCount;

  public ConnectorClient(IContainerIdentity identity)
  {
    m_domainName = identity.getDomainName();
    m_containerName = identity.getContainerName();
    // The empty-role form of this container's subject, sent as reply_subject and matched by the
    // wildcard subscription.
    m_subject = SUBJECT_ROOT + '.' + m_domainName + '.' + m_containerName;
    m_requestTimeout = 30000;
    m_notificationListeners = new HashMap();
    // With subject S and a start time of 1000, requests get ids "S:1000:1", "S:1000:2", and so on.
    m_requestIdPrefix = m_subject + ':' + System.currentTimeMillis() + ':';
  }

  public void setExceptionListener(IExceptionListener listener)
  {
    m_exceptionListener = listener;
  }

  public void connect(Map attributes, long reconnectTimeout)
    throws Exception
  {
    // The request timeout doubles as the send timeout, and it replaces a reconnect timeout of 0.
    // With the default of 30000 ms, the Connector allows 30000 / 500 = 60 reconnect attempts.
    m_connector = new Connector((String)attributes.get("ConnectionURLs"),
                                (String)attributes.get("DefaultUser"),
                                (String)attributes.get("DefaultPassword"),
                                reconnectTimeout == 0 ? m_requestTimeout : reconnectTimeout,
                                m_requestTimeout,
                                m_exceptionListener);

    // The role segment follows SUBJECT_ROOT directly, so "*" matches any role, including the empty
    // one that m_subject uses.
    m_connector.subscribe(SUBJECT_ROOT + "*." + m_domainName + '.' + m_containerName,
                          m_domainName + '/' + m_containerName,
                          this);
  }

  public boolean isConnected()
  {
    // False before connect.
    return m_connector != null && m_connector.isConnected();
  }

  public String getLocalRoutingNodeName()
  {
    return m_connector == null ? null : m_connector.getBrokerName();
  }

  public void setRequestTimeout(long timeout)
  {
    m_requestTimeout = timeout;
  }

  public void setManagementNode(String managementNode)
  {
    m_managementNode = managementNode;
  }

  public void setTraceMask(int traceMask)
  {
    m_traceMask = traceMask;
  }

  /**
   * @return the subject on which this connector receives directed notifications
   */
  public String getSubject()
  {
    return m_subject;
  }

  /**
   * Directed notifications carrying this listener id go to the listener.
   */
  public void addNotificationListener(int listenerId, NotificationListener listener)
  {
    synchronized (m_notificationListeners)
    {
      // A second listener with the same id replaces the first.
      m_notificationListeners.put(new Integer(listenerId), listener);
    }
  }

  public void removeNotificationListener(int listenerId)
  {
    synchronized (m_notificationListeners)
    {
      m_notificationListeners.remove(new Integer(listenerId));
    }
  }

  public Object invoke(
    String commsType,
    String target,
    String method,
    Object[] arguments,
    String[] argumentTypes)
    throws Exception
  {
    return invoke(commsType, target, method, arguments, argumentTypes, 0);
  }

  public Object invoke(
    String commsType,
    String target,
    String method,
    Object[] arguments,
    String[] argumentTypes,
    long timeout)
    throws Exception
  {
    CanonicalName name = new CanonicalName(target);
    BytesMessage reply = null;

    if (timeout == 0)
    {
      // Read at call time, so a later setRequestTimeout applies to later calls.
      timeout = m_requestTimeout;
    }

    try
    {
      // request returns null on timeout and throws InvokeTimeoutCommsException when the connection
      // is down or the request is released at close.
      reply = (BytesMessage)m_connector.request(
        getNodePrefix(name) + subjectOf(name),
        buildInvokeRequest(commsType, name.getCanonicalName(), method, arguments, argumentTypes),
        timeout);
    }
    catch (InvokeTimeoutCommsException e)
    {
      // Rethrown with the target and method so the caller knows which call failed.
      throw new InvokeTimeoutCommsException(target + " : " + method + "()");
    }

    if (reply == null)
    {
      throw new InvokeTimeoutException(target + " : " + method + "()");
    }

    // Reply body: a boolean that is true for a null result, otherwise an int length followed by
    // the serialized result.
    if (reply.readBoolean()) // NULL RESULT?
    {
      return null;
    }

    Object result = readData(reply).readObject();

    // A FAILED REQUEST RETURNS ITS EXCEPTION
    if (result instanceof Exception)
    {
      // The target's own exception surfaces in the caller's thread.
      throw (Exception)result;
    }
    if (result instanceof Error)
    {
      throw (Error)result;
    }
    return result;
  }

  private String subjectOf(CanonicalName target)
  {
    return SUBJECT_ROOT + '.' + target.getDomainName() + '.' + target.getContainerName();
  }

  public void close()
  {
    if (m_connector != null)
    {
      m_connector.close();
    }
  }

  /**
   * Handles replies and directed notifications.
   */
  public void onMessage(Message msg)
  {
    try
    {
      // Type 2 is a reply and type 0 a notification; requests (type 1) and any other type are
      // ignored here.
      short contentType = msg.getShortProperty(PROPERTY_PREFIX + "content_type");

      if (contentType == 2)
      {
        m_connector.replyReceived(msg);
      }
      else if (contentType == 0)
      {
        NotificationListener listener = null;
        synchronized (m_notificationListeners)
        {
          // The lookup happens under the lock, but the listener is called after the lock is
          // released.
          listener = (NotificationListener)m_notificationListeners.get(
            new Integer(msg.getIntProperty(PROPERTY_PREFIX + "listener_ID")));
        }

        if (listener != null)
        {
          java.io.ObjectInputStream in = readData((BytesMessage)msg);
          Notification nt = (Notification)in.readObject();
          // The stream holds the Notification followed by its handback object.
          listener.handleNotification(nt, in.readObject());
        }
      }
    }
    catch (Throwable e)
    {
      // Bad casts, unknown formats and deserialization failures are all caught here, so nothing
      // escapes to the session's delivery thread.
      logMessage("Bad MF JMS message received .. dropping message, trace follows...", e, 2);
    }
  }

  // the serialized objects that follow their length in the message
  private static java.io.ObjectInputStream readData(BytesMessage msg)
    throws Exception
  {
    // Reads from the message's current position, so invoke must read the leading boolean first.
    byte[] data = new byte[msg.readInt()];
    msg.readBytes(data);
    return new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(data));
  }

  protected BytesMessage buildInvokeRequest(
    String commsType,
    String target,
    String method,
    Object[] arguments,
    String[] argumentTypes)
    throws Exception
  {
    // a message of its own, as ConnectorServer makes its replies: only the publish needs the connection
    BytesMessage msg = new progress.message.jimpl.BytesMessage();

    synchronized (this)
    {
      // Incremented under the lock so concurrent invokes never share an id; the first request gets
      // 1.
      msg.setJMSCorrelationID(m_requestIdPrefix + (++m_requestCount));
    }
    msg.setShortProperty(PROPERTY_PREFIX + "content_type", (short)1);
    msg.setStringProperty(PROPERTY_PREFIX + "comms_type", commsType);
    msg.setStringProperty(PROPERTY_PREFIX + "target", target);
    msg.setStringProperty(PROPERTY_PREFIX + "operation", method);
    msg.setStringProperty(PROPERTY_PREFIX + "reply_subject", m_subject);
    if (null != m_managementNode)
    {
      msg.setStringProperty(PROPERTY_PREFIX + "my_mgmt_node", m_managementNode);
    }

    // A null or empty argument array sends only true, and argumentTypes is then not sent either.
    boolean noArgs = (arguments == null || arguments.length == 0);
    msg.writeBoolean(noArgs);

    if (!noArgs)
    {
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(out);
      // Types are written before values; the receiver must read them in the same order from the
      // length-prefixed block.
      oos.writeObject(argumentTypes);
      oos.writeObject(arguments);
      oos.flush();

      msg.writeInt(out.size());
      msg.writeBytes(out.toByteArray());
    }

    return msg;
  }

  /**
   * On a network of brokers a topic reaches its subscribers on every node, so a target
   * on another node needs no routing prefix.
   */
  protected String getNodePrefix(CanonicalName target)
  {
    return "";
  }

  protected boolean isRedelivered(Message msg)
  {
    try
    {
      return msg.getJMSRedelivered();
    }
    catch (javax.jms.JMSException e)
    {
      // A message whose redelivery flag cannot be read counts as not redelivered.
      return false;
    }
  }

  protected void logMessage(String message, int level)
  {
    // The level is ignored; everything goes to standard error.
    System.err.println(message);
  }

  protected void logMessage(String message, Throwable ex, int level)
  {
    System.err.println(message);
    ex.printStackTrace();
  }
}
