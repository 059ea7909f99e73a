package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.info.IManagementInfo;
import com.bradetec.mf.common.info.InfoFactory;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IMessageLogger;
import com.bradetec.mf.framework.container.AbstractContainer;
import com.bradetec.mf.framework.container.TaskScheduler;
import com.bradetec.mx.util.CLI;
import com.bradetec.mx.util.IEmptyArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * The AGENT framework component. Every container loads it first, from the container's own
 * configuration element. It sets up the container's logging (console and file), runs the console
 * when COMMAND_LINE is set, sends the container's system notifications (startup, shutdown,
 * component load and unload) to the agent manager, and carries out the management requests made
 * on the container: shutdown, component start/stop/reload/clearError, state and ping. It also
 * receives the configuration changes the Directory Service pushes to the container.
 */
public final class Agent extends AbstractFrameworkComponent
{
    /**
     * Size in bytes at which the log file is moved aside (to <log file>.old) and a new one begun.
     */
    public static final Long DEFAULT_LOG_FILE_SIZE_THRESHOLD = new Long(1000000);

    /**
     * The console as it was before redirectOutput.
     */
    public static PrintStream m_stdout = System.out;
    private static PrintStream m_stderr = System.err;

    // the agent that stray output (System.out and System.err) is logged through, once it exists
    private static Agent m_instance;

    // types of the system notifications
    public static final String STARTUP_NOTIFICATION_TYPE = "Startup";
    public static final String SHUTDOWN_NOTIFICATION_TYPE = "Shutdown";
    public static final String LOAD_NOTIFICATION_TYPE = "Load";
    public static final String UNLOAD_NOTIFICATION_TYPE = "Unload";

    private static final String PING_MESSAGE = "PING";

    private boolean m_commandLine = false;
    private boolean m_logToConsole = true;
    private boolean m_logToFile = true;
    private String m_logFile;
    private Long m_logFileSizeThreshold = DEFAULT_LOG_FILE_SIZE_THRESHOLD;
    private FileOutputStream m_logFileStream;
    private long m_logFileSize;
    private Thread m_console;

    private static final IManagementInfo[] MANAGEMENT_INFO;

    static
    {
        ArrayList infos = new ArrayList();
        try
        {
            infos.add(InfoFactory.createOperationInfo("Performs an orderly shutdown of the container.",
                Agent.class.getMethod("shutdown", new Class[0])));
            infos.add(InfoFactory.createOperationInfo("Gets the state of the container and of each of its components.",
                Agent.class.getMethod("getContainerState", new Class[0])));
            infos.add(InfoFactory.createOperationInfo("Echoes the given message; used to check that the container is accessible.",
                Agent.class.getMethod("ping", new Class[] { String.class })));
        }
        catch (NoSuchMethodException e)
        {
            throw new Error(e.toString());
        }
        infos.add(InfoFactory.createNotificationInfo((short)0, INotification.SUBCATEGORY_TEXT[0], STARTUP_NOTIFICATION_TYPE, "Container startup complete."));
        infos.add(InfoFactory.createNotificationInfo((short)0, INotification.SUBCATEGORY_TEXT[0], SHUTDOWN_NOTIFICATION_TYPE, "Container shutdown initiated."));
        infos.add(InfoFactory.createNotificationInfo((short)0, INotification.SUBCATEGORY_TEXT[0], LOAD_NOTIFICATION_TYPE, "Component loaded."));
        infos.add(InfoFactory.createNotificationInfo((short)0, INotification.SUBCATEGORY_TEXT[0], UNLOAD_NOTIFICATION_TYPE, "Component unloaded."));
        MANAGEMENT_INFO = (IManagementInfo[])infos.toArray(new IManagementInfo[0]);
    }

    //
    // console output
    //

