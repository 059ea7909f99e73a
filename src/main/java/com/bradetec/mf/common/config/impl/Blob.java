/*
 * Pairs an element with the bytes attached to it and serves those bytes as a stream.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;

/**
 * The bytes attached to an element, together with the element.
 */
public class Blob implements IBlob, Serializable
{
    private static final long serialVersionUID = 1L;

    private IBasicElement m_element;
    private byte[] m_data;

    public Blob(IBasicElement element, byte[] data)
    {
        m_element = element;
        m_data = data;
    }

    public IBasicElement getElement()
    {
        return m_element;
    }

    /**
     * Each call gives a fresh stream starting at the first byte of the stored array, which the
     * constructor keeps without copying.
     */
    public InputStream getBlobStream()
    {
        return new ByteArrayInputStream(m_data);
    }
}
