package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.ConfigException;

import java.io.Serializable;

/**
 * A path name of the directory service, e.g. "/containers/Container1". It starts with '/' and
 * has no empty segments; "/" is the root.
 */
public class EntityName implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String m_name;

    public EntityName(String name) throws ConfigException
    {
        if (name == null || !name.startsWith("/") || (name.length() > 1 && (name.endsWith("/") || name.indexOf("//") >= 0)))
        {
            throw new ConfigException("Invalid name: " + name);
        }
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * The last segment; empty for the root.
     */
    public String getBaseName()
    {
        return m_name.substring(m_name.lastIndexOf('/') + 1);
    }

    /**
     * The name of the parent directory; null for the root.
     */
    public String getParent()
    {
        if (m_name.length() == 1)
        {
            return null;
        }
        int index = m_name.lastIndexOf('/');
        return index == 0 ? "/" : m_name.substring(0, index);
    }

    public EntityName getParentEntity()
    {
        String parent = getParent();
        if (parent == null)
        {
            return null;
        }
        EntityName result = new EntityName();
        result.m_name = parent;
        return result;
    }

    public EntityName createChild(String childName) throws ConfigException
    {
        return new EntityName((m_name.length() == 1 ? "/" : m_name + "/") + childName);
    }

    /**
     * True when this is the directory that directly holds the other name.
     */
    public boolean isParent(EntityName other)
    {
        return m_name.equals(other.getParent());
    }

    public boolean equals(Object obj)
    {
        return (obj instanceof EntityName) && m_name.equals(((EntityName)obj).m_name);
    }

    public int hashCode()
    {
        return m_name.hashCode();
    }

    public String toString()
    {
        return m_name;
    }

    private EntityName()
    {
    }
}
