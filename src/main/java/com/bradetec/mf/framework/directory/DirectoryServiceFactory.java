package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.framework.directory.impl.DirectoryService;
import com.bradetec.mf.framework.directory.storage.fs.FSStorage;

import java.io.File;
import java.util.Hashtable;

/**
 * Creates Directory Services over a file system store, <host directory>/<domain name>.
 * <p>
 * Parameters: HOST_DIRECTORY_ATTRIBUTE or the legacy FS_HOST_DIRECTORY_ATTRIBUTE (default "."),
 * and PASSWORD to encrypt the store. The storage type (STORAGE_TYPE_ATTRIBUTE) is always
 * FS_STORAGE.
 * <p>
 * Run as a program it sets up a new domain: it creates the domain's store (when missing) and
 * imports XML files of elements into it.
 */
public class DirectoryServiceFactory
{
    private static final String HOST_DIRECTORY_ATTRIBUTE = "HOST_DIRECTORY_ATTRIBUTE";
    private static final String FS_HOST_DIRECTORY_ATTRIBUTE = "FS_HOST_DIRECTORY_ATTRIBUTE";
    private static final String PASSWORD = "PASSWORD";

    private static final String DATA_DIRECTORY = "data";

    private Hashtable m_params;

    public DirectoryServiceFactory( Hashtable params )
    {
        m_params = params;
    }


    /**
     * A Directory Service hosted by a container: it logs through the container, loads classes
     * through it and manages the authentication domains.
     */
    public IDirectoryService createDirectoryServiceInContainer( String domainName, ILogger logger, IClassLoaderUtility loader )
        throws DirectoryServiceException
    {
        return createDirectoryService( domainName, logger, loader );
    }


    /**
     * A stand-alone Directory Service: it logs to the standard output and leaves the
     * authentication domains alone.
     */
    public IDirectoryService createDirectoryService( String domainName ) throws DirectoryServiceException
    {
        return createDirectoryService( domainName, null, null );
    }


    private IDirectoryService createDirectoryService( String domainName, ILogger logger, IClassLoaderUtility loader )
        throws DirectoryServiceException
    {
        String hostDirectory = (String)m_params.get( HOST_DIRECTORY_ATTRIBUTE );
        if( hostDirectory == null )
            hostDirectory = (String)m_params.get( FS_HOST_DIRECTORY_ATTRIBUTE );
        if( hostDirectory == null )
            hostDirectory = ".";

        FSStorage storage = new FSStorage( hostDirectory, domainName, DATA_DIRECTORY, (String)m_params.get( PASSWORD ), true );
        return new DirectoryService( domainName, storage, new File( hostDirectory, domainName ), logger, loader );
    }


    /**
     * DirectoryServiceFactory [-password <password>] <host directory> <domain name> <XML file>...
     */
    public static void main( String[] args )
    {
        Hashtable params = new Hashtable();
        int first = 0;
        if( args.length > 1 && args[0].equals( "-password" ) )
        {
            params.put( PASSWORD, args[1] );
            first = 2;
        }
        if( args.length < first + 2 )
        {
            System.err.println( "Usage: " + DirectoryServiceFactory.class.getName() + " [-password <password>] <host directory> <domain name> <XML file>..." );
            System.exit( 2 );
        }

        params.put( HOST_DIRECTORY_ATTRIBUTE, args[first] );
        try
        {
            IDirectoryService ds = new DirectoryServiceFactory( params ).createDirectoryService( args[first + 1] );
            try
            {
                for( int i = first + 2; i < args.length; i++ )
                    ds.importFromXML( args[i] );
            }
            finally
            {
                ds.close();
            }
        }
        catch( DirectoryServiceException e )
        {
            System.err.println( e.getMessage() );
            System.exit( 1 );
        }
    }
}
