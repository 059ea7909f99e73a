/*
 * Runs the container launcher as separate processes on one shared example domain and checks boot,
 * console commands, configuration changes, remote management, cache generation and encrypted boot
 * files from outside. It reads process output and exit codes, and makes ConnectorClient calls on
 * the "jmx" and "mf" targets. setUpDomain builds the domain once for the class, and each test
 * starts the containers it needs. stopContainers runs after every test and asks the domain to stop
 * the containers, so a failed test does not leave its processes to the next. The helpers proc,
 * container1 and container2 start processes, and jmx routes MBean server calls to the EXAMPLE
 * component of Container2. main lets job6 launch this class as its own process to generate a
 * cache, and the scheduler test runs a TaskScheduler in this JVM instead.
 */
package com.bradetec.mf.framework.container;

import static org.junit.Assert.*;

import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.jmx.client.NotificationListenerDelegate;
import com.bradetec.mf.test.Domain;
import com.bradetec.mf.test.Domain.Proc;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of starting containers, each run on container processes started with the launcher
 * (com.bradetec.mf.Agent) in the example domain: Container1 hosts the DS, Container2 uses it over
 * the broker with a persistent cache and hosts the ExampleComponent "EXAMPLE".
 */
public class ContainerJobsTest
{
    /**
     * Canonical name of the ExampleComponent in Container2; jmx targets it and job5 looks for it
     * in the result of queryNames.
     */
    static final String EXAMPLE = "Domain1.Container2:ID=EXAMPLE";
    static final String[] OBJECT_NAME = { ObjectName.class.getName() };

    /**
     * Shared by every test; it is built in setUpDomain and closed in tearDown.
     */
    static Domain s_domain;
    /**
     * Host directory of the domain, where the boot files such as Container2.xml are found and
     * under which newDir creates run directories.
     */
    static File s_host;
    static ConnectorClient s_client;

    /**
     * Cache generation is selected by ContainerUtil.createContainer(args, componentId):
     * arguments are the component id, then the boot files.
     */
    public static void main(String[] args) throws Exception
    {
        // args[0] is the component id and the rest are the boot files; for the arguments EXAMPLE
        // and a boot path, copyOfRange(args, 1, 2) leaves only the boot path.
        ContainerUtil.createContainer(Arrays.copyOfRange(args, 1, args.length), args[0]);
    }

    /**
     * Builds the single domain used by every test in a fresh temporary directory, from the example
     * containers and directory files plus the test's own component file.
     */
    @BeforeClass
    public static void setUpDomain() throws Exception
    {
        // the example domain, through the DS itself, on a broker of its own
        s_domain = new Domain(Files.createTempDirectory("containerjobs").toFile(), 5, "src/main/resources/examples/domain1/containers.xml",
            "src/main/resources/examples/domain1/directory.xml", "src/test/resources/com/bradetec/mf/framework/container/example-component.xml");
        s_host = s_domain.m_host;
        s_client = s_domain.m_client;
    }

    // a test that failed leaves its containers running
    @After
    public void stopContainers() throws Exception
    {
        s_domain.stopContainers();
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        // Runs once after all tests and closes the domain that setUpDomain built.
        s_domain.close();
    }

