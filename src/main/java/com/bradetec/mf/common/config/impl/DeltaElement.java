/*
 * Carries one set of element changes as two parts, the identity of the version the changes were
 * made against and the changed attributes. Element.doneUpdate and Element.createDelta build it,
 * and Element.doApplyDelta compares the identity's version before applying the attributes.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;

import java.io.Serializable;

/**
 * The changes of an element. Its identity carries the version the changes were made against.
 */
public class DeltaElement implements IDeltaDirElement, Serializable
{
    private static final long serialVersionUID = 1L;

    private ElementIdentity m_identity;
    private DeltaAttributeSet m_deltaAttributes;

    /**
     * Package-private, so only this package builds deltas, and it keeps the given objects as they
     * are.
     */
    DeltaElement(ElementIdentity identity, DeltaAttributeSet deltaAttributes)
    {
        m_identity = identity;
        m_deltaAttributes = deltaAttributes;
    }

    public IElementIdentity getIdentity()
    {
        return m_identity;
    }

    public IDeltaAttributeSet getDeltaAttributes()
    {
        return m_deltaAttributes;
    }

    public String toString()
    {
        return m_identity + " " + m_deltaAttributes;
    }
}
