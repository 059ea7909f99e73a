/*
 * Keeps the attribute sets of configuration elements in an in-memory ContentCache, optionally
 * backed by a file-system store opened by the second constructor. A read tries memory first, then
 * the store, then the container's directory lookup, and every element returned by a store query is
 * added to memory. Writes and removals go to the store, or into pending lists while a batch is
 * open between createBatch and saveBatch, and then to memory. Store failures are logged and end in
 * a container shutdown.
 */
package com.bradetec.mf.framework.container.cache.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.IElementCache;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.container.AbstractContainer;
import com.bradetec.mf.framework.container.cache.PersistentCacheException;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.StorageException;
import com.bradetec.mf.framework.directory.storage.fs.FSStorage;

import java.util.ArrayList;

public final class ElementCache implements IElementCache {
    /**
     * Written into the version element of a new store and compared with the value in an existing
     * one; any other stored value makes the persistent constructor fail.
     */
    private static final int CACHE_STRUCTURE_VERSION                = 4;
    private static final String SYSTEM_DIRECTORY          = "_MFSystem";
    private static final String SYSTEM_DIRECTORY_PATH              = "/_MFSystem";
    private static final String VERSION_ELEMENT           = "version";
    private static final String VERSION_ELEMENT_PATH               = "/_MFSystem/version";
    public static final int CACHE_MAX_SIZE_DEFAULT = 10000000;
    public static final int CACHE_MAX_SIZE_MINIMUM = 5000000;
    private static final String DOMAIN_NAME                        = "content";
    public static final String DATA_DIRECTORY             = "data";
    private AbstractContainer m_container;
    private ContentCache m_cache;
    private IStorage m_storage;
    /**
     * Non-null only between createBatch and saveBatch; while set, storeAttributes queues elements
     * here instead of writing them to the store.
     */
    private ArrayList m_newBatch = null;
    /**
     * Paired with m_newBatch: removeAttributes queues entity names here while a batch is open.
     */
    private ArrayList m_deletedBatch = null;

    static private EntityName VERSION_ELEMENT_ENTITY_NAME   = null;
    static private EntityName SYSTEM_DIRECTORY_PATH_ENTITY_NAME = null;

    static {
        // The entity names are parsed once for the class; a ConfigException becomes an Error, so
        // the class never loads with null names.
        try {
            VERSION_ELEMENT_ENTITY_NAME   = new EntityName(VERSION_ELEMENT_PATH);
            SYSTEM_DIRECTORY_PATH_ENTITY_NAME = new EntityName(SYSTEM_DIRECTORY_PATH);
        }
        catch(ConfigException e) {
            e.printStackTrace();
            throw new Error(e.toString());
        }
    }

    /**
     * Memory-only mode: with m_storage null every store branch and both batch methods are skipped,
     * and a memory miss goes straight to the container.
     */
    public ElementCache(AbstractContainer container) {
        m_container = container;
        m_storage = null;
        m_cache = new ContentCache(CACHE_MAX_SIZE_DEFAULT);
    }

    /**
     * Opens the store, then checks its structure version before creating the memory cache, so a
     * mismatched store fails with PersistentCacheException before the object is usable.
     */
    public ElementCache(AbstractContainer container, String cacheRootDirectory, String containerName) throws PersistentCacheException {
        m_container = container;
        try {
            m_storage = new FSStorage(cacheRootDirectory, DOMAIN_NAME, DATA_DIRECTORY, containerName, false);
        }
        catch (StorageException e) {
            throw new PersistentCacheException("Cannot open persistent cache: " + e.toString());
        }


    // Check the cache structure version
        try {
            // The system directory must exist before the version element can be written under it.
            if (!m_storage.directoryExists(SYSTEM_DIRECTORY_PATH_ENTITY_NAME)) {
                // create a system directory
                m_storage.createDirectory(SYSTEM_DIRECTORY_PATH_ENTITY_NAME);
            }

            IDirElement lElement = m_storage.getElement(VERSION_ELEMENT_ENTITY_NAME);

            // A store without a version element is treated as new and stamped with
            // CACHE_STRUCTURE_VERSION.
            if (lElement == null) {
                // create the version file and set the version to be the current version
                IDirElement aElement = ElementFactory.createElement(VERSION_ELEMENT_PATH, VERSION_ELEMENT, "2.0");
                aElement.getAttributes().setIntegerAttribute("VERSION", new Integer(CACHE_STRUCTURE_VERSION));
                m_storage.setElement(VERSION_ELEMENT_ENTITY_NAME, (IDirElement)aElement.doneUpdate(), true);
            }
            else { // validate the structure
                Integer cacheVersion = (Integer)lElement.getAttributes().getAttribute("VERSION");
                // For example a store stamped 3 is rejected here, and the message names both 3 and
                // 4.
                if (cacheVersion.intValue() != CACHE_STRUCTURE_VERSION) {
                    throw new PersistentCacheException("The cache version mismatches the  version of the software.\n" +
                                                        "Storage version is: " + cacheVersion + ". Software version is: " + CACHE_STRUCTURE_VERSION + ".");
                }
            }
        }
        catch (StorageException e) {
            throw new PersistentCacheException(e.toString());
        }
        catch (ReadOnlyException e) {
           // this exception should never be catched
            throw new Error(e.toString());
        }
        catch (AttributeSetTypeException e) {
            // this exception should never be catched
            throw new Error(e.toString());
        }
        catch (ConfigException e) {
            // this exception should never be catched
            throw new Error(e.toString());
        }
        m_cache = new ContentCache(CACHE_MAX_SIZE_DEFAULT);
    }

