/*
 * Boots the example monitoring domain as separate container processes and watches the agent
 * manager's view of it. states() flattens getDomainState into one line, and await polls that line
 * until every given regular expression matches or time runs out. The jobs freeze the watched
 * process with signals and stop and start a component, checking that the reported states follow.
 * The last test builds a DomainStateMonitor directly to check how a status check that drops itself
 * interacts with the monitor's lock.
 */
package com.bradetec.mf.framework.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.test.Domain;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The example agent manager (examples/monitor) on container processes: Container1 hosts the DS,
 * Monitor1 the agent manager, and Watched1 is polled every 5 seconds; Container2 is never started.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentManagerJobsTest
{
    static final String MANAGER = "Domain1.AGENT MANAGER:ID=AGENT MANAGER";

    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    static Domain s_domain;
    static Domain.Proc s_watched;

    @BeforeClass
    public static void boot() throws Exception
    {
        String examples = "src/main/resources/examples/";
        s_domain = new Domain(s_tmp.newFolder(), 0, examples + "domain1/containers.xml", examples + "domain1/directory.xml",
                              examples + "domain1/validators.xml", examples + "monitor/components.xml",
                              examples + "monitor/monitor1.xml", examples + "monitor/watched1.xml");
        // The DS container starts first, and the watched container's handle is kept so it can be
        // signalled.
        s_domain.start("Container1.xml", "ds.xml");
        s_watched = s_domain.start("Watched1.xml");
        s_domain.start("Monitor1.xml");
    }

    @AfterClass
    public static void shutdown() throws Exception
    {
        s_domain.close();
    }

    /**
     * "Domain1.Monitor1=3 [AGENT=3 MONITOR=3 ...] ..." from the manager's getDomainState.
     */
    static String states() throws Exception
    {
        IContainerState[] states = (IContainerState[])s_domain.invoke("mf", MANAGER, "getDomainState");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < states.length; i++)
        {
            // Each container contributes its canonical name, its state and a bracketed list of
            // component states, each followed by a space.
            text.append(states[i].getRuntimeIdentity().getCanonicalName()).append('=').append(states[i].getState()).append(" [");
            IComponentState[] components = states[i].getComponentStates();
            for (int j = 0; j < components.length; j++)
                text.append(components[j].getRuntimeIdentity().getComponentName()).append('=').append(components[j].getState()).append(' ');
            text.append("] ");
        }
        return text.toString();
    }

    static void await(long millis, String... expected) throws Exception
    {
        // The loop has no condition, so only a full match returns, and only the deadline assertion
        // stops it otherwise.
        for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(200))
        {
            String states = states();
            boolean found = true;
            for (int i = 0; i < expected.length; i++)
                found &= states.matches(".*" + expected[i] + ".*");
            if (found)
                return;
            // The current state line becomes the failure message.
            assertTrue(states, System.currentTimeMillis() < end);
        }
    }

    static void signal(String signal) throws Exception
    {
        // kill -STOP freezes the process without ending it, and -CONT resumes it, so the agent
        // stops answering without a restart.
        new ProcessBuilder("kill", "-" + signal, String.valueOf(s_watched.m_process.pid())).start().waitFor();
    }

    @Test
    public void job1BootedContainersAreOnlineWithTheirComponents() throws Exception
    {
        // A pattern such as \\[[^]]*DIRECTORY SERVICE=3 looks only inside that container's own
        // bracket, because [^]]* cannot cross a closing bracket. Watched1 must list exactly one
        // component.
        await(30000, "Domain1.Container1=3 \\[[^]]*DIRECTORY SERVICE=3", "Domain1.Monitor1=3 \\[[^]]*MONITOR=3",
              "Domain1.Monitor1=3 \\[[^]]*AGENT MANAGER=3", "Domain1.Watched1=3 \\[AGENT=3 \\]", "Domain1.Container2=1 ");
    }

    @Test
    public void job2SilentContainerGoesOfflineAndComesBack() throws Exception
    {
        await(30000, "Domain1.Watched1=3 ");
        signal("STOP");
        try
        {
            await(20000, "Domain1.Watched1=1 ");
        }
        finally
        {
            // The process is resumed in finally, so a failed wait does not leave it frozen for
            // later jobs and for shutdown.
            signal("CONT");
        }
        await(20000, "Domain1.Watched1=3 \\[AGENT=3 \\]");
    }

    @Test
    public void job3StoppedComponentIsReportedStopped() throws Exception
    {
        await(30000, "Domain1.Monitor1=3 \\[[^]]*MONITOR=3");
        // The component is stopped through its own object name over the mf channel.
        s_domain.invoke("mf", "Domain1.Monitor1:ID=MONITOR", "stop");
        // Monitor1 is polled only every 60 seconds, so this comes from the notification
        await(5000, "Domain1.Monitor1=3 \\[[^]]*MONITOR=1");
        s_domain.invoke("mf", "Domain1.Monitor1:ID=MONITOR", "start");
        // The component is started again, so it is running for the rest of the run.
        await(5000, "Domain1.Monitor1=3 \\[[^]]*MONITOR=3");
    }

    /**
     * The slip prefix sorts this after the job tests. It uses none of the running processes.
     */
    @Test
    public void slipACheckDroppedOnItsPollThreadWaitsForTheScheduleLock() throws Exception
    {
        IDirElement config = ElementFactory.createElement("/containers/Gone", "MF_CONTAINER", "2.0");
        config.getAttributes().setStringAttribute("DOMAIN_NAME", "Domain1");
        config.getAttributes().setStringAttribute("CONTAINER_NAME", "Gone");
        // the configuration is no longer found, so the check drops itself
        IComponentContext context = (IComponentContext)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { IComponentContext.class }, (proxy, method, args) -> null);
        // The monitor knows only the Gone container, so reschedule creates a single check.
        DomainStateMonitor monitor = new DomainStateMonitor(null, new CurrentDomainState(new IElement[] { config }), context);
        monitor.reschedule();
        // The schedule list is private, so it is read by reflection to run a check directly and
        // watch its size.
        Field field = DomainStateMonitor.class.getDeclaredField("m_scheduledStatusChecks");
        field.setAccessible(true);
        List checks = (List)field.get(monitor);
        // The check runs on its own thread, so the test thread can hold the monitor's lock
        // meanwhile.
        Thread poll = new Thread((Runnable)checks.get(0));
        synchronized (monitor)
        {
            poll.start();
            // While the test holds the monitor, the list must still have its one entry after a
            // 1000 wait.
            poll.join(1000);
            assertEquals(1, checks.size());
        }
        // Once the lock is released, the check finishes and removes itself, leaving the list
        // empty.
        poll.join();
        assertEquals(0, checks.size());
    }
}
