/*
 * Keeps directory elements on disk: each directory is a folder under one root, and all elements of
 * a directory live in a single file in that folder, read and written through a FileManager. The
 * writes (setElements, deleteElements, deleteDirectory) wrap their work in beginTransaction and
 * endTransaction on a transaction manager that the FileManager also holds. An exception leaves ok
 * false, so the transaction is ended without commit unless the store is non-transactional. Every
 * public method is synchronized on the store, so nested calls such as setElements calling
 * directoryExists reenter the same lock.
 */
package com.bradetec.mf.framework.directory.storage.fs;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.StorageException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Keeps elements in the file system under <hostDirectory>/<domainName>/<dataDirectory>: a
 * directory is a folder, and the elements of a directory are kept together in one file of that
 * folder (see FileManager), encrypted when a password is given.
 */
public final class FSStorage implements IStorage
{
    /**
     * Every directory's elements share this one file name inside that directory's folder.
     */
    private static final String ELEMENTS_FILE = "_MFElements";

    private File m_root;
    private FileManager m_fileManager;
    private FSTransactionManager m_trManager;
    /**
     * When false, endTransaction always ends the transaction as a commit, so a failed write keeps
     * whatever it had already done.
     */
    private boolean m_transactional;

    /**
     * @param password null or empty for a store that is not encrypted
     * @param transactional true to undo a failed write (see beginTransaction); otherwise what a
     *            failed write did stays
     */
    public FSStorage( String hostDirectory, String domainName, String dataDirectory, String password, boolean transactional )
        throws StorageException
    {
        // The root is hostDirectory/domainName/dataDirectory; it is created with its parents when
        // missing, and an existing root is kept.
        m_root = new File( new File( hostDirectory, domainName ), dataDirectory );
        if( !m_root.isDirectory() && !m_root.mkdirs() )
            throw new StorageException( "Could not create the storage directory " + m_root.getPath() );

        // The transaction manager must exist before the FileManager, which is given it, so file
        // writes made through the FileManager join the transactions begun here.
        m_trManager = new FSTransactionManager( m_root );
        m_transactional = transactional;
        try
        {
            // An empty password is turned into null, so both mean an unencrypted store; any
            // failure here becomes a StorageException carrying only the original's text.
            m_fileManager = new FileManager( password == null || password.length() == 0 ? null : password, m_trManager );
        }
        catch( Exception e )
        {
            throw new StorageException( e.toString() );
        }
    }

    public synchronized boolean directoryExists( EntityName dirName )
    {
        // False both for a missing path and for a plain file at that path.
        return getFolder( dirName ).isDirectory();
    }

    public synchronized void createDirectory( EntityName dirName ) throws StorageException
    {
        File folder = getFolder( dirName );
        // mkdirs creates missing parents too; an already existing folder is not an error.
        if( !folder.isDirectory() && !folder.mkdirs() )
            throw new StorageException( "Could not create the directory " + dirName );
    }

    public synchronized void deleteDirectory( EntityName dirName ) throws StorageException
    {
        // The whole recursive delete is one transaction; ok is set only after deleteFolder
        // returns, so any exception ends it with commit false.
        beginTransaction();
        boolean ok = false;
        try
        {
            deleteFolder( dirName );
            ok = true;
        }
        finally
        {
            endTransaction( ok );
        }
    }

    /**
     * Depth first: subfolders are handled before this folder's elements are deleted and the folder
     * removed, since File.delete only removes an empty folder.
     */
    private void deleteFolder( EntityName dirName ) throws StorageException
    {
        EntityName[] dirs = listDirectories( dirName );
        for( int i = 0; i < dirs.length; i++ )
            deleteFolder( dirs[i] );

        IElementIdentity[] ids = listElements( dirName );
        // Skipped when the directory holds no elements, so the FileManager is never called with an
        // empty list.
        if( ids.length > 0 )
            m_fileManager.deleteElements( getFile( dirName ), toEntityNames( ids ) );

        if( !getFolder( dirName ).delete() )
            throw new StorageException( "Could not delete the directory " + dirName );
    }

    public synchronized EntityName[] listDirectories( EntityName dirName ) throws StorageException
    {
        // listFiles returns null when the folder is missing or is not a folder, which is reported
        // as a missing directory.
        File[] files = getFolder( dirName ).listFiles();
        if( files == null )
            throw new StorageException( "The directory " + dirName + " does not exist." );

        ArrayList names = new ArrayList();
        for( int i = 0; i < files.length; i++ )
        {
            // Only folders count, so the elements file is left out.
            if( files[i].isDirectory() )
                names.add( files[i].getName() );
        }
        String[] sorted = (String[])names.toArray( new String[names.size()] );
        // Names sort as plain strings, so "b10" comes before "b2".
        Arrays.sort( sorted );

        EntityName[] result = new EntityName[sorted.length];
        try
        {
            for( int i = 0; i < sorted.length; i++ )
                result[i] = dirName.createChild( sorted[i] );
        }
        catch( Exception e )
        {
            throw new StorageException( e.toString() );
        }
        return result;
    }

