package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.INotification;

import java.util.Date;

/**
 * The services a container gives to the component it hosts: configuration, notifications,
 * logging, error conditions, task scheduling and metrics.
 */
public interface IComponentContext
{
    public ICanonicalName getComponentName();

    public IElement getConfiguration(boolean acceptChanges);

    public IElement getConfiguration(String configID, boolean acceptChanges);

    public IElement[] getConfigurations(String[] configIDs, boolean[] acceptChanges);

    public IElement[] getConfigurations(String configID, boolean acceptChanges);

    public INotification createNotification(short category, String subCategory, String type, int level);

    public void sendNotification(INotification notification);

    public void logMessage(String message, int level);

    public void logMessage(String message, Throwable t, int level);

    public boolean registerErrorCondition(String description, int level);

    public void clearErrorCondition();

    public void scheduleTask(Runnable task, Date time);

    public void cancelTask(Runnable task);

    public IMetricsRegistrar initMetricsManagement(IMetricInfo[] metricInfos);

    /**
     * Calls the attribute change handlers registered for the changes accepted last.
     */
    public void fireAttributeChangeHandlers();
}
