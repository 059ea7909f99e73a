package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.info.IManagementInfo;
import com.bradetec.mf.common.metrics.IMetricIdentity;

/**
 * What a component hosted by a container must offer. The container drives the life cycle
 * (init, start, stop, destroy); the delegate publishes the management info and forwards
 * configuration changes and metric requests.
 */
public interface IComponent
{
    public void init(IComponentContext context);

    public void start();

    public void stop();

    public void destroy();

    public Short getState();

    public String getStateString();

    public Long getUptime();

    public Integer getTraceMask();

    public void setTraceMask(Integer traceMask);

    public void handleElementChange(IElementChange change);

    public IManagementInfo[] getManagementInfo();

    /**
     * Gives the instance names the given instance metric may be applied to.
     */
    public String[] getInstanceMetricNames(IMetricIdentity id);

    public void enableMetrics(IMetricIdentity[] ids);

    public void disableMetrics(IMetricIdentity[] ids);
}
