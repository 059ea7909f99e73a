/*
 * Value object for a threshold alert, made by MetricsFactory.createAlert; MetricsManager keeps
 * enabled alerts in a HashSet, so equality decides what counts as a duplicate.
 */
package com.bradetec.mf.common.metrics;

final class Alert implements IAlert
{
    private static final long serialVersionUID = 1L;

    private IMetricIdentity m_identity;
    private boolean m_isHighThreshold;
    private long m_thresholdValue;

    Alert(IMetricIdentity identity, boolean isHighThreshold, long thresholdValue)
    {
        m_identity = identity;
        m_isHighThreshold = isHighThreshold;
        m_thresholdValue = thresholdValue;
    }

    public IMetricIdentity getMetricIdentity()
    {
        return m_identity;
    }

    public boolean isHighThreshold()
    {
        return m_isHighThreshold;
    }

    public long getThresholdValue()
    {
        return m_thresholdValue;
    }

    /**
     * Compares against any IAlert, not only this class, by metric identity, threshold kind and
     * threshold value.
     */
    public boolean equals(Object other)
    {
        if (!(other instanceof IAlert))
            return false;
        IAlert alert = (IAlert)other;
        return m_identity.equals(alert.getMetricIdentity()) && m_isHighThreshold == alert.isHighThreshold()
               && m_thresholdValue == alert.getThresholdValue();
    }

    /**
     * The long threshold is cut to its low 32 bits; alerts that are equal share identity, kind and
     * value, so their hashes always match.
     */
    public int hashCode()
    {
        return m_identity.hashCode() ^ (int)m_thresholdValue ^ (m_isHighThreshold ? 1 : 0);
    }
}
