package com.bradetec.mf.common.info;

/**
 * Describes one thing a component exposes for management: an attribute, an operation or a
 * notification.
 */
public interface IManagementInfo
{
    public String getName();
}
