/*
 * An attribute value that points at another element by its full name; two references are equal
 * when their names match, and the hash follows the name, so equal references hash alike.
 */
package com.bradetec.mf.common.config;

import java.io.Serializable;

/**
 * An attribute value that names another element.
 */
public class Reference implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String m_elementName;

    public Reference(String elementName)
    {
        m_elementName = elementName;
    }

    public String getElementName()
    {
        return m_elementName;
    }

    public boolean equals(Object obj)
    {
        return (obj instanceof Reference) && m_elementName.equals(((Reference)obj).m_elementName);
    }

    public int hashCode()
    {
        return m_elementName.hashCode();
    }

    public String toString()
    {
        return m_elementName;
    }
}
