package com.bradetec.mf.common.config;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * A validator and delete trigger that the directory service calls for the element types it names.
 */
public interface IValidator
{
    public String[] getElementTypesValidated();

    /**
     * Checks changes before they are stored; an exception rejects them.
     */
    public void validate(IValidationDSContext context, IValidationElementChange[] changes) throws Exception;

    /**
     * Called after elements of a validated type were deleted.
     */
    public void onDelete(ITriggerDSContext context, IDirElement[] deletedElements) throws DirectoryServiceException;
}
