package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeList;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.query.AttributeName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps a component's attribute change handlers, keyed by the element and attribute path they were
 * registered on, and tells them about the change the component is handling (a delta, set with
 * setDelta, or an element deletion, set with setDeletedElementName).
 */
public class ChangeRegistration
{
    private HashMap m_handlers = new HashMap();
    private IDeltaElement m_delta;
    private String m_deletedElementName;

    public ChangeRegistration()
    {
    }

    public synchronized void registerAttributeChangeHandler(AttributeName attribute, IAttributeChangeHandler handler)
    {
        m_handlers.put(attribute, handler);
    }

    public synchronized void unregisterAttributeChangeHandler(AttributeName attribute)
    {
        m_handlers.remove(attribute);
    }

    public synchronized void setDelta(IDeltaElement delta)
    {
        m_delta = delta;
        m_deletedElementName = null;
    }

    public synchronized void setDeletedElementName(String elementName)
    {
        m_deletedElementName = elementName;
        m_delta = null;
    }

    /**
     * Calls itemModified (with the attribute's delta) or itemDeleted on every handler whose
     * attribute the current change modified or deleted.
     *
     * @param clearChange true to forget the change once fired, so it is not fired again
     */
    public void fireAttributeChangeHandlers(boolean clearChange)
    {
        ArrayList modified = new ArrayList();
        ArrayList modifiedDeltas = new ArrayList();
        ArrayList deleted = new ArrayList();
        synchronized (this)
        {
            Iterator iterator = m_handlers.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry entry = (Map.Entry)iterator.next();
                Object change = getChange((AttributeName)entry.getKey());
                if (change == DELETED)
                {
                    deleted.add(entry.getValue());
                }
                else if (change != null)
                {
                    modified.add(entry.getValue());
                    modifiedDeltas.add(change);
                }
            }
            if (clearChange)
            {
                adjustHandlers();
            }
        }
        for (int i = 0; i < deleted.size(); i++)
        {
            ((IAttributeChangeHandler)deleted.get(i)).itemDeleted();
        }
        for (int i = 0; i < modified.size(); i++)
        {
            ((IAttributeChangeHandler)modified.get(i)).itemModified(modifiedDeltas.get(i));
        }
    }

    /**
     * Called after the component handled the change: drops the handlers of deleted attributes and
     * forgets the change.
     */
    public synchronized void adjustHandlers()
    {
        Iterator iterator = m_handlers.keySet().iterator();
        while (iterator.hasNext())
        {
            if (getChange((AttributeName)iterator.next()) == DELETED)
            {
                iterator.remove();
            }
        }
        m_delta = null;
        m_deletedElementName = null;
    }

    private static final Object DELETED = new Object();

    /**
     * What the current change did to the attribute: DELETED, its delta (or new value), or null
     * for nothing.
     */
    private Object getChange(AttributeName attribute)
    {
        String elementName = attribute.getElementName();
        if (elementName == null)
        {
            return null;
        }
        if (elementName.equals(m_deletedElementName))
        {
            return DELETED;
        }
        if (m_delta == null || !elementName.equals(m_delta.getIdentity().getName()))
        {
            return null;
        }
        Object change = m_delta.getDeltaAttributes();
        String[] path = attribute.getComponents();
        for (int i = 0; i < path.length; i++)
        {
            if (!(change instanceof IDeltaAttributeSet))
            {
                // the set holding the attribute was replaced by another value
                return DELETED;
            }
            DeltaAttributeSet delta = (DeltaAttributeSet)change;
            if (contains(delta.getDeletedAttributesNames(), path[i]))
            {
                return DELETED;
            }
            if (!contains(delta.getModifiedAttributesNames(), path[i]))
            {
                return null;
            }
            change = delta.getChangedValues().get(path[i]);
        }
        return (change instanceof IDeltaAttributeSet || change instanceof IDeltaAttributeList) ? change : DELETED;
    }

    private static boolean contains(String[] names, String name)
    {
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].equals(name))
            {
                return true;
            }
        }
        return false;
    }
}
