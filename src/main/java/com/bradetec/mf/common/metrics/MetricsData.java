/*
 * Holds a set of metric values with the time the set was evaluated; MetricsManager.getMetricsData
 * stamps it with the current time when it builds it.
 */
package com.bradetec.mf.common.metrics;

final class MetricsData implements IMetricsData
{
    private static final long serialVersionUID = 1L;

    private IMetric[] m_metrics;
    private long m_currencyTimestamp;

    MetricsData(IMetric[] metrics, long currencyTimestamp)
    {
        m_metrics = metrics;
        m_currencyTimestamp = currencyTimestamp;
    }

    public IMetric[] getMetrics()
    {
        return m_metrics;
    }

    public long getCurrencyTimestamp()
    {
        return m_currencyTimestamp;
    }
}
