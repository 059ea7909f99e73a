package com.bradetec.mf.framework.container;

import static org.junit.Assert.*;

import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.runtime.impl.ContainerIdentity;
import com.bradetec.mf.common.util.Container;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.jmx.client.NotificationListenerDelegate;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.management.Attribute;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.activemq.broker.BrokerService;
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
    static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    static final String EXAMPLE = "Domain1.Container2:ID=EXAMPLE";
    static final String[] OBJECT_NAME = { ObjectName.class.getName() };

    static BrokerService s_broker;
    static String s_url;
    static File s_host;
    static ConnectorClient s_client;
    static List s_processes = new ArrayList();

    /**
     * Cache generation is selected by ContainerUtil.createContainer(args, componentId):
     * arguments are the component id, then the boot files.
     */
    public static void main(String[] args) throws Exception
    {
        ContainerUtil.createContainer(Arrays.copyOfRange(args, 1, args.length), args[0]);
    }

    @BeforeClass
    public static void setUpDomain() throws Exception
    {
        s_broker = new BrokerService();
        s_broker.setPersistent(false);
        s_broker.setUseJmx(false);
        s_broker.addConnector("tcp://localhost:0");
        s_broker.start();
        s_url = s_broker.getTransportConnectors().get(0).getConnectUri().toString();

        // the example domain, through the DS itself, on this broker
        s_host = Files.createTempDirectory("containerjobs").toFile();
        Hashtable params = new Hashtable();
        params.put("STORAGE_TYPE_ATTRIBUTE", "FS_STORAGE");
        params.put("HOST_DIRECTORY_ATTRIBUTE", s_host.getPath());
        IDirectoryService ds = new DirectoryServiceFactory(params).createDirectoryService("Domain1");
        ds.importFromXML("src/main/resources/examples/domain1/containers.xml");
        ds.importFromXML("src/main/resources/examples/domain1/directory.xml");
        ds.importFromXML("src/test/resources/com/bradetec/mf/framework/container/example-component.xml");
        for (int i = 1; i <= 2; i++)
        {
            IDirElement container = ds.getElement("/containers/Container" + i, true);
            IAttributeSet connection = (IAttributeSet)container.getAttributes().getAttribute("CONNECTION");
            connection.setStringAttribute("ConnectionURLs", s_url);
            connection.setIntegerAttribute("REQUEST_TIMEOUT", new Integer(5));
            ds.setElement(container.doneUpdate(), null);
            write(new File(s_host, "c" + i + ".xml"), Container.exportContainerBootConfiguration(ds.getElement("/containers/Container" + i, false), "Element"));
        }
        write(new File(s_host, "ds.xml"), ds.exportElementToXML("/directory/0"));
        ds.close();

        IDirElement client = ElementFactory.createElement("/containers/Client", "MF_CONTAINER", "2.0");
        client.getAttributes().setStringAttribute("DOMAIN_NAME", "Domain1");
        client.getAttributes().setStringAttribute("CONTAINER_NAME", "JobsClient");
        s_client = new ConnectorClient(new ContainerIdentity(client));
        HashMap connection = new HashMap();
        connection.put("ConnectionURLs", s_url);
        s_client.connect(connection, 0);
    }

    // a test that failed leaves its containers running
    @After
    public void stopContainers() throws Exception
    {
        for (int i = 0; i < s_processes.size(); i++)
            ((Proc)s_processes.get(i)).m_process.destroy();
        for (int i = 0; i < s_processes.size(); i++)
            ((Proc)s_processes.get(i)).m_process.waitFor();
        s_processes.clear();
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        s_client.close();
        s_broker.stop();
    }

    static void write(File file, String text) throws Exception
    {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    static File newDir() throws Exception
    {
        return Files.createTempDirectory(s_host.toPath(), "run").toFile();
    }

    static Proc container1() throws Exception
    {
        return new Proc(s_host, new String[0], "c1.xml", "ds.xml").await("Startup complete");
    }

    static Proc container2(File dir) throws Exception
    {
        return new Proc(dir, new String[0], new File(s_host, "c2.xml").getPath()).await("Startup complete");
    }

    static Object jmx(String operation, Object[] args, String[] types) throws Exception
    {
        return s_client.invoke("jmx", EXAMPLE, operation, args, types);
    }

    /**
     * A container (or cache generation) process with its console.
     */
    static final class Proc
    {
        final Process m_process;
        final StringBuffer m_out = new StringBuffer();

        Proc(File dir, String[] jvmOptions, String... args) throws Exception
        {
            this(dir, "com.bradetec.mf.Agent", jvmOptions, args);
        }

        Proc(File dir, String main, String[] jvmOptions, String... args) throws Exception
        {
            List command = new ArrayList();
            command.add(System.getProperty("java.home") + "/bin/java");
            command.add("-cp");
            command.add(CP);
            command.addAll(Arrays.asList(jvmOptions));
            command.add(main);
            command.addAll(Arrays.asList(args));
            m_process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
            s_processes.add(this);
            final InputStream in = m_process.getInputStream();
            new Thread()
            {
                public void run()
                {
                    try
                    {
                        for (int b; (b = in.read()) != -1;)
                            m_out.append((char)b);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }.start();
        }

        Proc await(String text) throws Exception
        {
            for (long end = System.currentTimeMillis() + 60000; m_out.indexOf(text) < 0; Thread.sleep(100))
                assertTrue("no \"" + text + "\" in:\n" + m_out, System.currentTimeMillis() < end && m_process.isAlive());
            return this;
        }

        // waits for the text to appear once more after the output seen so far
        Proc send(String line, String answer) throws Exception
        {
            int from = m_out.length();
            OutputStream out = m_process.getOutputStream();
            out.write((line + "\n").getBytes());
            out.flush();
            for (long end = System.currentTimeMillis() + 60000; m_out.indexOf(answer, from) < 0; Thread.sleep(100))
                assertTrue("no \"" + answer + "\" after " + line + " in:\n" + m_out, System.currentTimeMillis() < end);
            return this;
        }

        int exit() throws Exception
        {
            m_process.waitFor();
            return m_process.exitValue();
        }

        int count(String text)
        {
            int n = 0;
            for (int i = m_out.indexOf(text); i >= 0; i = m_out.indexOf(text, i + 1))
                n++;
            return n;
        }
    }

    @Test
    public void job1BootAnswerAndShutDown() throws Exception
    {
        assertEquals(3, new Proc(s_host, new String[0], "missing.xml").exit());
        Proc usage = new Proc(s_host, new String[0], "a", "b", "c");
        assertEquals(2, usage.exit());
        assertTrue(usage.m_out.toString(), usage.m_out.indexOf("com.bradetec.mf.Agent [<bootfile1> [<bootfile2>]]") >= 0);

        Proc c1 = container1();
        assertTrue(c1.m_out.indexOf("Management Framework") >= 0);
        assertEquals("hi", s_client.invoke("mf", "Domain1.Container1:ID=AGENT", "ping", new Object[] { "hi" }, new String[] { "java.lang.String" }));
        c1.send("shutdown", "Shutdown initiated");
        assertEquals(0, c1.exit());
        assertTrue(c1.m_out.toString(), c1.m_out.indexOf("Unloaded ID=DIRECTORY SERVICE") < c1.m_out.indexOf("Exiting..."));
    }

    @Test
    public void job2SecondContainerBootsFromTheDSThenFromItsCache() throws Exception
    {
        Proc c1 = container1();
        File dir = newDir();
        container2(dir).send("shutdown", "Exiting...").exit();
        assertTrue(new File(dir, "Domain1.Container2.cache/list").exists());

        // Ctrl-C
        c1.m_process.destroy();
        assertEquals(2, c1.exit());

        Proc c2 = container2(dir);
        assertTrue(c2.m_out.toString(), c2.m_out.indexOf("Directory Service unavailable, configuring from local cache") >= 0);
        c2.send("show status", "EXAMPLE").send("shutdown", "Exiting...");
        assertEquals(0, c2.exit());
    }

    @Test
    public void job3ConsoleCommands() throws Exception
    {
        Proc c1 = container1();
        Proc c2 = container2(newDir());
        c2.send("show status", "EXAMPLE [/components/Example, Online")
          .send("stop EXAMPLE", "Container2> ").send("show status", "EXAMPLE [/components/Example, Offline")
          .send("start EXAMPLE", "Started, MESSAGE=")
          .send("reload EXAMPLE", "Loaded ID=EXAMPLE")
          .send("clearError EXAMPLE", "Container2> ")
          .send("clearError", "Usage: clearError <compID>")
          .send("ping Container1", "Container Container1 is accessible.")
          .send("show help", "Usage: show status")
          .send("<", "Container2> ").send("reload EXAMPLE", "Container2> ").send("show status", "EXAMPLE [");
        assertEquals(c2.m_out.toString(), 1, c2.count("Unloaded ID=EXAMPLE"));
        c2.send("pause logging", "Container2> ").send(">", "Container2> ").send("reload EXAMPLE", "Unloaded ID=EXAMPLE")
          .send("resume logging", "Container2> ")
          .send("shutdown", "Exiting...");
        assertEquals(0, c2.exit());
        assertFalse(c2.m_out.toString(), c2.m_out.indexOf("Command failed") >= 0);
        c1.send("shutdown", "Exiting...").exit();
    }

    @Test
    public void job4ConfiguredComponentFollowsItsConfiguration() throws Exception
    {
        Proc c1 = container1();
        Proc c2 = container2(newDir()).await("Started, MESSAGE=hello");
        assertEquals("hello", jmx("getAttribute", new Object[] { new ObjectName(EXAMPLE), "Message" }, new String[] { ObjectName.class.getName(), "java.lang.String" }));
        // its own loader: the component class is defined by the loader made for it, not the container's
        assertTrue(((String)jmx("getAttribute", new Object[] { new ObjectName(EXAMPLE), "Classpath" }, new String[] { ObjectName.class.getName(), "java.lang.String" })).length() > 0);

        File changed = new File(s_host, "changed.xml");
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
        jmx("setAttribute", new Object[] { name, new Attribute("Message", "set") }, new String[] { ObjectName.class.getName(), Attribute.class.getName() });
        assertEquals("set", jmx("getAttribute", new Object[] { name, "Message" }, new String[] { ObjectName.class.getName(), "java.lang.String" }));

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
        NotificationListenerDelegate remote = new NotificationListenerDelegate(s_client.getSubject(), listener);
        s_client.addNotificationListener(remote.m_listenerHash, listener);
        jmx("addNotificationListener", new Object[] { name, remote, null, "hb" }, new String[] { ObjectName.class.getName(),
            NotificationListener.class.getName(), "javax.management.NotificationFilter", "java.lang.Object" });
        assertEquals("ho", jmx("invoke", new Object[] { name, "echo", new Object[] { "ho" }, new String[] { "java.lang.String" } },
            new String[] { ObjectName.class.getName(), "java.lang.String", "[Ljava.lang.Object;", "[Ljava.lang.String;" }));
        synchronized (received)
        {
            if (received.isEmpty())
                received.wait(20000);
        }
        assertEquals("[application.log.Echo/hb]", received.toString());

        // "mf": the container operations of the DS's container
        IContainerState state = (IContainerState)s_client.invoke("mf", "Domain1.Container1:ID=AGENT", "getContainerState", new Object[0], new String[0]);
        List ids = new ArrayList();
        IComponentState[] states = state.getComponentStates();
        for (int i = 0; i < states.length; i++)
            ids.add(states[i].getRuntimeIdentity().getCanonicalName());
        assertTrue(ids.toString(), ids.contains("Domain1.Container1:ID=DIRECTORY SERVICE"));
        c2.send("shutdown", "Exiting...").exit();
        c1.send("shutdown", "Exiting...").exit();
    }

    @Test
    public void job6CacheGeneration() throws Exception
    {
        Proc c1 = container1();
        File dir = newDir();
        String boot = new File(s_host, "c2.xml").getPath();
        Proc gen = new Proc(dir, ContainerJobsTest.class.getName(), new String[0], "EXAMPLE", boot);
        assertEquals(gen.m_out.toString(), 0, gen.exit());
        assertTrue(gen.m_out.toString(), gen.m_out.indexOf("Configuration cache \"." + File.separator + "Domain1.Container2.cache\" was created for \"EXAMPLE\"") >= 0);
        assertTrue(new File(dir, "Domain1.Container2.cache/list").exists());
        assertEquals(2, new Proc(newDir(), ContainerJobsTest.class.getName(), new String[0], "NOPE", boot).exit());
        c1.send("shutdown", "Exiting...").exit();
    }

    @Test
    public void job7EncryptedBootFilesAndHtmlAdaptor() throws Exception
    {
        for (String file : new String[] { "c1.xml", "ds.xml" })
            Files.write(new File(s_host, "enc-" + file).toPath(), progress.message.crypto.PBETool.readStream(Files.readAllBytes(new File(s_host, file).toPath()), "secret"));
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        Proc c1 = new Proc(s_host, new String[] { "-Dbradetec.mf.password=secret", "-DhtmlAdaptor=true", "-DhtmlAdaptor.port=" + port },
            "enc-c1.xml", "enc-ds.xml").await("Startup complete");
        String page = new String(new URL("http://localhost:" + port + "/").openStream().readAllBytes());
        assertTrue(page, page.contains("Domain1.Container1") && page.contains("ID=DIRECTORY SERVICE"));
        c1.send("shutdown", "Exiting...").exit();
    }
}
