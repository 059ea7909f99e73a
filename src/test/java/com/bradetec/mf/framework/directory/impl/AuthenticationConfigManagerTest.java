/*
 * Boots a one-container domain whose directory service imports the example external authentication
 * configuration, then queries the running service. get reads an element over the mf channel. write
 * swaps the users file in a single step, and setBackup flips the service's OnlineBackupEnabled
 * attribute over JMX. All the tests share the one domain booted in @BeforeClass, so each depends
 * on the state left by those before it.
 */
package com.bradetec.mf.framework.directory.impl;

import static org.junit.Assert.*;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.test.Domain;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.management.Attribute;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The example external domain (examples/auth) in the DS of a running Container1: the stand-in
 * repository plug-in reads the example users file from the container's folder. The jobs run in
 * order on the same domain.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AuthenticationConfigManagerTest
{
    /**
     * Object name of the directory service that every invoke targets.
     */
    static final String DS = "Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE";
    static final String USERS = "/authentication/domains/External/external/_MFUsers";
    static final String GROUPS = "/authentication/domains/External/external/_MFGroups";

    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    static Domain s_domain;
    static File s_users;

    @BeforeClass
    public static void boot() throws Exception
    {
        String examples = "src/main/resources/examples/";
        s_domain = new Domain(s_tmp.newFolder(), 0, examples + "domain1/containers.xml", examples + "domain1/directory.xml",
                              examples + "auth/authentication.xml");
        // The users file is copied before start, so it already exists when the container first
        // reads it.
        s_users = new File(s_domain.m_host, "users.properties");
        Files.copy(new File(examples + "auth/users.properties").toPath(), s_users.toPath());
        s_domain.start("Container1.xml", "ds.xml");
    }

    @AfterClass
    public static void shutdown() throws Exception
    {
        s_domain.close();
    }

    static IDirElement get(String name) throws Exception
    {
        // Arguments are passed as a type name followed by the value. getElement gets false for its
        // boolean.
        return (IDirElement)s_domain.invoke("mf", DS, "getElement", String.class.getName(), name, Boolean.class.getName(), Boolean.FALSE);
    }

    /**
     * Replaces the users file at once, as the repository would change.
     */
    static void write(String text) throws Exception
    {
        File next = new File(s_domain.m_host, "next.properties");
        // The text is written to a sibling file and moved over with ATOMIC_MOVE. A reader
        // therefore sees the whole old or the whole new content, never a partly written file.
        Files.writeString(next.toPath(), text);
        Files.move(next.toPath(), s_users.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    static void setBackup(boolean enabled) throws Exception
    {
        s_domain.invoke("jmx", DS, "setAttribute", ObjectName.class.getName(), new ObjectName(DS),
                        Attribute.class.getName(), new Attribute("OnlineBackupEnabled", Boolean.valueOf(enabled)));
    }

    @Test
    public void job1RepositoryFillsTheExternalDirectories() throws Exception
    {
        // PASSWORD is stored as a byte array and is decoded here with the platform charset.
        assertEquals("alice1", new String((byte[])get(USERS + "/alice").getAttributes().getAttribute("PASSWORD")));
        assertNotNull(get(USERS + "/bob"));
        IAttributeSet members = (IAttributeSet)get(GROUPS + "/admins").getAttributes().getAttribute("GROUP_MEMBERS");
        // Two members are expected in the admins group.
        assertEquals(2, members.getAttributes().size());
    }

    @Test
    public void job2ChangeInTheRepositoryReachesTheDS() throws Exception
    {
        // The new file adds a third user and lists no groups, so the admins group must disappear.
        write("user.alice=alice1\nuser.bob=bob1\nuser.carol=carol1\n");
        // Polls every 200 for up to 20000 until both changes are visible. The assertion fails the
        // test once the deadline passes.
        for (long end = System.currentTimeMillis() + 20000; get(USERS + "/carol") == null || get(GROUPS + "/admins") != null; Thread.sleep(200))
            assertTrue(System.currentTimeMillis() < end);
    }

    @Test
    public void job3WriteUnderTheExternalDirectoriesIsRefused() throws Exception
    {
        try
        {
            s_domain.invoke("mf", DS, "setElement", "com.bradetec.mf.common.config.IBasicElement",
                            ElementFactory.createElement(USERS + "/mallory", "MF_AUTHENTICATION_USER", "2.0").doneUpdate(),
                            "com.bradetec.mf.common.view.IDeltaView", null);
            fail();
        }
        catch (Exception e)
        {
            // The refusal is recognised by its message text, and e.toString() becomes the failure
            // message.
            assertTrue(e.toString(), e.getMessage().indexOf("cannot be modified") >= 0);
        }
        // Nothing was stored despite the write attempt.
        assertNull(get(USERS + "/mallory"));
    }

    /**
     * The slip prefix sorts after every job name, so NAME_ASCENDING runs this last; it replaces
     * the users file that the jobs rely on.
     */
    @Test
    public void slipRecoveryWhileUpdatesAreHeldIsReplayedOnce() throws Exception
    {
        // backup mode holds the events back; the repository is lost and comes back meanwhile
        setBackup(true);
        // The users file is removed, and after 2000 it is written back holding one new user. 7000
        // is allowed for recovery before backup mode ends.
        s_users.delete();
        Thread.sleep(2000);
        write("user.zed=zed1\n");
        Thread.sleep(7000);
        setBackup(false);
        // Once the held updates are released, the new user is present and the earlier user, absent
        // from the new file, is gone.
        assertNotNull(get(USERS + "/zed"));
        assertNull(get(USERS + "/alice"));
    }
}
