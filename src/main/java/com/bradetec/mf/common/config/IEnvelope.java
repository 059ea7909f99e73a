package com.bradetec.mf.common.config;

/**
 * Wraps an element together with properties about it (e.g. "RNF", "DRE", "R").
 */
public interface IEnvelope extends IBasicElement
{
    public Object getProperty(String name);

    public IBasicElement getEnvelopedElement();
}
