/*
 * Checks how container and component names are built and split. A ContainerIdentity is read from
 * the DOMAIN_NAME and CONTAINER_NAME of a container configuration element. A CanonicalName has the
 * form domain.container:ID=component, parses back into its three parts, and with no component is
 * just domain.container.
 */
package com.bradetec.mf.common.runtime.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;

import org.junit.Test;

public class CanonicalNameTest
{
    @Test
    public void canonicalNamesAndContainerIdentitiesParseAndFormat() throws Exception
    {
        IDirElement config = ElementFactory.createElement("/containers/C1", "MF_CONTAINER", "2.0");
        config.getAttributes().setStringAttribute("DOMAIN_NAME", "Domain1");
        config.getAttributes().setStringAttribute("CONTAINER_NAME", "C1@host.example.com");
        ContainerIdentity container = new ContainerIdentity(config);
        assertEquals("Domain1.C1@host.example.com", container.getCanonicalName());
        assertEquals("C1@host.example.com", container.getContainerName());
        // The node name is what follows '@' in the container name; a container name without '@',
        // as further down, gives null.
        assertEquals("host.example.com", container.getNodeName());
        assertEquals("/containers/C1", container.getConfigIdentity().getName());

        CanonicalName component = new CanonicalName("Domain1.C1@host.example.com:ID=DIRECTORY SERVICE");
        assertEquals("Domain1", component.getDomainName());
        assertEquals("C1@host.example.com", component.getContainerName());
        assertEquals("DIRECTORY SERVICE", component.getComponentName());
        assertEquals("Domain1.C1@host.example.com:ID=DIRECTORY SERVICE",
                     new CanonicalName("Domain1", "C1@host.example.com", "DIRECTORY SERVICE").getCanonicalName());
        // The container's prefix is exactly the leading part of its components' canonical names,
        // so a prefix match finds them.
        assertEquals(container.getCanonicalNamePrefix(), component.getCanonicalName().substring(0, container.getCanonicalNamePrefix().length()));

        // with no component, the container's own name, as the domain state keys it
        CanonicalName containerName = new CanonicalName("Domain1", "C1", "");
        assertEquals("Domain1.C1", containerName.getCanonicalName());
        assertEquals("", new CanonicalName("Domain1.C1").getComponentName());
        assertEquals(containerName.getCanonicalName(),
                     new ContainerState(containerName, config.getIdentity()).getRuntimeIdentity().getCanonicalName());
        assertNull(new ContainerIdentity("Domain1", "C1", null).getNodeName());
        // C1's prefix does not match the components of C10
        assertFalse("Domain1.C10:ID=X".startsWith(new ContainerIdentity("Domain1", "C1", null).getCanonicalNamePrefix()));
    }
}
