package com.bradetec.security.pass.mf;

import com.bradetec.security.pass.client.IPasswordUser;

/**
 * Users were added to the management system.
 */
public interface IEventUsersAdded extends IEvent
{

    /**
     * @return the added users.
     */
    IPasswordUser[] getUsers();

}
