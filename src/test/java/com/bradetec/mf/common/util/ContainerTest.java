/*
 * Checks that exporting a container's boot configuration gives XML that reads back as an element
 * with the same name and only CONTAINER_NAME and CONNECTION. MAX_THREADS and COMPONENTS are left
 * out of the export but stay in the source element.
 */
package com.bradetec.mf.common.util;

import static org.junit.Assert.*;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ContainerTest
{
    @Test
    public void bootExportKeepsOnlyBootAttributesAndLeavesTheElementUnchanged() throws Exception
    {
        IDirElement config = ElementFactory.createElement("/containers/C1", "MF_CONTAINER", "2.0");
        IAttributeSet attributes = config.getAttributes();
        attributes.setStringAttribute("CONTAINER_NAME", "C1");
        attributes.setIntegerAttribute("MAX_THREADS", new Integer(60));
        attributes.createAttributeSet("CONNECTION").setStringAttribute("ConnectionURLs", "tcp://localhost:2506");
        attributes.createAttributeSet("COMPONENTS").createAttributeSet("AGENT");

        String xml = Container.exportContainerBootConfiguration(config, "MF_CONTAINER");

        IDirElement boot = ElementFactory.importFromXML(xml, null);
        assertEquals("/containers/C1", boot.getIdentity().getName());
        assertEquals(new HashSet(Arrays.asList(new String[] { "CONTAINER_NAME", "CONNECTION" })), boot.getAttributes().getAttributes().keySet());
        // The nested CONNECTION set is expected back whole, including its URL.
        assertEquals(attributes.getAttribute("CONNECTION"), boot.getAttributes().getAttribute("CONNECTION"));
        // All four attributes are still present, so the export does not remove anything from the
        // element it reads.
        assertEquals(4, attributes.getAttributes().size());
        assertNotNull(attributes.getAttribute("COMPONENTS"));
    }
}
