package com.bradetec.mf.common.config;

/**
 * The changes made to an element: its identity (with the version the changes were made against)
 * and the delta of its top-level attribute set.
 */
public interface IDeltaElement extends IBasicElement
{
    public IDeltaAttributeSet getDeltaAttributes();
}
