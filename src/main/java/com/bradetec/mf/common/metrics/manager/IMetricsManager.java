package com.bradetec.mf.common.metrics.manager;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;

/**
 * Manages the metrics of one component: which are enabled, the statistics of the active ones,
 * their threshold alerts and their values. The delegate calls these methods by reflection, so
 * their signatures must stay as they are. Where an array of identities selects metrics, null
 * selects all.
 */
public interface IMetricsManager
{
    public void init(IComponentContext context);

    public IMetricInfo[] getMetricsInfo();

    /**
     * @return the identities that name supported metrics, now enabled
     */
    public IMetricIdentity[] enableMetrics(IMetricIdentity[] ids);

    /**
     * @return the identities that were enabled and are now disabled
     */
    public IMetricIdentity[] disableMetrics(IMetricIdentity[] ids);

    /**
     * @return the given metrics that have a registered statistic
     */
    public IMetricIdentity[] getActiveMetrics(IMetricIdentity[] ids);

    public IMetricIdentity[] getEnabledMetrics(IMetricIdentity[] ids);

    /**
     * Values of the given active metrics. Inactive ones are left out.
     */
    public IMetricsData getMetricsData(IMetricIdentity[] ids, Boolean returnTriggeredAlerts);

    public void resetMetrics();

    public IAlert[] getEnabledAlerts(IMetricIdentity[] ids);

    public void enableAlerts(IAlert[] alerts);

    public void disableAlerts(IAlert[] alerts);
}
