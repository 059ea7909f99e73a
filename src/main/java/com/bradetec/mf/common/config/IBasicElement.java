package com.bradetec.mf.common.config;

/**
 * What every element (full element, delta, envelope) has: its identity.
 */
public interface IBasicElement
{
    public IElementIdentity getIdentity();
}
