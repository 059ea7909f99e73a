package com.bradetec.mf.framework.directory;

/**
 * Loads classes (validators, authentication SPIs) for the Directory Service.
 */
public interface IClassLoaderUtility
{
    /**
     * @param codeBase ";"-separated paths or URLs the class is loaded from, besides the host's own
     */
    public Class loadClass( String className, String codeBase ) throws Exception;
}
