package com.bradetec.mf.framework.directory.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IClassLoaderUtility;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.security.pass.stubs.FileManagement;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The example external domain (examples/auth) in a Directory Service that manages authentication
 * domains, fed by the stand-in repository plug-in from a users file.
 */
public class AuthenticationConfigManagerTest
{
    private static final String DOMAIN = "/authentication/domains/External";
    private static final String USERS = DOMAIN + "/external/_MFUsers";
    private static final String GROUPS = DOMAIN + "/external/_MFGroups";

    private File m_host;
    private File m_users;
    private IDirectoryService m_ds;

    @Before
    public void startDirectoryService() throws Exception
    {
        m_host = Files.createTempDirectory("auth").toFile();
        m_users = new File(m_host, "users.properties");
        write("user.alice=alice1\nuser.bob=bob1\ngroup.admins=alice,bob\n");

        Hashtable params = new Hashtable();
        params.put(DirectoryServiceFactory.STORAGE_TYPE_ATTRIBUTE, DirectoryServiceFactory.FS_STORAGE);
        params.put(DirectoryServiceFactory.HOST_DIRECTORY_ATTRIBUTE, m_host.getPath());
        DirectoryServiceFactory factory = new DirectoryServiceFactory(params);
        IDirectoryService seed = factory.createDirectoryService("Domain1");
        seed.importFromXML("src/main/resources/examples/auth/authentication.xml");
        IDirElement descriptor = seed.getElement(DOMAIN + "/_MFDomainDescriptor", true);
        ((IAttributeSet) descriptor.getAttributes().getAttribute("CONNECTION_PARAMETERS")).setStringAttribute(FileManagement.FILE, m_users.getPath());
        seed.setElement(descriptor.doneUpdate(), null);
        seed.close();

        m_ds = factory.createDirectoryServiceInContainer("Domain1", new ILogger()
        {
            public void logInformativeMessage(String msg) {}
            public void logDebugMessage(int mask, String msg) {}
        }, new IClassLoaderUtility()
        {
            public Class loadClass(String className, String codeBase) throws Exception
            {
                return Class.forName(className);
            }
        });
    }

    @After
    public void stopDirectoryService() throws Exception
    {
        m_ds.close();
        Files.walk(m_host.toPath()).map(java.nio.file.Path::toFile).sorted((a, b) -> b.compareTo(a)).forEach(File::delete);
    }

    private void write(String text) throws Exception
    {
        FileWriter writer = new FileWriter(m_users);
        writer.write(text);
        writer.close();
    }

    @Test
    public void theRepositoryFillsTheExternalDirectories() throws Exception
    {
        assertEquals(2, m_ds.listElements(USERS).length);
        assertEquals("bob1", new String((byte[]) m_ds.getElement(USERS + "/bob", false).getAttributes().getAttribute("PASSWORD")));
        IAttributeSet members = (IAttributeSet) m_ds.getElement(GROUPS + "/admins", false).getAttributes().getAttribute("GROUP_MEMBERS");
        assertEquals(2, members.getAttributes().size());
    }

    @Test
    public void aChangeInTheRepositoryReachesTheDS() throws Exception
    {
        write("user.alice=alice1\nuser.bob=bob1\nuser.carol=carol1\n");
        Thread.sleep(3000);
        assertEquals("carol1", new String((byte[]) m_ds.getElement(USERS + "/carol", false).getAttributes().getAttribute("PASSWORD")));
        assertNull(m_ds.getElement(GROUPS + "/admins", false));
    }

    @Test
    public void writesUnderTheExternalDirectoriesAreRefused() throws Exception
    {
        try
        {
            m_ds.setElement(ElementFactory.createElement(USERS + "/mallory", "MF_AUTHENTICATION_USER", "2.0").doneUpdate(), null);
            fail();
        }
        catch (DirectoryServiceException e) {}
        assertNull(m_ds.getElement(USERS + "/mallory", false));
    }

    @Test
    public void aRecoveryWhileUpdatesAreHeldIsReplayedOnce() throws Exception
    {
        // backup mode holds the events back; the source is lost and comes back meanwhile
        m_ds.setOnlineBackupEnabled(true);
        m_users.delete();
        Thread.sleep(1500);
        write("user.zed=zed1\n");
        Thread.sleep(6500);
        m_ds.setOnlineBackupEnabled(false);
        assertEquals(1, m_ds.listElements(USERS).length);
        assertNull(m_ds.getElement(GROUPS + "/admins", false));
    }
}
