package com.bradetec.mf.common.metrics;

/**
 * A metric value aggregated over several components.
 */
public interface IAggregateMetric extends IMetric
{
    /**
     * The canonical names of the components whose values were aggregated.
     */
    public String[] getSources();
}
