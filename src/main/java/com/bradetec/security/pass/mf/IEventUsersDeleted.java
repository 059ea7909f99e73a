package com.bradetec.security.pass.mf;

/**
 * Users were deleted from the management system.
 */
public interface IEventUsersDeleted extends IEvent
{

    /**
     * @return the names of the deleted users.
     */
    String[] getUserNames();

}
