/*
 * Re-emits each received notification through a framework component context, doing the work later
 * as a scheduled task rather than on the caller's thread. The constructor takes the task scheduler
 * from the context's container once. Each task optionally logs a trace, then calls
 * forwardNotification, which keeps the notification's original source. Failures inside a task are
 * logged with their exception instead of being thrown back to whoever delivered the notification.
 */
package com.bradetec.mf.framework;

import com.bradetec.mf.common.runtime.INotification;

public final class NotificationForwarder implements INotificationHandler
{
    private IFrameworkComponentContext              m_context;
    private ITaskScheduler                          m_taskScheduler;
    private boolean                                 m_debug = false; 
    
    public NotificationForwarder(IFrameworkComponentContext context) 
    {
        m_context       = context;
        // The context must already return its container here, because the scheduler is fetched
        // only once, at construction.
        m_taskScheduler = m_context.getContainer().getTaskScheduler(); 
    }    

    /**
     * The notification is final so the anonymous task can capture it; the method returns as soon
     * as the task is handed to the scheduler.
     */
    public void handleNotification(final INotification notification) 
    {  
        Runnable task = new Runnable()
        {
            public void run()
            {
                try 
                {
                    // The flag is read when the task runs, not when it is scheduled, so setDebug
                    // affects tasks already waiting.
                    if (m_debug)
                    {
                        StringBuffer traceBuffer = new StringBuffer();
                        traceBuffer.append("Forwarding notification [");
                        traceBuffer.append(notification.getType());
                        traceBuffer.append("] received from ");                
                        traceBuffer.append(notification.getSourceIdentity().getCanonicalName());
                        m_context.logMessage(traceBuffer.toString(), 7);
                    }

                    m_context.forwardNotification(notification);  
                }
                catch (Exception e) 
                {
                    StringBuffer traceBuffer = new StringBuffer();
                    traceBuffer.append("Failed to forward notification: ");
                    traceBuffer.append(notification.getType());
                    traceBuffer.append(" [source=");
                    traceBuffer.append(notification.getSourceIdentity().getCanonicalName());
                    traceBuffer.append("], trace follows...");
                    m_context.logMessage(traceBuffer.toString(),e, 2);
                }
            }
        };
        
        // Forwarding happens only when the scheduler runs this task.
        m_taskScheduler.scheduleTask(task,false);
    }
    
    public void setDebug(boolean value)
    {
        m_debug = value;
    }
}
