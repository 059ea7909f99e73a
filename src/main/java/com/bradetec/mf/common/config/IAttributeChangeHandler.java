package com.bradetec.mf.common.config;

/**
 * Registered on a nested attribute set (or list) of a component's configuration; told when an
 * accepted change modified or deleted it.
 */
public interface IAttributeChangeHandler
{
    public void itemDeleted();

    /**
     * @param delta the IDeltaAttributeSet (or IDeltaAttributeList) of the modified attribute
     */
    public void itemModified(Object delta);
}
