package com.bradetec.mx.util;

/**
 * A thread, started by its constructor, that runs a ServiceMaintenance task once every period
 * (the first run after one period) until it is closed. It keeps track of whether the service is
 * accessible: a run that returns an exception makes it inaccessible, a run that returns null
 * makes it accessible, and each change of state is passed to the task's onAccessibilityChange.
 */
public class ServiceMaintainer extends Thread
{
    private ServiceMaintenance m_task;
    private long               m_period;
    private String             m_arg;
    private boolean            m_accessible;
    private volatile boolean   m_closed = false;

    public ServiceMaintainer(String name, ServiceMaintenance task, long period, boolean initiallyAccessible)
    {
        this(name, task, period, initiallyAccessible, null);
    }

    /**
     * The task's doMaintenance(arg) is called with the given argument.
     */
    public ServiceMaintainer(ServiceMaintenance task, long period, boolean initiallyAccessible, String arg)
    {
        this("Service Maintainer - " + arg, task, period, initiallyAccessible, arg);
    }

    private ServiceMaintainer(String name, ServiceMaintenance task, long period, boolean initiallyAccessible, String arg)
    {
        super(name);
        m_task = task;
        m_period = period;
        m_accessible = initiallyAccessible;
        m_arg = arg;
        setDaemon(true);
        start();
    }

    public void run()
    {
        while (!m_closed)
        {
            try
            {
                Thread.sleep(m_period);
            }
            catch (InterruptedException e)
            {
                continue;
            }
            if (m_closed)
                break;

            Exception e = m_arg == null ? m_task.doMaintenance() : m_task.doMaintenance(m_arg);
            if (!m_closed)
                setAccessibility(e == null);
        }
    }

    public synchronized boolean isAccessible()
    {
        return m_accessible;
    }

    /**
     * Records the state and tells the task when it changed. Returns the state held before.
     */
    public boolean setAccessibility(boolean accessible)
    {
        boolean previous;
        synchronized (this)
        {
            previous = m_accessible;
            m_accessible = accessible;
        }
        if (previous != accessible)
            m_task.onAccessibilityChange(accessible);
        return previous;
    }

    /**
     * Stops the thread; a run in progress finishes first.
     */
    public void close()
    {
        m_closed = true;
        interrupt();
    }
}
