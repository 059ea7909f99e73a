package com.bradetec.mf.common.view;

import com.bradetec.mf.common.config.INextVersionToken;

import java.io.Serializable;

/**
 * A view of the directory service's content: logical names, as a management tool shows them,
 * each standing for the storage name of an element or a directory.
 * <p>
 * The view getView returns is a copy. setStorageName changes it, and doneUpdate gives the delta of
 * those changes, which setView, setViewGetToken or any write of the directory service applies to
 * the view of the version the copy has. getNextVersion then takes the version the directory
 * service gave, for further updates.
 */
public interface IView extends Serializable
{
    /**
     * The storage name the logical name stands for, or null.
     */
    public String getStorageName(String logicalName);

    /**
     * Names (or renames) a storage name; a null storage name removes the logical name.
     */
    public void setStorageName(String logicalName, String storageName);

    /**
     * The changes made since the view was read (or since the last getNextVersion).
     */
    public IDeltaView doneUpdate();

    /**
     * Called once the result of doneUpdate is stored with the token the directory service
     * returned: the view takes the version the token gives.
     */
    public IView getNextVersion(INextVersionToken token);
}
