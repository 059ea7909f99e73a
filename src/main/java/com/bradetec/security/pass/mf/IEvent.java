package com.bradetec.security.pass.mf;

/**
 * An update notification of a <code>Management</code> object. The sub-interface tells what changed.
 */
public interface IEvent
{
}
