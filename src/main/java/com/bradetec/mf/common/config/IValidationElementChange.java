package com.bradetec.mf.common.config;

/**
 * One change handed to a validator: the element (or delta) and what kind of change it is.
 */
public interface IValidationElementChange extends IValidationConstants
{
    public IBasicElement getElement();

    /**
     * One of the change types of IValidationConstants.
     */
    public int getChangeType();
}
