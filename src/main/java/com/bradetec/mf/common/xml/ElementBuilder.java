package com.bradetec.mf.common.xml;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes an element as XML; ElementFactory.importFromXML reads it back.
 * <p>
 * The format: the root tag (any name; exportElement uses the rootName it is given) carries the
 * element's name, type and releaseVersion. Each attribute is a child tag named after its type,
 * String, Integer, Long, Boolean (true or false), Bytes (base64) or Reference (the element name),
 * with the attribute name in "name" and the value as text; a nested attribute set is an
 * AttributeSet tag holding its attributes the same way, a list an AttributeList tag holding
 * its items as value tags without names. For example:
 * <pre>
 * &lt;Element name="/components/CollectionsMonitor" type="MF_COLLECTIONS_MONITOR" releaseVersion="2.0"&gt;
 *   &lt;String name="CLASSNAME"&gt;com.bradetec.mf.framework.monitor.CollectionsMonitor&lt;/String&gt;
 *   &lt;AttributeList name="COLLECTIONS"&gt;
 *     &lt;Reference&gt;/collections/Agents&lt;/Reference&gt;
 *   &lt;/AttributeList&gt;
 *   &lt;AttributeSet name="FS_HISTORY_STORAGE"&gt;
 *     &lt;String name="DIRECTORY"&gt;.&lt;/String&gt;
 *   &lt;/AttributeSet&gt;
 *   &lt;Integer name="HISTORY_DURATION_HOURS"&gt;48&lt;/Integer&gt;
 *   &lt;Boolean name="SAVE_MONITORED_NOTIFICATIONS"&gt;true&lt;/Boolean&gt;
 * &lt;/Element&gt;
 * </pre>
 * String values are taken exactly as written, white space included. A component's CLASSPATH is
 * one String, its entries separated by ';'.
 */
public final class ElementBuilder
{
    private ElementBuilder()
    {
    }

    public static String exportElement(IElement element, String rootName)
    {
        IElementIdentity identity = element.getIdentity();
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append('<').append(rootName)
           .append(" name=\"").append(escape(identity.getName()))
           .append("\" type=\"").append(escape(identity.getType()))
           .append("\" releaseVersion=\"").append(escape(identity.getReleaseVersion())).append("\">\n");
        writeAttributes(xml, element.getAttributes(), "  ");
        xml.append("</").append(rootName).append(">\n");
        return xml.toString();
    }

    private static void writeAttributes(StringBuffer xml, IAttributeSet attributes, String indent)
    {
        // sorted by name, so the same element always gives the same text
        Iterator iterator = new TreeMap(attributes.getAttributes()).entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();
            String nameAttr = " name=\"" + escape((String)entry.getKey()) + "\"";
            Object value = entry.getValue();
            if (value instanceof IAttributeSet)
            {
                xml.append(indent).append("<AttributeSet").append(nameAttr).append(">\n");
                writeAttributes(xml, (IAttributeSet)value, indent + "  ");
                xml.append(indent).append("</AttributeSet>\n");
            }
            else if (value instanceof IAttributeList)
            {
                xml.append(indent).append("<AttributeList").append(nameAttr).append(">\n");
                ArrayList items = ((IAttributeList)value).getItems();
                for (int i = 0; i < items.size(); i++)
                {
                    writeValue(xml, items.get(i), "", indent + "  ");
                }
                xml.append(indent).append("</AttributeList>\n");
            }
            else
            {
                writeValue(xml, value, nameAttr, indent);
            }
        }
    }

    private static void writeValue(StringBuffer xml, Object value, String nameAttr, String indent)
    {
        String tag;
        String text;
        if (value instanceof byte[])
        {
            tag = "Bytes";
            text = Base64.getEncoder().encodeToString((byte[])value);
        }
        else if (value instanceof Reference)
        {
            tag = "Reference";
            text = ((Reference)value).getElementName();
        }
        else
        {
            // String, Integer, Long and Boolean are named after their class
            tag = value.getClass().getName().substring("java.lang.".length());
            text = value.toString();
        }
        xml.append(indent).append('<').append(tag).append(nameAttr).append('>')
           .append(escape(text)).append("</").append(tag).append(">\n");
    }

    private static String escape(String text)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\r': buf.append("&#13;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }
}
