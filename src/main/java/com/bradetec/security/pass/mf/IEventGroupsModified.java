package com.bradetec.security.pass.mf;

/**
 * Groups were modified in the management system.
 */
public interface IEventGroupsModified extends IEvent
{

    /**
     * @return the modified groups.
     */
    IGroup[] getGroups();

}
