/*
 * A serializable component state whose identity is built once, in the constructor, from the
 * canonical name and configuration identity, while the state and the last error's text and level
 * stay changeable through setters, with no locking, so one holder must own updates.
 */
package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.IComponentIdentity;
import com.bradetec.mf.common.runtime.IComponentState;

import java.io.Serializable;

public class ComponentState implements IComponentState, Serializable
{
    private static final long serialVersionUID = 1L;

    private IComponentIdentity m_identity;
    /**
     * An index into IComponentState.STATE_TEXT, 0 to 4, for example 3 for "Online"; nothing here
     * checks the range, so an out-of-range value fails only where the text is looked up.
     */
    private short m_state;
    private String m_lastErrorDescription;
    /**
     * Read against Level.LEVEL_TEXT, where 1 is an error and 3 information.
     */
    private int m_lastErrorLevel;

    public ComponentState(ICanonicalName canonicalName, IElementIdentity configIdentity, short state,
                          String lastErrorDescription, int lastErrorLevel)
    {
        m_identity = new ComponentIdentity(canonicalName, configIdentity);
        m_state = state;
        m_lastErrorDescription = lastErrorDescription;
        m_lastErrorLevel = lastErrorLevel;
    }

    public IComponentIdentity getRuntimeIdentity()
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

    public String getLastErrorDescription()
    {
        return m_lastErrorDescription;
    }

    public void setLastErrorDescription(String description)
    {
        m_lastErrorDescription = description;
    }

    public int getLastErrorLevel()
    {
        return m_lastErrorLevel;
    }

    public void setLastErrorLevel(int level)
    {
        m_lastErrorLevel = level;
    }
}
