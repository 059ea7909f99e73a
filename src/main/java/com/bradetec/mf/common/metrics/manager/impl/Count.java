/*
 * Reports how many updates a statistic received, paired with its currency timestamp in a
 * two-element array. A history sums its per-cycle update counts when those are tracked, or
 * otherwise falls back to the number of stored values. A plain statistic gives its last update
 * count.
 */
package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

public class Count implements IMetricAnalyzer
{
    public Count()
    {
    }

    /*-==================================================================
    / Method for IMetricAnalyzer interface
    /===================================================================*/

    public long[] evaluateValue(IStatistic stat)
    {
        long[] count = new long[2];

        if (stat instanceof IHistoricalStatistic)
        {
            
            long[] counts = null;
            // Timestamp and counts are read under the statistic's lock so that both come from the
            // same refresh.
            synchronized (stat)
            { // both count and timestamp must be synchronous
                count[1] = stat.getCurrencyTimestamp();
                counts = ((IHistoricalStatistic)stat).getLastUpdateCounts();
            }
            
            // if counts = null, use the number of documents
            if (counts != null)
            {
                for (int i = 0; i < counts.length; i++)
                    count[0] += counts[i];
            }
            else 
            { // its will always be documents
                // With no tracked counts, the number of stored values is the count, so three
                // stored values give 3 and no values give 0.
                long[] values = ((IHistoricalStatistic)stat).getLastValues();
                if (values == null)
                {
                    count[0] = 0;
                }
                else
                {
                    count[0] = values.length;
                }
            }
        }
        else
        {
            synchronized (stat)
            { // both count and timestamp must be synchronous
                count[0] = stat.getLastUpdateCount();
                count[1] = stat.getCurrencyTimestamp();

            }
        }
        return count;
    }
}
