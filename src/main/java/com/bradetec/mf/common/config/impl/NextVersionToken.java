package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.INextVersionToken;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The versions the directory service gave the elements of an update, by element name.
 */
public class NextVersionToken implements INextVersionToken, Serializable
{
    private static final long serialVersionUID = 1L;

    private HashMap m_versions = new HashMap();

    public NextVersionToken()
    {
    }

    public void setVersion(String elementName, long version)
    {
        m_versions.put(elementName, new Long(version));
    }

    /**
     * The version of the element, or null when the token does not name it.
     */
    public Long getVersion(String elementName)
    {
        return (Long)m_versions.get(elementName);
    }
}
