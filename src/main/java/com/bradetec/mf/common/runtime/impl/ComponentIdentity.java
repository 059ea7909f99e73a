/*
 * Joins a canonical name and a configuration element identity; the name getters ask the held
 * ICanonicalName on each call, so the identity shows whatever that object returns, and toString is
 * the canonical name.
 */
package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.IComponentIdentity;

import java.io.Serializable;

public class ComponentIdentity implements IComponentIdentity, Serializable
{
    private static final long serialVersionUID = 1L;

    private ICanonicalName m_canonicalName;
    private IElementIdentity m_configIdentity;

    public ComponentIdentity(ICanonicalName canonicalName, IElementIdentity configIdentity)
    {
        m_canonicalName = canonicalName;
        m_configIdentity = configIdentity;
    }

    public String getCanonicalName()
    {
        // For "D.C1:ID=Comp" this returns the whole string, while getComponentName gives "Comp".
        return m_canonicalName.getCanonicalName();
    }

    public String getComponentName()
    {
        return m_canonicalName.getComponentName();
    }

    public IElementIdentity getConfigIdentity()
    {
        return m_configIdentity;
    }

    public String toString()
    {
        return getCanonicalName();
    }
}