    public synchronized IElementIdentity[] listElements( EntityName dirName ) throws StorageException
    {
        return m_fileManager.getIds( getFile( dirName ) );
    }

    public synchronized IDirElement getElement( EntityName elementName ) throws StorageException
    {
        // The element is looked up in the file of its parent directory.
        return m_fileManager.getElement( getFile( elementName.getParentEntity() ), elementName );
    }

    public synchronized IDirElement[] getElements( EntityName elementName ) throws StorageException
    {
        // Returns every element of the parent directory, the named one among them when present.
        return m_fileManager.getElements( getFile( elementName.getParentEntity() ) );
    }

    public synchronized IDirElement[] getAllElements( EntityName dirName ) throws StorageException
    {
        return m_fileManager.getElements( getFile( dirName ) );
    }

    public synchronized void setElement( EntityName elementName, IDirElement element, boolean createDirectories )
        throws StorageException
    {
        // elementName is not passed on; where the element is written is taken from the element
        // itself when setElements groups it.
        setElements( new IDirElement[] { element }, createDirectories );
    }

    public synchronized void setElements( IDirElement[] elements, boolean createDirectories ) throws StorageException
    {
        beginTransaction();
        boolean ok = false;
        try
        {
            // Elements are grouped by parent directory so each directory's file is written once;
            // for example, three elements in /a and one in /b give two writes.
            Iterator groups = Element.groupByParentDir( elements ).entrySet().iterator();
            while( groups.hasNext() )
            {
                java.util.Map.Entry group = (java.util.Map.Entry)groups.next();
                EntityName dirName = toEntityName( (String)group.getKey() );
                // With createDirectories false, a missing directory fails the whole call, and
                // groups already written in this call are ended with commit false.
                if( !directoryExists( dirName ) )
                {
                    if( !createDirectories )
                        throw new StorageException( "The directory " + dirName + " does not exist." );
                    createDirectory( dirName );
                }
                ArrayList list = (ArrayList)group.getValue();
                m_fileManager.setElements( getFile( dirName ), (IDirElement[])list.toArray( new IDirElement[list.size()] ) );
            }
            ok = true;
        }
        finally
        {
            endTransaction( ok );
        }
    }

    public synchronized void deleteElement( EntityName elementName ) throws StorageException
    {
        deleteElements( new EntityName[] { elementName } );
    }

    public synchronized void deleteElements( EntityName[] elementNames ) throws StorageException
    {
        // names by directory
        HashMap groups = new HashMap();
        // Names are grouped by parent so each directory's file is rewritten once, however many of
        // its elements are named.
        for( int i = 0; i < elementNames.length; i++ )
        {
            EntityName dirName = elementNames[i].getParentEntity();
            ArrayList group = (ArrayList)groups.get( dirName );
            if( group == null )
            {
                group = new ArrayList();
                groups.put( dirName, group );
            }
            group.add( elementNames[i] );
        }

        // The transaction starts only after grouping, which touches no files.
        beginTransaction();
        boolean ok = false;
        try
        {
            Iterator it = groups.entrySet().iterator();
            while( it.hasNext() )
            {
                java.util.Map.Entry group = (java.util.Map.Entry)it.next();
                ArrayList list = (ArrayList)group.getValue();
                m_fileManager.deleteElements( getFile( (EntityName)group.getKey() ),
                                              (EntityName[])list.toArray( new EntityName[list.size()] ) );
            }
            ok = true;
        }
        finally
        {
            endTransaction( ok );
        }
    }

    public synchronized void beginTransaction()
    {
        m_trManager.begin();
    }

    public synchronized void endTransaction( boolean commit )
    {
        // A non-transactional store commits even after a failure.
        m_trManager.end( commit || !m_transactional );
    }

    private File getFolder( EntityName dirName )
    {
        // Drops the first character of the full name; for a name such as "/a/b" this gives the
        // folder root/a/b.
        return new File( m_root, dirName.getName().substring( 1 ) );
    }

    private File getFile( EntityName dirName )
    {
        return new File( getFolder( dirName ), ELEMENTS_FILE );
    }

    private static EntityName toEntityName( String name ) throws StorageException
    {
        try
        {
            return new EntityName( name );
        }
        catch( Exception e )
        {
            // Parse failures are rethrown as StorageException with the original's text.
            throw new StorageException( e.toString() );
        }
    }

    private static EntityName[] toEntityNames( IElementIdentity[] ids ) throws StorageException
    {
        EntityName[] names = new EntityName[ids.length];
        // Each identity's name is parsed back into an EntityName, so one bad name fails the whole
        // conversion.
        for( int i = 0; i < ids.length; i++ )
            names[i] = toEntityName( ids[i].getName() );
        return names;
    }
}
