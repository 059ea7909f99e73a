/*
 * Copies identity, value and currency timestamp from an existing metric and adds the canonical
 * name of the component it came from.
 */
package com.bradetec.mf.common.metrics;

final class HistoricalMetric extends Metric implements IHistoricalMetric
{
    private static final long serialVersionUID = 1L;

    private String m_source;

    HistoricalMetric(String source, IMetric metric)
    {
        super(metric.getMetricIdentity(), metric.getValue(), metric.getCurrencyTimestamp());
        m_source = source;
    }

    public String getSource()
    {
        return m_source;
    }
}
