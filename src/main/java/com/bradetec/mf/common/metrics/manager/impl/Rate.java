/*
 * Turns a statistic's value into a rate by multiplying by a factor and dividing by a time span;
 * the currency timestamp goes to index 1. A history sums all stored per-cycle values over the
 * manager's elapsed collection time. A plain statistic uses its last value over the measured
 * length of its last refresh cycle, falling back to the manager's refresh interval.
 */
package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IStatistic;

public class Rate extends AbstractTimeBasedAnalyzer implements IMetricAnalyzer
{
	/**
	 * Multiplier applied to the value before dividing; the constructor rejects anything below 1.
	 */
	protected long m_factor;
	boolean DEBUG = false;
	
	public Rate(MetricsManager mm, long factor)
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
        long[] rate = new long[2];

        if (stat instanceof IHistoricalStatistic)
        {
            IHistoricalStatistic hStat = (IHistoricalStatistic)stat;
            long[] values = null;
            // The manager is locked first, then the statistic, which is the same lock order as the
            // other branch.
            synchronized (m_metricsManager)
            {
            	synchronized (stat)
            	{ // both values and timestamp must be synchronous
            		values = hStat.getLastValues();
            		rate[1] = stat.getCurrencyTimestamp();
            	}

				interval = m_metricsManager.getElapsedCollectionTime();
            }
            
            if (values != null)
            {
                for (int i = 0; i < values.length; i++)
                    value += values[i];
            }
        }
        else
        {
        	synchronized (m_metricsManager)
        	{
        		synchronized (stat)
        		{ // both value and timestamp must be synchronous
					value = stat.getLastValue();
					rate[1] = stat.getCurrencyTimestamp();
					// The duration is the gap between the two latest currency timestamps. It is -1
					// until both are set, for instance before the second refresh of a
					// reinitialized statistic or after a reset.
					interval = stat.getLastRefreshCycleDuration();
        		}
				// no measured cycle duration yet
				if (interval == -1L)
					interval = m_metricsManager.getRefreshInterval();
        	}
        }
        
        // Example: a summed value of 120, factor 60 and interval 3600 give round(7200 / 3600.0) =
        // 2.
        rate[0] = Math.round(((double)value * m_factor) / interval);
        if (DEBUG)
        	System.out.println("Evaluating " + this + " last value = " + value + " elapsed = " + interval + " value = " + rate[0]);
        return rate;    
    }

	/**
	 * Labels the analyzer with its factor, for example "Rate *1000", for the debug output above.
	 */
	public String toString()
	{
		return "Rate *" + m_factor;
	}

}
