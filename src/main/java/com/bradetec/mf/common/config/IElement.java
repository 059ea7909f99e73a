package com.bradetec.mf.common.config;

/**
 * A configuration element: an identity and a top-level attribute set.
 */
public interface IElement extends IBasicElement
{
    public IAttributeSet getAttributes();

    /**
     * A writable deep copy. Its changes are collected by doneUpdate into a delta against this
     * element.
     */
    public IElement createWritableClone();

    public boolean isDeleted();

    /**
     * Ends an update. A writable clone gives an IDeltaElement holding its changes; a newly
     * created element gives itself. An element that is not writable throws ReadOnlyException.
     */
    public IBasicElement doneUpdate() throws ReadOnlyException;
}
