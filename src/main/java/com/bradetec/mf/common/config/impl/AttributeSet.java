/*
 * Stores the named attributes of an element, or of a set nested in it. Each nested set carries the
 * element name and the path of attribute names leading to it, so it can build the AttributeName
 * under which ChangeRegistration keys change handlers. Writes go through put, which refuses
 * read-only sets and null values. setReadOnly, copy and estimateSize recurse through nested sets
 * and lists. DeltaAttributeSet.create compares two sets to build a delta, and applyDelta replays
 * one onto a set.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeMetaData;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeList;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The attribute set of an element, or one nested in it. It knows the name of its element and its
 * path of attribute names from the top-level set, so change handlers can be registered on it.
 */
public class AttributeSet implements IAttributeSet, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Maps names to String, Integer, Long, Boolean, byte[], Reference, AttributeSet or
     * AttributeList values; put never stores a null, so a null lookup means the attribute is
     * absent.
     */
    private HashMap m_attributes = new HashMap();
    /**
     * Names marked as inherited from a template; put, deleteAttribute and applyDelta drop a name's
     * mark when they change or remove that attribute.
     */
    private HashSet m_templateAttributes = new HashSet();
    private String m_elementName;
    /**
     * Attribute names from the top-level set down to this one; childPath extends it for nested
     * sets.
     */
    private String[] m_path;
    private boolean m_readOnly;

    AttributeSet(String elementName, String[] path)
    {
        m_elementName = elementName;
        m_path = path;
    }

    public Object getAttribute(String name)
    {
        return m_attributes.get(name);
    }

    public HashMap getAttributes()
    {
        return m_attributes;
    }

    public IAttributeMetaData getAttributeMetaData(String name)
    {
        // The flag is read now, so the returned metadata does not follow later changes to the
        // mark.
        final boolean fromTemplate = m_templateAttributes.contains(name);
        return new IAttributeMetaData()
        {
            public boolean isFromTemplate()
            {
                return fromTemplate;
            }
        };
    }

    /**
     * Marks (or unmarks) an attribute as inherited from a template. Setting or deleting the
     * attribute unmarks it.
     */
    public void setFromTemplate(String name, boolean fromTemplate)
    {
        if (fromTemplate)
        {
            m_templateAttributes.add(name);
        }
        else
        {
            m_templateAttributes.remove(name);
        }
    }

    public void setStringAttribute(String name, String value) throws ReadOnlyException, AttributeSetTypeException
    {
        put(name, value);
    }

    public void setIntegerAttribute(String name, Integer value) throws ReadOnlyException, AttributeSetTypeException
    {
        put(name, value);
    }

    public void setLongAttribute(String name, Long value) throws ReadOnlyException, AttributeSetTypeException
    {
        put(name, value);
    }

    public void setBooleanAttribute(String name, Boolean value) throws ReadOnlyException, AttributeSetTypeException
    {
        put(name, value);
    }

    public void setBytesAttribute(String name, byte[] value) throws ReadOnlyException, AttributeSetTypeException
    {
        put(name, value);
    }

    public void setReferenceAttribute(String name, Reference value) throws ReadOnlyException, AttributeSetTypeException
    {
        put(name, value);
    }

    public IAttributeSet createAttributeSet(String name) throws ReadOnlyException, AttributeSetTypeException
    {
        // The child gets this set's element name, and this set's path plus its own name, e.g.
        // {"a"} becomes {"a", "b"} for child "b"; it replaces any existing attribute of that name.
        AttributeSet set = new AttributeSet(m_elementName, childPath(name));
        put(name, set);
        return set;
    }

    public IAttributeList createAttributeList(String name) throws ReadOnlyException, AttributeSetTypeException
    {
        // If this set is read-only, put throws and the new list is never stored.
        AttributeList list = new AttributeList();
        put(name, list);
        return list;
    }

    public void deleteAttribute(String name) throws ReadOnlyException, ConfigException
    {
        checkWritable();
        m_attributes.remove(name);
        m_templateAttributes.remove(name);
    }

    /**
     * The context must implement IChangeRegistration or the cast throws ClassCastException; the
     * handler is keyed by the AttributeName from getAttributeName.
     */
    public void registerAttributeChangeHandler(IComponentContext context, IAttributeChangeHandler handler)
    {
        ((IChangeRegistration)context).registerAttributeChangeHandler(getAttributeName(), handler);
    }

    public void unregisterAttributeChangeHandler(IComponentContext context)
    {
        ((IChangeRegistration)context).unregisterAttributeChangeHandler(getAttributeName());
    }

    /**
     * A rough size in bytes, used to bound caches of attribute sets.
     */
    public int estimateSize()
    {
        // Counts 32 for the set plus, per attribute, 32 for the entry, 2 per name character and
        // the value's estimate: one attribute "port" holding an Integer gives 32 + 32 + 8 + 16 =
        // 88.
        int size = 32;
        Iterator iterator = m_attributes.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            size += 32 + 2 * ((String)entry.getKey()).length() + estimateSize(entry.getValue());
        }
        return size;
    }

    static int estimateSize(Object value)
    {
        // Nested sets and lists recurse. A list costs 32, plus 8 and the item's estimate per item.
        // Strings and reference names cost 2 per character, byte arrays their length, and any
        // other value (Integer, Long, Boolean) a flat 16.
        if (value instanceof AttributeSet)
        {
            return ((AttributeSet)value).estimateSize();
        }
        if (value instanceof AttributeList)
        {
            int size = 32;
            Iterator iterator = ((AttributeList)value).getItems().iterator();
            while (iterator.hasNext())
            {
                size += 8 + estimateSize(iterator.next());
            }
            return size;
        }
        if (value instanceof String)
        {
            return 2 * ((String)value).length();
        }
        if (value instanceof byte[])
        {
            return ((byte[])value).length;
        }
        if (value instanceof Reference)
        {
            return 2 * ((Reference)value).getElementName().length();
        }
        return 16;
    }

    void setReadOnly(boolean readOnly)
    {
        // Reaches every nested set and list, so one call on the top-level set freezes or unfreezes
        // the whole tree.
        m_readOnly = readOnly;
        Iterator iterator = m_attributes.values().iterator();
        while (iterator.hasNext())
        {
            Object value = iterator.next();
            if (value instanceof AttributeSet)
            {
                ((AttributeSet)value).setReadOnly(readOnly);
            }
            else if (value instanceof AttributeList)
            {
                ((AttributeList)value).setReadOnly(readOnly);
            }
        }
    }

    /**
     * A writable deep copy.
     */
    AttributeSet copy(String elementName, String[] path)
    {
        // The copy is writable whatever this set's flag is, and it takes the given element name
        // and path. Each child's path is built from the copy's own path, so nested sets report the
        // new location; template marks are carried over.
        AttributeSet copy = new AttributeSet(elementName, path);
        Iterator iterator = m_attributes.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            String name = (String)entry.getKey();
            copy.m_attributes.put(name, copyValue(entry.getValue(), elementName, copy.childPath(name)));
        }
        copy.m_templateAttributes.addAll(m_templateAttributes);
        return copy;
    }

    /**
     * Applies the changes of a delta made by DeltaAttributeSet.create, whether or not the set is
     * writable.
     */
    void applyDelta(IDeltaAttributeSet delta)
    {
        // Only DeltaAttributeSet is accepted; another IDeltaAttributeSet implementation makes this
        // cast throw ClassCastException.
        DeltaAttributeSet changes = (DeltaAttributeSet)delta;
        String[] deleted = changes.getDeletedAttributesNames();
        // Deletions run first, and the read-only flag is not checked anywhere in this method.
        for (int i = 0; i < deleted.length; i++)
        {
            m_attributes.remove(deleted[i]);
            m_templateAttributes.remove(deleted[i]);
        }
        Iterator iterator = changes.getChangedValues().entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            String name = (String)entry.getKey();
            Object value = entry.getValue();
            Object current = m_attributes.get(name);
            // A nested delta is replayed in place when the current value is of the same kind,
            // which keeps that value's template mark; anything else, including a new attribute, is
            // stored as a copy and loses its mark.
            if (value instanceof IDeltaAttributeSet && current instanceof AttributeSet)
            {
                ((AttributeSet)current).applyDelta((IDeltaAttributeSet)value);
            }
            else if (value instanceof IDeltaAttributeList && current instanceof AttributeList)
            {
                ((AttributeList)current).applyDelta((IDeltaAttributeList)value);
            }
            else
            {
                m_attributes.put(name, copyValue(value, m_elementName, childPath(name)));
                m_templateAttributes.remove(name);
            }
        }
    }

    AttributeName getAttributeName()
    {
        AttributeName attributeName = new AttributeName(m_path);
        attributeName.setElementName(m_elementName);
        return attributeName;
    }

    private String[] childPath(String name)
    {
        String[] path = new String[m_path.length + 1];
        System.arraycopy(m_path, 0, path, 0, m_path.length);
        path[m_path.length] = name;
        return path;
    }

    private void put(String name, Object value) throws ReadOnlyException, AttributeSetTypeException
    {
        // The writability check comes first, so a read-only set throws ReadOnlyException even for
        // a null value; an empty name is rejected like a null one.
        checkWritable();
        if (name == null || name.length() == 0 || value == null)
        {
            throw new AttributeSetTypeException("An attribute needs a name and a value: " + name);
        }
        m_attributes.put(name, value);
        // An attribute set directly is no longer counted as inherited from a template.
        m_templateAttributes.remove(name);
    }

    private void checkWritable() throws ReadOnlyException
    {
        if (m_readOnly)
        {
            throw new ReadOnlyException("The attribute set of " + m_elementName + " is read-only.");
        }
    }

    static Object copyValue(Object value, String elementName, String[] path)
    {
        // Sets and lists are deep copied and byte arrays cloned; String, Integer, Long, Boolean
        // and Reference values are shared as they are.
        if (value instanceof AttributeSet)
        {
            return ((AttributeSet)value).copy(elementName, path);
        }
        if (value instanceof AttributeList)
        {
            return ((AttributeList)value).copy();
        }
        if (value instanceof byte[])
        {
            return ((byte[])value).clone();
        }
        return value;
    }

    static boolean equalValues(Object value1, Object value2)
    {
        // Byte arrays compare by content, since array equals tests identity; two nulls are equal.
        if (value1 instanceof byte[] && value2 instanceof byte[])
        {
            return Arrays.equals((byte[])value1, (byte[])value2);
        }
        return value1 == null ? value2 == null : value1.equals(value2);
    }

    /**
     * Equal sets have the same names with equal values; template marks, element name, path and the
     * read-only flag are ignored, and the hash over the key set stays consistent with that.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AttributeSet))
        {
            return false;
        }
        HashMap other = ((AttributeSet)obj).m_attributes;
        if (!m_attributes.keySet().equals(other.keySet()))
        {
            return false;
        }
        Iterator iterator = m_attributes.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            if (!equalValues(entry.getValue(), other.get(entry.getKey())))
            {
                return false;
            }
        }
        return true;
    }

    public int hashCode()
    {
        return m_attributes.keySet().hashCode();
    }

    public String toString()
    {
        return m_attributes.toString();
    }
}
