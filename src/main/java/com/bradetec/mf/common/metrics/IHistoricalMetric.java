package com.bradetec.mf.common.metrics;

/**
 * A metric value as kept in history, with the component it came from.
 */
public interface IHistoricalMetric extends IMetric
{
    /**
     * The canonical name of the component the value came from.
     */
    public String getSource();
}
