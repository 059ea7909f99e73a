package com.bradetec.mf.common.runtime;

/**
 * The state of a child container that an activation daemon launches and supervises.
 */
public interface IChildContainerState extends IContainerState
{
}
