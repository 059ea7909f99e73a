package com.bradetec.mf.framework.container.cache.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.VersionMisMatchException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.framework.container.AbstractContainer;
import com.bradetec.mf.framework.container.cache.CacheClosedException;
import com.bradetec.mf.framework.container.cache.IConfigCache;
import com.bradetec.mf.framework.container.cache.IConfigCacheView;
import com.bradetec.mf.framework.container.cache.PersistentCacheException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The configuration cache is used to store configuration items needed by a
 * container. The cache can be declared to be persistent, that is, when the
 * cache is closed, the configuration items are written to disk so that they are
 * ready for access when the container restarts. The cache can also be set
 * to not be persistent in which case no data is written to disk.
 * <p>
 * Both full elements and delta elements can be used to update the items in
 * the cache.
 * <p>
 * When the cache is closed, it is marked as closed so that no
 * further method calls will be successful.
 */
public final class ConfigCache implements IConfigCache, IConfigCacheView
	{
	// identifiers used in the persistent store
	private static final String DS_BACKUP_VERSION_ATT = "ds_backup_version"; // $NON-NLS-1$
	private static final String ELEMENTS_LIST = "list"; // $NON-NLS-1$

	// the name of the file that holds the cache information
	private static final String CACHE_INFO = "cache_info"; // $NON-NLS-1$
	
	// The suffix of the cache directory name
	private static final String CONFIG_CACHE = ".cache"; // $NON-NLS-1$
	
	// the name of the lock file to indicate this cache is in use
	private static final String LOCK_FILE = "lock";  // $NON-NLS-1$

	// The elements that are currently in the cache.
	// The key is the element name and value is the element.
	private HashMap m_elements;

	// The information about this cache
	private HashMap m_info;

	// The list of the directory names of interest
	// The key is the directory name and value is the directory name
	private HashMap m_directories;

	// Flag to indicate whether or not the cache is open or closed
	private boolean m_open;

	// The object corresponding to the elements file in the cache directory, if persistent
	private File m_cacheFile;
	
	// The object corresponding to the info file in the cahce directory, if persistent
	private File m_infoFile;
	
	// The object corresponding to the cache directory, if persistent
	private File m_cacheDir;

	// The object corresponding to the lock file in the cahce directory, if persistent
	private File m_lock;

	// attributes object cache
	private ElementCache m_elementCache;
	
	private boolean m_inconsistentPersistentState;
	
	// the OS dependent line separator
	private static final String NEWLINE = System.getProperty("line.separator"); // $NON-NLS-1$
	
	/**
	 * Constructs a non-persistent cache.
	 * 	 
	 */
	public ConfigCache()
		{
		// Non-persistent cache
		initNonPersistent();
		// Without an element cache, setElement never builds deltas or calls cacheMe, and batches
		// are no-ops.
		m_elementCache = null;
		}


	/**
	 * Constructs a non-persistent cache with support for large attributes.
	 * 	 
	 * @param container AbstractContainer
	 *            The container for which the cache is being created.
	 */
	public ConfigCache( AbstractContainer container )
		{
		// non-persistent cache
		initNonPersistent();
		m_elementCache = new ElementCache( container );
		}

    /**
     * Constructs a persistent cache with support for large attributes.  
     * Builds the name of the directory by concatenating the given cache root
     * directory and the container identity.
     * 
     * @param container       the {@link AbstractContainer} for which the
     *                        cache is being created
     * @param cacheRoot       the root directory under which the cache must be
     *                        created
     * @param cacheId         the cacheId used to uniquely refer to the cache
     *                        when referring to the cache from within this item
     *
     * @throw PersistentCacheException 
     *          If the cache could not be created.
     */
    public ConfigCache(AbstractContainer container, String cacheRoot,
        String cacheId) throws PersistentCacheException
        {
        // intially it is consistent, only becomes inconsistent when we are writing data to disk
		m_inconsistentPersistentState = false;

        // build the name of the directory
        m_cacheDir = new File(cacheRoot,
            container.getContainerIdentity().getCanonicalName() + CONFIG_CACHE);

        // If the cache directory does not already exist in the cache root directory, try to create it.
        if (!m_cacheDir.exists())
            {
            // mkdir creates only the last directory level, so the root directory must already
            // exist.
            if(!new File(cacheRoot).exists())
                {
                throw new PersistentCacheException(
                    "Cache root directory \"" + cacheRoot +
                    "\" not found.");
                }

            if (!m_cacheDir.mkdir())
                {
                throw new PersistentCacheException(
                        "Failed to create the persistent cache directory \"" + m_cacheDir.getPath()
                                + "\".");
                }
            }
        // ensure that write permission exists for the cache directory
        if (!m_cacheDir.canWrite())
            {
                throw new PersistentCacheException(
                        "No write permission in directory \"" + m_cacheDir.getPath()
                                + "\".");
            }
        readInfoFile( m_infoFile = new File( m_cacheDir, CACHE_INFO ) );
        // A missing or unreadable info file starts with empty info, and the DS backup version is
        // then null.
        if( m_info == null )
        	{
        	m_info = new HashMap();
        	}

        // read the data store file
		m_cacheFile = new File( m_cacheDir, ELEMENTS_LIST );
        readCacheFile( m_cacheFile );
        if( m_elements == null )
        	{
        	// the persistent file was missing or corrupted, create a new file to store data
        	try
				{
				// create an empty file
				new FileOutputStream( m_cacheFile ).close();
				}
			catch (IOException e1)
				{
				throw new PersistentCacheException( e1.toString() );
				}
			m_elements = new HashMap();
			m_directories = new HashMap();
        	}

        // create the attribute cache
        m_elementCache = new ElementCache(container, m_cacheDir.getPath(), cacheId);
        
    	// Locking comes after the files are read and before the cache is marked open. A lock file
    	// already present, whether left by a live user or an unclean shutdown, aborts
    	// construction.
    	lock();
       	// set the cache inside the elements
		IElement[] elements = (IElement[])(m_elements.values().toArray(new IElement[0]));
		// Elements read back from disk get the element cache attached before any caller can see
		// them.
		for( int i = 0; i < elements.length; ++i )
			{
			((Element)elements[i]).setCache( m_elementCache );
			}
 
         // Set last, so a constructor that throws never produces an open cache.
         m_open = true;
        }

    /** 
     * Returns the directory in which the persistent cache is stored.
     * 
     * @return the directory of this persistent cache, or null if the cache
     *         is not persistent
     */
	public File getCacheRootDirectory() 
		{
		// Null for the non-persistent constructors.
		return m_cacheDir;
		}
	
	/*
	 * Initialize a non-persistent cache.
	 */
	private void initNonPersistent()
		{
		m_elements = new HashMap();
		m_directories = new HashMap();
		m_info = new HashMap();
		// A null elements file is what close uses to skip persisting.
		m_cacheFile = null;
		m_infoFile = null;
		m_open = true;
		}
	
	/**
	 *  Sets the maximum size of the attribute cache.
	 *  @param maxSize : the new maximum (MAXIMUM_DATA_MEMORY).
	 */
	public synchronized void adjustSize( Integer maxSize ) 
		{
		// A null size or the absence of an element cache makes this a no-op.
		if( m_elementCache != null && maxSize != null )
			{
			m_elementCache.adjustSize(maxSize.intValue());
			}
		}
	
	/**
	 * Sign in this cache and mark as persistent.
	 * @throws PersistentCacheException if this cache is already locked.  
	 */
	private void lock() throws PersistentCacheException
		{
		m_lock = new File( m_cacheDir, LOCK_FILE );
		if ( m_lock.exists() )
			{
			StringBuffer buffer = new StringBuffer();
			buffer.append( "The persistent cache is locked. " );  // $NON-NLS-1$
			buffer.append( "There is either another MF container using this cache or the previous session did not shutdown properly." ); // $NON-NLS-1$
			buffer.append( NEWLINE );
			buffer.append( "If the previous session did not shutdown properly then \"" ); // $NON-NLS-1$
			buffer.append( m_cacheDir.getPath() ).append( "\" is corrupt and must be deleted before restarting the container." ); // $NON-NLS-1$
			throw new PersistentCacheException( buffer.toString() );
			}
		
		try
			{
			new FileOutputStream( m_lock ).close();
			}
		catch ( IOException e )
			{
			throw new PersistentCacheException( "Could not create a lock file: " + e.toString() ); // $NON-NLS-1$
			}
		}
	
	/*
	 * Read the cache stored in an existing file.
	 * @param file is the file that contains the persisted cache.
	 */
	private void readCacheFile(File file)
		{
		BufferedInputStream b = null;
		try
			{
			b = new BufferedInputStream( new FileInputStream( file ) );
			ObjectInputStream o = new ObjectInputStream( b );
			m_elements = (HashMap)o.readObject();
			m_directories = (HashMap)o.readObject();
			}
		catch (ClassNotFoundException e)
			{
			throw new Error( e.toString() );
			}
		catch (IOException e)
			{
			// file is corrupted or missing, so nothing of it is kept and the caller starts anew
			m_elements = null;
			}
		finally
			{
			if ( b != null )
				try { b.close(); } catch ( IOException e ) {}
			}
		}

	/*
	 * Read the cache information stored in an existing file.
	 * @param file is the file that contains the persisted cache information.
	 */
	private void readInfoFile( File file )
		{
		BufferedInputStream b = null;
		try
			{
			b = new BufferedInputStream( new FileInputStream( file ) );
			ObjectInputStream o = new ObjectInputStream( b );
			m_info = (HashMap)o.readObject();
			}
		catch (ClassNotFoundException e)
			{
			throw new Error( e.toString() );
			}
		catch (IOException e)
			{
			// file is corrupted or missing, leave the information unset
			}
		finally
			{
			if ( b != null )
				try { b.close(); } catch ( IOException e ) {}
			}
		}

	/*
	 * Checks that the cache is open.
	 * @throws CacheClosedException if the cache is closed.
	 */
	private void validateOpen() throws CacheClosedException
		{
		if ( ! m_open )
			{
			throw new CacheClosedException( "The cache is closed." ); // $NON-NLS-1$
			}
		}

	/*
	 * Interface methods
	 */
	public IConfigCacheView getCacheView() throws CacheClosedException
		{
		// check that the cache is open
		this.validateOpen();
		return this;
		}

	public synchronized IBasicElement[] setElements(IElement[] newValue)
		throws CacheClosedException, PersistentCacheException
		{
		// Every element in the batch shares one element-cache batch. The finally block commits it
		// only if all elements were set, otherwise it discards it.
		this.createBatch();

        boolean ok = false;
        IBasicElement[] result = new IBasicElement[newValue.length];
		boolean oldInconsistentState = m_inconsistentPersistentState;
		try
			{
			m_inconsistentPersistentState = true;
			
			// set the values
			for (int i = 0; i < newValue.length; i++)
				{
				// Each entry must implement IDirElement. Delta elements are not accepted here.
				result[i] = setElement((IDirElement)newValue[i]);
				}

			ok = true;
			return result;
			}
		finally
			{
			this.saveBatch(ok);
			// On failure the inconsistent flag stays set, so close leaves the lock file in place.
			if( ok )
				{
				m_inconsistentPersistentState = oldInconsistentState;
				}
			}
		}

	public synchronized IBasicElement setElement(IBasicElement el)
		throws CacheClosedException, PersistentCacheException, VersionOutofSyncException
		{
		if (el instanceof IDeltaDirElement)
			{
			return setElement((IDeltaDirElement)el);
			}
		else
			{
			return setElement((IDirElement)el);
			}
		}

	private synchronized IBasicElement setElement(IDirElement newValue)
		throws CacheClosedException, PersistentCacheException
		{
		// check that the cache is open
		this.validateOpen();

		return this.setElementInternal(newValue);
		}
		
	public synchronized void setInterestInDir(String dirName)
			throws CacheClosedException, PersistentCacheException 
		{
		// check that the cache is open
		this.validateOpen();
		// The map is used as a set. Adding the same name twice keeps a single entry.
		m_directories.put( dirName, dirName );
		}
	
	public synchronized boolean isEmpty()
		{
		boolean isEmpty = false;
		// The cache is empty if there are no elements and
		// no directories of interest
		if ((m_elements.size() == 0) && (m_directories.size() == 0))
			{
			isEmpty = true;
			}
		return isEmpty;		
		}
	
	/*
	 * Internal version of the set method that assumes the cache is open.
	 */
	private IBasicElement setElementInternal(IDirElement newValue)
			throws CacheClosedException, PersistentCacheException
		{
		boolean cleanupOnError = true;
		boolean oldInconsistentState = m_inconsistentPersistentState;
		try
			{
			// get the identity of the new element
			IElementIdentity newIdentity = newValue.getIdentity();
			String objectName = newIdentity.getName();
			long newVersion = newIdentity.getVersion();
			// get the identity of the old element with the same name
			IElement oldOne = (IElement) m_elements.get(objectName);
			IElementIdentity currentIdentity = null;
			long oldVersion = -1;
			if (oldOne != null)
				{
				currentIdentity = oldOne.getIdentity();
				oldVersion = currentIdentity.getVersion();
				}

			DeltaElement deltaOrObsoleteElement = null;

			if (newValue.isDeleted())
				{
				if (oldOne == null)
					{
					// Deleting an element that is not cached is a no-op that returns null.
					return null;
					}
				else
					{
					// check that what we are to delete is the same what is in the cache
					if( currentIdentity.equalEntity(newIdentity) )
						{
						deleteElementInternal(objectName);
						}
					else
						{
						return null;		
						}
					}
				}
			else if ((oldOne == null) || newVersion > oldVersion)
				{
				m_inconsistentPersistentState = true;

				// Between here and the reset below, a failure in put or cacheMe leaves the cache
				// marked inconsistent, so close keeps the lock file.
				cleanupOnError = false;

				// A delta against the replaced element is built only when an element cache exists.
				// When built, it is returned in place of the full element.
				if( oldOne != null && m_elementCache != null )
					{
					deltaOrObsoleteElement =  ((Element)oldOne).createDelta( (Element)newValue );
					}
	            // store the rest of the new element in the cache
					
				// make the element read-only
				((Element)newValue).setReadOnly(true);
				
	            m_elements.put( objectName, newValue );

	            // Cache it
				if( m_elementCache != null  )
					((Element)newValue).cacheMe( m_elementCache );

				cleanupOnError = true;
				}
			else
				{
				return null;
				}

            if (deltaOrObsoleteElement != null)
                {
                return deltaOrObsoleteElement;
                }
            else
                {
                return newValue;
                }			
			}
		finally
			{
			if( cleanupOnError )
				{
				// restore the previous state unless storing the new element failed
				// part way; in that case the cache stays marked inconsistent so that
				// the lock file is kept when the cache is closed.
				m_inconsistentPersistentState = oldInconsistentState;
				}			
			}		
		}

	private synchronized IBasicElement setElement(IDeltaDirElement newValue) throws VersionOutofSyncException,
		CacheClosedException, PersistentCacheException
		{
		
		// check that the cache is open
		this.validateOpen();
		
		return setElementInternal( newValue );
		}

	/*
	 * Internal version of the set method that assumes the cache is open.
	 */
	private IDeltaDirElement setElementInternal( IDeltaDirElement newValue )
			throws VersionOutofSyncException, CacheClosedException,
			PersistentCacheException
		{
		try
			{
			// get the identity of the new element
			IElementIdentity newIdentity = newValue.getIdentity();
			String objectName = newIdentity.getName();
			// get the current identity for writing custom logging messages
			// in case of version mismatches
			IDirElement currentVersion = (IDirElement) m_elements.get( objectName );
			// A delta needs a cached base element with the same entity. Otherwise it cannot be
			// applied.
			if( currentVersion == null )
				{
				throw new VersionOutofSyncException(
					"Element '" + objectName + "' is not in the cache." );
				}

			IElementIdentity currentIdentity = currentVersion.getIdentity();
			if( !currentIdentity.equalEntity(newIdentity))
				{
				throw new VersionOutofSyncException(
						"Element " + newIdentity + " is not in the cache." );
				}

			// Starts false so that an unexpected failure in cloning, applying or caching leaves
			// the cache marked inconsistent. Only the success path and a version mismatch restore
			// the earlier state.
			boolean cleanupOnError = false;
			boolean oldInconsistentState = m_inconsistentPersistentState;
			try {
				// apply the delta
				m_inconsistentPersistentState = true;
				// The delta is applied to a writable copy. The cached element is replaced only
				// after the delta applies without error.
				Element deltaVersion = (Element)((Element)currentVersion).createWritableClone();

				deltaVersion.doApplyDelta( newValue );
				deltaVersion.setReadOnly(true);
				
	            // store the rest of the new element in the cache
	            m_elements.put( objectName, deltaVersion );
	            
	            // Cache it
				if( m_elementCache != null )
					deltaVersion.cacheMe( m_elementCache );

				cleanupOnError = true;
				return newValue;

				}
			catch (VersionMisMatchException mismatch)
				{
				cleanupOnError = true;
				// A delta older than the cached element yields null. Any other mismatch means the
				// cache is behind and is reported as out of sync.
				if (mismatch.isOldDelta())
					{
					// return null so that the caller can handle this properly
					return null;
					}
				else
					{
					throw new VersionOutofSyncException(
						"Element " + currentVersion.getIdentity() + " is obsolete. The current version of the element is " + newIdentity );
					}
				}
			finally
				{
				if( cleanupOnError )
					{
					// restore the previous state unless applying the delta failed
					// part way; in that case the cache stays marked inconsistent so that
					// the lock file is kept when the cache is closed.
					m_inconsistentPersistentState = oldInconsistentState;
					}			
				}
			}
		catch( Throwable e )
			{
			// rethrow the original exception unchanged
			throw rethrow(e);
			}
		}

	public synchronized void deleteElement(String name)
		throws CacheClosedException, PersistentCacheException
		{
		this.validateOpen();
		
		this.deleteElementInternal(name);
		}

	/*
	 * Internal version of the delete method that assumes the cache is open.
	 */
	private void deleteElementInternal(String name)
		throws CacheClosedException, PersistentCacheException
		{
		boolean ok = false;
		boolean oldInconsistentState = m_inconsistentPersistentState;
		try
			{
			// remove from cache
			m_inconsistentPersistentState = true;
			// Removing the attributes as well distinguishes a real delete from a version
			// replacement.
			m_elements.remove( name );
			// Remove all attributes since this really _is_ a delete
			if( m_elementCache != null ) m_elementCache.removeAttributes( name );
			ok = true;
			}
		finally
			{
			if( ok )
				{
				m_inconsistentPersistentState = oldInconsistentState;
				}
			}
		}

	public synchronized void deleteElements(String[] names)
			throws CacheClosedException, PersistentCacheException 
		{
		// check that the cache is open
		this.validateOpen();
		for (int i = 0; i < names.length; i++)
			{
			this.deleteElementInternal( names[i] );
			}
		}

	public synchronized void close() throws PersistentCacheException
		{
		// if already closed, do nothing
		if( ! m_open ) return;

		// set state to closed
		m_open = false;
		
		// Cleared before persisting. persistFiles does not use the element cache, and setElement
		// calls made after close are rejected anyway.
		m_elementCache = null;

		// if in non-persisitent mode, nothing more to do
		if( m_cacheFile == null ) return;

		this.persistFiles();

		// The lock file is removed only after a write that left the cache consistent. A remaining
		// lock file makes the next persistent constructor fail in lock().
		if ( ! m_inconsistentPersistentState )
			{
			// persistence OK, unlock cache
			m_lock.delete();
			}
		}
	
	/*
	 * Write the cache to disk if it is persistent.
	 */
	private synchronized void persistFiles() throws PersistentCacheException
		{
		// keep the attributes out of the serialized elements
		Object array[] = m_elements.values().toArray();
		for( int i = 0; i < array.length; ++i )
			{
			((Element)array[i]).dontWriteAttributes( true );
			}

		boolean ok = false;
		boolean oldInconsistentState = m_inconsistentPersistentState;
		BufferedOutputStream outfile = null;
		try
			{
			// Marked inconsistent for the duration of the write. An IOException leaves the flag
			// set, so close keeps the lock.
			m_inconsistentPersistentState = true;
			
			// The elements file is rewritten from scratch. It holds the elements map followed by
			// the directories map, the order readCacheFile expects.
			outfile = new BufferedOutputStream( new FileOutputStream( m_cacheFile ) );
			ObjectOutputStream oos = new ObjectOutputStream( outfile );

			oos.writeObject( m_elements );
			oos.writeObject( m_directories );
			oos.close();

			outfile = new BufferedOutputStream( new FileOutputStream( m_infoFile ) );
			oos = new ObjectOutputStream( outfile );

			oos.writeObject( m_info );
			oos.close();
			ok = true;
			}
		catch( IOException e )
			{
			throw new PersistentCacheException( e.toString() );
			}
		finally
			{
			if( ok )
				{
				m_inconsistentPersistentState = oldInconsistentState;
				}
			else if( outfile != null )
				try { outfile.close(); } catch ( IOException e ) {}
			}

		// write the attributes again from now on
		for( int i = 0; i < array.length; ++i )
			{
			((Element)array[i]).dontWriteAttributes( false );
			}
		}
	
	public synchronized IElement getElement(String name) throws CacheClosedException
		{
		// check that the cache is open
		this.validateOpen();
		return (IElement) m_elements.get( name );
		}

	public synchronized boolean getInterestInDir(String dirName)
			throws CacheClosedException 
		{
		// check that the cache is open
		this.validateOpen();
		return m_directories.get( dirName ) != null;
		}

	public synchronized IElementIdentity getElementIdentity(String name)
		throws CacheClosedException
		{
		// check that the cache is open
		this.validateOpen();

		// The name must be in the cache, otherwise the call on the null lookup result throws
		// NullPointerException.
		return ((IDirElement) m_elements.get( name )).getIdentity();
		}

	public synchronized IElement[] getAllElements() throws CacheClosedException
		{
		// check that the cache is open
		this.validateOpen();
		
		Iterator iter = m_elements.values().iterator();
		IElement[] result = new IElement[m_elements.size()];
		int i = 0;
		while ( iter.hasNext() )
			{
			result[i++] = (IElement) iter.next();
			}
		return result;
		}
	
	public synchronized IElement[] getAllElements( String dirName )
			throws CacheClosedException
		{
		// check that the cache is open
		this.validateOpen();

		EntityName parent = null;

		try
			{
			// An unparsable directory name yields null, not an empty array.
			parent = new EntityName( dirName );
			}
		catch (ConfigException e)
			{
			// ignore
			return null;
			}

		Iterator iter = m_elements.values().iterator();
		ArrayList list = new ArrayList();

		while ( iter.hasNext() )
			{
			IElement element = (IElement) iter.next();
			EntityName name = null;
			try
				{
				name = new EntityName( element.getIdentity().getName() );
				}
			catch (ConfigException e)
				{
				// element names in the cache are expected to be valid
				throw new Error( e.toString() );
				}
			// The result follows HashMap iteration order, which has no defined order.
			if ( parent.isParent( name ) )
				{
				list.add( element );
				}
			}

		IElement result[] = new IElement[list.size()];

		for ( int i = 0; i < list.size(); ++i )
			{
			result[i] = (IElement) list.get( i );
			}

		return result;
		}

	public synchronized IElementIdentity[] getAllIdentities()
			throws CacheClosedException
		{
		// check that the cache is open
		this.validateOpen();
		// Reentrant on this monitor. getAllElements checks that the cache is open again.
		IElement[] elements = getAllElements();
		IElementIdentity[] result = new IElementIdentity[elements.length];
		for ( int i = 0; i < elements.length; i++)
			{
			result[i] = elements[i].getIdentity();
			}
		return result;
		}

	public synchronized String[] getAllInterestDirs() throws CacheClosedException
		{
		// check that the cache is open
		this.validateOpen();
		// copy the directory names
		Object[] dirNames = m_directories.keySet().toArray();
		String[] result = new String[dirNames.length];
		for ( int i = 0; i < dirNames.length; i++)
			{
			result[i] = (String) dirNames[i];
			}
		return result;
		}

	public synchronized void setDSBackupVersion(Long newVal)
		{
		// Not guarded by validateOpen. It is written to the info file only at close, and only for
		// a persistent cache.
		m_info.put( DS_BACKUP_VERSION_ATT, newVal );
		}


	public synchronized Long getDSBackupVersion()
		{
		return (Long)m_info.get( DS_BACKUP_VERSION_ATT );
		}

	/*
	 * Create a batch in the cache.
	 */
	private void createBatch()
		{
		if( m_elementCache == null ) return;
		
		m_elementCache.createBatch();
		}

	/*
	 * Save the current batch (if there is one) in the cache.
	 * 
	 * @param commit : true if the values are to be committed; false if they are to be discarded.
	 */
	private void saveBatch(boolean commit)
		{
		if( m_elementCache == null )
			{
			return;
			}
			
		m_elementCache.saveBatch(commit);
		}

	/*
	 * Rethrows any throwable without wrapping it.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
		{
		// The unchecked cast to T is erased at run time, so any Throwable, checked ones included,
		// leaves this method unwrapped and undeclared. The RuntimeException return type only lets
		// callers write "throw rethrow(e)" so the compiler sees the path end.
		throw (T) thrown;
		}
	}
