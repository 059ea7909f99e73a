/*
 * Static factory methods that each return a new ConfigCache as an IConfigCache: with no container,
 * with a container, or with a container plus a cache root directory and name. The last of these
 * may throw PersistentCacheException.
 */
package com.bradetec.mf.framework.container.cache;

import com.bradetec.mf.framework.container.AbstractContainer;
import com.bradetec.mf.framework.container.cache.impl.ConfigCache;

public final class ConfigCacheFactory
{

	public ConfigCacheFactory()
	{
	}

	public static IConfigCache createCache()
	{
		return new ConfigCache();
	}
	
	public static IConfigCache createCache( AbstractContainer container )
	{
		return new ConfigCache( container );
	}
	
	public static IConfigCache createCache( AbstractContainer container, String cacheRootDir, String cacheName ) throws PersistentCacheException
	{
		return new ConfigCache( container, cacheRootDir, cacheName );
	}
}
