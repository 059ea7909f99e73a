package com.bradetec.mf.common.metrics.manager.impl;

import static org.junit.Assert.assertEquals;

import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;

import org.junit.Test;

public class AnalyzersTest
{
    @Test
    public void analyzersEvaluateTheHistory()
    {
        MetricsManager mm = new MetricsManager(new IMetricInfo[0]);
        // sums each cycle's updates, keeps the cycles and their update counts
        IStatistic stat = StatisticsFactory.createStatistic((short) 2, true, null, (short) 2);
        mm.registerMetric(MetricsFactory.createMetricIdentity("test.Sum"), stat);
        long[][] cycles = { { 10 }, { 20, 40 }, { 30 } };
        for (int i = 0; i < cycles.length; i++)
        {
            for (int j = 0; j < cycles[i].length; j++)
                stat.updateValue(cycles[i][j]);
            mm.refresh();
        }

        // history newest first: 30, 60, 10 over 1, 2 and 1 updates
        assertEquals(100, new Total().evaluateValue(stat)[0]);
        assertEquals(30, new Value().evaluateValue(stat)[0]);
        assertEquals(25, new Average().evaluateValue(stat)[0]);
        assertEquals(4, new Count().evaluateValue(stat)[0]);
        assertEquals(60, new Maximum().evaluateValue(stat)[0]);
        assertEquals(10, new Minimum().evaluateValue(stat)[0]);
        // 100 over the 3 cycles of 30 s held so far, per hour
        assertEquals(4000, new Rate(mm, 3600 * 1000).evaluateValue(stat)[0]);
        // the peak cycle, 60 per 30 s, per minute
        assertEquals(120, new PeakRate(mm, 60 * 1000).evaluateValue(stat)[0]);
        assertEquals(stat.getCurrencyTimestamp(), new Total().evaluateValue(stat)[1]);
    }
}
