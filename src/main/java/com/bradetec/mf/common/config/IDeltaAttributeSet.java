package com.bradetec.mf.common.config;

/**
 * The changes of one attribute set: the names added, modified and deleted.
 */
public interface IDeltaAttributeSet
{
    public String[] getNewAttributesNames();

    public String[] getModifiedAttributesNames();

    public String[] getDeletedAttributesNames();

    /**
     * The value of a new attribute, or for a modified one the new value; a modified nested set or
     * list gives its IDeltaAttributeSet or IDeltaAttributeList.
     */
    public Object getNewValue(String name) throws NotModifiedAttException;
}
