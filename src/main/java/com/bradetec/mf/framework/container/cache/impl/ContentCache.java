package com.bradetec.mf.framework.container.cache.impl;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Memory cache of element attributes keyed by element name. Each entry is put with its estimated
 * size; when the sum of the sizes goes over the maximum, the entries used least recently are
 * dropped (they can be read again from the store or the directory service).
 */
final class ContentCache
{
    private LinkedHashMap m_entries = new LinkedHashMap(16, 0.75f, true);
    private long m_maxSize;
    private long m_size = 0;

    ContentCache(int maxSize)
    {
        m_maxSize = maxSize;
    }

    synchronized Object get(String key)
    {
        Entry entry = (Entry)m_entries.get(key);
        return entry == null ? null : entry.m_value;
    }

    synchronized void put(String key, Object value, long size)
    {
        remove(key);
        m_entries.put(key, new Entry(value, size));
        m_size += size;
        trim();
    }

    synchronized void remove(String key)
    {
        Entry entry = (Entry)m_entries.remove(key);
        if (entry != null)
            m_size -= entry.m_size;
    }

    /**
     * Sets the maximum size (MAXIMUM_DATA_MEMORY); it is never set below
     * ElementCache.CACHE_MAX_SIZE_MINIMUM.
     */
    synchronized void adjustSize(int maxSize)
    {
        m_maxSize = Math.max(maxSize, ElementCache.CACHE_MAX_SIZE_MINIMUM);
        trim();
    }

    // the entry just put is kept even when it alone is over the maximum
    private void trim()
    {
        Iterator iter = m_entries.values().iterator();
        while (m_size > m_maxSize && m_entries.size() > 1)
        {
            Entry eldest = (Entry)iter.next();
            iter.remove();
            m_size -= eldest.m_size;
        }
    }

    private static final class Entry
    {
        Object m_value;
        long   m_size;

        Entry(Object value, long size)
        {
            m_value = value;
            m_size = size;
        }
    }
}
