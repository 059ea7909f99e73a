package com.bradetec.mf.common.config;

import com.bradetec.mf.common.IComponentContext;

import java.util.HashMap;

/**
 * Named, typed attributes of an element. Values are String, Integer, Long, Boolean, byte[],
 * Reference, IAttributeSet or IAttributeList. Setting an existing name replaces its value.
 */
public interface IAttributeSet
{
    public Object getAttribute(String name);

    /**
     * The attributes by name. This is the set's own map: read it, do not change it.
     */
    public HashMap getAttributes();

    public IAttributeMetaData getAttributeMetaData(String name);

    public void setStringAttribute(String name, String value) throws ReadOnlyException, AttributeSetTypeException;

    public void setIntegerAttribute(String name, Integer value) throws ReadOnlyException, AttributeSetTypeException;

    public void setLongAttribute(String name, Long value) throws ReadOnlyException, AttributeSetTypeException;

    public void setBooleanAttribute(String name, Boolean value) throws ReadOnlyException, AttributeSetTypeException;

    public void setBytesAttribute(String name, byte[] value) throws ReadOnlyException, AttributeSetTypeException;

    public void setReferenceAttribute(String name, Reference value) throws ReadOnlyException, AttributeSetTypeException;

    /**
     * Creates an empty nested attribute set under name, replacing any value of that name.
     */
    public IAttributeSet createAttributeSet(String name) throws ReadOnlyException, AttributeSetTypeException;

    /**
     * Creates an empty nested attribute list under name, replacing any value of that name.
     */
    public IAttributeList createAttributeList(String name) throws ReadOnlyException, AttributeSetTypeException;

    public void deleteAttribute(String name) throws ReadOnlyException, ConfigException;

    /**
     * The handler is told when an accepted change modifies or deletes this attribute set. The
     * context is the one given to the component (an IChangeRegistration).
     */
    public void registerAttributeChangeHandler(IComponentContext context, IAttributeChangeHandler handler);

    public void unregisterAttributeChangeHandler(IComponentContext context);
}
