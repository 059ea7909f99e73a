package com.bradetec.security.pass.mf;

import com.bradetec.security.pass.client.IPasswordUser;

import java.util.HashMap;

/**
 * This service represents the central system repository where each
 * management object (group, user) is located.
 */
public interface IManagement
{

    /**
     * Connect to the <code>Management</code> using connection properties.
     * 
     * @param connectionProperties properties of the connection with the management system
     * 
     * @throws ConnectionException If there is a problem connecting to the management system
     */
    void connect(HashMap connectionProperties) throws ConnectionException;
    
    /**
     * Disconnect from the <code>Management</code>.
     * 
     */
    void disconnect();
    
    /**
     * Gets a Group object reference using group name as search criteria.
     * 
     * @param name group name to search for
     * 
     * @return the group that matches the name. If no group found, null is returned.
     * 
     * @throws ConnectionException If no connection to the <code>Management</code> is set.
     */
    IGroup getGroup(String name) throws ConnectionException;
    
    /**
     * Gets all groups currently installed.
     * 
     * @return all groups currently installed.
     * 
     * @throws ConnectionException If no connection to the <code>Management</code> is set.
     */
    IGroup [] getGroups() throws ConnectionException;
    
    /**
     * Gets a User object reference using user name as search criteria.
     * 
     * @param name user name to search for
     * 
     * @return the user that matches the name. If no user found, null is returned.
     * 
     * @throws ConnectionException If no connection to the <code>Management</code> is set.
     */
    IPasswordUser getUser(String name) throws ConnectionException;
    
    /**
     * Gets all users currently installed.
     * 
     * @return all users currently installed.
     * 
     * @throws ConnectionException If no connection to the <code>Management</code> is set.
     */
    IPasswordUser [] getUsers() throws ConnectionException;
    
    /**
     * Sets a INotificationListener object reference against this <code>Management</code> object.
     * 
     * @param listener the INotificationListener to send the update notifications to.
     *
     * @return whether the listener was accepted.
     */
    boolean setNotificationListener(INotificationListener listener);
    
    /**
     * Clear a INotificationListener object reference against this <code>Management</code> object.
     */
    void deleteNotificationListener();
}
