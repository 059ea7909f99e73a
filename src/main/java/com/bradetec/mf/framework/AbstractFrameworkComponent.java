package com.bradetec.mf.framework;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.container.AbstractContainer;

/**
 * The base of the framework components (the agent, the directory service, the activation daemon,
 * the monitors and the agent manager). It keeps the contexts, the container, the state and the
 * trace mask, and sends the two state notifications the delegate advertises when the component
 * starts and stops.
 * <p>
 * States: 1 offline, 2 starting, 3 online, 4 stopping.
 */
public abstract class AbstractFrameworkComponent implements IFrameworkComponent
{
    protected IComponentContext          m_context;
    protected IFrameworkComponentContext m_frameworkContext;
    protected AbstractContainer          m_container;
    protected short                      m_state = 1;
    // public: the monitors read their parent's mask from other packages
    public int                           m_traceMask = 0;
    protected long                       m_startTime = 0;

    private static final String TRACE_MASK_VALUES = "1=verbose,2=attribute set,4=operation invoked,8=notification sent";

    public void init(IComponentContext context)
    {
        m_context = context;
        m_frameworkContext = (IFrameworkComponentContext)context;
        m_container = m_frameworkContext.getContainer();
        m_state = 1;
    }

    public synchronized void start()
    {
        m_state = 3;
        m_startTime = System.currentTimeMillis();
        sendStateNotification(IComponentState.STATE_TEXT[3]);
    }

    public synchronized void stop()
    {
        m_state = 1;
        m_startTime = 0;
        sendStateNotification(IComponentState.STATE_TEXT[1]);
    }

    public void destroy()
    {
    }

    private void sendStateNotification(String type)
    {
        INotification notification = m_context.createNotification((short)0, INotification.SUBCATEGORY_TEXT[0], type, 3);
        m_context.sendNotification(notification);
    }

    public Short getState()
    {
        return new Short(m_state);
    }

    public String getStateString()
    {
        return IComponentState.STATE_TEXT[m_state];
    }

    /**
     * Milliseconds since the last start; 0 while not started.
     */
    public Long getUptime()
    {
        return new Long(m_startTime == 0 ? 0 : System.currentTimeMillis() - m_startTime);
    }

    public Integer getTraceMask()
    {
        return new Integer(m_traceMask);
    }

    public void setTraceMask(Integer traceMask)
    {
        m_traceMask = traceMask == null ? 0 : traceMask.intValue();
    }

    public String getTraceMaskValues()
    {
        return TRACE_MASK_VALUES;
    }

    public void handleElementChange(IElementChange change)
    {
    }

    public String[] getInstanceMetricNames(IMetricIdentity id)
    {
        return null;
    }

    public void enableMetrics(IMetricIdentity[] ids)
    {
    }

    public void disableMetrics(IMetricIdentity[] ids)
    {
    }
}
