package com.bradetec.mf.common.runtime;

import com.bradetec.mf.common.config.IElementIdentity;

/**
 * Who a container is, as its configuration element names it.
 */
public interface IContainerIdentity
{
    /**
     * "<domain>.<container>", the container name including any "@node" part.
     */
    public String getCanonicalName();

    public String getDomainName();

    /**
     * The whole CONTAINER_NAME, for example "C1@node1".
     */
    public String getContainerName();

    /**
     * The part of the container name after '@', or null when there is none.
     */
    public String getNodeName();

    public IElementIdentity getConfigIdentity();
}
