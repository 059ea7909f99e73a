/*
 * Runs a real domain with one container process and checks the jobs of the bus from outside it.
 * boot starts the domain and a plain subscriber on every subject under the root subject, whose
 * messages collect in s_wire; wire filters them by content type and operation. Calls go through
 * s_domain.invoke with a comms type, a target canonical name, an operation, then pairs of type
 * name and value. The tests run in name order and share state: job2 adds C9 to the domain state
 * and job3 clears s_wire before counting.
 */
package com.bradetec.mf.framework.comm.jms;

import static org.junit.Assert.*;

import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.jmx.client.NotificationListenerDelegate;
import com.bradetec.mf.test.Domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.Session;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the bus through the ConnectorServer of a container process: Container1 hosts the
 * DS and the AGENT MANAGER of Domain1, with a request timeout of 2 seconds. The test is the
 * client "Domain1.JobsClient"; a plain JMS subscriber records every message on the bus.
 * The last job stops the broker.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectorServerJobsTest
{
    static final String AGENT = "Domain1.Container1:ID=AGENT";
    static final String MANAGER = "Domain1.AGENT MANAGER:ID=AGENT MANAGER";
    static final String DS = "Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE";
    /**
     * The bus writes its message properties under this prefix, with the dots of the root subject
     * turned into underscores, since JMS property names must be Java identifiers.
     */
    static final String P = "JMS_" + ConnectorServer.MF_SUBJECT_ROOT.replace('.', '_');

    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    static Domain s_domain;
    static Domain.Proc s_container;
    static Connection s_spy;
    /**
     * Synchronized because the subscriber's delivery thread adds messages while the tests read
     * them.
     */
    static List<Message> s_wire = Collections.synchronizedList(new ArrayList<Message>());

    @BeforeClass
    public static void boot() throws Exception
    {
        String examples = "src/main/resources/examples/domain1/";
        s_domain = new Domain(s_tmp.newFolder(), 2, examples + "containers.xml", examples + "directory.xml",
                              "src/test/resources/com/bradetec/mf/framework/comm/jms/bus-domain.xml");
        s_container = s_domain.start("Container1.xml", "ds.xml");
        s_spy = new ActiveMQConnectionFactory(s_domain.m_url).createConnection();
        s_spy.start();
        Session session = s_spy.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // The trailing ">" wildcard subscribes to every subject below the root.
        session.createConsumer(session.createTopic(ConnectorServer.MF_SUBJECT_ROOT + ">")).setMessageListener(s_wire::add);
    }

    @AfterClass
    public static void shutdown() throws Exception
    {
        s_spy.close();
        s_domain.close();
    }

    // the messages seen on the bus of the content type (1 request, 2 reply) for the operation
    static List<Message> wire(int contentType, String operation) throws Exception
    {
        List<Message> found = new ArrayList<Message>();
        // Iterating a snapshot keeps messages that arrive meanwhile from disturbing the loop.
        for (Message msg : s_wire.toArray(new Message[0]))
            if (msg.getShortProperty(P + "content_type") == contentType && operation.equals(msg.getStringProperty(P + "operation")))
                found.add(msg);
        return found;
    }

    static List<String> domainState() throws Exception
    {
        List<String> names = new ArrayList<String>();
        // The manager's getDomainState returns container states; their canonical names let tests
        // check membership by string.
        for (IContainerState state : (IContainerState[])s_domain.invoke("mf", MANAGER, "getDomainState"))
            names.add(state.getRuntimeIdentity().getCanonicalName());
        return names;
    }

    @Test
    public void job1RequestReplyExceptionAndTimeout() throws Exception
    {
        // the client asks the AGENT, which pings itself over the bus
        assertEquals("Container Container1 is accessible.", s_domain.invoke("mf", AGENT, "remotePing", "java.lang.String", "Container1"));
        assertThrows(NoSuchMethodException.class, () -> s_domain.invoke("mf", AGENT, "nope"));
        // no handler for the comms type: no answer
        assertThrows(InvokeTimeoutException.class, () -> s_domain.m_client.invoke("none", AGENT, "ping", new Object[0], new String[0], 500));
        // the AGENT's trace mask reaches the connector: 0x10 logs each request
        s_domain.invoke("mf", AGENT, "setTraceMask", "java.lang.Integer", new Integer(0x10));
        // After the 0x10 mask, this ping must show up in the container's output, and await waits
        // for that text.
        s_domain.invoke("mf", AGENT, "ping", "java.lang.String", "x");
        s_container.await("Request received from");
    }

    @Test
    public void job2OnewayInvokeAndDirectedNotificationReachTheirTargetWithNoReply() throws Exception
    {
        // the DS hands a new container's configuration one-way to the AGENT MANAGER's container
        IDirElement c9 = ElementFactory.createElement("/containers/C9", "MF_CONTAINER", "2.0");
        c9.getAttributes().setStringAttribute("DOMAIN_NAME", "Domain1");
        c9.getAttributes().setStringAttribute("CONTAINER_NAME", "C9");
        s_domain.invoke("mf", DS, "setElement", IBasicElement.class.getName(), c9, IDeltaView.class.getName(), null);
        // Polls every 200 ms for up to 20 seconds until C9 appears, putting the current state in
        // the failure message.
        for (long end = System.currentTimeMillis() + 20000; !domainState().contains("Domain1.C9"); Thread.sleep(200))
            assertTrue(domainState().toString(), System.currentTimeMillis() < end);

        // The request carries oneway_request true, and no reply of content type 2 is expected for
        // it.
        assertTrue(wire(1, "receiveChangedElements").get(0).getBooleanProperty(P + "oneway_request"));
        assertEquals(0, wire(2, "receiveChangedElements").size());

        // the state notifications of the AGENT MANAGER reach the client's JMX listener
        final BlockingQueue<String> received = new ArrayBlockingQueue<String>(10);
        NotificationListener listener = (notification, handback) -> received.add(notification.getType() + "/" + handback);
        // The delegate carries the client's subject and a listener hash; the client registers the
        // local listener under that hash, so notifications sent back for it reach listener.
        NotificationListenerDelegate remote = new NotificationListenerDelegate(s_domain.m_client.getSubject(), listener);
        s_domain.m_client.addNotificationListener(remote.m_listenerHash, listener);
        String manager = "Domain1.Container1:ID=AGENT MANAGER";
        s_domain.invoke("jmx", manager, "addNotificationListener", ObjectName.class.getName(), new ObjectName(manager),
                        NotificationListener.class.getName(), remote, "javax.management.NotificationFilter", null, "java.lang.Object", "hb");
        s_domain.invoke("mf", AGENT, "stopComponent", "java.lang.String", "AGENT MANAGER");
        s_domain.invoke("mf", AGENT, "startComponent", "java.lang.String", "AGENT MANAGER");
        // Stopping and then starting the component must give Offline and then Online, in that
        // order.
        assertEquals("system.state.Offline/hb", received.poll(10, TimeUnit.SECONDS));
        assertEquals("system.state.Online/hb", received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void job3GlobalSubscriptionAnswersForTheComponentTypeUntilRemoved() throws Exception
    {
        // a reload removes the AGENT MANAGER's subscription and adds it again: one reply per request
        s_domain.invoke("mf", AGENT, "reloadComponent", "java.lang.String", "AGENT MANAGER");
        // Cleared after the reload so only messages from the following call are counted; the
        // one-second sleep gives a second reply time to arrive, so a count of 1 shows the
        // subscription was not left doubled.
        s_wire.clear();
        assertTrue(domainState().contains("Domain1.Container1"));
        Thread.sleep(1000);
        assertEquals(1, wire(2, "getDomainState").size());
    }

    @Test
    public void job4ContainerExitsWith9WhenTheBrokerIsGoneForGood() throws Exception
    {
        // Stopping the domain's broker leaves the bus gone for good, which is why this job must
        // run last.
        s_domain.m_broker.stop();
        // The container's output is the failure message, so a wrong exit code shows what the
        // process printed.
        assertEquals(s_container.m_out.toString(), 9, s_container.exit());
        assertTrue(s_container.m_out.indexOf("Permanent communications failure") >= 0);
    }
}
