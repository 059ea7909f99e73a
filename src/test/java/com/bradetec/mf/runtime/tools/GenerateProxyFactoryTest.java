/*
 * Runs the proxy factory generator on a folder of empty source files and checks the generated
 * MFProxyFactory: its package, class, create methods and implementation names. It then runs the
 * tool in its own JVM on a missing folder to check that it exits with status 1.
 */
package com.bradetec.mf.runtime.tools;

import static org.junit.Assert.*;

import com.bradetec.mf.test.Domain;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateProxyFactoryTest
{
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void writesOneCreateMethodPerProxy() throws Exception
    {
        // The folder's path gives the package the generated file declares.
        File dir = new File(m_folder.getRoot(), "com/acme/mf/client");
        dir.mkdirs();
        new File(dir, "IAgentProxy.java").createNewFile();
        new File(dir, "IMonitorProxy.java").createNewFile();
        // Helper doesn't follow the I…Proxy naming, so only two create methods are expected.
        new File(dir, "Helper.java").createNewFile();

        new GenerateProxyFactory(new String[] { "-proxySrcDir", dir.getPath() });

        String source = new String(Files.readAllBytes(new File(dir, "MFProxyFactory.java").toPath()));
        assertTrue(source.contains("package com.acme.mf.client;"));
        assertTrue(source.contains("public final class MFProxyFactory"));
        assertTrue(source.contains("public static IAgentProxy createAgentProxy("));
        assertTrue(source.contains("return new com.acme.mf.client.impl.MonitorProxy(connector, objectName);"));
        // Splitting on the marker gives one more piece than there are occurrences, so two
        // occurrences give three pieces.
        assertEquals(2, source.split("public static ").length - 1);
    }

    @Test
    public void aFailureEndsTheToolWithAnErrorStatus() throws Exception
    {
        // A separate process, so the tool's exit status can be seen; Domain.CP supplies the test
        // class path.
        Process tool = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", Domain.CP, GenerateProxyFactory.class.getName(),
            "-proxySrcDir", new File(m_folder.getRoot(), "missing").getPath()).redirectErrorStream(true).start();
        // Reads all output before waitFor, and uses it as the failure message.
        String out = new String(tool.getInputStream().readAllBytes());
        assertEquals(out, 1, tool.waitFor());
    }
}
