package com.bradetec.mf.framework;

import com.bradetec.mf.common.runtime.INotification;

/**
 * Handles notifications a framework component has subscribed to through
 * <code>IFrameworkComponentContext.addNotificationHandler</code>.
 */
public interface INotificationHandler
{
    public void handleNotification(INotification notification);
}
