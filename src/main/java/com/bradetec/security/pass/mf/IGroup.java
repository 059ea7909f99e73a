package com.bradetec.security.pass.mf;

import com.bradetec.security.pass.client.IPasswordUser;

import java.security.Principal;

/**
 * A group of users in the management system.
 */
public interface IGroup extends Principal
{

    /**
     * Gets the users that belong to the group.
     * 
     * @return the members of the group.
     */
    IPasswordUser[] getGroupUsers();

}
