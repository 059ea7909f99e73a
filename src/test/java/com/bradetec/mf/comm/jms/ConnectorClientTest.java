/*
 * Checks that a ConnectorClient keeps working across a restart of its broker. startBroker builds a
 * broker with no persistence and no JMX. The test connects a client, then stops and restarts the
 * broker on the same address. It expects the exception listener's onReconnect to report the broker
 * name and the client to be connected again. It then publishes a hand-built notification to the
 * client's own subject and expects the listener added under id 7 to receive it, which shows the
 * subscription came back with the connection.
 */
package com.bradetec.mf.comm.jms;

import static org.junit.Assert.*;

import com.bradetec.mf.comm.IExceptionListener;
import com.bradetec.mf.common.runtime.impl.ContainerIdentity;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.management.Notification;

import org.apache.activemq.broker.BrokerService;
import org.junit.Test;

/**
 * ConnectorClient against an embedded broker that restarts. The jobs of the bus are tested
 * through containers in com.bradetec.mf.framework.comm.jms.ConnectorServerJobsTest.
 */
public class ConnectorClientTest
{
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

  @Test
  public void reconnectsToARestartedBrokerWithItsSubscription() throws Exception
  {
    BrokerService broker = startBroker("tcp://localhost:0");
    // Port 0 lets the first broker bind any free port, so the real URI is read back from its first
    // connector; the restart then reuses exactly that address, which the client already knows.
    String url = broker.getTransportConnectors().get(0).getConnectUri().toString();
    // Reconnect names, exceptions and the notification all go into this one queue, so each poll
    // takes the oldest event; an exception queued before the reconnect would make the next
    // assertion fail.
    final BlockingQueue<Object> events = new ArrayBlockingQueue<Object>(10);
    ConnectorClient client = new ConnectorClient(new ContainerIdentity("D", "C1", null));
    client.setExceptionListener(new IExceptionListener()
    {
      public void onException(Exception e) { events.add(e); }
      public void onReconnect(String nodeName) { events.add(nodeName); }
    });
    HashMap attrs = new HashMap();
    attrs.put("ConnectionURLs", url);
    client.connect(attrs, 10000);

    broker.stop();
    // Waiting for the full stop frees the port before the second broker tries to bind the same
    // URL.
    broker.waitUntilStopped();
    broker = startBroker(url);
    assertEquals("Node1", events.poll(10, TimeUnit.SECONDS));
    assertTrue(client.isConnected());

    // a directed notification to itself comes back through the restored subscription
    client.addNotificationListener(7, (notification, handback) -> events.add(notification));
    // The body is the byte length of a serialized stream followed by the stream itself, which
    // holds the notification and then a null object; the two prefixed properties carry content
    // type 0 and the listener id 7 added above.
    BytesMessage msg = new progress.message.jimpl.BytesMessage();
    msg.setShortProperty(ConnectorClient.PROPERTY_PREFIX + "content_type", (short)0);
    msg.setIntProperty(ConnectorClient.PROPERTY_PREFIX + "listener_ID", 7);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream(out);
    oos.writeObject(new Notification("t.x", "src", 1));
    oos.writeObject(null);
    oos.flush();
    msg.writeInt(out.size());
    msg.writeBytes(out.toByteArray());
    client.m_connector.publish(client.getSubject(), msg, 5000);
    assertEquals("t.x", ((Notification)events.poll(5, TimeUnit.SECONDS)).getType());

    client.close();
    broker.stop();
  }
}
