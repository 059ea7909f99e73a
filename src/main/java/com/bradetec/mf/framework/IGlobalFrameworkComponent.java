package com.bradetec.mf.framework;

/**
 * A framework component that is unique in the domain. It is addressed by its global ID
 * (<code>&lt;domain&gt;.&lt;globalID&gt;:ID=&lt;globalID&gt;</code>) rather than through the
 * container that hosts it.
 */
public interface IGlobalFrameworkComponent extends IFrameworkComponent
{
    public String getGlobalID();
}
