package com.bradetec.security.pass.mf;

/**
 * Receives the update notifications of a <code>Management</code> object.
 */
public interface INotificationListener
{

    /**
     * Called for every change that the management system reports.
     * 
     * @param event one of the IEvent sub-interfaces.
     */
    void onEvent(IEvent event);

}
