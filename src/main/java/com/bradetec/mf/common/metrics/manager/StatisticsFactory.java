package com.bradetec.mf.common.metrics.manager;

import com.bradetec.mf.common.metrics.manager.impl.HistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.impl.SampledStatistic;
import com.bradetec.mf.common.metrics.manager.impl.Statistic;

/**
 * Makes the statistics components register for their metrics.
 */
public final class StatisticsFactory
{
    private StatisticsFactory()
    {
    }

    /**
     * @param mode 0 straight, 1 difference, 2 sum, 3 maximum or 4 minimum
     * @param reinitialized true when each refresh cycle starts again from the initial value
     * @param providers give the statistic a sample on every refresh, or null
     * @param history for a statistic without providers: 0 no history, 1 a history of the last
     *                values (an IHistoricalStatistic), 2 a history that also tracks the update
     *                count of each cycle
     */
    public static IStatistic createStatistic(short mode, boolean reinitialized, IStatisticProvider[] providers, short history)
    {
        if (providers != null)
            return new SampledStatistic(mode, reinitialized, providers);
        if (history == 0)
            return new Statistic(mode, reinitialized);
        return new HistoricalStatistic(mode, reinitialized, history == 2);
    }
}
