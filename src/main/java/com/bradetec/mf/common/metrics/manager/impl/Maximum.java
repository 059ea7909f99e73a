/*
 * Finds the largest value of a statistic and returns it with the currency timestamp, value at
 * index 0 and timestamp at index 1. For a history this is the largest stored per-cycle value; for
 * a plain statistic it is the last value.
 */
package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

public class Maximum implements IMetricAnalyzer
{

    /*-==================================================================
    / Methods for IMetricAnalyzer interface
    /===================================================================*/

    public long[] evaluateValue(IStatistic stat)
    {
        long[] maximum = new long[2];

        if (stat instanceof IHistoricalStatistic)
        {
            IHistoricalStatistic hStat = (IHistoricalStatistic)stat;
            long[] values = null;
            // Values and timestamp are taken under one lock so that they match the same refresh.
            synchronized (stat)
            { // both values and timestamp must be synchronous
                values = hStat.getLastValues();
                maximum[1] = stat.getCurrencyTimestamp();
            }
            if (values != null)
            {
                // Seeding with the first value rather than 0 lets an all-negative history report
                // its true maximum: {-5, -2, -9} gives -2. With no history the result stays 0.
                maximum[0] = values[0];
                for (int i = 0; i < values.length; i++)
                {
                    if (values[i] > maximum[0])
                        maximum[0] = values[i];
                }
            }
        }
        else
        {
            synchronized (stat)
            { // both value and timestamp must be synchronous
                maximum[0] = stat.getLastValue();
                maximum[1] = stat.getCurrencyTimestamp();
            }
        }
        return maximum;
    }
}
