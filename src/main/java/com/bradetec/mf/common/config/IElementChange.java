package com.bradetec.mf.common.config;

/**
 * A configuration change delivered to a component.
 */
public interface IElementChange
{
    /** A new or whole element. */
    public static final short ELEMENT_ADDED = 0;
    /** A delta (getElement is an IDeltaElement) of an element. */
    public static final short ELEMENT_UPDATED = 1;
    /** The element was deleted. */
    public static final short ELEMENT_DELETED = 2;
    /** The element was replaced by another entity of the same name. */
    public static final short ELEMENT_REPLACED = 3;

    public IBasicElement getElement();

    /**
     * One of the change types above.
     */
    public short getChangeType();
}
