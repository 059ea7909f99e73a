package com.bradetec.mf.framework.daemon;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.runtime.IChildContainerState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.ContainerIdentity;
import com.bradetec.mf.common.runtime.impl.ContainerState;
import com.bradetec.mf.common.util.Container;
import com.bradetec.mf.framework.IFrameworkComponentContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * One child container of an activation daemon: an OS process running the launcher
 * com.bradetec.mf.Agent, with a boot file written from the child's container configuration. The
 * child's stdout and stderr go to the daemon's log under trace bits 32 and 64, its command line
 * under bit 16. The child is online once its AGENT answers a ping.
 * <p>
 * Activation settings (the child's entry in the daemon's CONTAINERS):
 * AUTO_START (Boolean) launches it when the daemon starts; RESTART_ON_FAILURE (Boolean) lets the
 * scheduler relaunch it after its process has died.
 */
final class ChildContainer
{
    private static final String AUTO_START_ATTR = "AUTO_START";
    private static final String RESTART_ON_FAILURE_ATTR = "RESTART_ON_FAILURE";

    private static final String LAUNCHER_CLASSNAME = "com.bradetec.mf.Agent";
    // the root tag of the boot file, as in the example boot files
    private static final String BOOT_ROOT_NAME = "Element";
    private static final String[] PING_SIGNATURE = { String.class.getName() };
    private static final long PING_INTERVAL = 1000;
    private static final long PING_TIMEOUT = 5000;

    private ActivationDaemon m_daemon;
    private IFrameworkComponentContext m_context;
    private String m_configID;
    private IAttributeSet m_activationSettings;
    private CanonicalName m_agentName;
    private ChildContainerState m_containerState;

    private Process m_process;
    private File m_bootFile;
    // set when the daemon itself stops the running process
    private boolean m_isStopping;
    // set by the deactivate operation: no relaunch by schedule until activated again
    private boolean m_isDeactivated;
    // set when the process died without being stopped
    private boolean m_hasFailed;
    // set by close
    private boolean m_isClosed;

    ChildContainer(ActivationDaemon daemon, IFrameworkComponentContext context, String childConfigID, IAttributeSet activationSettings)
    {
        m_daemon = daemon;
        m_context = context;
        m_configID = childConfigID;
        m_activationSettings = activationSettings;
        // the identity is read from the configuration, so it is known before the first launch
        IElement config = context.getConfiguration(childConfigID, false);
        ContainerIdentity identity = new ContainerIdentity(config);
        m_agentName = new CanonicalName(identity.getDomainName(), identity.getContainerName(), "AGENT");
        m_containerState = new ChildContainerState(m_agentName, config);
    }

    IChildContainerState getContainerState()
    {
        return m_containerState;
    }

    synchronized void setActivationSettings(IAttributeSet activationSettings)
    {
        m_activationSettings = activationSettings;
    }

    synchronized boolean isAutoStart()
    {
        return getSetting(AUTO_START_ATTR);
    }

    /**
     * True when the scheduler must relaunch the child.
     */
    synchronized boolean isDue()
    {
        return m_hasFailed && m_process == null && !m_isDeactivated && !m_isClosed && getSetting(RESTART_ON_FAILURE_ATTR);
    }

    /**
     * @param scheduled true for auto-start, launch and the scheduler, which leave a deactivated
     *                  child alone; false for the activate operation
     */
    synchronized void activate(boolean scheduled)
    {
        if (scheduled && m_isDeactivated)
            return;
        m_isClosed = false;
        m_isDeactivated = false;
        m_hasFailed = false;
        if (m_process == null)
            launch();
    }

    /**
     * @param mode 2 also keeps the scheduler from relaunching the child
     */
    synchronized void deactivate(short mode)
    {
        if (mode == 2)
            m_isDeactivated = true;
        m_hasFailed = false;
        stopProcess();
    }

    /**
     * The daemon stops or no longer has the child: the process is shut down, no notification
     * follows and the scheduler leaves the child alone until it is activated again.
     */
    synchronized void close()
    {
        m_isClosed = true;
        stopProcess();
    }

    private boolean getSetting(String name)
    {
        return m_activationSettings != null && Boolean.TRUE.equals(m_activationSettings.getAttribute(name));
    }

    private void stopProcess()
    {
        if (m_process == null)
            return;
        m_isStopping = true;
        // the child's shutdown hook shuts the container down
        m_process.destroy();
    }

