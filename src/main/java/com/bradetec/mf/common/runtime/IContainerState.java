package com.bradetec.mf.common.runtime;

/**
 * A snapshot of a container's state and of the states of the components it hosts.
 */
public interface IContainerState
{
    public IContainerIdentity getRuntimeIdentity();

    public short getState();

    /**
     * The time the state was taken or last changed (milliseconds).
     */
    public long getTimeStamp();

    public String getContainerHost();

    public IComponentState[] getComponentStates();
}
