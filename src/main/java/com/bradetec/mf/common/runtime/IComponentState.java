package com.bradetec.mf.common.runtime;

/**
 * A snapshot of a component's execution state and last error.
 */
public interface IComponentState
{
    /**
     * Text of each execution state, indexed by the state: 0 unknown, 1 stopped, 2 starting,
     * 3 started and 4 stopping. The texts of states 1 and 3 are also the types of the state
     * notifications.
     */
    public static final String[] STATE_TEXT = { "Unknown", "Offline", "Starting", "Online", "Stopping" };

    public IComponentIdentity getRuntimeIdentity();

    public short getState();

    public String getLastErrorDescription();

    public int getLastErrorLevel();
}
