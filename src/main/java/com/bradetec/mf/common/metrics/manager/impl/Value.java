package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

/**     Retrieves the last value.
 */
public class Value implements IMetricAnalyzer
{

    /*-==================================================================
    / Methods of IMetricAnalyzer Interface
    /===================================================================*/


    public long[] evaluateValue(IStatistic stat)
    { 
        // Returns [last value, currency timestamp]. There is no history branch, so even a history
        // statistic yields only its latest cycle.
        long[] value = new long[2];
        synchronized (stat)
        { // both value and timestamp must be synchronous
            value[0] = stat.getLastValue();
            value[1] = stat.getCurrencyTimestamp();
        }
        return value;
    }
}
