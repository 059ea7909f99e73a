package com.bradetec.mf.common.runtime;

/**
 * The runtime name of a component: "<domain>.<container>:ID=<component>". A name with an empty
 * component is the name of the container itself, "<domain>.<container>".
 */
public interface ICanonicalName
{
    public String getCanonicalName();

    public String getDomainName();

    /**
     * The whole container name, including any "@node" part.
     */
    public String getContainerName();

    public String getComponentName();
}
