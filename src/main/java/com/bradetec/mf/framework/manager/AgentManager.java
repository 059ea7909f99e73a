package com.bradetec.mf.framework.manager;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.info.IManagementInfo;
import com.bradetec.mf.common.info.InfoFactory;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.agent.Agent;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * The agent manager, the global framework component "AGENT MANAGER" of a domain. It keeps the
 * current state of every container of the domain (CurrentDomainState), from the system
 * notifications every delegate sends it and from the status polls of each container's AGENT
 * (DomainStateMonitor).
 */
public final class AgentManager extends AbstractFrameworkComponent implements IGlobalFrameworkComponent
{
    public static final String GLOBAL_ID = "AGENT MANAGER";

    private static final String CONTAINERS_DIR = "/containers";
    private static final String AGENT_ID = "AGENT";

    // Trace mask values specific to the manager (DomainStateMonitor tests 16)
    private static final String MANAGER_TRACE_MASK_VALUES = "16=container polling";

    private CurrentDomainState m_domainState;
    private DomainStateMonitor m_domainStateMonitor;

    private static final IManagementInfo[] MANAGEMENT_INFO = new IManagementInfo[1];

    static
    {
        Method method = null;
        try
        {
            method = AgentManager.class.getMethod( "getDomainState" );
        }
        catch (Exception ex)
        {
        }
        MANAGEMENT_INFO[0] = InfoFactory.createOperationInfo(
            "Gets the most recently known state of every container of the domain.", method );
    }

    public String getGlobalID()
    {
        return GLOBAL_ID;
    }

    public IManagementInfo[] getManagementInfo()
    {
        return MANAGEMENT_INFO;
    }

    public String getTraceMaskValues()
    {
        return super.getTraceMaskValues() + "," + MANAGER_TRACE_MASK_VALUES;
    }

    public synchronized void start()
    {
        if (m_state == 3)
            return;

        // every container of the domain, following additions and removals
        m_domainState = new CurrentDomainState( m_context.getConfigurations( CONTAINERS_DIR, true ) );
        m_domainStateMonitor = new DomainStateMonitor( this, m_domainState, m_context );
        m_domainStateMonitor.start();

        super.start();
    }

    public synchronized void stop()
    {
        if (m_state == 1)
            return;

        m_domainStateMonitor.cleanup();
        m_domainStateMonitor = null;

        super.stop();
    }

    /**
     * Returns the most recently known state of every container of the domain.
     */
    public IContainerState[] getDomainState()
    {
        return m_domainState.getDomainState();
    }

    /**
     * Asks the AGENT of the given container for the container's state.
     *
     * @param canonicalName the container's canonical name, "domain.container"
     * @param timeout in milliseconds
     */
    public IContainerState getContainerState( String canonicalName, long timeout ) throws Exception
    {
        IContainerIdentity id = m_domainState.getContainerState( canonicalName ).getRuntimeIdentity();
        String agent = new CanonicalName( id.getDomainName(), id.getContainerName(), AGENT_ID ).getCanonicalName();

        return (IContainerState)m_frameworkContext.invoke( agent, "getContainerState", new Object[0], new String[0],
            true, timeout );
    }

    /**
     * Container configurations added to or removed from the domain change the set of containers
     * watched.
     */
    public synchronized void handleElementChange( IElementChange change )
    {
        IBasicElement element = change.getElement();
        String name = element.getIdentity().getName();
        if (m_domainStateMonitor == null || !name.startsWith( CONTAINERS_DIR + '/' ))
            return;

        switch (change.getChangeType())
        {
        case IElementChange.ELEMENT_ADDED:
            m_domainState.addContainer( (IElement)element );
            break;
        case IElementChange.ELEMENT_DELETED:
            m_domainState.removeContainer( name );
            break;
        case IElementChange.ELEMENT_REPLACED:
            m_domainState.removeContainer( name );
            m_domainState.addContainer( (IElement)element );
            break;
        default:
            return;
        }
        m_domainStateMonitor.reschedule();
    }

    /**
     * Takes the system notifications of the domain's components and containers. A container seen
     * to come online is polled at once for its components.
     */
    public void handleNotification( INotification notification )
    {
        CurrentDomainState domainState = m_domainState;
        DomainStateMonitor monitor = m_domainStateMonitor;
        if (monitor == null || !notification.getSubCategory().equals( INotification.SUBCATEGORY_TEXT[0] ))
            return;

        CanonicalName source = new CanonicalName( notification.getSourceIdentity().getCanonicalName() );
        String container = new CanonicalName( source.getDomainName(), source.getContainerName(), "" ).getCanonicalName();
        String type = notification.getType();
        type = type.substring( type.lastIndexOf( '.' ) + 1 );
        long timestamp = notification.getTimeStamp();
        HashMap attributes = notification.getAttributes();

        boolean online = false;
        if (type.equals( Agent.STARTUP_NOTIFICATION_TYPE ))
            online = domainState.updateContainerState( container, (short)3, timestamp );
        else if (type.equals( Agent.SHUTDOWN_NOTIFICATION_TYPE ))
            domainState.updateContainerState( container, (short)1, timestamp );
        else if (type.equals( Agent.LOAD_NOTIFICATION_TYPE ))
            online = true; // the new component's state comes with the next poll
        else if (type.equals( Agent.UNLOAD_NOTIFICATION_TYPE ))
            domainState.removeComponentState( container, (String)attributes.get( "ID" ), timestamp );
        else
        {
            // the components' own state notifications
            for (short state = 0; state < IComponentState.STATE_TEXT.length; state++)
            {
                if (type.equals( IComponentState.STATE_TEXT[state] ))
                    online = domainState.updateComponentState( container, source.getComponentName(), state,
                        (String)attributes.get( "LastError" ), Integer.valueOf( (String)attributes.get( "LastErrorLevel" ) ),
                        timestamp );
            }
        }

        if (online)
            monitor.reschedule( container );
    }
}
