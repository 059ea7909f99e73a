package com.bradetec.mf.common.metrics;

import java.io.Serializable;

/**
 * The name of a metric, its parts joined by '.', e.g. "system.threads.PoolWaits". Two
 * identities with the same name are equal.
 */
public interface IMetricIdentity extends Serializable
{
    public String getName();

    /**
     * The full dotted name; metric names are always absolute, so this equals getName().
     */
    public String getAbsoluteName();
}
