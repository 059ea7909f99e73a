/*
 * Boots one domain, with the DS container and Daemon1, once for the class and runs the jobs in
 * name order. Each job relies on the state the previous one left: Child1 comes online, is
 * deactivated and reactivated, is killed and relaunched, and is finally deleted. Before every job,
 * subscribe registers a new remote listener that adds "type container" strings to the shared
 * s_notifications. awaitState polls the daemon's child states and awaitNotification polls that
 * list, each until a deadline, and fail through assertTrue once the deadline passes.
 */
package com.bradetec.mf.framework.daemon;

import static org.junit.Assert.*;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.runtime.IChildContainerState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.jmx.client.NotificationListenerDelegate;
import com.bradetec.mf.test.Domain;

import java.util.Vector;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The example daemon (examples/daemon) on container processes: Container1 hosts the DS, Daemon1
 * runs the activation daemon, whose child Child1 starts automatically and is relaunched on failure.
 * The jobs run in order on the same domain.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivationDaemonTest
{
    static final String DAEMON = "Domain1.Daemon1:ID=ACTIVATION DAEMON";
    static final String STRING = String.class.getName();

    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    static Domain s_domain;
    static Domain.Proc s_daemon;
    /**
     * A Vector, since the listener and the polling test thread both use it; jobs clear it before
     * they wait, so an older notification cannot satisfy the wait.
     */
    static final List s_notifications = new Vector();

    @BeforeClass
    public static void boot() throws Exception
    {
        String examples = "src/main/resources/examples/";
        s_domain = new Domain(s_tmp.newFolder(), 0, examples + "domain1/containers.xml", examples + "domain1/directory.xml",
                              examples + "domain1/validators.xml", examples + "daemon/activation.xml", examples + "daemon/daemon1.xml");
        s_domain.start("Container1.xml", "ds.xml");
        // Kept so that job3 can find the daemon's child processes.
        s_daemon = s_domain.start("Daemon1.xml");
    }

    @AfterClass
    public static void shutdown() throws Exception
    {
        s_domain.close();
    }

    /**
     * (Re)subscribes to the daemon's notifications; the subscription lasts a minute.
     */
    @Before
    public void subscribe() throws Exception
    {
        NotificationListener listener = new NotificationListener()
        {
            public void handleNotification(Notification notification, Object handback)
            {
                synchronized (s_notifications)
                {
                    // Each entry is the type, a space and the Container attribute, for example
                    // system.state.Activate Domain1.Child1.
                    s_notifications.add(notification.getType() + " " + ((INotification)notification).getAttributes().get("Container"));
                }
            }
        };
        NotificationListenerDelegate remote = new NotificationListenerDelegate(s_domain.m_client.getSubject(), listener);
        s_domain.m_client.addNotificationListener(remote.m_listenerHash, listener);
        // Arguments follow as type/value pairs: the daemon's object name, the listener delegate,
        // no filter and no handback.
        s_domain.invoke("jmx", DAEMON, "addNotificationListener", ObjectName.class.getName(), new ObjectName(DAEMON),
                        NotificationListener.class.getName(), remote, "javax.management.NotificationFilter", null, "java.lang.Object", null);
    }

    static String states() throws Exception
    {
        // Builds name=state pairs, each followed by a space, for example "Domain1.Child1=3
        // Domain1.Child2=3 ".
        IChildContainerState[] states = (IChildContainerState[])s_domain.invoke("mf", DAEMON, "getChildStates");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < states.length; i++)
            text.append(states[i].getRuntimeIdentity().getCanonicalName()).append('=').append(states[i].getState()).append(' ');
        return text.toString();
    }

    static void awaitState(String child, int state) throws Exception
    {
        // The trailing space makes the text match only a whole pair; states are polled every 500
        // ms for up to 60 seconds.
        String expected = "Domain1." + child + "=" + state + " ";
        for (long end = System.currentTimeMillis() + 60000; states().indexOf(expected) < 0; Thread.sleep(500))
            assertTrue(expected + " not in " + states(), System.currentTimeMillis() < end);
    }

    static void awaitNotification(String notification) throws Exception
    {
        // Polls every 200 ms for up to 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; !s_notifications.contains(notification); Thread.sleep(200))
            assertTrue(notification + " not in " + s_notifications, System.currentTimeMillis() < end);
    }

    @Test
    public void job1AutoStartChildBootsAndIsOnline() throws Exception
    {
        // The auto-start child must reach state 3, and its Activate notification must arrive.
        awaitState("Child1", 3);
        awaitNotification("system.state.Activate Domain1.Child1");
    }

    @Test
    public void job2DeactivateActivateAndLaunch() throws Exception
    {
        s_domain.invoke("mf", DAEMON, "deactivate", STRING, "Domain1.Child1");
        awaitNotification("system.state.Deactivate Domain1.Child1");
        // the scheduler looks every 5 seconds and leaves it down
        Thread.sleep(7000);
        // After 7 seconds, longer than one scheduler pass, Child1 must still be in state 1.
        assertTrue(states(), states().indexOf("Domain1.Child1=1 ") >= 0);

        // Cleared so that only notifications after activate count.
        s_notifications.clear();
        s_domain.invoke("mf", DAEMON, "activate", STRING, "Domain1.Child1");
        awaitState("Child1", 3);
        // launch takes Child2's configuration path, not its runtime name.
        s_domain.invoke("mf", DAEMON, "launch", STRING, "/containers/Child2");
        awaitState("Child2", 3);
        awaitNotification("system.state.Activate Domain1.Child2");
    }

    @Test
    public void job3DeadChildIsReportedAndRelaunched() throws Exception
    {
        awaitState("Child1", 3);
        s_notifications.clear();
        // Kills, forcibly, the daemon's direct child processes whose command line contains
        // Child1-; a command line that cannot be read counts as empty and does not match.
        ProcessHandle[] children = s_daemon.m_process.toHandle().children().toArray(ProcessHandle[]::new);
        for (int i = 0; i < children.length; i++)
            if (children[i].info().commandLine().orElse("").indexOf("Child1-") >= 0)
                children[i].destroyForcibly();
        // The daemon must report the failure and then bring Child1 back to state 3.
        awaitNotification("system.state.Failure Domain1.Child1");
        awaitState("Child1", 3);
    }

    @Test
    public void job4DeletedChildLeavesTheDaemonConfiguration() throws Exception
    {
        // Deleting Child1 in the DS must remove it from the CONTAINERS set of the ActivationDaemon
        // element, and the daemon must stop listing it within 30 seconds.
        s_domain.invoke("mf", "Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE", "deleteElement", STRING, "/containers/Child1",
                        "com.bradetec.mf.common.view.IDeltaView", null);
        IElement daemon = (IElement)s_domain.invoke("mf", "Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE", "getElement",
                                                    STRING, "/components/ActivationDaemon", Boolean.class.getName(), Boolean.FALSE);
        assertNull(((IAttributeSet)daemon.getAttributes().getAttribute("CONTAINERS")).getAttribute("/containers/Child1"));
        for (long end = System.currentTimeMillis() + 30000; states().indexOf("Child1") >= 0; Thread.sleep(500))
            assertTrue(states(), System.currentTimeMillis() < end);
    }
}
