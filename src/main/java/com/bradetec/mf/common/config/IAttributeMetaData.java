package com.bradetec.mf.common.config;

/**
 * Information about one attribute of an attribute set.
 */
public interface IAttributeMetaData
{
    /**
     * True when the attribute comes from the template the element was subclassed from.
     */
    public boolean isFromTemplate();
}
