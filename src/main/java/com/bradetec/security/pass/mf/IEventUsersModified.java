package com.bradetec.security.pass.mf;

import com.bradetec.security.pass.client.IPasswordUser;

/**
 * Users were modified in the management system.
 */
public interface IEventUsersModified extends IEvent
{

    /**
     * @return the modified users.
     */
    IPasswordUser[] getUsers();

}
