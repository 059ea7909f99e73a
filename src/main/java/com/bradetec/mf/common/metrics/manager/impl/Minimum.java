/*
 * Finds the smallest value of a statistic and returns it with the currency timestamp, value at
 * index 0 and timestamp at index 1. For a history this is the smallest stored per-cycle value; for
 * a plain statistic it is the last value.
 */
package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

public class Minimum implements IMetricAnalyzer
{

    /*-==================================================================
    / Method for IMetricAnalyzer interface
    /===================================================================*/

    public long[] evaluateValue(IStatistic stat)
    {
        long[] minimum = new long[2];

        if (stat instanceof IHistoricalStatistic)
        {
            IHistoricalStatistic hStat = (IHistoricalStatistic)stat;
            long[] values = null;
            // Locking the statistic keeps the copied values and the timestamp from the same
            // refresh.
            synchronized (stat)
            { // both values and timestamp must be synchronous
                values = hStat.getLastValues();
                minimum[1] = stat.getCurrencyTimestamp();
            }
            
            if (values != null)
            {
                // Seeding from the first element rather than 0 lets an all-positive history report
                // its real minimum: {7, 3, 9} gives 3. An empty history leaves 0.
                minimum[0] = values[0];
                for (int i = 0; i < values.length; i++)
                {
                    if (values[i] < minimum[0])
                        minimum[0] = values[i];
                }
            }
        }
        else
        {
            synchronized (stat)
            { // both value and timestamp must be synchronous
                minimum[0] = stat.getLastValue();
                minimum[1] = stat.getCurrencyTimestamp();
            }
        }
       
        return minimum;
    }
}
