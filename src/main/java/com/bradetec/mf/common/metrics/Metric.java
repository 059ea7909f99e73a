/*
 * Holds one metric value with its identity and currency timestamp; HistoricalMetric and
 * AggregateMetric extend it with the names of their sources.
 */
package com.bradetec.mf.common.metrics;

class Metric implements IMetric
{
    private static final long serialVersionUID = 1L;

    private IMetricIdentity m_identity;
    private long m_value;
    private long m_currencyTimestamp;

    Metric(IMetricIdentity identity, long value, long currencyTimestamp)
    {
        m_identity = identity;
        m_value = value;
        m_currencyTimestamp = currencyTimestamp;
    }

    public IMetricIdentity getMetricIdentity()
    {
        return m_identity;
    }

    public long getValue()
    {
        return m_value;
    }

    public long getCurrencyTimestamp()
    {
        return m_currencyTimestamp;
    }

    public String toString()
    {
        return m_identity + "=" + m_value + " @" + m_currencyTimestamp;
    }
}
