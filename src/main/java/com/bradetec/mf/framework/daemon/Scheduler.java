package com.bradetec.mf.framework.daemon;

import com.bradetec.mf.framework.IFrameworkComponentContext;

import java.util.Hashtable;

/**
 * Relaunches the daemon's child containers as their activation settings say. It looks at every
 * child each SCHEDULE_INTERVAL ms, and at once when the daemon wakes it (notifyScheduler). The
 * daemon interrupts it on stop.
 */
final class Scheduler extends Thread
{
    private static final long SCHEDULE_INTERVAL = 5000;

    private Hashtable m_childContainers;

    Scheduler(IFrameworkComponentContext context, Hashtable childContainers)
    {
        super(context.getComponentName().getComponentName() + " - Scheduler");
        setDaemon(true);
        m_childContainers = childContainers;
    }

    public void run()
    {
        try
        {
            while (!isInterrupted())
            {
                synchronized (this)
                {
                    wait(SCHEDULE_INTERVAL);
                }
                // The daemon changes the map on other threads, so a snapshot is walked.
                Object[] children = m_childContainers.values().toArray();
                for (int childIndex = 0; childIndex < children.length; childIndex++)
                {
                    ChildContainer child = (ChildContainer) children[childIndex];
                    if (child.isDue())
                        child.activate(true);
                }
            }
        }
        catch (InterruptedException e)
        {
            // the daemon is stopping
        }
    }
}
