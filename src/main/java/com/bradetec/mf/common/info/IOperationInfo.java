package com.bradetec.mf.common.info;

/**
 * A management operation. Made by InfoFactory as a javax.management.MBeanOperationInfo.
 */
public interface IOperationInfo extends IManagementInfo
{
}
