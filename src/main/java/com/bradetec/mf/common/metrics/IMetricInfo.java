package com.bradetec.mf.common.metrics;

import java.io.Serializable;

/**
 * Describes a metric a component supports.
 */
public interface IMetricInfo extends Serializable
{
    public IMetricIdentity getMetricIdentity();

    /**
     * How the metric's value is evaluated from its statistic: 0 total, 1 last value, 2 average,
     * 3 count, 4 maximum, 5 minimum, 6 rate per second and 7 peak rate per second.
     */
    public short getValueType();

    public String getDescription();

    /**
     * Further description, or null.
     */
    public String getExtendedDescription();

    /**
     * True when the metric is applied per instance name.
     */
    public boolean isInstanceMetric();

    /**
     * True when the metric is collected only while enabled.
     */
    public boolean isDynamic();

    public boolean supportsHighThresholdAlerts();

    public boolean supportsLowThresholdAlerts();

    /**
     * What the values count, e.g. "number of pool threads", or null.
     */
    public String getUnitsDescription();
}
