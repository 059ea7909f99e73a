/*
 * Parses a canonical name string into domain, container and component parts, or takes the three
 * parts as given, and joins them back in getCanonicalName, which toString also returns; the
 * parsing constructor and getCanonicalName are inverse for any name with a dot before its first
 * ":ID=".
 */
package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.runtime.ICanonicalName;

import java.io.Serializable;

/**
 * "<domain>.<container>:ID=<component>", parsed and built. The domain ends at the first '.', so
 * a container name may hold dots (e.g. "C1@host.example.com"). With an empty component the name
 * is the container's own, "<domain>.<container>".
 */
public class CanonicalName implements ICanonicalName, Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String COMPONENT_SEPARATOR = ":ID=";

    private String m_domainName;
    private String m_containerName;
    private String m_componentName;

    public CanonicalName(String canonicalName)
    {
        // Only the first ":ID=" counts; everything after it, even another ":ID=", becomes the
        // component name.
        int componentIndex = canonicalName.indexOf(COMPONENT_SEPARATOR);
        String container = (componentIndex < 0) ? canonicalName : canonicalName.substring(0, componentIndex);
        int dot = container.indexOf('.');
        // A name without any dot before the component part, such as "C1:ID=x", has no domain and
        // is refused.
        if (dot < 0)
            throw new IllegalArgumentException("Not a canonical name: " + canonicalName);

        m_domainName = container.substring(0, dot);
        m_containerName = container.substring(dot + 1);
        m_componentName = (componentIndex < 0) ? "" : canonicalName.substring(componentIndex + COMPONENT_SEPARATOR.length());
    }

    /**
     * The parts are stored unchecked; the component must be non-null, since getCanonicalName reads
     * its length, so pass "" for a container's own name.
     */
    public CanonicalName(String domainName, String containerName, String componentName)
    {
        m_domainName = domainName;
        m_containerName = containerName;
        m_componentName = componentName;
    }

    public String getCanonicalName()
    {
        String container = m_domainName + '.' + m_containerName;
        return (m_componentName.length() == 0) ? container : container + COMPONENT_SEPARATOR + m_componentName;
    }

    public String getDomainName()
    {
        return m_domainName;
    }

    public String getContainerName()
    {
        return m_containerName;
    }

    public String getComponentName()
    {
        return m_componentName;
    }

    public String toString()
    {
        return getCanonicalName();
    }
}
