package com.bradetec.mf.common.config;

/**
 * The changes of one attribute list: the items deleted (by their index in the old list) and the
 * items appended after the remaining ones.
 */
public interface IDeltaAttributeList
{
    public Object[] getNewItems();

    public int[] getDeletedItemNumbers();
}
