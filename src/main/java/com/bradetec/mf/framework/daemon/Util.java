package com.bradetec.mf.framework.daemon;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.ITriggerDSContext;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Various utilities.
 */
public final class Util {

    // named as a string, so the trigger's loader does not load the daemon class itself
    private static final String DAEMON_CLASSNAME = "com.bradetec.mf.framework.daemon.ActivationDaemon";

    /**
     * Remove a container configuration from the CONTAINERS of every activation daemon, if it is
     * present. The daemons are found through the COMPONENTS of the containers under /containers.
     *
     * @param context                      The associated context.
     * @param containerConfigElementName   The name of the container configuration element.
     */
    public static void removeContainer(ITriggerDSContext context, String containerConfigElementName)
        throws DirectoryServiceException {

        if (!context.directoryExists("/containers")) {
            return;
        }

        IElementIdentity[] containerIds = context.listElements("/containers");
        // A daemon configuration loaded by several containers is edited once.
        HashSet examined = new HashSet();
        try {
            for (int i = 0; i < containerIds.length; ++i) {
                IDirElement container = context.getElement(containerIds[i].getName());
                if (container == null) {
                    continue;
                }
                IAttributeSet components = (IAttributeSet) container.getAttributes().getAttribute("COMPONENTS");
                if (components == null) {
                    continue;
                }

                HashMap componentMap = components.getAttributes();
                Iterator componentIter = componentMap.values().iterator();
                while (componentIter.hasNext()) {
                    Reference componentRef = (Reference) ((IAttributeSet) componentIter.next()).getAttribute("CONFIG_REF");
                    if (componentRef == null || !examined.add(componentRef.getElementName())) {
                        continue;
                    }

                    IDirElement daemon = context.getElement(componentRef.getElementName());
                    if (daemon == null || !DAEMON_CLASSNAME.equals(daemon.getAttributes().getAttribute("CLASSNAME"))) {
                        continue;
                    }

                    IAttributeSet daemonAttributes = daemon.getAttributes();
                    IAttributeSet children = (IAttributeSet) daemonAttributes.getAttribute(ActivationDaemon.CONTAINERS_ATTR);
                    // Lists that come from a template are left unchanged, as in the other triggers.
                    if (children == null || children.getAttribute(containerConfigElementName) == null
                        || daemonAttributes.getAttributeMetaData(ActivationDaemon.CONTAINERS_ATTR).isFromTemplate()) {
                        continue;
                    }

                    children.deleteAttribute(containerConfigElementName);
                    context.setElement((IDeltaElement) daemon.doneUpdate());
                }
            }
        }
        catch (ConfigException e) {
            // Surfaces as an Error, so DirectoryServiceException stays the only checked failure.
            e.printStackTrace();
            throw new Error(e.toString());
        }
    }
}
