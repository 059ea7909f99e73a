package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IDeltaAttributeList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The changes between two versions of an attribute list: the old items dropped (by their index in
 * the old list) and the items appended after the kept ones.
 */
public class DeltaAttributeList implements IDeltaAttributeList, Serializable
{
    private static final long serialVersionUID = 1L;

    private Object[] m_newItems;
    private int[] m_deletedItemNumbers;

    private DeltaAttributeList()
    {
    }

    /**
     * Keeps the longest start of the new list found in order in the old list; the other old items
     * are deleted and the rest of the new list is appended.
     */
    static DeltaAttributeList create(AttributeList oldList, AttributeList newList)
    {
        ArrayList oldItems = oldList.getItems();
        ArrayList newItems = newList.getItems();
        boolean[] kept = new boolean[oldItems.size()];
        int oldIndex = 0;
        int newIndex = 0;
        while (newIndex < newItems.size())
        {
            int match = oldIndex;
            while (match < oldItems.size() && !AttributeSet.equalValues(oldItems.get(match), newItems.get(newIndex)))
            {
                match++;
            }
            if (match == oldItems.size())
            {
                break;
            }
            kept[match] = true;
            oldIndex = match + 1;
            newIndex++;
        }
        DeltaAttributeList delta = new DeltaAttributeList();
        int[] deleted = new int[kept.length];
        int count = 0;
        for (int i = 0; i < kept.length; i++)
        {
            if (!kept[i])
            {
                deleted[count++] = i;
            }
        }
        delta.m_deletedItemNumbers = Arrays.copyOf(deleted, count);
        delta.m_newItems = new Object[newItems.size() - newIndex];
        for (int i = newIndex; i < newItems.size(); i++)
        {
            delta.m_newItems[i - newIndex] = AttributeSet.copyValue(newItems.get(i), null, null);
        }
        return delta;
    }

    public Object[] getNewItems()
    {
        return m_newItems;
    }

    public int[] getDeletedItemNumbers()
    {
        return m_deletedItemNumbers;
    }
}
