package com.bradetec.mf.common.metrics.manager;

/**
 * Collects the updates of one refresh cycle and, on refresh, publishes their result as the last
 * value. Modes: 0 straight (the last update), 1 difference, 2 sum, 3 maximum and 4 minimum.
 */
public interface IStatistic
{
    public long getLastValue();

    /**
     * The number of updates in the last completed refresh cycle.
     */
    public long getLastUpdateCount();

    /**
     * The time of the last refresh, or -1 if there was none.
     */
    public long getCurrencyTimestamp();

    /**
     * The length of the last refresh cycle (milliseconds), or -1 if it is not known yet.
     */
    public long getLastRefreshCycleDuration();

    public void updateValue(long value);

    public void refresh();

    public void reset();
}
