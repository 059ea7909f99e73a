package com.bradetec.security.pass.mf;

/**
 * Groups were added to the management system.
 */
public interface IEventGroupsAdded extends IEvent
{

    /**
     * @return the added groups.
     */
    IGroup[] getGroups();

}
