/*
 * Computes a mean for a statistic and returns it in a two-element array, with the value at index 0
 * and the statistic's currency timestamp at index 1. For a history, it divides the sum of the
 * stored per-cycle values by the summed update counts when those are tracked, or by the number of
 * stored values when they are not. For a plain statistic, it divides the last value by the last
 * update count.
 */
package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

public class Average implements IMetricAnalyzer
{
    private static final boolean DEBUG = false;

    /*-==================================================================
    / Method for IMetricAnalyzer interface
    /===================================================================*/

    public long[] evaluateValue(IStatistic stat)
    {
        long[] value = new long[2];
        long divVal = 0;

        if (stat instanceof IHistoricalStatistic)
        {
            IHistoricalStatistic hStat = (IHistoricalStatistic)stat;
            long[] values = null;
            long[] counts = null;
            // Values, timestamp and counts are read under the statistic's lock so that all three
            // come from the same refresh.
            synchronized (stat)
            { // both values and timestamp must be synchronous
                values = hStat.getLastValues();
                value[1] = stat.getCurrencyTimestamp();
                counts = hStat.getLastUpdateCounts();
            }

            // if counts = null, use the number of documents (from last values)
            if (counts != null)
            {
                for (int i = 0; i < counts.length; i++)
                    divVal += counts[i];
            }
            else 
            { // its either zero or number of documents
                if (values == null)
                {
                    divVal = 0;
                }
                else
                {
                    divVal = values.length;
                }
            }
            if (values != null)
            {
                for (int i = 0; i < values.length; i++)
                    value[0] += values[i];
            }
        }
        else
        {
            synchronized (stat)
            { // both value and timestamp must be synchronous
                value[0] = stat.getLastValue();
                value[1] = stat.getCurrencyTimestamp();
                divVal = stat.getLastUpdateCount();
            }
        }

        // Example: values {10, 20, 30} with counts {2, 3, 1} give round(60 / 6.0) = 10. With no
        // history, both the sum and the divisor are 0, and 0/0.0 is NaN, which Math.round turns
        // into 0.
        value[0] = Math.round((double)value[0] / divVal);
        return value;
    }
}
