/*
 * Builds IDirElement instances, either empty or read from an XML string. importFromXML parses the
 * string with the JDK DOM parser, requires name and type on the root, creates the element through
 * createElement and lets readAttributes walk the root's children. AttributeSet tags become nested
 * sets, AttributeList tags are filled by readItems, and any other tag is one typed value from
 * readValue. Any exception along that path turns into a null result.
 */
package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.Element;

import java.io.StringReader;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Creates elements: new empty ones, or read from XML in the format described in
 * com.bradetec.mf.common.xml.ElementBuilder.
 */
public final class ElementFactory
{
    /**
     * Not instantiable; every member is static.
     */
    private ElementFactory()
    {
    }

    /**
     * A new, writable element with no attributes.
     */
    public static IDirElement createElement(String name, String type, String releaseVersion)
    {
        return new Element(name, type, releaseVersion);
    }

    /**
     * Reads one element from an XML document. The element is new and writable.
     *
     * @param xml         the document
     * @param elementName when not null, the name the element gets instead of the one in the document
     * @return the element, or null when the document is not a valid element
     */
    public static IDirElement importFromXML(String xml, String elementName)
    {
        try
        {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Warnings are ignored, but errors and fatal errors are rethrown, so a flawed document
            // reaches the catch below and gives null rather than a partly read element.
            builder.setErrorHandler(new ErrorHandler()
            {
                public void warning(SAXParseException e)
                {
                }

                public void error(SAXParseException e) throws SAXParseException
                {
                    throw e;
                }

                public void fatalError(SAXParseException e) throws SAXParseException
                {
                    throw e;
                }
            });
            org.w3c.dom.Element root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
            // Only name and type are required; releaseVersion is read below without a check.
            if (!root.hasAttribute("name") || !root.hasAttribute("type"))
            {
                return null;
            }
            IDirElement element = createElement(elementName == null ? root.getAttribute("name") : elementName,
                                                root.getAttribute("type"), root.getAttribute("releaseVersion"));
            // The new element holds its attributes itself, so filling the set from getAttributes
            // fills the element.
            readAttributes(root, element.getAttributes());
            return element;
        }
        catch (Exception e)
        {
            // The cause is dropped; a parse error, a bad number, an unknown tag or any exception
            // from the attribute setters all give the same null.
            return null;
        }
    }

    /**
     * Recursive: each AttributeSet child starts a new call on the set created under its name, so
     * XML nesting becomes set nesting. Text, comments and other non-element nodes are skipped.
     */
    private static void readAttributes(org.w3c.dom.Element parent, IAttributeSet attributes) throws Exception
    {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            org.w3c.dom.Element child = (org.w3c.dom.Element)node;
            String tag = child.getTagName();
            String name = child.getAttribute("name");
            if (tag.equals("AttributeSet"))
            {
                readAttributes(child, attributes.createAttributeSet(name));
            }
            else if (tag.equals("AttributeList"))
            {
                readItems(child, attributes.createAttributeList(name));
            }
            else
            {
                // An unknown tag makes readValue throw, which aborts the whole import.
                Object value = readValue(child);
                // The final branch casts to Reference; readValue returns only these six types or
                // throws, so the cast holds.
                if (value instanceof String)
                    attributes.setStringAttribute(name, (String)value);
                else if (value instanceof Integer)
                    attributes.setIntegerAttribute(name, (Integer)value);
                else if (value instanceof Long)
                    attributes.setLongAttribute(name, (Long)value);
                else if (value instanceof Boolean)
                    attributes.setBooleanAttribute(name, (Boolean)value);
                else if (value instanceof byte[])
                    attributes.setBytesAttribute(name, (byte[])value);
                else
                    attributes.setReferenceAttribute(name, (Reference)value);
            }
        }
    }

    /**
     * Items are added in document order. A nested AttributeSet or AttributeList inside a list is
     * not a value tag, so readValue throws.
     */
    private static void readItems(org.w3c.dom.Element parent, IAttributeList list) throws Exception
    {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() != Node.ELEMENT_NODE)
            {
                continue;
            }
            Object value = readValue((org.w3c.dom.Element)node);
            if (value instanceof String)
                list.addStringItem((String)value);
            else if (value instanceof Integer)
                list.addIntegerItem((Integer)value);
            else if (value instanceof Long)
                list.addLongItem((Long)value);
            else if (value instanceof Boolean)
                list.addBooleanItem((Boolean)value);
            else if (value instanceof byte[])
                list.addBytesItem((byte[])value);
            else
                list.addReferenceItem((Reference)value);
        }
    }

    /**
     * The value of a String, Integer, Long, Boolean, Bytes or Reference tag; any other tag or a
     * malformed value throws.
     */
    private static Object readValue(org.w3c.dom.Element node) throws Exception
    {
        String tag = node.getTagName();
        // getTextContent joins all descendant text. A String keeps its whitespace, while other
        // types trim first, e.g. an Integer tag holding ' 42 ' gives 42.
        String text = node.getTextContent();
        if (tag.equals("String"))
            return text;
        // valueOf throws for text that is not a number or is out of range, e.g. 3000000000 under
        // Integer.
        if (tag.equals("Integer"))
            return Integer.valueOf(text.trim());
        if (tag.equals("Long"))
            return Long.valueOf(text.trim());
        if (tag.equals("Boolean"))
        {
            // Only exact lowercase true or false pass; Boolean.valueOf alone would give false for
            // text such as yes and would also accept TRUE.
            if (!text.trim().equals("true") && !text.trim().equals("false"))
                throw new Exception("Not a Boolean: " + text);
            return Boolean.valueOf(text.trim());
        }
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
        // wrapped text decodes; bad padding throws.
        if (tag.equals("Bytes"))
            return Base64.getMimeDecoder().decode(text.trim());
        if (tag.equals("Reference"))
            return new Reference(text.trim());
        throw new Exception("Unknown attribute type: " + tag);
    }
}
