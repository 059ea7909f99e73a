package com.bradetec.mf.common.metrics.manager;

import com.bradetec.mf.common.metrics.IMetricIdentity;

/**
 * What a component uses to hand the statistics of its active metrics to the metrics manager.
 */
public interface IMetricsRegistrar
{
    public void registerMetric(IMetricIdentity id, IStatistic statistic);

    public void unregisterMetric(IMetricIdentity id);
}
