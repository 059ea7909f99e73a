/*
 * Records how one attribute set differs from another so that AttributeSet.applyDelta can replay
 * the difference. create sorts each attribute into new, modified or deleted, recursing into nested
 * sets and using DeltaAttributeList for lists, so only changed branches are held.
 * ChangeRegistration walks the modified names and getChangedValues to find which registered
 * attributes a delta touches.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The changes between two versions of an attribute set. A modified nested set or list is held as
 * its own delta; any other modified attribute as its new value.
 */
public class DeltaAttributeSet implements IDeltaAttributeSet, Serializable
{
    private static final long serialVersionUID = 1L;

    private HashMap m_newAttributes = new HashMap();
    private HashMap m_modifiedAttributes = new HashMap();
    private String[] m_deletedAttributes;

    private DeltaAttributeSet()
    {
    }

    /**
     * The delta that turns the old set into the new one.
     */
    static DeltaAttributeSet create(AttributeSet oldSet, AttributeSet newSet)
    {
        DeltaAttributeSet delta = new DeltaAttributeSet();
        HashMap oldAttributes = oldSet.getAttributes();
        HashMap newAttributes = newSet.getAttributes();
        Iterator iterator = newAttributes.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            String name = (String)entry.getKey();
            // The new value is copied first so the delta shares no objects with the live set;
            // nested sets in the copy get no element name and an empty path.
            Object newValue = AttributeSet.copyValue(entry.getValue(), null, new String[0]);
            Object oldValue = oldAttributes.get(name);
            // Stored values are never null, so null means the name is absent from the old set.
            if (oldValue == null)
            {
                delta.m_newAttributes.put(name, newValue);
            }
            else if (!AttributeSet.equalValues(oldValue, newValue))
            {
                // A nested delta is built only when both sides are sets or both are lists; a
                // change of kind, e.g. a string replaced by a set, records the whole new value.
                if (oldValue instanceof AttributeSet && newValue instanceof AttributeSet)
                {
                    delta.m_modifiedAttributes.put(name, create((AttributeSet)oldValue, (AttributeSet)newValue));
                }
                else if (oldValue instanceof AttributeList && newValue instanceof AttributeList)
                {
                    delta.m_modifiedAttributes.put(name, DeltaAttributeList.create((AttributeList)oldValue, (AttributeList)newValue));
                }
                else
                {
                    delta.m_modifiedAttributes.put(name, newValue);
                }
            }
        }
        // Deleted names are the old names missing from the new set, found by removing the new keys
        // from a shallow clone of the old map.
        HashMap deleted = (HashMap)oldAttributes.clone();
        deleted.keySet().removeAll(newAttributes.keySet());
        delta.m_deletedAttributes = (String[])deleted.keySet().toArray(new String[0]);
        return delta;
    }

    public String[] getNewAttributesNames()
    {
        return (String[])m_newAttributes.keySet().toArray(new String[0]);
    }

    public String[] getModifiedAttributesNames()
    {
        return (String[])m_modifiedAttributes.keySet().toArray(new String[0]);
    }

    public String[] getDeletedAttributesNames()
    {
        return m_deletedAttributes;
    }

    public Object getNewValue(String name) throws NotModifiedAttException
    {
        Object value = m_newAttributes.get(name);
        // A null here means the name was neither added nor modified.
        if (value == null)
        {
            value = m_modifiedAttributes.get(name);
        }
        if (value == null)
        {
            throw new NotModifiedAttException(name + " is neither new nor modified.");
        }
        return value;
    }

    /**
     * The values of the new and the modified attributes.
     */
    HashMap getChangedValues()
    {
        // New values are added last, so they would win if a name were in both maps.
        HashMap values = new HashMap(m_modifiedAttributes);
        values.putAll(m_newAttributes);
        return values;
    }

    public String toString()
    {
        return "new " + m_newAttributes + ", modified " + m_modifiedAttributes + ", deleted " + java.util.Arrays.asList(m_deletedAttributes);
    }
}
