/*
 * Holds the five values that identify one version of an element. Only the version changes after
 * construction, through the package-private setVersion that Element calls when a token or an
 * applied delta moves it on. copy builds a separate identity with the same values, so Element and
 * DeltaElement each keep their own version.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IElementIdentity;

import java.io.Serializable;

/**
 * Name, type, release version and version of an element, and the time its entity was created
 * (which tells an element from another one created later under the same name).
 */
public class ElementIdentity implements IElementIdentity, Serializable
{
    private static final long serialVersionUID = 1L;

    private String m_name;
    private String m_type;
    private String m_releaseVersion;
    private long m_version;
    private long m_creationTimestamp;

    public ElementIdentity(String name, String type, String releaseVersion, long version, long creationTimestamp)
    {
        m_name = name;
        m_type = type;
        m_releaseVersion = releaseVersion;
        m_version = version;
        m_creationTimestamp = creationTimestamp;
    }

    public String getName()
    {
        return m_name;
    }

    public String getType()
    {
        return m_type;
    }

    public String getReleaseVersion()
    {
        return m_releaseVersion;
    }

    public long getVersion()
    {
        return m_version;
    }

    /**
     * No check: any value is taken, including a lower one.
     */
    void setVersion(long version)
    {
        m_version = version;
    }

    /**
     * The version is ignored, so two versions of one element are the same entity, while a later
     * element created under the same name differs by its timestamp; an identity of another class
     * is compared by name only.
     */
    public boolean equalEntity(IElementIdentity other)
    {
        return other != null && m_name.equals(other.getName())
            && (!(other instanceof ElementIdentity) || m_creationTimestamp == ((ElementIdentity)other).m_creationTimestamp);
    }

    ElementIdentity copy()
    {
        return new ElementIdentity(m_name, m_type, m_releaseVersion, m_version, m_creationTimestamp);
    }

    public String toString()
    {
        // The creation timestamp is left out, so two entities of one name can print alike.
        return m_name + " [type " + m_type + ", release " + m_releaseVersion + ", version " + m_version + "]";
    }
}
