/*
 * Turns a statistic's peak value into a rate by multiplying by a factor and dividing by an
 * interval. For a history, the peak is the largest stored value and the interval is the manager's
 * refresh interval. For a plain statistic, it is the last value over the measured length of its
 * last refresh cycle, or over the refresh interval when none is measured yet. The rate goes to
 * index 0 and the currency timestamp to index 1.
 */
package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

public class PeakRate  extends AbstractTimeBasedAnalyzer implements IMetricAnalyzer
{
	/**
	 * Multiplier applied to the value before dividing; the constructor rejects anything below 1.
	 */
	protected long m_factor;
	
	public PeakRate(MetricsManager mm, long factor)
	{
		super(mm);
		if (factor < 1)
			throw new IllegalArgumentException("Factor cannot be less than 1");

		m_factor = factor;
	}

    public long[] evaluateValue(IStatistic stat)
    {
        long interval = 0;
        long value = 0;
        long[] peakRate = new long[2];

        if (stat instanceof IHistoricalStatistic)
        {
            IHistoricalStatistic hStat = (IHistoricalStatistic)stat;
            long[] values = null;
            // The inherited manager is locked before the statistic, the same order as in the other
            // branch.
            synchronized (m_metricsManager)
            {
            	synchronized (stat)
            	{ // both values and timestamp must be synchronous
            		values = hStat.getLastValues();
            		peakRate[1] = stat.getCurrencyTimestamp();
            	}

				interval = m_metricsManager.getRefreshInterval();
            }
            
            if (values != null)
            {
                for (int i = 0; i < values.length; i++)
                {
                    // The peak starts from 0, so negative stored values never become the peak.
                    if (values[i] > value)
                    	value = values[i];
                }
            }
        }
        else
        {
        	synchronized (m_metricsManager)
        	{
        		synchronized (stat)
        		{ // both value and timestamp must be synchronous
					value = stat.getLastValue();
					peakRate[1] = stat.getCurrencyTimestamp();
					interval = stat.getLastRefreshCycleDuration();
        		}
				// no measured cycle duration yet
				if (interval == -1L)
					interval = m_metricsManager.getRefreshInterval();
        	}
        }
        // Example: peak 50, factor 1000 and interval 5000 give round(50000 / 5000.0) = 10.
        peakRate[0] = Math.round(((double)value * m_factor) / interval);

        return peakRate;    
    }
}
