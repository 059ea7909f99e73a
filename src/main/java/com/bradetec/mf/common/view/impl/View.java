package com.bradetec.mf.common.view.impl;

import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.impl.NextVersionToken;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.IView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A view of a version: logical names to storage names, with the changes made since it was read.
 */
public class View implements IView
{
    private static final long serialVersionUID = 1L;

    /**
     * The name under which a NextVersionToken carries the version of the view.
     */
    public static final String VIEW_NAME = "/_MFSystem/view";

    private long m_version;
    private TreeMap m_names;
    private HashMap m_changes = new HashMap();

    /**
     * @param names logical name to storage name
     */
    public View(long version, Map names)
    {
        m_version = version;
        m_names = new TreeMap(names);
    }

    public long getVersion()
    {
        return m_version;
    }

    public String getStorageName(String logicalName)
    {
        return (String)m_names.get(logicalName);
    }

    public void setStorageName(String logicalName, String storageName)
    {
        if (storageName == null)
        {
            m_names.remove(logicalName);
        }
        else
        {
            m_names.put(logicalName, storageName);
        }
        m_changes.put(logicalName, storageName);
    }

    public IDeltaView doneUpdate()
    {
        return new DeltaView(m_version, m_changes);
    }

    public IView getNextVersion(INextVersionToken token)
    {
        Long version = ((NextVersionToken)token).getVersion(VIEW_NAME);
        if (version != null)
        {
            m_version = version.longValue();
            m_changes = new HashMap();
        }
        return this;
    }

    /**
     * The view of the next version: this one with the delta's changes.
     */
    public View applyDelta(IDeltaView delta)
    {
        View next = new View(m_version + 1, m_names);
        Iterator it = delta.getChanges().entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry entry = (Map.Entry)it.next();
            if (entry.getValue() == null)
            {
                next.m_names.remove(entry.getKey());
            }
            else
            {
                next.m_names.put(entry.getKey(), entry.getValue());
            }
        }
        return next;
    }

    /**
     * Logical name to storage name.
     */
    public Map getNames()
    {
        return m_names;
    }
}
