package com.bradetec.security.pass.client;

import java.security.Principal;

/**
 * An identity of a user principal that is used to login to the system.
 */
public interface IPasswordUser extends Principal
{

    /**
     * Gets the password of the user.
     * 
     * @return the password of the user.
     */
    byte[] getPassword();

}
