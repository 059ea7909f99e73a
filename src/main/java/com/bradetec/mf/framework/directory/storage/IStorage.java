package com.bradetec.mf.framework.directory.storage;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * A store of elements in directories.
 */
public interface IStorage
{
    public boolean directoryExists( EntityName dirName ) throws StorageException;

    /**
     * Creates the directory and any missing parents; an existing directory is left as it is.
     */
    public void createDirectory( EntityName dirName ) throws StorageException;

    /**
     * Deletes the directory with every element and directory below it.
     */
    public void deleteDirectory( EntityName dirName ) throws StorageException;

    /**
     * The names of the directories directly in the directory, sorted.
     */
    public EntityName[] listDirectories( EntityName dirName ) throws StorageException;

    public IElementIdentity[] listElements( EntityName dirName ) throws StorageException;

    /**
     * Returns null when there is no such element.
     */
    public IDirElement getElement( EntityName elementName ) throws StorageException;

    /**
     * Returns the elements stored together with the named one (it among them, if it exists):
     * those of its directory.
     */
    public IDirElement[] getElements( EntityName elementName ) throws StorageException;

    /**
     * Returns the elements directly in the directory.
     */
    public IDirElement[] getAllElements( EntityName dirName ) throws StorageException;

    /**
     * Adds or replaces the element.
     * 
     * @param createDirectories when false, a missing directory of the element fails the write
     */
    public void setElement( EntityName elementName, IDirElement element, boolean createDirectories ) throws StorageException;

    public void setElements( IDirElement[] elements, boolean createDirectories ) throws StorageException;

    /**
     * Missing elements are skipped.
     */
    public void deleteElement( EntityName elementName ) throws StorageException;

    public void deleteElements( EntityName[] elementNames ) throws StorageException;

    /**
     * The writes from here to endTransaction are one: when one fails, endTransaction(false) undoes
     * all of them. Each write is a transaction of its own as well.
     */
    public void beginTransaction();

    public void endTransaction( boolean commit );
}
