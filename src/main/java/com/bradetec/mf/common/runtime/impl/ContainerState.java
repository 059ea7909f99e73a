/*
 * Takes the domain and container parts of a canonical name as the container's identity, and keeps
 * the hosted components' states in a list that only synchronized methods touch, so components may
 * be added, removed and listed from different threads; the state, timestamp and host fields are
 * set without that lock.
 */
package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.IContainerState;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A container's state and its components' states. It is stamped with the time it was made, and
 * starts in state 3 (online), as a running container reports itself.
 */
public class ContainerState implements IContainerState, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Handed to toArray only for its element type: with no room, toArray makes a new
     * IComponentState array of the list's size, so sharing one empty array is harmless.
     */
    private static final IComponentState[] EMPTY_COMPONENT_STATE_ARRAY = new IComponentState[0];

    private IContainerIdentity m_identity;
    /**
     * 3 is the index of "Online" in IComponentState.STATE_TEXT.
     */
    private short m_state = 3;
    /**
     * Stamped once when the object is made; only setTimestamp changes it later.
     */
    private long m_timestamp = System.currentTimeMillis();
    private String m_containerHost;
    private ArrayList m_componentStates = new ArrayList();

    /**
     * @param containerName the container's canonical name (its component part is not used)
     */
    public ContainerState(ICanonicalName containerName, IElementIdentity configIdentity)
    {
        // The component part of the name is dropped, so passing a component's name gives its
        // container's identity.
        m_identity = new ContainerIdentity(containerName.getDomainName(), containerName.getContainerName(), configIdentity);
    }

    public IContainerIdentity getRuntimeIdentity()
    {
        return m_identity;
    }

    public short getState()
    {
        return m_state;
    }

    public void setState(short state)
    {
        m_state = state;
    }

    public long getTimeStamp()
    {
        return m_timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        m_timestamp = timestamp;
    }

    public String getContainerHost()
    {
        return m_containerHost;
    }

    public void setContainerHost(String host)
    {
        m_containerHost = host;
    }

    public synchronized IComponentState[] getComponentStates()
    {
        // A new array each call, so callers may iterate it without the lock while components are
        // added or removed; the state objects in it are the ones held here.
        return (IComponentState[])m_componentStates.toArray(EMPTY_COMPONENT_STATE_ARRAY);
    }

    public synchronized void addComponentState(IComponentState state)
    {
        // Duplicates are not checked: adding two states with the same component name keeps both.
        m_componentStates.add(state);
    }

    public synchronized void removeComponentState(String componentName)
    {
        for (int i = 0; i < m_componentStates.size(); i++)
        {
            // Names are matched by exact, case-sensitive equals; only the first match is removed,
            // and no match leaves the list unchanged.
            if (((IComponentState)m_componentStates.get(i)).getRuntimeIdentity().getComponentName().equals(componentName))
            {
                m_componentStates.remove(i);
                return;
            }
        }
    }
}
