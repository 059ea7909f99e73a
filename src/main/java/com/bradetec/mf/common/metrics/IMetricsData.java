package com.bradetec.mf.common.metrics;

import java.io.Serializable;

/**
 * A set of metric values, as returned by a component or read from history.
 */
public interface IMetricsData extends Serializable
{
    public IMetric[] getMetrics();

    /**
     * When the set was evaluated (milliseconds), or 0 for sets built from history.
     */
    public long getCurrencyTimestamp();
}
