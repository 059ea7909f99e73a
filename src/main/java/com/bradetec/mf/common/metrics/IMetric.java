package com.bradetec.mf.common.metrics;

import java.io.Serializable;

/**
 * One value of a metric and the time it is current for.
 */
public interface IMetric extends Serializable
{
    public IMetricIdentity getMetricIdentity();

    public long getValue();

    public long getCurrencyTimestamp();
}
