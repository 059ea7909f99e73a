package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.INextVersionToken;

/**
 * An element as the directory service keeps it.
 */
public interface IDirElement extends IElement
{
    /**
     * True for an element that other elements are subclassed from.
     */
    public boolean isTemplate();

    /**
     * Called after the result of doneUpdate was stored with the token the directory service
     * returned: this element takes the version the token gives it, and a new writable clone of it
     * is returned for further updates.
     */
    public IDirElement getNextVersion(INextVersionToken token);
}
