/*
 * Wraps a dotted metric name that serves as the key of MetricsManager's maps and sets; equality
 * and hash both come from the name alone.
 */
package com.bradetec.mf.common.metrics;

final class MetricIdentity implements IMetricIdentity
{
    private static final long serialVersionUID = 1L;

    private String m_name;

    MetricIdentity(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public String getAbsoluteName()
    {
        return m_name;
    }

    /**
     * Any IMetricIdentity with an equal name matches, whatever its class.
     */
    public boolean equals(Object other)
    {
        return (other instanceof IMetricIdentity) && m_name.equals(((IMetricIdentity)other).getName());
    }

    public int hashCode()
    {
        return m_name.hashCode();
    }

    public String toString()
    {
        return m_name;
    }
}
