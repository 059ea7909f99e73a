/*
 * Builds an exported form of a container's configuration that keeps only the attributes in a fixed
 * boot set. The static block fills that set when the class loads. The export method makes a
 * writable clone of the element, deletes from the clone every attribute whose name is outside the
 * set, and passes the clone to ElementBuilder under the given root name.
 */
package com.bradetec.mf.common.util;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.xml.ElementBuilder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Container
{
    private static Set bootAttributes = new HashSet();
    
    static
    {
        bootAttributes.add("CLASSNAME");
        bootAttributes.add("DOMAIN_NAME");
        bootAttributes.add("CONTAINER_NAME");
        bootAttributes.add("HOSTS_DIRECTORY_SERVICE");
        bootAttributes.add("COMMAND_LINE");
        bootAttributes.add("CACHE");
        bootAttributes.add("CONNECTION");
        bootAttributes.add("LOG_TO_CONSOLE");
        bootAttributes.add("LOG_TO_FILE");
        bootAttributes.add("LOG_FILE");
        bootAttributes.add("LOG_FILE_SIZE_THRESHOLD");
    }
    
    public static String exportContainerBootConfiguration(IElement containerConfig, String rootName)
    {
        try
        {
            IElement workElement = containerConfig.createWritableClone();
            IAttributeSet attributes = workElement.getAttributes();
            IAttributeSet originalAttributes = containerConfig.getAttributes();
            // Names are read from the original element's attributes while deletions are made on
            // the working clone.
            Iterator iterator = originalAttributes.getAttributes().keySet().iterator();
            while (iterator.hasNext())
            {
                String attributeName = (String)iterator.next();
                // Matching is exact and case-sensitive: a name such as "log_file" is removed
                // because only "LOG_FILE" is in the set.
                if (!bootAttributes.contains(attributeName))
                    attributes.deleteAttribute(attributeName);
            }
            return ElementBuilder.exportElement(workElement, rootName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure is printed and rethrown as an Error, so callers declare nothing but an
            // ordinary catch of Exception will not stop it.
            throw new Error(e.toString());
        }
    }
}
