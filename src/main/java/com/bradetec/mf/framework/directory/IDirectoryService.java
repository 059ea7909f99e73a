package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.framework.elementversion.IArrayElementNotificationListener;
import com.bradetec.mf.framework.elementversion.INotificationConsumer;

import java.io.File;
import java.util.HashMap;

/**
 * The Directory Service: the configuration elements of a domain, in directories.
 * <p>
 * Elements are read as read-only copies, or "for update" as writable copies; doneUpdate on a
 * writable copy gives the delta that setElement stores, provided the element still has the version
 * the copy was made from (otherwise VersionOutofSyncException). Every stored change raises the
 * element's version and is told to the listeners given to subscribeAll, one batch per directory.
 * The write operations take an optional view delta (may be null).
 */
public interface IDirectoryService
{
    public String getDomain();

    /**
     * The absolute path of the domain's store; tells this Directory Service from another one of
     * the same domain.
     */
    public String getDomainDirectoryName();

    public int getDirectoryServiceVersion();

    public void setTraceMask( Integer mask );

    public void close() throws DirectoryServiceException;

    public INotificationConsumer subscribeAll( IArrayElementNotificationListener listener ) throws DirectoryServiceException;

    /**
     * Returns null when there is no such element.
     */
    public IDirElement getElement( String name, boolean forUpdate ) throws DirectoryServiceException;

    public IDirElement getElement( String name, boolean forUpdate, boolean subscribeNonExisting ) throws DirectoryServiceException;

    public IDirElement[] getElements( Query query, boolean forUpdate ) throws DirectoryServiceException;

    public IDirElement[] getElements( Query query, boolean forUpdate, boolean subscribeNonExisting ) throws DirectoryServiceException;

    /**
     * The elements directly in the directory.
     */
    public IDirElement[] getAllElements( String dirName, boolean forUpdate ) throws DirectoryServiceException;

    /**
     * The identity of the element or directory, or null.
     */
    public IIdentity getIdentity( String name ) throws DirectoryServiceException;

    /**
     * The identities of every directory and element below the directory.
     */
    public IIdentity[] listAll( String dirName ) throws DirectoryServiceException;

    public IDirIdentity[] listDirectories( String dirName ) throws DirectoryServiceException;

    public IElementIdentity[] listElements( String dirName ) throws DirectoryServiceException;

    public void createDirectory( String dirName ) throws DirectoryServiceException;

    /**
     * Deletes the directory with everything below it.
     */
    public void deleteDirectory( String dirName ) throws DirectoryServiceException;

    public void deleteDirectory( String dirName, IDeltaView view ) throws DirectoryServiceException;

    /**
     * Stores a new element or the delta of an element read for update.
     */
    public INextVersionToken setElement( IBasicElement element, IDeltaView view ) throws DirectoryServiceException;

    /**
     * Stores the elements and deletes the named ones, all or none.
     */
    public INextVersionToken setElements( IBasicElement[] elements, String[] deleteNames, IDeltaView view ) throws DirectoryServiceException;

    public void deleteElement( String name, IDeltaView view ) throws DirectoryServiceException;

    public IDirElement cloneElement( String sourceName, String cloneName, IDeltaView view ) throws DirectoryServiceException;

    public IDirElement cloneElement( IBasicElement source, String cloneName, IDeltaView view ) throws DirectoryServiceException;

    public IDirElement cloneElement( String sourceName, String cloneName, boolean onDemand, IDeltaView view ) throws DirectoryServiceException;

    public IDirElement cloneElement( IBasicElement source, String cloneName, boolean onDemand, IDeltaView view ) throws DirectoryServiceException;

    public IDirElement subclassElement( IBasicElement template, String name, IDeltaView view ) throws DirectoryServiceException;

    public void unSubclassElement( String name, IDeltaView view ) throws DirectoryServiceException;

    public IBlob getBlob( String name, boolean forUpdate ) throws DirectoryServiceException;

    public void attachBlob( IBasicElement element, byte[] blob, IDeltaView view ) throws DirectoryServiceException;

    public void detachBlob( IDeltaDirElement element, IDeltaView view ) throws DirectoryServiceException;

    /**
     * Writes the blob of the element to a file and returns it.
     */
    public File blobToFile( String name ) throws Exception;

    public IView getView() throws DirectoryServiceException;

    public IView setView( IDeltaView view ) throws DirectoryServiceException;

    public INextVersionToken setViewGetToken( IDeltaView view ) throws DirectoryServiceException;

    /**
     * A container's reconcile: for the identities it holds, the elements changed or deleted
     * since, and any element of the names it also follows; the result ends with the
     * /_MFVirtual/ds_version_info element.
     */
    public IDirElement[] getUpdatedList( IElementIdentity[] stales, HashMap fresh, long backupTimestamp ) throws DirectoryServiceException;

    /**
     * The elements of the directory that are not among the known ones.
     */
    public IDirElement[] getNewElements( String dirName, IElementIdentity[] known ) throws DirectoryServiceException;

    /**
     * Identifies the contents of the store: a copy restored from a backup has another one.
     */
    public long getBackupTimestamp() throws DirectoryServiceException;

    /**
     * While enabled the store is not written, so a copy of it can be taken.
     */
    public void setOnlineBackupEnabled( boolean enabled ) throws DirectoryServiceException;

    /**
     * Reloads the validators of /_MFLibrary/validators.
     */
    public void newTriggerValidator();

    public void newAuthenticationDescriptor( IElement descriptor );

    public String[] getExternalDomainsDescriptors();

    public String exportElementToXML( String name ) throws DirectoryServiceException;

    public String exportDirectoryToXML( String dirName ) throws DirectoryServiceException;

    /**
     * Imports the element, or the directory export, in the XML file; existing elements are
     * replaced and missing directories created.
     */
    public void importFromXML( String xmlFileName ) throws DirectoryServiceException;
}
