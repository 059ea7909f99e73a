package com.bradetec.mf.common.metrics.manager;

/**
 * Gives sampled statistics their values.
 */
public interface IStatisticProvider
{
    /**
     * Called before each refresh of the statistic; updates it with the current sample.
     */
    public void updateStatistic(ISampledStatistic statistic);

    /**
     * Called after the statistic was reset.
     */
    public void resetStatistic(ISampledStatistic statistic);
}
