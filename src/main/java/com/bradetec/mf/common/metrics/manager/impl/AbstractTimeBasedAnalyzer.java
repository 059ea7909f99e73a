package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;

/**
 * Base of the analyzers that divide by time. They read the refresh interval and the elapsed
 * collection time from the metrics manager, locking the manager before the statistic.
 */
public abstract class AbstractTimeBasedAnalyzer implements IMetricAnalyzer
{
    protected MetricsManager m_metricsManager;

    public AbstractTimeBasedAnalyzer(MetricsManager mm)
    {
        m_metricsManager = mm;
    }
}
