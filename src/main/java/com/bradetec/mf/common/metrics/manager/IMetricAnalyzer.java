package com.bradetec.mf.common.metrics.manager;

/**
 * Evaluates a metric's value from its statistic.
 */
public interface IMetricAnalyzer
{
    /**
     * @return { value, currency timestamp }
     */
    public long[] evaluateValue(IStatistic stat);
}