    private void launch()
    {
        String containerName = m_containerState.getRuntimeIdentity().getCanonicalName();
        try
        {
            IElement config = m_context.getConfiguration(m_configID, false);
            m_bootFile = File.createTempFile(m_containerState.getRuntimeIdentity().getContainerName() + "-", ".xml");
            FileWriter writer = new FileWriter(m_bootFile);
            writer.write(Container.exportContainerBootConfiguration(config, BOOT_ROOT_NAME));
            writer.close();

            String[] command = new String[] { System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                                              "-cp", System.getProperty("java.class.path"), LAUNCHER_CLASSNAME, m_bootFile.getPath() };
            if ((m_daemon.m_traceMask & ActivationDaemon.TRACE_CHILDPROCESS_EXEC) > 0)
            {
                StringBuffer line = new StringBuffer("Launching child container " + containerName + ":");
                for (int i = 0; i < command.length; i++)
                    line.append(' ').append(command[i]);
                m_context.logMessage(line.toString(), 7);
            }

            m_isStopping = false;
            m_process = Runtime.getRuntime().exec(command);
            m_containerState.setState((short) 2);
            m_containerState.setTimestamp(System.currentTimeMillis());

            pipe(m_process.getInputStream(), ActivationDaemon.TRACE_CHILDPROCESS_STDOUT, containerName + " stdout");
            pipe(m_process.getErrorStream(), ActivationDaemon.TRACE_CHILDPROCESS_STDERR, containerName + " stderr");
            supervise(m_process, containerName);
        }
        catch (Exception e)
        {
            m_context.logMessage("Failed to launch child container " + containerName, e, 1);
            m_hasFailed = true;
            m_process = null;
        }
    }

    /**
     * Every line is read, so the child never blocks on a full pipe; it is logged only while the
     * trace bit is set.
     */
    private void pipe(final InputStream in, final int traceBit, final String name)
    {
        Thread pipe = new Thread(name)
        {
            public void run()
            {
                try
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        if ((m_daemon.m_traceMask & traceBit) > 0)
                            m_context.logMessage("[" + name + "] " + line, 7);
                    }
                }
                catch (Exception e)
                {
                    // the process has ended
                }
            }
        };
        pipe.setDaemon(true);
        pipe.start();
    }

    /**
     * Pings the child's AGENT until it answers, then waits for the process to end.
     */
    private void supervise(final Process process, final String containerName)
    {
        Thread supervisor = new Thread(containerName + " - Supervisor")
        {
            public void run()
            {
                try
                {
                    while (process.isAlive())
                    {
                        try
                        {
                            m_context.invoke(m_agentName.getCanonicalName(), "ping", new Object[] { containerName }, PING_SIGNATURE, true, PING_TIMEOUT);
                            processOnline(process);
                            break;
                        }
                        catch (Exception e)
                        {
                            Thread.sleep(PING_INTERVAL);
                        }
                    }
                    processEnded(process, process.waitFor());
                }
                catch (InterruptedException e)
                {
                }
            }
        };
        supervisor.setDaemon(true);
        supervisor.start();
    }

    private synchronized void processOnline(Process process)
    {
        if (m_process != process || !process.isAlive())
            return;
        // read once at boot
        m_bootFile.delete();
        m_containerState.setState((short) 3);
        m_containerState.setTimestamp(System.currentTimeMillis());
        sendNotification(ActivationDaemon.ACTIVATE_NOTIFICATION_TYPE, 3, "Child container " + m_containerState.getRuntimeIdentity().getCanonicalName() + " is online.");
    }

    private synchronized void processEnded(Process process, int exitCode)
    {
        if (m_process != process)
            return;
        m_process = null;
        m_bootFile.delete();
        m_containerState.setState((short) 1);
        m_containerState.setTimestamp(System.currentTimeMillis());
        String containerName = m_containerState.getRuntimeIdentity().getCanonicalName();
        if (m_isClosed)
            return;
        if (m_isStopping)
        {
            sendNotification(ActivationDaemon.DEACTIVATE_NOTIFICATION_TYPE, 3, "Child container " + containerName + " is shut down.");
        }
        else
        {
            m_hasFailed = true;
            sendNotification(ActivationDaemon.FAILURE_NOTIFICATION_TYPE, 2, "Child container " + containerName + " died with exit code " + exitCode + ".");
        }
    }

    private void sendNotification(String type, int level, String text)
    {
        INotification notification = m_context.createNotification((short) 0, INotification.SUBCATEGORY_TEXT[0], type, level);
        notification.setAttribute("Container", m_containerState.getRuntimeIdentity().getCanonicalName());
        m_context.sendNotification(notification);
        m_context.logMessage(text, level);
    }

    /**
     * A child container's state, offline until its process is launched.
     */
    private static final class ChildContainerState extends ContainerState implements IChildContainerState
    {
        private static final long serialVersionUID = 1L;

        ChildContainerState(CanonicalName containerName, IElement config)
        {
            super(containerName, config.getIdentity());
            setState((short) 1);
        }
    }
}
