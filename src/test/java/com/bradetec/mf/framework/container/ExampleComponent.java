/*
 * Implements IComponent for the container tests. init keeps the context and reads MESSAGE, start
 * marks the component running and logs the message, and handleElementChange rereads and logs it;
 * ContainerJobsTest waits for these lines in the container output. Every later call uses the
 * context kept by init, so init must run before start, handleElementChange and echo.
 * getManagementInfo declares the Message attribute, the echo operation and its notification.
 */
package com.bradetec.mf.framework.container;

import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.info.IManagementInfo;
import com.bradetec.mf.common.info.InfoFactory;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.INotification;

/**
 * A plain (non-framework) component for the container tests: its configuration element holds a
 * String MESSAGE, which it logs when it starts and again whenever the element changes in the
 * DS. It has a writable attribute Message and an operation echo(String) that sends an
 * "application.log.Echo" notification carrying the text.
 */
public class ExampleComponent implements IComponent
{
    private IComponentContext m_context;
    /**
     * State as a short: 1 after construction and stop, 3 after start; it indexes
     * IComponentState.STATE_TEXT in getStateString and decides what getUptime returns.
     */
    private short m_state = 1;
    private long m_startTime;
    private Integer m_traceMask = new Integer(0);
    private String m_message;

    public void init(IComponentContext context)
    {
        m_context = context;
        // The cast requires MESSAGE, when present, to be a String.
        m_message = (String)context.getConfiguration(true).getAttributes().getAttribute("MESSAGE");
    }

    public void start()
    {
        m_state = 3;
        m_startTime = System.currentTimeMillis();
        m_context.logMessage("Started, MESSAGE=" + m_message, 3);
    }

    public void stop()
    {
        m_state = 1;
    }

    public void destroy()
    {
    }

    public void handleElementChange(IElementChange change)
    {
        // Rereads the whole configuration rather than using the change, so any change to the
        // element reloads MESSAGE and replaces a value set through setMessage.
        m_message = (String)m_context.getConfiguration(true).getAttributes().getAttribute("MESSAGE");
        m_context.logMessage("Configuration changed, MESSAGE=" + m_message, 3);
    }

    public String echo(String text)
    {
        // The category 1 and the subcategory SUBCATEGORY_TEXT[1] match what getManagementInfo
        // declares; with the type Echo, ContainerJobsTest receives it as application.log.Echo.
        INotification notification = m_context.createNotification((short)1, INotification.SUBCATEGORY_TEXT[1], "Echo", 3);
        notification.setAttribute("Text", text);
        m_context.sendNotification(notification);
        return text;
    }

    public String getMessage() { return m_message; }
    public void setMessage(String message) { m_message = message; }
    public Short getState() { return new Short(m_state); }
    public String getStateString() { return IComponentState.STATE_TEXT[m_state]; }
    /**
     * Time since start while the state is 3, and 0 otherwise; for a start at 1000 ms and a read at
     * 4000 ms it returns 3000.
     */
    public Long getUptime() { return new Long(m_state == 3 ? System.currentTimeMillis() - m_startTime : 0); }
    public Integer getTraceMask() { return m_traceMask; }
    public void setTraceMask(Integer traceMask) { m_traceMask = traceMask; }
    public String[] getInstanceMetricNames(IMetricIdentity id) { return null; }
    public void enableMetrics(IMetricIdentity[] ids) { }
    public void disableMetrics(IMetricIdentity[] ids) { }

    public IManagementInfo[] getManagementInfo()
    {
        try
        {
            return new IManagementInfo[] {
                InfoFactory.createAttributeInfo("Message", String.class.getName(), "The configured message.", true, true),
                InfoFactory.createOperationInfo("Echoes the text and sends it in a notification.", getClass().getMethod("echo", new Class[] { String.class })),
                InfoFactory.createNotificationInfo((short)1, INotification.SUBCATEGORY_TEXT[1], "Echo", "Sent by echo.") };
        }
        catch (NoSuchMethodException e)
        {
            // echo(String) is declared public on this class, so the lookup finds it; the checked
            // exception only has to be turned into an Error.
            throw new Error(e.toString());
        }
    }
}
