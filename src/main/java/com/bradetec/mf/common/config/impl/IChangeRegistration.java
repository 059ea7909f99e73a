package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.query.AttributeName;

/**
 * Implemented by a component context: keeps the attribute change handlers of its component.
 */
public interface IChangeRegistration
{
    public void registerAttributeChangeHandler(AttributeName attribute, IAttributeChangeHandler handler);

    public void unregisterAttributeChangeHandler(AttributeName attribute);
}
