/*
 * Calls cleanup helpers for each deleted directory element of type MF_CONTAINER and skips elements
 * of any other type. The framework Util helpers receive the container's canonical name and its
 * canonical-name prefix, and the daemon Util helper receives the element's plain name. The
 * validator reports only that one element type.
 */
package com.bradetec.mf.framework.triggers;

import com.bradetec.mf.common.config.ITriggerDSContext;
import com.bradetec.mf.common.config.IValidationDSContext;
import com.bradetec.mf.common.config.IValidationElementChange;
import com.bradetec.mf.common.config.IValidator;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.impl.ContainerIdentity;
import com.bradetec.mf.framework.manager.Util;

public final class DeleteTrigger implements IValidator
{
   /**
    * Element types this validator is registered for; onDelete checks the same literal again for
    * each element.
    */
   private static final String[] TYPES_VALIDATED = {"MF_CONTAINER"};
   private static final String RELEASE_VERSION = "2.0";

   public String getReleaseVersion()
   {
      return RELEASE_VERSION;
   }

   public String[] getElementTypesValidated()
   {
      return TYPES_VALIDATED;
   }

public void onDelete(ITriggerDSContext context, IDirElement[] deletedElements) throws DirectoryServiceException
{
   for (int i = 0; i < deletedElements.length; i++)
   {
      // container deleted
      if ( deletedElements[i].getIdentity().getType().equals("MF_CONTAINER") )
      {
         ContainerIdentity containerIdentity = new ContainerIdentity(deletedElements[i]);
         // The canonical name and the canonical-name prefix come from a ContainerIdentity built
         // from the element, while the daemon helper below gets the element's own name.
         Util.removeContainer(context, containerIdentity.getCanonicalName());
         Util.removeContainerComponent(context, containerIdentity.getCanonicalNamePrefix());
         com.bradetec.mf.framework.daemon.Util.removeContainer(context, deletedElements[i].getIdentity().getName());
      }
   }
}

   // unused during delete
   public void validate(IValidationDSContext validationDSContext, IValidationElementChange[] changesToValidate) throws Exception
   {
	}
}
