/*
 * Adds up a statistic's output and returns the sum with its currency timestamp, total at index 0
 * and timestamp at index 1. For a history this is every stored per-cycle value; for a plain
 * statistic it is just the last value.
 */
package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

public class Total implements IMetricAnalyzer
{

    /*-==================================================================
    / Methods for IMetricAnalyzer interface
    /===================================================================*/

    public long[] evaluateValue(IStatistic stat)
    {
        long[] total = new long[2];

        if (stat instanceof IHistoricalStatistic)
        {
            IHistoricalStatistic hStat = (IHistoricalStatistic)stat;
            long[] values = null;
            // One lock around both reads keeps the values and the timestamp from the same refresh.
            synchronized (stat)
            { // both values and timestamp must be synchronous
                values = hStat.getLastValues();
                total[1] = stat.getCurrencyTimestamp();
            }
            
            if (values != null)
            {
                // Example: stored values {4, 6, 5} give a total of 15; with no history yet the
                // total stays 0.
                for (int i = 0; i < values.length; i++)
                    total[0] += values[i];
            }
        }
        else
        {
            synchronized (stat)
            { // both value and timestamp must be synchronous
                total[0] = stat.getLastValue();
                total[1] = stat.getCurrencyTimestamp();
            }
        }
        
        
        
        return total;
    }
}
