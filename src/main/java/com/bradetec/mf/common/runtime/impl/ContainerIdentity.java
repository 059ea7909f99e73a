package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.runtime.IContainerIdentity;

import java.io.Serializable;

/**
 * A container's identity, read from its configuration element (DOMAIN_NAME and CONTAINER_NAME,
 * the latter in the form "name" or "name@node").
 */
public class ContainerIdentity implements IContainerIdentity, Serializable
{
    private static final long serialVersionUID = 1L;

    private String m_domainName;
    private String m_containerName;
    private IElementIdentity m_configIdentity;

    public ContainerIdentity(IElement containerConfig)
    {
        IAttributeSet attributes = containerConfig.getAttributes();
        m_domainName = (String)attributes.getAttribute("DOMAIN_NAME");
        m_containerName = (String)attributes.getAttribute("CONTAINER_NAME");
        m_configIdentity = containerConfig.getIdentity();
    }

    public ContainerIdentity(String domainName, String containerName, IElementIdentity configIdentity)
    {
        m_domainName = domainName;
        m_containerName = containerName;
        m_configIdentity = configIdentity;
    }

    public String getCanonicalName()
    {
        return m_domainName + '.' + m_containerName;
    }

    /**
     * What the canonical names of all the container's components start with. It ends with the
     * separator, so container "C1" does not match the components of "C10".
     */
    public String getCanonicalNamePrefix()
    {
        return getCanonicalName() + ':';
    }

    public String getDomainName()
    {
        return m_domainName;
    }

    public String getContainerName()
    {
        return m_containerName;
    }

    public String getNodeName()
    {
        int at = m_containerName.indexOf('@');
        return (at < 0) ? null : m_containerName.substring(at + 1);
    }

    public IElementIdentity getConfigIdentity()
    {
        return m_configIdentity;
    }

    public String toString()
    {
        return getCanonicalName();
    }
}
