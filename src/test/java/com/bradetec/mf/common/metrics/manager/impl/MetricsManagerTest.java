/*
 * Takes one MetricsManager through the life of two component metrics: enabling, registering
 * statistics, refreshing cycles, reading values, enabling and disabling alerts, then disabling and
 * unregistering. The manager is expected to act only on identities named in the metric infos given
 * to its constructor, so the unknown identity is left out of every result that returns identities.
 */
package com.bradetec.mf.common.metrics.manager.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class MetricsManagerTest
{
    private static final IMetricIdentity WAITS = MetricsFactory.createMetricIdentity(new String[] { "system", "threads", "PoolWaits" });
    private static final IMetricIdentity SIZE = MetricsFactory.createMetricIdentity("system.threads.MaxPoolSize");

    @Test
    public void componentMetricsAreEnabledRegisteredAndEvaluated()
    {
        MetricsManager mm = new MetricsManager(new IMetricInfo[] {
            MetricsFactory.createMetricInfo(WAITS, (short) 0, "waits", null, false, true),
            MetricsFactory.createMetricInfo(SIZE, (short) 0, "size", null, false, true, true, true, "threads") });
        IMetricIdentity unknown = MetricsFactory.createMetricIdentity("no.such.Metric");

        // enableMetrics returns only the identities it actually enabled.
        assertArrayEquals(new IMetricIdentity[] { WAITS }, mm.enableMetrics(new IMetricIdentity[] { WAITS, unknown }));
        mm.enableMetrics(new IMetricIdentity[] { SIZE });
        // A null filter asks for every enabled metric.
        assertEquals(2, mm.getEnabledMetrics(null).length);

        // a history that sums the updates of each cycle, and a sampled maximum
        IStatistic waits = StatisticsFactory.createStatistic((short) 2, true, null, (short) 1);
        final long[] sample = { 4 };
        // The sampled statistic gets its value from the provider, which reads sample[0] when
        // called, so changing sample[0] between refreshes changes what the next cycle publishes.
        IStatistic size = StatisticsFactory.createStatistic((short) 3, false, new IStatisticProvider[] { new IStatisticProvider()
        {
            public void updateStatistic(ISampledStatistic statistic) { statistic.updateValue(sample[0]); }
            public void resetStatistic(ISampledStatistic statistic) {}
        } }, (short) 0);
        mm.registerMetric(WAITS, waits);
        mm.registerMetric(SIZE, size);
        assertEquals(2, mm.getActiveMetrics(new IMetricIdentity[] { WAITS, SIZE, unknown }).length);

        waits.updateValue(1);
        waits.updateValue(1);
        // First cycle: waits gets two updates of 1 and size samples 4. Second cycle: waits gets
        // one update of 1 and size samples 7.
        mm.refresh();
        sample[0] = 7;
        waits.updateValue(1);
        mm.refresh();

        IMetric[] metrics = mm.getMetricsData(new IMetricIdentity[] { WAITS, SIZE }, Boolean.FALSE).getMetrics();
        assertEquals(WAITS, metrics[0].getMetricIdentity());
        // 3 is the 2 updates of the first cycle plus the 1 of the second; size reports 7, the
        // latest sample, not 4.
        assertEquals(3, metrics[0].getValue());
        assertEquals(waits.getCurrencyTimestamp(), metrics[0].getCurrencyTimestamp());
        assertEquals(7, metrics[1].getValue());

        mm.enableAlerts(new IAlert[] { MetricsFactory.createAlert(SIZE, true, 10), MetricsFactory.createAlert(SIZE, false, 1) });
        // Disabling takes a newly built alert equal to an enabled one and removes only that one,
        // leaving the threshold-10 alert.
        mm.disableAlerts(new IAlert[] { MetricsFactory.createAlert(SIZE, false, 1) });
        assertArrayEquals(new IAlert[] { MetricsFactory.createAlert(SIZE, true, 10) }, mm.getEnabledAlerts(new IMetricIdentity[] { SIZE }));
        // A metric with no alerts gives an empty array rather than null.
        assertEquals(0, mm.getEnabledAlerts(new IMetricIdentity[] { WAITS }).length);

        // As with enabling, only identities that were actually disabled come back.
        assertArrayEquals(new IMetricIdentity[] { WAITS }, mm.disableMetrics(new IMetricIdentity[] { WAITS, unknown }));
        mm.unregisterMetric(WAITS);
        assertEquals(new HashSet(Arrays.asList(new IMetricIdentity[] { SIZE })), new HashSet(Arrays.asList(mm.getEnabledMetrics(null))));
        // After unregistering WAITS, a null filter returns data for SIZE alone.
        assertEquals(1, mm.getMetricsData(null, Boolean.FALSE).getMetrics().length);
    }
}
