package com.bradetec.mf.common.info;

/**
 * A notification a component may send; its name is the full dotted notification type. Made by
 * InfoFactory as a javax.management.MBeanNotificationInfo.
 */
public interface INotificationInfo extends IManagementInfo
{
}
