/*
 * Holds the ordered items of one list attribute and guards every change with a read-only flag,
 * which AttributeSet.setReadOnly sets across the whole tree. AttributeSet.copyValue makes its
 * writable copies and AttributeSet.equalValues compares its items. applyDelta replays a
 * DeltaAttributeList: first the deletions by old index, then the appended items.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IDeltaAttributeList;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An attribute list of an element.
 */
public class AttributeList implements IAttributeList, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Items stay in insertion order, and add rejects null, so an item is never null.
     */
    private ArrayList m_items = new ArrayList();
    private boolean m_readOnly;

    AttributeList()
    {
    }

    public int getCount()
    {
        return m_items.size();
    }

    public Object getItem(int index)
    {
        return m_items.get(index);
    }

    /**
     * Returns the live backing list, not a copy; DeltaAttributeList.create and
     * AttributeSet.estimateSize read it directly.
     */
    public ArrayList getItems()
    {
        return m_items;
    }

    public void addStringItem(String value) throws ReadOnlyException, AttributeSetTypeException
    {
        add(value);
    }

    public void addIntegerItem(Integer value) throws ReadOnlyException, AttributeSetTypeException
    {
        add(value);
    }

    public void addLongItem(Long value) throws ReadOnlyException, AttributeSetTypeException
    {
        add(value);
    }

    public void addBooleanItem(Boolean value) throws ReadOnlyException, AttributeSetTypeException
    {
        add(value);
    }

    public void addBytesItem(byte[] value) throws ReadOnlyException, AttributeSetTypeException
    {
        add(value);
    }

    public void addReferenceItem(Reference value) throws ReadOnlyException, AttributeSetTypeException
    {
        add(value);
    }

    public void deleteAttributeItem(int index) throws ReadOnlyException, ConfigException
    {
        checkWritable();
        // Valid indexes run from 0 to size minus one, and later items shift down, so deleting 1
        // from [a, b, c] leaves [a, c].
        if (index < 0 || index >= m_items.size())
        {
            throw new ConfigException("No item " + index + " in a list of " + m_items.size());
        }
        m_items.remove(index);
    }

    void setReadOnly(boolean readOnly)
    {
        m_readOnly = readOnly;
    }

    AttributeList copy()
    {
        // The copy starts writable, whatever this list's flag is.
        AttributeList copy = new AttributeList();
        for (int i = 0; i < m_items.size(); i++)
        {
            copy.m_items.add(AttributeSet.copyValue(m_items.get(i), null, null));
        }
        return copy;
    }

    /**
     * Removes the deleted items (numbered in ascending order as in the old list), then appends
     * the new ones.
     */
    void applyDelta(IDeltaAttributeList delta)
    {
        int[] deleted = delta.getDeletedItemNumbers();
        // Removes from the highest index down so earlier removals do not shift later ones: with
        // [a, b, c, d] and deleted {1, 3}, removing 3 then 1 leaves [a, c], while going upward
        // would remove 1 and then find index 3 past the end. The int argument selects removal by
        // index, and no read-only check is made.
        for (int i = deleted.length - 1; i >= 0; i--)
        {
            m_items.remove(deleted[i]);
        }
        Object[] newItems = delta.getNewItems();
        for (int i = 0; i < newItems.length; i++)
        {
            m_items.add(AttributeSet.copyValue(newItems[i], null, null));
        }
    }

    private void add(Object value) throws ReadOnlyException, AttributeSetTypeException
    {
        checkWritable();
        if (value == null)
        {
            throw new AttributeSetTypeException("A list item cannot be null.");
        }
        m_items.add(value);
    }

    private void checkWritable() throws ReadOnlyException
    {
        if (m_readOnly)
        {
            throw new ReadOnlyException("The attribute list is read-only.");
        }
    }

    /**
     * Lists are equal when they have the same items in the same order, compared by
     * AttributeSet.equalValues so byte arrays match by content; the hash uses only the size, which
     * equal lists share.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof AttributeList))
        {
            return false;
        }
        ArrayList other = ((AttributeList)obj).m_items;
        if (other.size() != m_items.size())
        {
            return false;
        }
        for (int i = 0; i < m_items.size(); i++)
        {
            if (!AttributeSet.equalValues(m_items.get(i), other.get(i)))
            {
                return false;
            }
        }
        return true;
    }

    public int hashCode()
    {
        return m_items.size();
    }

    public String toString()
    {
        return m_items.toString();
    }
}
