package com.bradetec.mf.common.config;

import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * The directory service as seen by a trigger (IValidator.onDelete). Elements it returns are
 * writable, so a trigger can change them and store the delta from doneUpdate with setElement.
 */
public interface ITriggerDSContext
{
    public boolean directoryExists(String dirName) throws DirectoryServiceException;

    public IElementIdentity[] listElements(String dirName) throws DirectoryServiceException;

    public IDirElement getElement(String elementName) throws DirectoryServiceException;

    /**
     * @param forUpdate true to get writable elements
     */
    public IDirElement[] getElements(Query query, boolean forUpdate) throws DirectoryServiceException;

    public void setElement(IDeltaElement delta) throws DirectoryServiceException;
}
