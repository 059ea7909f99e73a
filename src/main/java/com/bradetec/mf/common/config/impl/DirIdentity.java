/*
 * Wraps a directory's path name as its identity; the name is stored unchecked and returned
 * unchanged by both getName and toString.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.dirconfig.IDirIdentity;

import java.io.Serializable;

/**
 * The identity of a directory: its path name.
 */
public class DirIdentity implements IDirIdentity, Serializable
{
    private static final long serialVersionUID = 1L;

    private String m_name;

    public DirIdentity(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public String toString()
    {
        return m_name;
    }
}
