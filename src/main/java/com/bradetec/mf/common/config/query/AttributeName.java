package com.bradetec.mf.common.config.query;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Names an attribute by its path of attribute names from the top-level attribute set of an
 * element, e.g. {"COMPONENTS", "AGENT"}. The element name is set when the name stands for an
 * attribute of one particular element (as in change handler registration).
 */
public class AttributeName implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String m_elementName;
    private String[] m_components;

    public AttributeName(String name)
    {
        this(new String[] { name });
    }

    public AttributeName(String[] components)
    {
        m_components = components;
    }

    public String[] getComponents()
    {
        return m_components;
    }

    public String getElementName()
    {
        return m_elementName;
    }

    public void setElementName(String elementName)
    {
        m_elementName = elementName;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof AttributeName))
        {
            return false;
        }
        AttributeName other = (AttributeName)obj;
        return (m_elementName == null ? other.m_elementName == null : m_elementName.equals(other.m_elementName))
            && Arrays.equals(m_components, other.m_components);
    }

    public int hashCode()
    {
        return Arrays.hashCode(m_components) + (m_elementName == null ? 0 : m_elementName.hashCode());
    }
}