    /**
     * Caches every element the query returned, since a query may return more than the one asked
     * for, and returns the attributes of the one whose name and entity both match. If the array is
     * null or empty, or no element matches, the element is marked deleted and null is returned.
     */
    private IAttributeSet getStoredAttributes(IDirElement elements[],Element element)
    {
        IElementIdentity identity = element.getIdentity();
    String elName = identity.getName();

        if (elements == null || elements.length == 0) {
            element.setDeleted();
            return null;
        }
    IDirElement returnElement = null;
        for (int i = 0; i < elements.length; i++) {
            String queryElementName =  elements[i].getIdentity().getName();

            // Add all elements to the cache
        AttributeSet attributes = (AttributeSet)elements[i].getAttributes();
            // The estimated size is the weight counted against the cache's maximum size.
            m_cache.put(queryElementName,attributes,attributes.estimateSize());

        if ( queryElementName.equals(elName) ) {
                returnElement = elements[i];
            }
        }

    // A matching name alone is not enough; equalEntity must also hold, otherwise the element
    // counts as deleted.
    if (returnElement == null || !returnElement.getIdentity().equalEntity(identity))
    {
        element.setDeleted();
        return null;
    }
    else
        return returnElement.getAttributes();
    }


    /**
     * Lookup order is memory, then store, then container. When the store throws StorageException,
     * storageError runs and the lookup still falls through to the container.
     */
    public synchronized IAttributeSet getAttributes(Element element) {
    String queryName = element.getIdentity().getName();
    IAttributeSet attrSet = (IAttributeSet) m_cache.get(queryName);
        if (attrSet != null)
            return attrSet;

        if (m_storage != null) {
        try {
        IDirElement storedElements[] = null;
            storedElements = m_storage.getElements(new EntityName(queryName));
            return getStoredAttributes(storedElements,element);
        } catch (ConfigException e) {
            // this exception should never be catched
            throw new Error(e.toString());
        } catch (StorageException e) {
            storageError(e.toString());
        }
        }

        // The single container result is wrapped in an array so it goes through the same matching
        // and caching as a store query.
        IDirElement elements[] = { (IDirElement)m_container.getConfigurationFromDS(queryName) };

        return getStoredAttributes(elements,element);
    }

    /**
     * The store write is immediate unless a batch is open. The memory cache is updated in every
     * case, including after a store error has been reported.
     */
    public synchronized void storeAttributes(Element element)
    {
        AttributeSet attrSet = (AttributeSet)element.getAttributes();
        // add to the persistent cache, if there is one
    if (m_storage !=null) {
            if (m_newBatch == null) {
                try {
                    m_storage.setElement(new EntityName(element.getIdentity().getName()), element, true);
                } catch (ConfigException e) {
                    // this exception should never be catched
                    throw new Error(e.toString());
                } catch (StorageException e) {
                    storageError(e.toString());
                } 
            } else {
                m_newBatch.add(element);
            }
        }
        m_cache.put(element.getIdentity().getName(),attrSet,attrSet.estimateSize());
    }

    /**
     * Mirrors storeAttributes: the store delete is immediate or queued, and the memory entry is
     * always removed.
     */
    public synchronized void removeAttributes(String elemName)
    {
        if (m_storage !=null) {
            try {
                if (m_deletedBatch == null) {
                    m_storage.deleteElement(new EntityName(elemName));
                } else {
                    m_deletedBatch.add(new EntityName(elemName));
                }
            }
            catch (ConfigException e) {
                // this exception should never be catched
                throw new Error(e.toString());
            }
            catch (StorageException e) {
                storageError(e.toString());
            }
        }
        m_cache.remove(elemName);
    }

    public synchronized void adjustSize(int maxSize)
    {
      m_cache.adjustSize(maxSize);
    }

    /**
     * Record an error in the storage medium
     * @param errorString      - The message defining the error.
     */
    private void storageError(String errorString) {
        // Logs the error and then a recovery hint before asking the container to shut down.
        m_container.logMessage(null, errorString, 1);
        m_container.logMessage(null, "If the persistent cache appears to be corrupt then the problem can be fixed by deleting the persistent cache directory.", 3);
        m_container.internalShutdown(7);
    }

        /**
         * A no-op without a store. Throws IllegalStateException if a batch is already open, so
         * batches cannot nest.
         */
        synchronized void createBatch() {
            if (m_storage == null) return;
            if (m_newBatch   != null) throw new IllegalStateException();
            if (m_deletedBatch != null) throw new IllegalStateException();
            m_newBatch = new ArrayList();
            m_deletedBatch = new ArrayList();
    }

        /**
         * Requires an open batch when a store exists. With save false the queued writes and
         * deletes are dropped, although the memory cache already holds the new values.
         */
        synchronized void saveBatch(boolean save) {
            if (m_storage == null) return;
            if (m_newBatch == null) throw new IllegalStateException();
            if (m_deletedBatch == null) throw new IllegalStateException();

        if (!save) {
            m_newBatch = null;
                m_deletedBatch = null;
                return;
        } else {

                IDirElement[] elementsToStore = new IDirElement[m_newBatch.size()];
                m_newBatch.toArray(elementsToStore);
                EntityName[] elementsToDelete = new EntityName[m_deletedBatch.size()];
                m_deletedBatch.toArray(elementsToDelete);
                try {
                    // All deletes run before all stores, so an element that was both removed and
                    // stored within one batch ends up stored, whatever the order of the calls.
                    m_storage.deleteElements(elementsToDelete);
                    m_storage.setElements(elementsToStore, true);
                }
                catch (StorageException e) {
                    storageError(e.toString());
                }
        }

            // The batch is closed even after a store error, so a new createBatch is allowed.
            m_newBatch = null;
            m_deletedBatch = null;
        }
}
