/*
 * Checks ContentCache at the smallest allowed maximum: once /a has been read, adding /c drops /b,
 * the least recently used entry, and adjustSize(1), which is below the minimum, keeps both /a and
 * /c.
 */
package com.bradetec.mf.framework.container.cache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ContentCacheTest
{
    @Test
    public void dropsTheLeastRecentlyUsedOverTheMaximum()
    {
        ContentCache cache = new ContentCache(ElementCache.CACHE_MAX_SIZE_MINIMUM);
        cache.put("/a", "A", 2000000);
        cache.put("/b", "B", 2000000);
        assertEquals("A", cache.get("/a"));
        cache.put("/c", "C", 2000000);
        assertNull(cache.get("/b"));
        assertEquals("A", cache.get("/a"));

        // MAXIMUM_DATA_MEMORY below the minimum keeps the minimum
        cache.adjustSize(1);
        assertEquals("C", cache.get("/c"));
        assertEquals("A", cache.get("/a"));
    }
}
