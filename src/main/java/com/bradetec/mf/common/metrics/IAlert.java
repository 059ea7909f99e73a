package com.bradetec.mf.common.metrics;

import java.io.Serializable;

/**
 * A threshold alert on a metric: a high threshold is crossed by values above it, a low one by
 * values below it. Alerts with the same metric, kind and threshold are equal.
 */
public interface IAlert extends Serializable
{
    public IMetricIdentity getMetricIdentity();

    public boolean isHighThreshold();

    public long getThresholdValue();
}
