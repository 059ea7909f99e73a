package com.bradetec.mf.common.info;

/**
 * A management attribute. Made by InfoFactory as a javax.management.MBeanAttributeInfo.
 */
public interface IAttributeInfo extends IManagementInfo
{
}
