package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IEnvelope;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An element (or delta) sent together with properties about it. It stands in an IDirElement
 * array for the element it wraps; the element methods hand on to that element.
 */
public class Envelope implements IEnvelope, IDirElement, Serializable
{
    private static final long serialVersionUID = 1L;

    private IBasicElement m_element;
    private HashMap m_properties = new HashMap();

    public Envelope(IBasicElement element)
    {
        m_element = element;
    }

    public void setProperty(String name, Object value)
    {
        m_properties.put(name, value);
    }

    public Object getProperty(String name)
    {
        return m_properties.get(name);
    }

    public IBasicElement getEnvelopedElement()
    {
        return m_element;
    }

    public IElementIdentity getIdentity()
    {
        return m_element.getIdentity();
    }

    public IAttributeSet getAttributes()
    {
        return ((IElement)m_element).getAttributes();
    }

    public IElement createWritableClone()
    {
        return ((IElement)m_element).createWritableClone();
    }

    public boolean isDeleted()
    {
        return ((IElement)m_element).isDeleted();
    }

    public IBasicElement doneUpdate() throws ReadOnlyException
    {
        return ((IElement)m_element).doneUpdate();
    }

    public boolean isTemplate()
    {
        return ((IDirElement)m_element).isTemplate();
    }

    public IDirElement getNextVersion(INextVersionToken token)
    {
        return ((IDirElement)m_element).getNextVersion(token);
    }
}
