/*
 * Exercises a file-backed directory service from end to end. Each test opens a store in a fresh
 * temporary folder through the open helper, writes elements and directories, and checks the
 * results on the live service or after closing and reopening the same folder. m_ds holds whichever
 * service is open, so the @After hook can close it even when an assertion fails partway through.
 * Small helpers build one-attribute elements and snapshot a folder's bytes, which lets a test show
 * that a refused open leaves the store untouched.
 */
package com.bradetec.mf.framework.directory;

import static org.junit.Assert.*;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.framework.elementversion.IArrayElementNotificationListener;
import com.bradetec.mf.framework.elementversion.INotificationConsumer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryServiceTest
{
    // PBE loads the encryption tool by name; naming it here compiles it with the test
    static final Class PBE_TOOL = progress.message.crypto.PBETool.class;

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private IDirectoryService m_ds;

    @After
    public void close() throws Exception
    {
        if( m_ds != null )
            m_ds.close();
    }

    /**
     * Builds the factory parameters for a file-system store rooted at host and opens the domain
     * Domain1 there. Hashtable rejects null values, so PASSWORD is added only when a password is
     * given.
     */
    private IDirectoryService open( File host, String password ) throws DirectoryServiceException
    {
        Hashtable params = new Hashtable();
        params.put( "STORAGE_TYPE_ATTRIBUTE", "FS_STORAGE" );
        params.put( "HOST_DIRECTORY_ATTRIBUTE", host.getPath() );
        if( password != null )
            params.put( "PASSWORD", password );
        return new DirectoryServiceFactory( params ).createDirectoryService( "Domain1" );
    }

    /**
     * Opening must throw DirectoryServiceException both with no password and with a wrong one. If
     * an open succeeds, fail() throws an AssertionError, which this catch does not swallow.
     */
    private void assertRefusedWithoutThePassword( File host )
    {
        for( String password : new String[] { null, "wrong" } )
        {
            try
            {
                open( host, password );
                fail( "opened with " + password );
            }
            catch( DirectoryServiceException expected )
            {
            }
        }
    }

    /**
     * Every element has type T, release 2.0 and one string attribute A. The tests read A back to
     * tell versions and writes apart.
     */
    private static IDirElement element( String name, String value ) throws Exception
    {
        IDirElement element = ElementFactory.createElement( name, "T", "2.0" );
        element.getAttributes().setStringAttribute( "A", value );
        return element;
    }

    /**
     * Maps every regular file under dir, keyed by path, to its bytes decoded as ISO-8859-1. That
     * charset turns each byte into exactly one char, so two snapshots are equal only when every
     * file matches byte for byte. The TreeMap keeps the keys in sorted order.
     */
    private static Map contents( File dir ) throws Exception
    {
        TreeMap map = new TreeMap();
        // Files.walk keeps directory handles open, so try-with-resources closes the stream.
        try( Stream<Path> files = Files.walk( dir.toPath() ) )
        {
            for( Object p : files.filter( Files::isRegularFile ).toArray() )
                map.put( p.toString(), new String( Files.readAllBytes( (Path)p ), "ISO-8859-1" ) );
        }
        return map;
    }

    @Test
    public void elementsOutliveAReopenAndAPasswordGuardsTheStore() throws Exception
    {
        File host = m_tmp.newFolder();
        m_ds = open( host, null );
        m_ds.createDirectory( "/containers" );
        m_ds.setElement( element( "/containers/c1", "x" ), null );
        m_ds.setElement( element( "/containers/c2", "y" ), null );
        // c2 is written and then deleted, so the reopen can show that a deletion persists as well
        // as a write.
        m_ds.deleteElement( "/containers/c2", null );
        m_ds.close();

        m_ds = open( host, null );
        assertEquals( "x", m_ds.getElement( "/containers/c1", false ).getAttributes().getAttribute( "A" ) );
        assertNull( m_ds.getElement( "/containers/c2", false ) );
        assertEquals( 1, m_ds.listElements( "/containers" ).length );
        // The test expects the created directory to be the second entry of the root listing.
        assertEquals( "/containers", m_ds.listDirectories( "/" )[1].getName() );
        m_ds.close();

        File secret = m_tmp.newFolder();
        m_ds = open( secret, "secret" );
        m_ds.createDirectory( "/containers" );
        m_ds.setElement( element( "/containers/c1", "x" ), null );
        m_ds.close();
        // The service is already closed, and the refused opens below may fail. Clearing the field
        // keeps @After from closing it again.
        m_ds = null;
        // The snapshot is taken after close, so the refused opens must leave every file
        // byte-identical.
        Map before = contents( secret );
        assertRefusedWithoutThePassword( secret );
        assertEquals( before, contents( secret ) );
        m_ds = open( secret, "secret" );
        assertEquals( "x", m_ds.getElement( "/containers/c1", false ).getAttributes().getAttribute( "A" ) );
    }

    @Test
    public void anUpdateGivesTheNextVersionAndOneFromAnOlderVersionIsRefused() throws Exception
    {
        m_ds = open( m_tmp.newFolder(), null );
        m_ds.createDirectory( "/a" );
        m_ds.setElement( element( "/a/e", "1" ), null );
        // Both copies are fetched for update at the same version. current moves ahead, and older
        // stays behind so it can be refused later.
        IDirElement current = m_ds.getElement( "/a/e", true );
        IDirElement older = m_ds.getElement( "/a/e", true );

        current.getAttributes().setStringAttribute( "A", "2" );
        // setElement returns the result of the write, and getNextVersion turns it into an
        // updatable copy at the new version. Creation followed by two accepted updates ends at
        // version 3. Updating from the old copy instead would be refused like older.
        current = current.getNextVersion( m_ds.setElement( current.doneUpdate(), null ) );
        current.getAttributes().setStringAttribute( "A", "3" );
        m_ds.setElement( current.doneUpdate(), null );
        assertEquals( 3, m_ds.getElement( "/a/e", false ).getIdentity().getVersion() );

        older.getAttributes().setStringAttribute( "A", "old" );
        try
        {
            m_ds.setElement( older.doneUpdate(), null );
            fail();
        }
        catch( VersionOutofSyncException expected )
        {
        }
        try
        {
            // Writing a freshly created element over an existing name is refused as well.
            m_ds.setElement( element( "/a/e", "new" ), null );
            fail();
        }
        catch( VersionOutofSyncException expected )
        {
        }
        // Neither refused write changed the stored value.
        assertEquals( "3", m_ds.getElement( "/a/e", false ).getAttributes().getAttribute( "A" ) );
    }

    @Test
    public void reconcileGetsChangedDeletedAndNewElements() throws Exception
    {
        m_ds = open( m_tmp.newFolder(), null );
        m_ds.createDirectory( "/a" );
        m_ds.setElements( new IBasicElement[] { element( "/a/x", "1" ), element( "/a/y", "1" ), element( "/a/z", "1" ) }, null, null );
        // These identities stand for a client's cached view of /a before the changes below.
        IElementIdentity[] cached = m_ds.listElements( "/a" );

        IDirElement x = m_ds.getElement( "/a/x", true );
        x.getAttributes().setStringAttribute( "A", "2" );
        m_ds.setElement( x.doneUpdate(), null );
        m_ds.deleteElement( "/a/y", null );
        m_ds.setElement( element( "/a/w", "1" ), null );

        // The store is compared with the cached identities. The updated x and the deleted y come
        // first, and a virtual version element is appended last. The new w is not reported,
        // because it was never in the cache.
        IDirElement[] updated = m_ds.getUpdatedList( cached, new HashMap(), m_ds.getBackupTimestamp() );
        assertEquals( 3, updated.length );
        HashMap byName = new HashMap();
        // Only the first two entries are keyed by name, since x and y may arrive in either order.
        // The third entry is checked by position.
        for( int i = 0; i < 2; i++ )
            byName.put( updated[i].getIdentity().getName(), updated[i] );
        assertEquals( "2", ( (IDirElement)byName.get( "/a/x" ) ).getAttributes().getAttribute( "A" ) );
        assertTrue( ( (IDirElement)byName.get( "/a/y" ) ).isDeleted() );
        assertEquals( "/_MFVirtual/ds_version_info", updated[2].getIdentity().getName() );
        // The version entry carries the store's current backup timestamp as a Long.
        assertEquals( new Long( m_ds.getBackupTimestamp() ), updated[2].getAttributes().getAttribute( "BACKUP_VERSION" ) );

        // New elements are found separately, as names under /a that are absent from the cached
        // identities.
        IDirElement[] added = m_ds.getNewElements( "/a", cached );
        assertEquals( 1, added.length );
        assertEquals( "/a/w", added[0].getIdentity().getName() );
    }

    @Test
    public void aListenerGetsEachChangeOnceGroupedByDirectory() throws Exception
    {
        m_ds = open( m_tmp.newFolder(), null );
        m_ds.createDirectory( "/a" );
        m_ds.createDirectory( "/b" );
        m_ds.setElement( element( "/a/old", "1" ), null );

        final ArrayList batches = new ArrayList();
        INotificationConsumer consumer = m_ds.subscribeAll( new IArrayElementNotificationListener()
        {
            public void elementsChanged( IDirElement[] changes )
            {
                batches.add( changes );
            }
        } );
        // One batch call adds /a/1, /b/1 and /a/2 and deletes /a/old.
        m_ds.setElements( new IBasicElement[] { element( "/a/1", "1" ), element( "/b/1", "1" ), element( "/a/2", "1" ) },
                          new String[] { "/a/old" }, null );
        // The consumer is closed before the next write, so /a/3 must not appear in any batch.
        consumer.close();
        m_ds.setElement( element( "/a/3", "1" ), null );

        // Grouping by directory gives exactly two batches, one for /a and one for /b.
        assertEquals( 2, batches.size() );
        TreeMap seen = new TreeMap();
        for( int i = 0; i < batches.size(); i++ )
        {
            IDirElement[] batch = (IDirElement[])batches.get( i );
            // The first two characters of a name give its directory; for example, /a/old gives /a.
            // Every entry in the batch must share that directory.
            String dir = batch[0].getIdentity().getName().substring( 0, 2 );
            for( int j = 0; j < batch.length; j++ )
            {
                assertTrue( batch[j].getIdentity().getName().startsWith( dir + "/" ) );
                // put returns null only for a name not seen before, so a change delivered twice
                // fails here.
                assertNull( seen.put( batch[j].getIdentity().getName(), Boolean.valueOf( batch[j].isDeleted() ) ) );
            }
        }
        // The TreeMap prints entries sorted by name with each deleted flag. This one string
        // therefore checks the full set: three writes, one delete and no /a/3.
        assertEquals( "{/a/1=false, /a/2=false, /a/old=true, /b/1=false}", seen.toString() );
    }

    @Test
    public void theSetupCommandImportsFilesThatExportEqual() throws Exception
    {
        File host = m_tmp.newFolder();
        String examples = "src/main/resources/examples/domain1/";
        // main takes the host folder, the domain name and then the files to import. The later open
        // uses the same folder.
        DirectoryServiceFactory.main( new String[] { host.getPath(), "Domain1", examples + "containers.xml", examples + "directory.xml" } );

        m_ds = open( host, null );
        // Exporting the imported directory must return exactly the example file's text.
        assertEquals( new String( Files.readAllBytes( new File( examples + "containers.xml" ).toPath() ), "UTF-8" ),
                      m_ds.exportDirectoryToXML( "/containers" ) );
        assertEquals( new String( Files.readAllBytes( new File( examples + "directory.xml" ).toPath() ), "UTF-8" ),
                      m_ds.exportElementToXML( "/directory/0" ) );
    }

    @Test
    public void theSetupCommandWithAPasswordEncryptsTheStore() throws Exception
    {
        File host = m_tmp.newFolder();
        String examples = "src/main/resources/examples/domain1/";
        // A leading -password option and its value come before the positional arguments.
        DirectoryServiceFactory.main( new String[] { "-password", "secret", host.getPath(), "Domain1", examples + "containers.xml" } );

        // The store written by the command cannot be opened without that same password.
        assertRefusedWithoutThePassword( host );
        m_ds = open( host, "secret" );
        assertEquals( new String( Files.readAllBytes( new File( examples + "containers.xml" ).toPath() ), "UTF-8" ),
                      m_ds.exportDirectoryToXML( "/containers" ) );
    }

    @Test
    public void aFailedWriteIsUndoneWhole() throws Exception
    {
        File host = m_tmp.newFolder();
        m_ds = open( host, null );
        m_ds.createDirectory( "/a" );
        m_ds.setElement( element( "/a/x", "1" ), null );
        try
        {
            // The batch writes under /missing, which was never created, and also deletes /a/x. The
            // failure must undo the delete as well.
            m_ds.setElements( new IBasicElement[] { element( "/missing/y", "1" ) }, new String[] { "/a/x" }, null );
            fail();
        }
        catch( DirectoryServiceException expected )
        {
        }
        m_ds.close();

        // Reopening reads the store from disk, so x surviving shows that the delete was never
        // persisted.
        m_ds = open( host, null );
        assertNotNull( m_ds.getElement( "/a/x", false ) );
    }

    @Test
    public void subscriptionsExpireUnlessRenewedAndSubscribersAreKeptAcrossARestart() throws Exception
    {
        File host = m_tmp.newFolder();
        m_ds = open( host, null );
        // The open service also serves as the registry's subscriber store, which is why it is
        // cast.
        SubscriptionRegistry registry = new SubscriptionRegistry( 300, (IPersistSubscribers)m_ds );
        String[] c1 = new String[] { "Domain1.c1:ID=AGENT" };
        registry.subscribe( c1[0], "/a" );
        // The sleeps are timed against the 300 given to the registry. Only the renewal at about
        // 200 keeps the subscriber listed at about 400. About 400 after that renewal, it has
        // lapsed.
        Thread.sleep( 200 );
        registry.subscribe( c1[0], new String[] { "/a" } );
        Thread.sleep( 200 );
        assertArrayEquals( c1, registry.getSubscribers( "/a" ) );
        Thread.sleep( 200 );
        assertEquals( 0, registry.getSubscribers( "/a" ).length );
        // The registry and the service are both closed, so the reopen must read the subscribers
        // back from disk.
        registry.close();
        m_ds.close();

        m_ds = open( host, null );
        // The persisted list still holds the subscriber, even though the registry had already
        // expired its /a subscription.
        assertArrayEquals( c1, ( (IPersistSubscribers)m_ds ).getSubscribers() );
    }
}
