package com.bradetec.mf.common.config;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * The directory service as seen by a validator while it checks changes before they are stored.
 */
public interface IValidationDSContext
{
    public IDirElement getElement(String elementName) throws DirectoryServiceException;
}
