/*
 * Query methods over cached configuration elements: lookup of an element or its identity by id,
 * and listings of elements, identities or interest directories, with elements also listable for
 * one directory. Every method except isEmpty and getDSBackupVersion declares CacheClosedException.
 */
package com.bradetec.mf.framework.container.cache;

import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;

public interface IConfigCacheView
{
	boolean isEmpty();

	boolean getInterestInDir( String dname ) throws CacheClosedException;

	IElement getElement( String eid )
		throws CacheClosedException;

	IElementIdentity getElementIdentity( String eid )
		throws CacheClosedException;

	IElement[] getAllElements()
		throws CacheClosedException;

	IElement[] getAllElements( String dname )
		throws CacheClosedException;

	IElementIdentity[] getAllIdentities()
		throws CacheClosedException;
	
	String[] getAllInterestDirs()
		throws CacheClosedException;
        
    Long getDSBackupVersion();

}
