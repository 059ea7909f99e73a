package com.bradetec.security.pass.mf;

/**
 * Groups were deleted from the management system.
 */
public interface IEventGroupsDeleted extends IEvent
{

    /**
     * @return the names of the deleted groups.
     */
    String[] getGroupNames();

}
