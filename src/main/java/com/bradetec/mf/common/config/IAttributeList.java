package com.bradetec.mf.common.config;

import java.util.ArrayList;

/**
 * An ordered list of typed items (String, Integer, Long, Boolean, byte[], Reference).
 */
public interface IAttributeList
{
    public int getCount();

    public Object getItem(int index);

    /**
     * The items in order. This is the list's own ArrayList: read it, do not change it.
     */
    public ArrayList getItems();

    public void addStringItem(String value) throws ReadOnlyException, AttributeSetTypeException;

    public void addIntegerItem(Integer value) throws ReadOnlyException, AttributeSetTypeException;

    public void addLongItem(Long value) throws ReadOnlyException, AttributeSetTypeException;

    public void addBooleanItem(Boolean value) throws ReadOnlyException, AttributeSetTypeException;

    public void addBytesItem(byte[] value) throws ReadOnlyException, AttributeSetTypeException;

    public void addReferenceItem(Reference value) throws ReadOnlyException, AttributeSetTypeException;

    /**
     * Removes the item at index; the items after it move up.
     */
    public void deleteAttributeItem(int index) throws ReadOnlyException, ConfigException;
}
