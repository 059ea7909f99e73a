/*
 * Reads a boot file into an element and writes it back to XML. The root tag's name, type and
 * releaseVersion give the identity. Each child tag names an attribute's type, AttributeSet and
 * AttributeList tags nest, and list items carry no name. The export must read back equal and
 * export again to the same text; a document that cannot be read as an element gives null.
 */
package com.bradetec.mf.common.xml;

import static org.junit.Assert.*;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.util.Arrays;

import org.junit.Test;

public class ElementBuilderTest
{
    /**
     * 5000000000 is beyond the int range, which is why it is written with the Long tag.
     */
    private static final String BOOT_FILE =
        "<MF_CONTAINER name=\"/containers/C1\" type=\"MF_CONTAINER\" releaseVersion=\"2.0\">\n"
        + " <String name=\"CONTAINER_NAME\"> C1 &amp; &lt;co&gt; </String>\n"
        + " <Integer name=\"TRACE_MASK\">7</Integer>\n"
        + " <Long name=\"LOG_FILE_SIZE_THRESHOLD\">5000000000</Long>\n"
        + " <Boolean name=\"COMMAND_LINE\">true</Boolean>\n"
        + " <Bytes name=\"KEY\">AQID</Bytes>\n"
        + " <Reference name=\"AGENT_REF\">/components/agent</Reference>\n"
        + " <AttributeSet name=\"CONNECTION\">\n"
        + "  <String name=\"ConnectionURLs\">tcp://localhost:2506</String>\n"
        + "  <AttributeSet name=\"EMPTY\"/>\n"
        + " </AttributeSet>\n"
        + " <AttributeList name=\"CLASSPATH\"><String>a.jar</String><Integer>3</Integer></AttributeList>\n"
        + "</MF_CONTAINER>\n";

    @Test
    public void bootFileIsReadWithTypedAttributesAndExportsToXmlThatReadsBackEqual()
    {
        IDirElement element = ElementFactory.importFromXML(BOOT_FILE, null);
        assertEquals("/containers/C1", element.getIdentity().getName());
        assertEquals("MF_CONTAINER", element.getIdentity().getType());
        assertEquals("2.0", element.getIdentity().getReleaseVersion());
        IAttributeSet attributes = element.getAttributes();
        // Entities are unescaped and the leading and trailing spaces are kept, so text content is
        // not trimmed.
        assertEquals(" C1 & <co> ", attributes.getAttribute("CONTAINER_NAME"));
        assertEquals(new Integer(7), attributes.getAttribute("TRACE_MASK"));
        assertEquals(new Long(5000000000L), attributes.getAttribute("LOG_FILE_SIZE_THRESHOLD"));
        assertEquals(Boolean.TRUE, attributes.getAttribute("COMMAND_LINE"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[])attributes.getAttribute("KEY"));
        assertEquals(new Reference("/components/agent"), attributes.getAttribute("AGENT_REF"));
        IAttributeSet connection = (IAttributeSet)attributes.getAttribute("CONNECTION");
        assertEquals("tcp://localhost:2506", connection.getAttribute("ConnectionURLs"));
        // An empty AttributeSet tag still gives a set, with no attributes.
        assertTrue(((IAttributeSet)connection.getAttribute("EMPTY")).getAttributes().isEmpty());
        // List items keep their order and their own types.
        assertEquals(Arrays.asList(new Object[] { "a.jar", new Integer(3) }), ((IAttributeList)attributes.getAttribute("CLASSPATH")).getItems());

        String xml = ElementBuilder.exportElement(element, "MF_CONTAINER");
        IDirElement back = ElementFactory.importFromXML(xml, null);
        assertEquals(element.getIdentity().getName(), back.getIdentity().getName());
        assertEquals(element.getIdentity().getType(), back.getIdentity().getType());
        assertEquals(element.getIdentity().getReleaseVersion(), back.getIdentity().getReleaseVersion());
        assertEquals(element.getAttributes(), back.getAttributes());
        // Exporting an equal element gives identical text, so the output does not vary between
        // runs.
        assertEquals(xml, ElementBuilder.exportElement(back, "MF_CONTAINER"));
    }

    @Test
    public void documentThatIsNotAnElementGivesNull()
    {
        // Each case gives null rather than an exception: a root with no name or type, an Integer
        // whose text is not a number, a tag with no matching attribute type, and an unclosed root.
        assertNull(ElementFactory.importFromXML("<containers><container/></containers>", null));
        assertNull(ElementFactory.importFromXML("<E name=\"/e\" type=\"T\"><Integer name=\"I\">seven</Integer></E>", null));
        assertNull(ElementFactory.importFromXML("<E name=\"/e\" type=\"T\"><Date name=\"D\">today</Date></E>", null));
        assertNull(ElementFactory.importFromXML("<E name=\"/e\" type=\"T\">", null));
    }
}
