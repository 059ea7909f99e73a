/*
 * Description of one metric, built by MetricsFactory.createMetricInfo; MetricsManager reads it
 * when it is constructed and again whenever a statistic is registered.
 */
package com.bradetec.mf.common.metrics;

final class MetricInfo implements IMetricInfo
{
    private static final long serialVersionUID = 1L;

    private IMetricIdentity m_identity;
    /**
     * Picks the analyzer in MetricsManager.createAnalyzer: 1 to 7 select their own analyzers, and
     * any other value, 0 included, falls back to Total.
     */
    private short m_valueType;
    private String m_description;
    private String m_extendedDescription;
    private boolean m_isInstanceMetric;
    /**
     * MetricsManager enables every metric whose flag is false as it is constructed; dynamic ones
     * start disabled until enableMetrics names them.
     */
    private boolean m_isDynamic;
    /**
     * The short factory method leaves both alert flags false and the units description null.
     */
    private boolean m_supportsHighThresholdAlerts;
    private boolean m_supportsLowThresholdAlerts;
    private String m_unitsDescription;

    /**
     * Stores every argument as given; nothing is checked here.
     */
    MetricInfo(IMetricIdentity identity, short valueType, String description, String extendedDescription,
               boolean isInstanceMetric, boolean isDynamic,
               boolean supportsHighThresholdAlerts, boolean supportsLowThresholdAlerts, String unitsDescription)
    {
        m_identity = identity;
        m_valueType = valueType;
        m_description = description;
        m_extendedDescription = extendedDescription;
        m_isInstanceMetric = isInstanceMetric;
        m_isDynamic = isDynamic;
        m_supportsHighThresholdAlerts = supportsHighThresholdAlerts;
        m_supportsLowThresholdAlerts = supportsLowThresholdAlerts;
        m_unitsDescription = unitsDescription;
    }

    public IMetricIdentity getMetricIdentity()
    {
        return m_identity;
    }

    public short getValueType()
    {
        return m_valueType;
    }

    public String getDescription()
    {
        return m_description;
    }

    public String getExtendedDescription()
    {
        return m_extendedDescription;
    }

    public boolean isInstanceMetric()
    {
        return m_isInstanceMetric;
    }

    public boolean isDynamic()
    {
        return m_isDynamic;
    }

    public boolean supportsHighThresholdAlerts()
    {
        return m_supportsHighThresholdAlerts;
    }

    public boolean supportsLowThresholdAlerts()
    {
        return m_supportsLowThresholdAlerts;
    }

    public String getUnitsDescription()
    {
        return m_unitsDescription;
    }
}
