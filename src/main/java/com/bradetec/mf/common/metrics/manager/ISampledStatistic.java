package com.bradetec.mf.common.metrics.manager;

/**
 * A statistic whose providers give it a sample on every refresh.
 */
public interface ISampledStatistic extends IStatistic
{
}
