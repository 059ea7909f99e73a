package com.bradetec.mf.test;

import static org.junit.Assert.assertTrue;

import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.impl.ContainerIdentity;
import com.bradetec.mf.common.util.Container;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.apache.activemq.broker.BrokerService;

/**
 * Domain1 for tests that run containers: an embedded broker, the domain set up in a DS store
 * through the DS's own import, a boot file for each of its containers, container processes
 * started with the launcher, and a client connector ("Domain1.JobsClient") on the bus.
 */
public class Domain
{
    public static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));

    public final File m_host;
    public final BrokerService m_broker;
    public final String m_url;
    public final ConnectorClient m_client;
    private final List m_processes = new ArrayList();

    /**
     * Imports the files, in order, into the DS store in host, points every container of
     * /containers at the broker (with REQUEST_TIMEOUT in seconds, unless 0) and writes into host
     * the boot file "<container>.xml" of each container and the DS's "ds.xml".
     */
    public Domain(File host, int requestTimeout, String... imports) throws Exception
    {
        m_host = host;
        m_broker = new BrokerService();
        m_broker.setBrokerName("Node1");
        m_broker.setPersistent(false);
        m_broker.setUseJmx(false);
        m_broker.addConnector("tcp://localhost:0");
        m_broker.start();
        m_url = m_broker.getTransportConnectors().get(0).getConnectUri().toString();

        IDirectoryService ds = openDS(host);
        for (String file : imports)
            ds.importFromXML(file);
        IElementIdentity[] containers = ds.listElements("/containers");
        for (int i = 0; i < containers.length; i++)
        {
            String name = containers[i].getName();
            IDirElement container = ds.getElement(name, true);
            IAttributeSet connection = (IAttributeSet)container.getAttributes().getAttribute("CONNECTION");
            connection.setStringAttribute("ConnectionURLs", m_url);
            if (requestTimeout > 0)
                connection.setIntegerAttribute("REQUEST_TIMEOUT", new Integer(requestTimeout));
            ds.setElement(container.doneUpdate(), null);
            Files.writeString(new File(host, name.substring(name.lastIndexOf('/') + 1) + ".xml").toPath(),
                              Container.exportContainerBootConfiguration(ds.getElement(name, false), "Element"));
        }
        Files.writeString(new File(host, "ds.xml").toPath(), ds.exportElementToXML("/directory/0"));
        ds.close();

        m_client = new ConnectorClient(new ContainerIdentity("Domain1", "JobsClient", null));
        HashMap connection = new HashMap();
        connection.put("ConnectionURLs", m_url);
        m_client.connect(connection, 0);
    }

    /**
     * Opens the file-system DS store of Domain1 kept in host.
     */
    public static IDirectoryService openDS(File host) throws Exception
    {
        Hashtable params = new Hashtable();
        params.put("STORAGE_TYPE_ATTRIBUTE", "FS_STORAGE");
        params.put("HOST_DIRECTORY_ATTRIBUTE", host.getPath());
        return new DirectoryServiceFactory(params).createDirectoryService("Domain1");
    }

    /**
     * Starts a container in the host folder on the given boot files and waits for its startup.
     */
    public Proc start(String... bootFiles) throws Exception
    {
        return start(m_host, new String[0], "com.bradetec.mf.Agent", bootFiles).await("Startup complete");
    }

    public Proc start(File dir, String[] jvmOptions, String main, String... args) throws Exception
    {
        Proc proc = new Proc(dir, jvmOptions, main, args);
        m_processes.add(proc);
        return proc;
    }

    /**
     * Invokes through the client; the arguments follow in pairs: type, value.
     */
    public Object invoke(String commsType, String target, String operation, Object... typesAndArgs) throws Exception
    {
        Object[] args = new Object[typesAndArgs.length / 2];
        String[] types = new String[args.length];
        for (int i = 0; i < args.length; i++)
        {
            types[i] = (String)typesAndArgs[2 * i];
            args[i] = typesAndArgs[2 * i + 1];
        }
        return m_client.invoke(commsType, target, operation, args, types);
    }

    /**
     * Ends every process started here that still runs.
     */
    public void stopContainers() throws Exception
    {
        for (int i = 0; i < m_processes.size(); i++)
            ((Proc)m_processes.get(i)).m_process.destroy();
        for (int i = 0; i < m_processes.size(); i++)
            ((Proc)m_processes.get(i)).m_process.waitFor();
        m_processes.clear();
    }

    public void close() throws Exception
    {
        stopContainers();
        m_client.close();
        m_broker.stop();
    }

    /**
     * A process of the class path with its console output.
     */
    public static final class Proc
    {
        public final Process m_process;
        public final StringBuffer m_out = new StringBuffer();

        Proc(File dir, String[] jvmOptions, String main, String... args) throws Exception
        {
            List command = new ArrayList();
            command.add(System.getProperty("java.home") + "/bin/java");
            command.add("-cp");
            command.add(CP);
            command.addAll(Arrays.asList(jvmOptions));
            command.add(main);
            command.addAll(Arrays.asList(args));
            m_process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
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

        public Proc await(String text) throws Exception
        {
            for (long end = System.currentTimeMillis() + 60000; m_out.indexOf(text) < 0; Thread.sleep(100))
                assertTrue("no \"" + text + "\" in:\n" + m_out, System.currentTimeMillis() < end && m_process.isAlive());
            return this;
        }

        /**
         * Types the line on the console and waits for the answer to appear after the output seen so far.
         */
        public Proc send(String line, String answer) throws Exception
        {
            int from = m_out.length();
            OutputStream out = m_process.getOutputStream();
            out.write((line + "\n").getBytes());
            out.flush();
            for (long end = System.currentTimeMillis() + 60000; m_out.indexOf(answer, from) < 0; Thread.sleep(100))
                assertTrue("no \"" + answer + "\" after " + line + " in:\n" + m_out, System.currentTimeMillis() < end);
            return this;
        }

        public int exit() throws Exception
        {
            return m_process.waitFor();
        }

        public int count(String text)
        {
            int n = 0;
            for (int i = m_out.indexOf(text); i >= 0; i = m_out.indexOf(text, i + 1))
                n++;
            return n;
        }
    }
}
