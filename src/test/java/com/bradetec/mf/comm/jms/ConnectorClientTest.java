package com.bradetec.mf.comm.jms;

import static org.junit.Assert.*;

import com.bradetec.mf.comm.IExceptionListener;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.runtime.IContainerIdentity;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.management.Notification;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ConnectorClient against an embedded broker. The test plays container D.C2's side with
 * plain JMS: it echoes the first argument, throws for "fail" and leaves "slow" unanswered.
 */
public class ConnectorClientTest
{
  static final String P = ConnectorClient.PROPERTY_PREFIX;

  BrokerService m_broker;
  String m_url;
  ConnectorClient m_client;
  Connection m_server;
  Session m_session;
  MessageProducer m_producer;
  BlockingQueue<Object> m_events = new ArrayBlockingQueue<Object>(10);

  static IContainerIdentity identity(final String container)
  {
    return (IContainerIdentity)Proxy.newProxyInstance(IContainerIdentity.class.getClassLoader(),
      new Class[] { IContainerIdentity.class },
      (proxy, method, args) -> method.getName().equals("getDomainName") ? "D" : container);
  }

  static BrokerService startBroker(String url) throws Exception
  {
    BrokerService broker = new BrokerService();
    broker.setBrokerName("Node1");
    broker.setPersistent(false);
    broker.setUseJmx(false);
    broker.addConnector(url);
    broker.start();
    return broker;
  }

  static byte[] serialize(Object o) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(out);
    oos.writeObject(o);
    oos.writeObject(null);
    oos.flush();
    return out.toByteArray();
  }

  @Before
  public void setUp() throws Exception
  {
    m_broker = startBroker("tcp://localhost:0");
    m_url = m_broker.getTransportConnectors().get(0).getConnectUri().toString();

    startServer();
    m_client = new ConnectorClient(identity("C1"));
    m_client.setRequestTimeout(5000);
    m_client.setManagementNode("Node1");
    m_client.setExceptionListener(new IExceptionListener()
    {
      public void onException(Exception e) { m_events.add(e); }
      public void onReconnect(String nodeName) { m_events.add(nodeName); }
    });
    HashMap attrs = new HashMap();
    attrs.put("ConnectionURLs", m_url);
    m_client.connect(attrs, 1000);
  }

  void startServer() throws Exception
  {
    m_server = new ActiveMQConnectionFactory(m_url).createConnection();
    m_server.start();
    m_session = m_server.createSession(false, Session.AUTO_ACKNOWLEDGE);
    m_producer = m_session.createProducer(null);
    m_session.createConsumer(m_session.createTopic(ConnectorClient.SUBJECT_ROOT + "*.D.C2"))
      .setMessageListener(msg -> serve((BytesMessage)msg));
  }

  void serve(BytesMessage request)
  {
    try
    {
      m_events.add(request);
      String operation = request.getStringProperty(P + "operation");
      if (request.getBooleanProperty(P + "oneway_request") || operation.equals("slow"))
        return;

      request.readBoolean();
      byte[] data = new byte[request.readInt()];
      request.readBytes(data);
      ObjectInputStream in = new ObjectInputStream(new java.io.ByteArrayInputStream(data));
      in.readObject();
      Object[] arguments = (Object[])in.readObject();

      BytesMessage reply = new progress.message.jimpl.BytesMessage();
      reply.setJMSCorrelationID(request.getJMSCorrelationID());
      reply.setShortProperty(P + "content_type", (short)2);
      data = serialize(operation.equals("fail") ? new IllegalStateException("boom") : arguments[0]);
      reply.writeBoolean(false);
      reply.writeInt(data.length);
      reply.writeBytes(data);
      m_producer.send(m_session.createTopic(request.getStringProperty(P + "reply_subject")), reply);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  Object invoke(String operation, long timeout) throws Exception
  {
    return m_client.invoke("mf", "D.C2:ID=X", operation, new Object[] { "hi" },
                           new String[] { "java.lang.String" }, timeout);
  }

  @After
  public void tearDown() throws Exception
  {
    m_client.close();
    m_server.close();
    m_broker.stop();
  }

  @Test
  public void requestReplyExceptionAndTimeout() throws Exception
  {
    assertTrue(m_client.isConnected());
    assertEquals("Node1", m_client.getLocalRoutingNodeName());
    assertEquals("hi", invoke("echo", 0));

    Message request = (Message)m_events.poll();
    assertEquals("mf", request.getStringProperty(P + "comms_type"));
    assertEquals("D.C2:ID=X", request.getStringProperty(P + "target"));
    assertEquals("Node1", request.getStringProperty(P + "my_mgmt_node"));

    try
    {
      invoke("fail", 0);
      fail();
    }
    catch (IllegalStateException e)
    {
      assertEquals("boom", e.getMessage());
    }

    long start = System.currentTimeMillis();
    try
    {
      invoke("slow", 300);
      fail();
    }
    catch (InvokeTimeoutException e)
    {
      assertTrue(System.currentTimeMillis() - start < 3000);
    }
  }

  @Test
  public void onewayRequestAndDirectedNotification() throws Exception
  {
    // the request ConnectorServer.invokeOneway publishes
    BytesMessage oneway = m_client.buildInvokeRequest("mf", "D.C2:ID=X", "note", null, null);
    oneway.setBooleanProperty(P + "oneway_request", true);
    m_client.m_connector.publish(ConnectorClient.SUBJECT_ROOT + ".D.C2", oneway, 1000);
    Message request = (Message)m_events.poll(5, TimeUnit.SECONDS);
    assertEquals("note", request.getStringProperty(P + "operation"));

    m_client.addNotificationListener(7, (notification, handback) -> m_events.add(notification));
    BytesMessage msg = new progress.message.jimpl.BytesMessage();
    msg.setShortProperty(P + "content_type", (short)0);
    msg.setIntProperty(P + "listener_ID", 7);
    byte[] data = serialize(new Notification("t.x", "src", 1));
    msg.writeInt(data.length);
    msg.writeBytes(data);
    m_producer.send(m_session.createTopic(m_client.getSubject()), msg);
    assertEquals("t.x", ((Notification)m_events.poll(5, TimeUnit.SECONDS)).getType());
  }

  @Test
  public void reconnectThenPermanentFailure() throws Exception
  {
    m_server.close();
    m_broker.stop();
    m_broker.waitUntilStopped();
    m_broker = startBroker(m_url);
    assertEquals("Node1", m_events.poll(10, TimeUnit.SECONDS));
    startServer();
    assertEquals("hi", invoke("echo", 0));
    m_events.clear();

    m_broker.stop();
    assertTrue(m_events.poll(10, TimeUnit.SECONDS) instanceof Exception);
    assertFalse(m_client.isConnected());
  }
}
