package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

/**
 * Keeps the names of subscribing containers across restarts of the Directory Service, so a
 * restarted Directory Service can tell them it is up.
 */
public interface IPersistSubscribers
{
    public String[] getSubscribers() throws DirectoryServiceException;

    /**
     * Replaces the stored names with these.
     */
    public void setSubscribers( String[] subscribers ) throws DirectoryServiceException;
}
