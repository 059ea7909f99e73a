/*
 * Copies identity, value and currency timestamp from an existing metric and adds the canonical
 * names of the components that were aggregated.
 */
package com.bradetec.mf.common.metrics;

final class AggregateMetric extends Metric implements IAggregateMetric
{
    private static final long serialVersionUID = 1L;

    private String[] m_sources;

    AggregateMetric(String[] sources, IMetric metric)
    {
        super(metric.getMetricIdentity(), metric.getValue(), metric.getCurrencyTimestamp());
        m_sources = sources;
    }

    public String[] getSources()
    {
        return m_sources;
    }
}
