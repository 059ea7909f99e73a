package com.bradetec.mf.common.config;

/**
 * The identity of a named entity (an element or a directory).
 */
public interface IIdentity
{
    /**
     * The full path name, e.g. "/containers/Container1".
     */
    public String getName();
}