    /**
     * Keeps the console in m_stdout and sends System.out and System.err to the agent's log
     * outputs (the console while logging to it, and the log file), so that stray output neither
     * breaks the console prompt nor misses the log file. Until an agent has started logging, the
     * output goes to the console.
     */
    public static void redirectOutput()
    {
        m_stdout = System.out;
        m_stderr = System.err;
        PrintStream redirected = new PrintStream(new OutputStream()
        {
            public void write(int b) throws IOException
            {
                write(new byte[] { (byte)b }, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException
            {
                Agent agent = m_instance;
                if (agent == null)
                    m_stdout.write(b, off, len);
                else
                    agent.writeOutput(b, off, len);
            }

            public void flush()
            {
                m_stdout.flush();
            }
        }, true);
        System.setOut(redirected);
        System.setErr(redirected);
    }

    /**
     * Gives System.out and System.err back to the console.
     */
    public static void setStdout()
    {
        System.setOut(m_stdout);
        System.setErr(m_stderr);
    }

    // to the console while logging to it, and to the log file
    private synchronized void writeOutput(byte[] b, int off, int len)
    {
        if (m_logToConsole)
        {
            m_stdout.write(b, off, len);
            m_stdout.flush();
        }
        if (m_logFileStream == null)
            return;
        try
        {
            writeToFile(b, off, len);
        }
        catch (IOException e)
        {
            m_stdout.println("Failed to write to the log file " + getLogFile() + ": " + e.getMessage());
            closeLogFile();
        }
    }

    //
    // IComponent
    //

    public void init(IComponentContext context)
    {
        super.init(context);

        IAttributeSet attrs = context.getConfiguration(true).getAttributes();
        Boolean b = (Boolean)attrs.getAttribute("COMMAND_LINE");
        m_commandLine = b != null && b.booleanValue();
        b = (Boolean)attrs.getAttribute("LOG_TO_CONSOLE");
        m_logToConsole = b == null || b.booleanValue();
        b = (Boolean)attrs.getAttribute("LOG_TO_FILE");
        m_logToFile = b == null || b.booleanValue();
        m_logFile = (String)attrs.getAttribute("LOG_FILE");
        Long threshold = (Long)attrs.getAttribute("LOG_FILE_SIZE_THRESHOLD");
        if (threshold != null)
            m_logFileSizeThreshold = threshold.longValue() == 0 ? null : threshold;
        setTraceMask(getTraceMask()); // hands the mask set at load on to the connector

        openLogFile();
        m_container.addMessageLogger(new IMessageLogger()
        {
            public void logMessage(String message)
            {
                byte[] bytes = (message + AbstractContainer.NEWLINE).getBytes();
                writeOutput(bytes, 0, bytes.length);
            }
        });
        m_instance = this;
        m_container.beginLogging();

        // without the registrar the scheduler's dispatcher cannot count waits for a full pool
        TaskScheduler scheduler = (TaskScheduler)m_container.getTaskScheduler();
        scheduler.initMetrics(m_context.initMetricsManagement(TaskScheduler.getMetricsInfo()));
    }

    public synchronized void start()
    {
        if (m_commandLine)
            startConsole();
        super.start();
    }

    /**
     * The agent stops only when its container closes, so it sends no stop notification (its
     * delegate does not advertise one).
     */
    public synchronized void stop()
    {
        m_state = 1;
    }

    public void destroy()
    {
        m_instance = null;
        super.destroy();
    }

    public IManagementInfo[] getManagementInfo()
    {
        return MANAGEMENT_INFO;
    }

    /**
     * The container's connector traces by the agent's mask too: 0x10 requests and replies (0x1
     * adds their details), 0x20 communications failures.
     */
    public void setTraceMask(Integer traceMask)
    {
        super.setTraceMask(traceMask);
        if (m_container != null) // null while the container loads the agent, until init
            m_container.getConnectorServer().setTraceMask(m_traceMask);
    }

    public void enableMetrics(IMetricIdentity[] ids)
    {
        ((TaskScheduler)m_container.getTaskScheduler()).enableMetrics(ids);
    }

    public void disableMetrics(IMetricIdentity[] ids)
    {
        ((TaskScheduler)m_container.getTaskScheduler()).disableMetrics(ids);
    }

    //
    // logging
    //

    // moves the file aside once it has reached the threshold
    private void writeToFile(byte[] b, int off, int len) throws IOException
    {
        if (m_logFileSizeThreshold != null && m_logFileSize > 0 && m_logFileSize + len > m_logFileSizeThreshold.longValue())
        {
            closeLogFile();
            File file = new File(getLogFile());
            File old = new File(getLogFile() + ".old");
            old.delete();
            file.renameTo(old);
            openLogFile();
            if (m_logFileStream == null)
                return;
        }
        m_logFileStream.write(b, off, len);
        m_logFileStream.flush();
        m_logFileSize += len;
    }

    private synchronized void openLogFile()
    {
        if (!m_logToFile || m_logFileStream != null)
            return;
        File file = new File(getLogFile());
        try
        {
            m_logFileStream = new FileOutputStream(file, true);
            m_logFileSize = file.length();
        }
        catch (IOException e)
        {
            m_stdout.println("Failed to open the log file " + file.getPath() + ": " + e.getMessage());
        }
    }

    private synchronized void closeLogFile()
    {
        if (m_logFileStream == null)
            return;
        try
        {
            m_logFileStream.close();
        }
        catch (IOException e)
        {
        }
        m_logFileStream = null;
    }

    /**
     * LOG_FILE, or "<domain>.<container>.log" in the working directory.
     */
    private String getLogFile()
    {
        if (m_logFile != null)
            return m_logFile;
        return m_container.getContainerIdentity().getCanonicalName() + ".log";
    }

    public synchronized void setLogFile(String logFile)
    {
        closeLogFile();
        m_logFile = logFile;
        openLogFile();
    }

    public synchronized void setLogToFile(boolean logToFile)
    {
        m_logToFile = logToFile;
        if (logToFile)
            openLogFile();
        else
            closeLogFile();
    }

    public void setLogFileSizeThreshold(Long threshold)
    {
        m_logFileSizeThreshold = threshold;
    }

    public void setLogToConsole(boolean logToConsole)
    {
        m_logToConsole = logToConsole;
    }

    public boolean getLogToConsole()
    {
        return m_logToConsole;
    }

    //
    // console
    //

    public void setCommandLine(boolean commandLine)
    {
        m_commandLine = commandLine;
        if (commandLine && m_state == 3)
            startConsole();
    }

    public boolean getCommandLine()
    {
        return m_commandLine;
    }

    /**
     * The console reads commands once the container has booted, so its prompt does not mix with
     * the boot messages.
     */
    private synchronized void startConsole()
    {
        if (m_console != null)
            return;
        try
        {
            AgentCLI.init(this);
        }
        catch (NoSuchMethodException e)
        {
            m_context.logMessage("Failed to start the console, trace follows...", e, 1);
            return;
        }
        m_console = new Thread("Console")
        {
            public void run()
            {
                synchronized (m_container)
                {
                    while (!m_container.isBooted() && !m_container.isClosing())
                    {
                        try
                        {
                            m_container.wait();
                        }
                        catch (InterruptedException e)
                        {
                            return;
                        }
                    }
                }
                if (!m_container.isClosing())
                    CLI.run(System.in, m_stdout);
            }
        };
        m_console.setDaemon(true);
        m_console.start();
    }

    public void crAfterPrompt()
    {
        if (m_console != null)
            CLI.crAfterPrompt();
    }

    public void redoCLIPrompt()
    {
        if (m_console != null)
            CLI.redoPrompt();
    }

    public String getContainerName()
    {
        return m_container.getContainerIdentity().getContainerName();
    }

    //
    // system notifications
    //

    public void sendStartupNotification()
    {
        m_context.sendNotification(createSystemNotification(STARTUP_NOTIFICATION_TYPE));
    }

    public void sendShutdownNotification()
    {
        m_context.sendNotification(createSystemNotification(SHUTDOWN_NOTIFICATION_TYPE));
    }

    public void sendComponentLoadNotification(String id, String configId, String lastError, Integer level)
    {
        INotification notification = createSystemNotification(LOAD_NOTIFICATION_TYPE);
        notification.setAttribute("ID", id);
        notification.setAttribute("ConfigID", configId);
        notification.setAttribute("ComponentLastError", lastError);
        notification.setAttribute("ComponentLastErrorLevel", level);
        m_context.sendNotification(notification);
    }

    public void sendComponentUnloadNotification(String id)
    {
        INotification notification = createSystemNotification(UNLOAD_NOTIFICATION_TYPE);
        notification.setAttribute("ID", id);
        m_context.sendNotification(notification);
    }

    private INotification createSystemNotification(String type)
    {
        return m_context.createNotification((short)0, INotification.SUBCATEGORY_TEXT[0], type, 3);
    }

    //
    // container management
    //

    public void shutdown()
    {
        shutdown(0);
    }

    /**
     * The shutdown runs on a thread of its own, so a caller on a connection or request thread is
     * not held while the container closes the connection it came in on.
     */
    public void shutdown(final int exitCode)
    {
        m_context.logMessage("Shutdown initiated", 3);
        new Thread("Shutdown")
        {
            public void run()
            {
                m_container.internalShutdown(exitCode);
            }
        }.start();
    }

    public void startComponent(String id) throws Exception
    {
        invokeOnComponent(id, "start");
    }

    public void stopComponent(String id) throws Exception
    {
        invokeOnComponent(id, "stop");
    }

    public void reloadComponent(String id) throws Exception
    {
        invokeOnComponent(id, "reload");
    }

    public void clearError(String id) throws Exception
    {
        invokeOnComponent(id, "clearError");
    }

    // through the component's delegate, as a management request would
    private void invokeOnComponent(String id, String operation) throws Exception
    {
        CanonicalName name = new CanonicalName(m_container.getContainerIdentity().getDomainName(), getContainerName(), id);
        m_container.invokeLocalOperation(name.getCanonicalName(), operation, IEmptyArray.EMPTY_OBJECT_ARRAY, IEmptyArray.EMPTY_STRING_ARRAY);
    }

    public IContainerState getContainerState() throws Exception
    {
        return m_container.getContainerState();
    }

    public Object[] getAttributeValues(String canonicalName, String[] names) throws Exception
    {
        return m_frameworkContext.getAttributeValues(canonicalName, names);
    }

    /**
     * Pings the AGENT of another container of the domain and tells whether it answered.
     */
    public String remotePing(String containerName)
    {
        try
        {
            String reply = m_container.remotePing(containerName, PING_MESSAGE);
            if (PING_MESSAGE.equals(reply))
                return "Container " + containerName + " is accessible.";
            return "Container " + containerName + " gave an unexpected reply: " + reply;
        }
        catch (Exception e)
        {
            return "Container " + containerName + " is not accessible: " + e.toString();
        }
    }

    /**
     * Echoes the message.
     */
    public String ping(String message)
    {
        return message;
    }

    /**
     * A configuration change pushed by the Directory Service.
     */
    public void receiveChangedElement(IBasicElement element)
    {
        m_container.reportChangedElement(element);
    }

    public void receiveChangedElements(IDirElement[] elements)
    {
        m_container.reportChangedElements(elements);
    }
}
