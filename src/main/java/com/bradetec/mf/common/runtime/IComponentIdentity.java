package com.bradetec.mf.common.runtime;

import com.bradetec.mf.common.config.IElementIdentity;

/**
 * Who a loaded component is: its canonical name and the identity of its configuration element.
 */
public interface IComponentIdentity
{
    /**
     * "<domain>.<container>:ID=<component>".
     */
    public String getCanonicalName();

    public String getComponentName();

    public IElementIdentity getConfigIdentity();
}
