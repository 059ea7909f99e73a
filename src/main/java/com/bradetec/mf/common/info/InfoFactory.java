package com.bradetec.mf.common.info;

import com.bradetec.mf.common.runtime.INotification;

import java.lang.reflect.Method;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

/**
 * Makes the management infos of components. Each info is also the matching javax.management
 * info, so the JMX delegate can build its MBeanInfo from them.
 */
public final class InfoFactory
{
    private InfoFactory()
    {
    }

    /**
     * @param type the class name of the attribute's values, e.g. "java.lang.Integer"
     */
    public static IAttributeInfo createAttributeInfo(String name, String type, String description, boolean readable, boolean writable)
    {
        return new AttributeInfo(name, type, description, readable, writable);
    }

    /**
     * The operation takes its name and signature from the method.
     */
    public static IOperationInfo createOperationInfo(String description, Method method)
    {
        return new OperationInfo(description, method);
    }

    /**
     * The info is named by the full notification type "<category text>.<subcategory>.<type>".
     */
    public static INotificationInfo createNotificationInfo(short category, String subcategory, String type, String description)
    {
        String fullType = INotification.CATEGORY_TEXT[category] + '.' + subcategory + '.' + type;
        return new NotificationInfo(fullType, description);
    }

    private static final class AttributeInfo extends MBeanAttributeInfo implements IAttributeInfo
    {
        private static final long serialVersionUID = 1L;

        AttributeInfo(String name, String type, String description, boolean readable, boolean writable)
        {
            super(name, type, description, readable, writable, false);
        }
    }

    private static final class OperationInfo extends MBeanOperationInfo implements IOperationInfo
    {
        private static final long serialVersionUID = 1L;

        OperationInfo(String description, Method method)
        {
            super(description, method);
        }
    }

    private static final class NotificationInfo extends MBeanNotificationInfo implements INotificationInfo
    {
        private static final long serialVersionUID = 1L;

        NotificationInfo(String fullType, String description)
        {
            super(new String[] { fullType }, fullType, description);
        }
    }
}
