/*
 * Contract for a configuration element cache. Callers register interest in directories, store or
 * delete elements singly or in batches, and read through the view returned by getCacheView. Most
 * methods declare CacheClosedException, and writes may also declare VersionOutofSyncException and
 * PersistentCacheException. close, adjustSize and setDSBackupVersion do not declare
 * CacheClosedException.
 */
package com.bradetec.mf.framework.container.cache;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;

import java.io.File;

public interface IConfigCache
{
	void setInterestInDir( String dirName ) throws CacheClosedException, PersistentCacheException;

	IConfigCacheView getCacheView() throws CacheClosedException;

	IBasicElement setElement( IBasicElement element ) 
		throws VersionOutofSyncException, CacheClosedException, PersistentCacheException;

	IBasicElement[] setElements( IElement[] elements ) 
		throws VersionOutofSyncException, CacheClosedException, PersistentCacheException;

	void deleteElement( String name )
		throws CacheClosedException, PersistentCacheException;

	void deleteElements( String[] names )
		throws CacheClosedException, PersistentCacheException;
		
	void close()
		throws PersistentCacheException;
		
	File getCacheRootDirectory() throws CacheClosedException;

	void adjustSize( Integer maxSize ); 
	void setDSBackupVersion( Long version ); 
}
