package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A configuration element.
 * <p>
 * A new element (ElementFactory.createElement or importFromXML) is writable and doneUpdate gives
 * the element itself. A writable clone remembers the attributes it was made from, and doneUpdate
 * gives a DeltaElement of its changes, carrying the version the clone was made from. Applying that
 * delta (doApplyDelta) to the element of that version gives the next version. An element made
 * read-only (as caches and stores keep them) refuses changes.
 * <p>
 * Once attached to an element cache (cacheMe), the element keeps no attributes itself and reads
 * them from the cache; it is then serialized without attributes while dontWriteAttributes is set.
 */
public class Element implements IDirElement, Serializable
{
    private static final long serialVersionUID = 1L;

    private ElementIdentity m_identity;
    private transient AttributeSet m_attributes;
    private AttributeSet m_baseAttributes;
    private boolean m_readOnly;
    private boolean m_deleted;
    private boolean m_template;
    private transient IElementCache m_cache;
    private transient boolean m_dontWriteAttributes;

    /**
     * A new, writable element with no attributes and version 0.
     */
    public Element(String name, String type, String releaseVersion)
    {
        this(new ElementIdentity(name, type, releaseVersion, 0, System.currentTimeMillis()), new AttributeSet(name, new String[0]));
    }

    /**
     * A new element with no attributes and a copy of the identity, e.g. to stand for the deleted
     * element of that identity.
     */
    public Element(ElementIdentity identity)
    {
        this(identity.copy(), new AttributeSet(identity.getName(), new String[0]));
    }

    Element(ElementIdentity identity, AttributeSet attributes)
    {
        m_identity = identity;
        m_attributes = attributes;
    }

    public IElementIdentity getIdentity()
    {
        return m_identity;
    }

    public IAttributeSet getAttributes()
    {
        if (m_attributes == null && m_cache != null)
        {
            AttributeSet attributes = (AttributeSet)m_cache.getAttributes(this);
            if (attributes != null && m_readOnly)
            {
                attributes.setReadOnly(true);
            }
            return attributes;
        }
        return m_attributes;
    }

    public IElement createWritableClone()
    {
        AttributeSet attributes = (AttributeSet)getAttributes();
        Element clone = new Element(m_identity.copy(), attributes.copy(m_identity.getName(), new String[0]));
        clone.m_baseAttributes = attributes.copy(m_identity.getName(), new String[0]);
        clone.m_template = m_template;
        return clone;
    }

    public boolean isDeleted()
    {
        return m_deleted;
    }

    public IBasicElement doneUpdate() throws ReadOnlyException
    {
        if (m_readOnly)
        {
            throw new ReadOnlyException(m_identity.getName() + " is read-only.");
        }
        if (m_baseAttributes == null)
        {
            return this;
        }
        return new DeltaElement(m_identity.copy(), DeltaAttributeSet.create(m_baseAttributes, m_attributes));
    }

    public boolean isTemplate()
    {
        return m_template;
    }

    public void setTemplate(boolean template)
    {
        m_template = template;
    }

    /**
     * Takes the version the token gives this element (when it names one) and returns a writable
     * clone for further updates.
     */
    public IDirElement getNextVersion(INextVersionToken token)
    {
        if (token != null)
        {
            Long version = ((NextVersionToken)token).getVersion(m_identity.getName());
            if (version != null)
            {
                m_identity.setVersion(version.longValue());
            }
        }
        return (IDirElement)createWritableClone();
    }

    public void setVersion(long version)
    {
        m_identity.setVersion(version);
    }

    public void setDeleted()
    {
        m_deleted = true;
    }

    /**
     * A read-only element refuses changes, and so do its attribute sets and lists.
     */
    public void setReadOnly(boolean readOnly)
    {
        m_readOnly = readOnly;
        if (readOnly)
        {
            m_baseAttributes = null;
        }
        if (m_attributes != null)
        {
            m_attributes.setReadOnly(readOnly);
        }
    }

    public void setCache(IElementCache cache)
    {
        m_cache = cache;
    }

    /**
     * Hands the attributes to the cache and from then on reads them from there.
     */
    public void cacheMe(IElementCache cache)
    {
        m_cache = cache;
        cache.storeAttributes(this);
        m_attributes = null;
    }

    public void dontWriteAttributes(boolean dontWrite)
    {
        m_dontWriteAttributes = dontWrite;
    }

    /**
     * The delta from this element to a newer version of it.
     */
    public DeltaElement createDelta(Element newer)
    {
        return new DeltaElement(m_identity.copy(), DeltaAttributeSet.create((AttributeSet)getAttributes(), (AttributeSet)newer.getAttributes()));
    }

    /**
     * Applies a delta made against this element's version; the element then has the next version.
     * A delta of another version throws VersionMisMatchException (isOldDelta for an older one).
     */
    public void doApplyDelta(IDeltaDirElement delta) throws VersionMisMatchException
    {
        long version = m_identity.getVersion();
        long deltaVersion = delta.getIdentity().getVersion();
        if (deltaVersion != version)
        {
            throw new VersionMisMatchException("The delta of " + m_identity.getName() + " was made against version " + deltaVersion
                + ", the element has version " + version + ".", deltaVersion < version);
        }
        ((AttributeSet)getAttributes()).applyDelta(delta.getDeltaAttributes());
        m_identity.setVersion(version + 1);
    }

    /**
     * Groups elements by the name of their parent directory: parent name to an ArrayList of the
     * elements, in their order.
     */
    public static HashMap groupByParentDir(IDirElement[] elements)
    {
        HashMap groups = new HashMap();
        for (int i = 0; i < elements.length; i++)
        {
            String name = elements[i].getIdentity().getName();
            int index = name.lastIndexOf('/');
            String parent = index <= 0 ? "/" : name.substring(0, index);
            ArrayList group = (ArrayList)groups.get(parent);
            if (group == null)
            {
                group = new ArrayList();
                groups.put(parent, group);
            }
            group.add(elements[i]);
        }
        return groups;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        out.writeObject(m_dontWriteAttributes ? null : getAttributes());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        m_attributes = (AttributeSet)in.readObject();
    }

    public String toString()
    {
        return m_identity.toString();
    }
}
