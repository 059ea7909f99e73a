/*
 * Drives an AuthSource over a file-backed user source whose group fetch is slowed to two seconds.
 * It checks that a user fetch returns the file's user and that a fetch longer than its timeout
 * throws TimeoutException. It also checks that deleting and then restoring the file makes the
 * source drop its connection and later re-establish it, telling the listener.
 */
package com.bradetec.mf.framework.directory.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.security.pass.client.IPasswordUser;
import com.bradetec.security.pass.mf.IGroup;
import com.bradetec.security.pass.stubs.FileManagement;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;

import org.junit.Test;

public class AuthSourceTest
{
    /**
     * Discards all log output.
     */
    private static final ILogger LOGGER = new ILogger()
    {
        public void logInformativeMessage(String msg) {}
        public void logDebugMessage(int mask, String msg) {}
    };

    private static void write(File file, String text) throws Exception
    {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    @Test
    public void fetchesTimeOutFailAndALostSourceIsReconnected() throws Exception
    {
        File file = File.createTempFile("users", ".properties");
        write(file, "user.alice=a\n");
        HashMap params = new HashMap();
        params.put(FileManagement.FILE, file.getPath());
        final StringBuffer calls = new StringBuffer();
        AuthSource source = new AuthSource(new FileManagement()
        {
            public IGroup[] getGroups()
            {
                // The 2000 sleep makes any getGroups call with a shorter timeout, such as 200,
                // time out.
                try { Thread.sleep(2000); } catch (InterruptedException e) {}
                return new IGroup[0];
            }
        }, "D", params, LOGGER);
        // The listener appends each call to one string in order, so the final check can see that
        // recovery was reported first.
        assertTrue(source.registerListener(new IAuthListener()
        {
            public void connectionRecovered() { calls.append("recovered "); }
            public void updateUsers(IPasswordUser[] users) { calls.append("users" + users.length + " "); }
            public void updateGroups(IGroup[] groups) {}
            public void deletePrincipals(String[] names, boolean isUser) { calls.append("deleted " + names[0] + " "); }
        }));
        source.connect();
        assertEquals("alice", source.getUsers(1000)[0].getName());
        try
        {
            source.getGroups(200);
            fail();
        }
        catch (TimeoutException e) {}

        // the file disappears: the source is lost, then reconnected once the file is back
        file.delete();
        // The test allows 1500 for the loss to show. After that, a fetch must fail with
        // MFRuntimeException rather than return users.
        Thread.sleep(1500);
        assertFalse(source.isConnected());
        try
        {
            source.getUsers(1000);
            fail();
        }
        catch (MFRuntimeException e) {}
        write(file, "user.bob=b\n");
        // 6500 is the time allowed for reconnecting after the file is rewritten with a different
        // user.
        Thread.sleep(6500);
        assertTrue(source.isConnected());
        // If the check fails, the whole call log becomes the failure message.
        assertTrue(calls.toString(), calls.toString().startsWith("recovered"));
        source.disconnect();
        file.delete();
    }
}
