package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;

/**
 * Keeps the attribute sets of cached elements; an Element attached to the cache (cacheMe) gets its
 * attributes from here when it holds none itself.
 */
public interface IElementCache
{
    public IAttributeSet getAttributes(Element element);

    public void storeAttributes(Element element);

    public void removeAttributes(String elementName);

    public void adjustSize(int size);
}
