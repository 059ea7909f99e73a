// Stands in for an outside user and group repository: the authentication management plug-in
// (IManagement) that an MF_MANAGEMENT_SPI element names, such as one for a directory server.
// It reads the properties file named by the connection parameter FILE:
//   user.<name>=<password>
//   group.<name>=<user>,<user>
// While a listener is set it reads the file again every second and reports what changed. A
// missing file fails connect and, once connected, is reported as a lost connection.
package com.bradetec.security.pass.stubs;

import com.bradetec.security.pass.client.IPasswordUser;
import com.bradetec.security.pass.mf.ConnectionException;
import com.bradetec.security.pass.mf.IEvent;
import com.bradetec.security.pass.mf.IEventDisconnected;
import com.bradetec.security.pass.mf.IEventGroupsAdded;
import com.bradetec.security.pass.mf.IEventGroupsDeleted;
import com.bradetec.security.pass.mf.IEventGroupsModified;
import com.bradetec.security.pass.mf.IEventUsersAdded;
import com.bradetec.security.pass.mf.IEventUsersDeleted;
import com.bradetec.security.pass.mf.IEventUsersModified;
import com.bradetec.security.pass.mf.IGroup;
import com.bradetec.security.pass.mf.IManagement;
import com.bradetec.security.pass.mf.INotificationListener;
import com.bradetec.security.pass.mf.InvalidConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class FileManagement implements IManagement
{
    public static final String FILE = "FILE";

    private static final long WATCH_INTERVAL = 1000;

    private File m_file;
    private boolean m_connected;
    private INotificationListener m_listener;
    private Thread m_watcher;

    public synchronized void connect(HashMap connectionProperties) throws ConnectionException
    {
        String name = connectionProperties == null ? null : (String) connectionProperties.get(FILE);
        if (name == null)
            throw new InvalidConfigurationException("The connection parameter " + FILE + " is missing.");
        m_file = new File(name);
        Properties content = load();
        m_connected = true;
        startWatcher(content);
    }

    public synchronized void disconnect()
    {
        m_connected = false;
        m_watcher = null;
    }

    public IGroup getGroup(String name) throws ConnectionException
    {
        IGroup[] groups = getGroups();
        for (int i = 0; i < groups.length; i++)
            if (groups[i].getName().equals(name))
                return groups[i];
        return null;
    }

    public IGroup[] getGroups() throws ConnectionException
    {
        return groups(read(), null);
    }

    public IPasswordUser getUser(String name) throws ConnectionException
    {
        return user(read(), name);
    }

    public IPasswordUser[] getUsers() throws ConnectionException
    {
        return users(read(), null);
    }

    /**
     * The watcher starts at connect.
     */
    public synchronized boolean setNotificationListener(INotificationListener listener)
    {
        m_listener = listener;
        return true;
    }

    public synchronized void deleteNotificationListener()
    {
        m_listener = null;
        m_watcher = null;
    }

    private Properties read() throws ConnectionException
    {
        if (!m_connected)
            throw new ConnectionException("Not connected.");
        return load();
    }

    private Properties load() throws ConnectionException
    {
        Properties content = new Properties();
        try
        {
            FileInputStream in = new FileInputStream(m_file);
            try
            {
                content.load(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            throw new ConnectionException("Cannot read " + m_file + ": " + e);
        }
        return content;
    }

    private synchronized void startWatcher(final Properties first)
    {
        if (m_listener == null || m_watcher != null)
            return;
        m_watcher = new Thread("FileManagement Watcher - " + m_file)
        {
            public void run()
            {
                Properties last = first;
                while (isWatching(this))
                {
                    try
                    {
                        Thread.sleep(WATCH_INTERVAL);
                        Properties now = read();
                        if (!now.equals(last))
                            report(last, now);
                        last = now;
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                    catch (ConnectionException e)
                    {
                        synchronized (FileManagement.this)
                        {
                            m_connected = false;
                            m_watcher = null;
                        }
                        fire(IEventDisconnected.class, null);
                        return;
                    }
                }
            }
        };
        m_watcher.setDaemon(true);
        m_watcher.start();
    }

    private synchronized boolean isWatching(Thread watcher)
    {
        return m_watcher == watcher;
    }

    private void report(Properties last, Properties now)
    {
        ArrayList[] users = compare(last, now, "user.");
        ArrayList[] groups = compare(last, now, "group.");
        if (!users[0].isEmpty())
            fire(IEventUsersAdded.class, users(now, users[0]));
        if (!users[1].isEmpty())
            fire(IEventUsersModified.class, users(now, users[1]));
        if (!users[2].isEmpty())
            fire(IEventUsersDeleted.class, users[2].toArray(new String[0]));
        if (!groups[0].isEmpty())
            fire(IEventGroupsAdded.class, groups(now, groups[0]));
        if (!groups[1].isEmpty())
            fire(IEventGroupsModified.class, groups(now, groups[1]));
        if (!groups[2].isEmpty())
            fire(IEventGroupsDeleted.class, groups[2].toArray(new String[0]));
    }

    /**
     * The names with the prefix that were added, modified and deleted, in that order.
     */
    private static ArrayList[] compare(Properties last, Properties now, String prefix)
    {
        ArrayList[] result = { new ArrayList(), new ArrayList(), new ArrayList() };
        for (Iterator i = now.keySet().iterator(); i.hasNext();)
        {
            String key = (String) i.next();
            if (key.startsWith(prefix) && !last.containsKey(key))
                result[0].add(key.substring(prefix.length()));
            else if (key.startsWith(prefix) && !last.get(key).equals(now.get(key)))
                result[1].add(key.substring(prefix.length()));
        }
        for (Iterator i = last.keySet().iterator(); i.hasNext();)
        {
            String key = (String) i.next();
            if (key.startsWith(prefix) && !now.containsKey(key))
                result[2].add(key.substring(prefix.length()));
        }
        return result;
    }

    /**
     * Each event is a proxy of its interface whose getter returns the data.
     */
    private void fire(final Class type, final Object data)
    {
        INotificationListener listener = m_listener;
        if (listener == null)
            return;
        IEvent event = (IEvent) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler()
        {
            public Object invoke(Object proxy, Method method, Object[] args)
            {
                return data;
            }
        });
        listener.onEvent(event);
    }

    private static IPasswordUser[] users(Properties content, ArrayList names)
    {
        ArrayList result = new ArrayList();
        for (Iterator i = content.keySet().iterator(); i.hasNext();)
        {
            String key = (String) i.next();
            if (key.startsWith("user.") && (names == null || names.contains(key.substring(5))))
                result.add(user(content, key.substring(5)));
        }
        return (IPasswordUser[]) result.toArray(new IPasswordUser[0]);
    }

    private static IGroup[] groups(Properties content, ArrayList names)
    {
        ArrayList result = new ArrayList();
        for (Iterator i = content.keySet().iterator(); i.hasNext();)
        {
            String key = (String) i.next();
            if (key.startsWith("group.") && (names == null || names.contains(key.substring(6))))
            {
                final String name = key.substring(6);
                String[] members = content.getProperty(key).split(",");
                final ArrayList users = new ArrayList();
                for (int j = 0; j < members.length; j++)
                {
                    IPasswordUser user = user(content, members[j].trim());
                    if (user != null)
                        users.add(user);
                }
                result.add(new IGroup()
                {
                    public String getName()
                    {
                        return name;
                    }

                    public IPasswordUser[] getGroupUsers()
                    {
                        return (IPasswordUser[]) users.toArray(new IPasswordUser[0]);
                    }
                });
            }
        }
        return (IGroup[]) result.toArray(new IGroup[0]);
    }

    private static IPasswordUser user(Properties content, final String name)
    {
        final String password = content.getProperty("user." + name);
        if (password == null)
            return null;
        return new IPasswordUser()
        {
            public String getName()
            {
                return name;
            }

            public byte[] getPassword()
            {
                return password.getBytes();
            }
        };
    }
}
