package com.bradetec.mf.common.config;

import java.io.InputStream;

/**
 * Binary content attached to an element.
 */
public interface IBlob
{
    public IBasicElement getElement();

    public InputStream getBlobStream();
}