    static void write(File file, String text) throws Exception
    {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    static File newDir() throws Exception
    {
        // Each call gives a fresh directory under the host, so a container started there finds no
        // cache from an earlier test; job2 and job6 check for the cache inside it.
        return Files.createTempDirectory(s_host.toPath(), "run").toFile();
    }

    static Proc proc(File dir, String[] jvmOptions, String... args) throws Exception
    {
        // Starts the launcher class com.bradetec.mf.Agent with the given JVM options, using dir as
        // where it runs; args are the launcher arguments, normally boot file paths.
        return s_domain.start(dir, jvmOptions, "com.bradetec.mf.Agent", args);
    }

    static Proc container1() throws Exception
    {
        // Container1 starts from its own boot file plus the DS boot file, so it hosts the DS that
        // Container2 reads its configuration from.
        return s_domain.start("Container1.xml", "ds.xml");
    }

    static Proc container2(File dir) throws Exception
    {
        // Container2 gets only its own boot file and is returned once its output shows Startup
        // complete; dir is where it writes its cache.
        return proc(dir, new String[0], new File(s_host, "Container2.xml").getPath()).await("Startup complete");
    }

    static Object jmx(String operation, Object[] args, String[] types) throws Exception
    {
        // args and types must line up one for one, each type given by class name as JMX signatures
        // require.
        return s_client.invoke("jmx", EXAMPLE, operation, args, types);
    }

    @Test
    public void job1BootAnswerAndShutDown() throws Exception
    {
        // A boot file that does not exist must make the launcher exit with 3; three arguments, one
        // more than the usage line allows, must exit with 2 and print that usage line.
        assertEquals(3, proc(s_host, new String[0], "missing.xml").exit());
        Proc usage = proc(s_host, new String[0], "a", "b", "c");
        assertEquals(2, usage.exit());
        assertTrue(usage.m_out.toString(), usage.m_out.indexOf("com.bradetec.mf.Agent [<bootfile1> [<bootfile2>]]") >= 0);

        Proc c1 = container1();
        assertTrue(c1.m_out.indexOf("Management Framework") >= 0);
        // The agent's ping must return its argument unchanged.
        assertEquals("hi", s_client.invoke("mf", "Domain1.Container1:ID=AGENT", "ping", new Object[] { "hi" }, new String[] { "java.lang.String" }));
        // After shutdown on the console the process must exit with 0, and its output must show the
        // DS unloaded before Exiting...
        c1.send("shutdown", "Shutdown initiated");
        assertEquals(0, c1.exit());
        assertTrue(c1.m_out.toString(), c1.m_out.indexOf("Unloaded ID=DIRECTORY SERVICE") < c1.m_out.indexOf("Exiting..."));
    }

    @Test
    public void job2SecondContainerBootsFromTheDSThenFromItsCache() throws Exception
    {
        Proc c1 = container1();
        File dir = newDir();
        // A first run with Container1 up fills the cache in dir; the test takes the presence of
        // the list file as proof that the cache exists.
        container2(dir).send("shutdown", "Exiting...").exit();
        assertTrue(new File(dir, "Domain1.Container2.cache/list").exists());

        // Ctrl-C
        c1.m_process.destroy();
        // A destroyed container is expected to exit with 2, not the 0 that shutdown gives.
        assertEquals(2, c1.exit());

        // With Container1 gone, the second start of Container2 in the same dir must fall back to
        // its cache, as the next check shows, and still list EXAMPLE in its status.
        Proc c2 = container2(dir);
        assertTrue(c2.m_out.toString(), c2.m_out.indexOf("Directory Service unavailable, configuring from local cache") >= 0);
        c2.send("show status", "EXAMPLE").send("shutdown", "Exiting...");
        assertEquals(0, c2.exit());
    }

    /**
     * Container2's component "UNTIMED", whose uptime cannot be read: show status lists the others.
     */
    public static class Untimed extends ExampleComponent
    {
        public Long getUptime() { return null; }
    }

    @Test
    public void job3ConsoleCommands() throws Exception
    {
        Proc c1 = container1();
        Proc c2 = container2(newDir());
        // Each send waits for its text before the next command goes out, so the commands run in
        // this order: stop and then start move EXAMPLE to Offline and back, and clearError without
        // an id prints its usage.
        c2.send("show status", "EXAMPLE [/components/Example, Online")
          .send("stop EXAMPLE", "Container2> ").send("show status", "EXAMPLE [/components/Example, Offline")
          .send("start EXAMPLE", "Started, MESSAGE=")
          .send("reload EXAMPLE", "Loaded ID=EXAMPLE")
          .send("clearError EXAMPLE", "Container2> ")
          .send("clearError", "Usage: clearError <compID>")
          .send("ping Container1", "Container Container1 is accessible.")
          .send("show help", "Usage: show status")
          .send("<", "Container2> ").send("reload EXAMPLE", "Container2> ").send("show status", "EXAMPLE [");
        // Reload ran twice, but only one Unloaded ID=EXAMPLE may appear, so the reload sent after
        // "<" must have printed none; after pause logging and ">", the next reload must print it
        // again.
        assertEquals(c2.m_out.toString(), 1, c2.count("Unloaded ID=EXAMPLE"));
        c2.send("pause logging", "Container2> ").send(">", "Container2> ").send("reload EXAMPLE", "Unloaded ID=EXAMPLE")
          .send("resume logging", "Container2> ")
          .send("shutdown", "Exiting...");
        assertEquals(0, c2.exit());
        // No command in the whole session may have printed Command failed.
        assertFalse(c2.m_out.toString(), c2.m_out.indexOf("Command failed") >= 0);
        c1.send("shutdown", "Exiting...").exit();
    }

    @Test
    public void job4ConfiguredComponentFollowsItsConfiguration() throws Exception
    {
        Proc c1 = container1();
        // EXAMPLE logs its configured MESSAGE when it starts, hello here, and the Message
        // attribute must then return the same value.
        Proc c2 = container2(newDir()).await("Started, MESSAGE=hello");
        assertEquals("hello", jmx("getAttribute", new Object[] { new ObjectName(EXAMPLE), "Message" }, new String[] { ObjectName.class.getName(), "java.lang.String" }));
        // its own loader: the component class is defined by the loader made for it, not the container's
        assertTrue(((String)jmx("getAttribute", new Object[] { new ObjectName(EXAMPLE), "Classpath" }, new String[] { ObjectName.class.getName(), "java.lang.String" })).length() > 0);

        File changed = new File(s_host, "changed.xml");
        // The replacement element keeps the class name and sets MESSAGE to changed; importing it
        // through the DS makes Container2's EXAMPLE reread MESSAGE in handleElementChange and log
        // the line awaited next.
        write(changed, "<Element name=\"/components/Example\" type=\"EXAMPLE\" releaseVersion=\"2.0\">"
            + "<String name=\"CLASSNAME\">com.bradetec.mf.framework.container.ExampleComponent</String>"
            + "<String name=\"MESSAGE\">changed</String></Element>");
        s_client.invoke("mf", "Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE", "importFromXML", new Object[] { changed.getPath() }, new String[] { "java.lang.String" });
        c2.await("Configuration changed, MESSAGE=changed");
        assertEquals("changed", jmx("getAttribute", new Object[] { new ObjectName(EXAMPLE), "Message" }, new String[] { ObjectName.class.getName(), "java.lang.String" }));
        c2.send("shutdown", "Exiting...").exit();
        c1.send("shutdown", "Exiting...").exit();
    }

    @Test
    public void job5RemoteManagementOverTheBus() throws Exception
    {
        Proc c1 = container1();
        Proc c2 = container2(newDir());
        ObjectName name = new ObjectName(EXAMPLE);
        // setAttribute reaches setMessage on the component, so the getAttribute that follows must
        // return set.
        jmx("setAttribute", new Object[] { name, new Attribute("Message", "set") }, new String[] { ObjectName.class.getName(), Attribute.class.getName() });
        assertEquals("set", jmx("getAttribute", new Object[] { name, "Message" }, new String[] { ObjectName.class.getName(), "java.lang.String" }));

        // Guarded by its own monitor: the listener appends type/handback and wakes the test thread
        // waiting below.
        final List received = new ArrayList();
        NotificationListener listener = new NotificationListener()
        {
            public void handleNotification(Notification notification, Object handback)
            {
                synchronized (received)
                {
                    received.add(notification.getType() + "/" + handback);
                    received.notifyAll();
                }
            }
        };
        // The delegate carries the client's subject and a listener hash; the same listener is
        // registered with the client under that hash, so notifications sent to the delegate reach
        // it here.
        NotificationListenerDelegate remote = new NotificationListenerDelegate(s_client.getSubject(), listener);
        s_client.addNotificationListener(remote.m_listenerHash, listener);
        // No filter is given, and the handback "hb" comes back with each notification, which is
        // why the expected entry ends in /hb.
        jmx("addNotificationListener", new Object[] { name, remote, null, "hb" }, new String[] { ObjectName.class.getName(),
            NotificationListener.class.getName(), "javax.management.NotificationFilter", "java.lang.Object" });
        // echo is reached through invoke, whose signature names Object[] and String[] by their JVM
        // array names; it returns its text and sends the Echo notification.
        assertEquals("ho", jmx("invoke", new Object[] { name, "echo", new Object[] { "ho" }, new String[] { "java.lang.String" } },
            new String[] { ObjectName.class.getName(), "java.lang.String", "[Ljava.lang.Object;", "[Ljava.lang.String;" }));
        synchronized (received)
        {
            // Waits up to 20 seconds, and only if nothing has arrived yet; wait releases the lock
            // so the listener can add its entry.
            if (received.isEmpty())
                received.wait(20000);
        }
        // Exactly one notification must have arrived, of type application.log.Echo with handback
        // hb.
        assertEquals("[application.log.Echo/hb]", received.toString());

        // a query of the whole container without a pattern; an operation is matched on its whole signature
        assertTrue(((Set)s_client.invoke("jmx", "Domain1.Container2", "queryNames", new Object[] { null, null },
            new String[] { ObjectName.class.getName(), "javax.management.QueryExp" })).contains(name));
        // the DS exports getElement(String, Boolean), not its getElement(String, String)
        String ds = "Domain1.Container1:ID=DIRECTORY SERVICE";
        assertThrows(ReflectionException.class, () -> s_client.invoke("jmx", ds, "invoke", new Object[] { new ObjectName(ds), "getElement",
            new Object[] { "JobsClient", "/containers/Container1" }, new String[] { "java.lang.String", "java.lang.String" } },
            new String[] { ObjectName.class.getName(), "java.lang.String", "[Ljava.lang.Object;", "[Ljava.lang.String;" }));

        // "mf": the container operations of the DS's container
        IContainerState state = (IContainerState)s_client.invoke("mf", "Domain1.Container1:ID=AGENT", "getContainerState", new Object[0], new String[0]);
        // Collects the canonical names of Container1's component states; the DS must be among
        // them.
        List ids = new ArrayList();
        IComponentState[] states = state.getComponentStates();
        for (int i = 0; i < states.length; i++)
            ids.add(states[i].getRuntimeIdentity().getCanonicalName());
        assertTrue(ids.toString(), ids.contains("Domain1.Container1:ID=DIRECTORY SERVICE"));

        // a metric is enabled even while the DS, in online backup, refuses to keep the setting
        String[] setAttribute = { ObjectName.class.getName(), Attribute.class.getName() };
        // Backup mode is switched on before enableMetrics and off again after the awaited failure
        // line, so the DS accepts writes again before both containers shut down.
        s_client.invoke("jmx", ds, "setAttribute", new Object[] { new ObjectName(ds), new Attribute("OnlineBackupEnabled", Boolean.TRUE) }, setAttribute);
        s_client.invoke("mf", "Domain1.Container2:ID=AGENT", "enableMetrics", new Object[] { new IMetricIdentity[] { TaskScheduler.SYSTEM_THREADS_CURRENTPOOLSIZE_METRIC } },
            new String[] { IMetricIdentity[].class.getName() });
        c2.await("Failed to save enabled metrics settings");
        s_client.invoke("jmx", ds, "setAttribute", new Object[] { new ObjectName(ds), new Attribute("OnlineBackupEnabled", Boolean.FALSE) }, setAttribute);
        c2.send("shutdown", "Exiting...").exit();
        c1.send("shutdown", "Exiting...").exit();
    }

    @Test
    public void schedulerKeepsToAMaximumLoweredBelowItsPool() throws Exception
    {
        TaskScheduler scheduler = new TaskScheduler(null);
        scheduler.initMetrics(null);
        scheduler.start();
        final CountDownLatch release = new CountDownLatch(1);
        // Each task releases one permit when it begins and then blocks on release, so the permits
        // count the tasks that have started running.
        final Semaphore started = new Semaphore(0);
        Runnable task = new Runnable()
        {
            public void run()
            {
                started.release();
                try
                {
                    release.await();
                }
                catch (InterruptedException e)
                {
                }
            }
        };
        // All 22 blocked tasks must start within 20 seconds, so 22 threads are busy at once.
        for (int i = 0; i < 22; i++)
            scheduler.scheduleTask(task, false);
        assertTrue(started.tryAcquire(22, 20, TimeUnit.SECONDS));
        // The maximum is lowered to 21, below the 22 already running, so a 23rd task must not
        // start while they all block; one second without a permit counts as proof.
        scheduler.setMaxThreads(21);
        scheduler.scheduleTask(task, false);
        assertFalse("a 23rd worker ran the task", started.tryAcquire(1, TimeUnit.SECONDS));
        // Once release opens, the 22 tasks finish and the waiting task must start on a freed
        // thread within 20 seconds.
        release.countDown();
        assertTrue(started.tryAcquire(20, TimeUnit.SECONDS));
        scheduler.interrupt();
    }

    @Test
    public void job6CacheGeneration() throws Exception
    {
        Proc c1 = container1();
        File dir = newDir();
        String boot = new File(s_host, "Container2.xml").getPath();
        // Runs this class's main as a new process in dir with the component id EXAMPLE and
        // Container2's boot file; it must exit with 0 and report the cache it created in that
        // directory for EXAMPLE.
        Proc gen = s_domain.start(dir, new String[0], ContainerJobsTest.class.getName(), "EXAMPLE", boot);
        assertEquals(gen.m_out.toString(), 0, gen.exit());
        assertTrue(gen.m_out.toString(), gen.m_out.indexOf("Configuration cache \"." + File.separator + "Domain1.Container2.cache\" was created for \"EXAMPLE\"") >= 0);
        assertTrue(new File(dir, "Domain1.Container2.cache/list").exists());
        // The same run with the id NOPE must exit with 2.
        assertEquals(2, s_domain.start(newDir(), new String[0], ContainerJobsTest.class.getName(), "NOPE", boot).exit());
        c1.send("shutdown", "Exiting...").exit();
    }

    @Test
    public void job7EncryptedBootFilesAndHtmlAdaptor() throws Exception
    {
        // Writes enc- copies of the two boot files through readStream with the password "secret",
        // which the container is given later through -Dbradetec.mf.password.
        for (String file : new String[] { "Container1.xml", "ds.xml" })
            Files.write(new File(s_host, "enc-" + file).toPath(), progress.message.crypto.PBETool.readStream(Files.readAllBytes(new File(s_host, file).toPath()), "secret"));
        int port;
        // Binding to port 0 gets a free port from the system; the socket closes before the
        // container's HTML adaptor is told to use that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        Proc c1 = proc(s_host, new String[] { "-Dbradetec.mf.password=secret", "-DhtmlAdaptor=true", "-DhtmlAdaptor.port=" + port },
            "enc-Container1.xml", "enc-ds.xml").await("Startup complete");
        // The adaptor's root page must name Container1 and the DS's ID.
        String page = new String(new URL("http://localhost:" + port + "/").openStream().readAllBytes());
        assertTrue(page, page.contains("Domain1.Container1") && page.contains("ID=DIRECTORY SERVICE"));
        c1.send("shutdown", "Exiting...").exit();
    }
}
