package com.bradetec.mf.common.metrics.manager;

/**
 * A statistic that also keeps the last values of a number of refresh cycles.
 */
public interface IHistoricalStatistic extends IStatistic
{
    /**
     * The kept values, newest first, or null if there are none yet.
     */
    public long[] getLastValues();

    /**
     * The update counts of the kept cycles, newest first, or null if they are not tracked.
     */
    public long[] getLastUpdateCounts();

    /**
     * Sets how many cycles are kept (at least 2) and clears the history.
     */
    public void setNumValues(int numberOfValues);
}
