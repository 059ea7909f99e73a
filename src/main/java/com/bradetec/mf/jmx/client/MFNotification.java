/*
 * Carries a component's notification both as a JMX Notification and as an INotification. The
 * constructor fixes the category, subcategory and level, and builds the JMX type from them. The
 * source identity, log type and attributes are filled in afterwards through setters.
 */
package com.bradetec.mf.jmx.client;

import com.bradetec.mf.common.runtime.IComponentIdentity;
import com.bradetec.mf.common.runtime.INotification;

import java.util.HashMap;

import javax.management.Notification;
import javax.management.ObjectName;

/**
 * A component's notification, which is also a JMX notification. Its JMX type is the full dotted
 * type "<category text>.<subcategory>.<type>" and its JMX source the component's object name.
 */
public class MFNotification extends Notification implements INotification
{
    private static final long serialVersionUID = 1L;

    private short m_category;
    private String m_subCategory;
    private int m_level;
    private short m_logType;
    private IComponentIdentity m_sourceIdentity;
    private HashMap m_attributes = new HashMap();

    public MFNotification(ObjectName source, short category, String subCategory, String type, int level)
    {
        // The category indexes CATEGORY_TEXT, so a category outside that array's range throws
        // ArrayIndexOutOfBoundsException; the sequence number is always 0.
        super(CATEGORY_TEXT[category] + '.' + subCategory + '.' + type, source, 0L);
        m_category = category;
        m_subCategory = subCategory;
        m_level = level;
    }

    public short getCategory()
    {
        return m_category;
    }

    public String getSubCategory()
    {
        return m_subCategory;
    }

    public int getLevel()
    {
        return m_level;
    }

    public IComponentIdentity getSourceIdentity()
    {
        // Null until setSourceIdentity is called, since the constructor never sets it.
        return m_sourceIdentity;
    }

    public void setSourceIdentity(IComponentIdentity identity)
    {
        m_sourceIdentity = identity;
    }

    public void setAttribute(String name, Object value)
    {
        m_attributes.put(name, value);
    }

    public HashMap getAttributes()
    {
        // Returns the live map, so later setAttribute calls show through it.
        return m_attributes;
    }

    public short getLogType()
    {
        return m_logType;
    }

    public void setLogType(short logType)
    {
        m_logType = logType;
    }
}
