/*
 * Drives DS operations through the MBean server's invoke on the DS's object name, against one
 * Container1 that hosts the DS and is booted once for the class. element builds elements locally
 * from name/value pairs, and ds packs type/value pairs into the parallel arrays that invoke needs.
 * get, set and mkdir wrap getElement, setElement and createDirectory. The tests mostly write under
 * directories of their own, such as /q, /t, /r, /v and /b, so they share one store without their
 * elements clashing.
 */
package com.bradetec.mf.framework.directory;

import static org.junit.Assert.*;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.BooleanExpression;
import com.bradetec.mf.common.config.query.FromDirectory;
import com.bradetec.mf.common.config.query.ListContainsExpression;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.Where;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.test.Domain;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.management.Attribute;
import javax.management.ObjectName;
import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the Directory Service's management operations, each through DSComponent over
 * "jmx" on a container process that hosts the DS of a domain set up here.
 */
public class DSComponentJobsTest
{
    static final String DS = "Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE";
    /**
     * Parameter type names that setElement and the other DS operations declare for elements and
     * view deltas.
     */
    static final String ELEMENT = "com.bradetec.mf.common.config.IBasicElement";
    static final String VIEW = "com.bradetec.mf.common.view.IDeltaView";

    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    static Domain s_domain;

    static IDirElement element( String name, String type, String[] attributes ) throws Exception
    {
        IDirElement element = ElementFactory.createElement( name, type, "2.0" );
        // attributes alternate name and value; a value starting with [ becomes a list of the
        // comma-separated items after it, so "[a,b" gives a and b, and any other value becomes a
        // string attribute; an odd length throws ArrayIndexOutOfBoundsException.
        for( int i = 0; i < attributes.length; i += 2 )
        {
            if( attributes[i + 1].startsWith( "[" ) )
            {
                IAttributeList list = element.getAttributes().createAttributeList( attributes[i] );
                for( String item : attributes[i + 1].substring( 1 ).split( "," ) )
                    list.addStringItem( item );
            }
            else
                element.getAttributes().setStringAttribute( attributes[i], attributes[i + 1] );
        }
        return element;
    }

    @BeforeClass
    public static void boot() throws Exception
    {
        String examples = "src/main/resources/examples/domain1/";
        s_domain = new Domain( s_tmp.newFolder(), 0, examples + "containers.xml", examples + "directory.xml", examples + "validators.xml" );
        s_domain.start( "Container1.xml", "ds.xml" );
    }

    @AfterClass
    public static void shutdown() throws Exception
    {
        s_domain.close();
    }

    /**
     * Invokes the DS operation through the container's MBean server; the arguments follow in
     * pairs: type, value.
     */
    static Object ds( String operation, Object... typesAndArgs ) throws Exception
    {
        // An odd last entry is dropped by the integer division; five entries give two arguments.
        Object[] args = new Object[typesAndArgs.length / 2];
        String[] types = new String[args.length];
        for( int i = 0; i < args.length; i++ )
        {
            types[i] = (String)typesAndArgs[2 * i];
            args[i] = typesAndArgs[2 * i + 1];
        }
        // invoke needs the object name, the operation, the arguments and their types, each passed
        // as a type/value pair.
        return s_domain.invoke( "jmx", DS, "invoke", ObjectName.class.getName(), new ObjectName( DS ), String.class.getName(), operation,
                                Object[].class.getName(), args, String[].class.getName(), types );
    }

    static void setBackup( boolean enabled ) throws Exception
    {
        s_domain.invoke( "jmx", DS, "setAttribute", ObjectName.class.getName(), new ObjectName( DS ),
                         Attribute.class.getName(), new Attribute( "OnlineBackupEnabled", Boolean.valueOf( enabled ) ) );
    }

    static IDirElement get( String name, boolean forUpdate ) throws Exception
    {
        return (IDirElement)ds( "getElement", "java.lang.String", name, "java.lang.Boolean", Boolean.valueOf( forUpdate ) );
    }

    static void set( Object element, Object view ) throws Exception
    {
        ds( "setElement", ELEMENT, element, VIEW, view );
    }

    static void mkdir( String name ) throws Exception
    {
        ds( "createDirectory", "java.lang.String", name );
    }

    @Test
    public void aQueryByDirectoryWithAWhereClauseReturnsTheMatchingElementsOnly() throws Exception
    {
        // Only /q/x has b in its list L, so the where clause must return it alone.
        mkdir( "/q" );
        set( element( "/q/x", "T", new String[] { "L", "[a,b" } ), null );
        set( element( "/q/y", "T", new String[] { "L", "[c" } ), null );
        Query query = new Query().setFrom( new FromDirectory( "/q" ) )
            .setWhere( new Where( new BooleanExpression[] { new ListContainsExpression( new AttributeName( "L" ), "b" ) } ) );

        IDirElement[] found = (IDirElement[])ds( "getElements", Query.class.getName(), query, "java.lang.Boolean", Boolean.FALSE );
        assertEquals( 1, found.length );
        assertEquals( "/q/x", found[0].getIdentity().getName() );
    }

    @Test
    public void aSubclassInheritsOverridesAndFollowsItsTemplateUntilUnsubclassed() throws Exception
    {
        mkdir( "/t" );
        set( element( "/t/base", "T", new String[] { "A", "a", "B", "b" } ), null );
        // The new /t/sub is made from base, and its A must be marked as coming from the template.
        IDirElement sub = (IDirElement)ds( "subclassElement", ELEMENT, get( "/t/base", false ), "java.lang.String", "/t/sub", VIEW, null );
        assertTrue( sub.getAttributes().getAttributeMetaData( "A" ).isFromTemplate() );
        // Setting B on the subclass and saving it through doneUpdate makes B its own, while A
        // still follows the template.
        sub.getAttributes().setStringAttribute( "B", "own" );
        set( sub.doneUpdate(), null );
        // The base is fetched with forUpdate true before it is changed and saved.
        IDirElement base = get( "/t/base", true );
        base.getAttributes().setStringAttribute( "A", "a2" );
        set( base.doneUpdate(), null );

        IAttributeSet attributes = get( "/t/sub", false ).getAttributes();
        assertEquals( "a2", attributes.getAttribute( "A" ) );
        assertTrue( attributes.getAttributeMetaData( "A" ).isFromTemplate() );
        assertEquals( "own", attributes.getAttribute( "B" ) );
        assertFalse( attributes.getAttributeMetaData( "B" ).isFromTemplate() );

        // After unSubclassElement, /t/sub keeps the value a2 as its own, and the later change of
        // the base to a3 no longer reaches it.
        ds( "unSubclassElement", "java.lang.String", "/t/sub", VIEW, null );
        base = get( "/t/base", true );
        base.getAttributes().setStringAttribute( "A", "a3" );
        set( base.doneUpdate(), null );
        attributes = get( "/t/sub", false ).getAttributes();
        assertEquals( "a2", attributes.getAttribute( "A" ) );
        assertFalse( attributes.getAttributeMetaData( "A" ).isFromTemplate() );
    }

    @Test
    public void aValidatorIsLoadedFromAnArchiveAttachedAsABlob() throws Exception
    {
        Path src = s_tmp.newFolder().toPath();
        // The validator is compiled at run time; it validates the type REFUSED and throws on every
        // change, so any write of such an element fails once it is loaded.
        Files.writeString( src.resolve( "Refuser.java" ), "public class Refuser implements com.bradetec.mf.common.config.IValidator {"
            + " public String getReleaseVersion() { return \"2.0\"; }"
            + " public String[] getElementTypesValidated() { return new String[] { \"REFUSED\" }; }"
            + " public void validate(com.bradetec.mf.common.config.IValidationDSContext c, com.bradetec.mf.common.config.IValidationElementChange[] e) throws Exception { throw new Exception(\"refused\"); }"
            + " public void onDelete(com.bradetec.mf.common.config.ITriggerDSContext c, com.bradetec.mf.common.dirconfig.IDirElement[] e) {} }" );
        // 0 is the compiler's success status; Domain.CP puts the framework classes on its
        // classpath.
        assertEquals( 0, ToolProvider.getSystemJavaCompiler().run( null, null, null, "-cp", Domain.CP, src.resolve( "Refuser.java" ).toString() ) );
        File jar = src.resolve( "refuser.jar" ).toFile();
        try( JarOutputStream out = new JarOutputStream( new FileOutputStream( jar ) ) )
        {
            out.putNextEntry( new ZipEntry( "Refuser.class" ) );
            out.write( Files.readAllBytes( src.resolve( "Refuser.class" ) ) );
        }

        mkdir( "/_MFArchives" );
        // The jar's bytes are attached as a blob to an MF_ARCHIVE element under /_MFArchives.
        ds( "attachBlob", ELEMENT, element( "/_MFArchives/refuser.jar", "MF_ARCHIVE", new String[0] ), "[B", Files.readAllBytes( jar.toPath() ), VIEW, null );
        mkdir( "/r" );
        set( element( "/r/before", "REFUSED", new String[0] ), null );
        set( element( "/_MFLibrary/validators/Refuser", "MF_VALIDATOR", new String[] { "CLASS_NAME", "Refuser", "CLASSPATH", "[ds:///refuser.jar" } ), null );
        // The validator may not load at once, so writes of new REFUSED elements, each named by
        // nanoTime, are retried every 300 ms; the first refused write ends the loop, and the
        // AssertionError raised after 20 seconds is not an Exception, so the catch does not
        // swallow it.
        for( long end = System.currentTimeMillis() + 20000; ; Thread.sleep( 300 ) )
        {
            try
            {
                set( element( "/r/" + System.nanoTime(), "REFUSED", new String[0] ), null );
                assertTrue( "the validator was not loaded", System.currentTimeMillis() < end );
            }
            catch( Exception refused )
            {
                break;
            }
        }
    }

    @Test
    public void aViewSetIsReadBackAndAWriteCarryingAViewDeltaAppliesIt() throws Exception
    {
        // The view is read, changed to map /Containers/Main, and stored as the delta that
        // doneUpdate returns; setView returns the new view used below.
        IView view = (IView)ds( "getView" );
        view.setStorageName( "/Containers/Main", "/containers/Container1" );
        view = (IView)ds( "setView", VIEW, view.doneUpdate() );
        assertEquals( "/containers/Container1", ( (IView)ds( "getView" ) ).getStorageName( "/Containers/Main" ) );

        mkdir( "/v" );
        view.setStorageName( "/Things/E", "/v/e" );
        // The delta mapping /Things/E goes with the setElement write and is applied along with it.
        IDeltaView delta = view.doneUpdate();
        set( element( "/v/e", "T", new String[0] ), delta );
        view = (IView)ds( "getView" );
        assertEquals( "/v/e", view.getStorageName( "/Things/E" ) );
        assertEquals( "/containers/Container1", view.getStorageName( "/Containers/Main" ) );
        // a delta of an older version is refused
        assertThrows( Exception.class, () -> ds( "setView", VIEW, delta ) );
    }

    @Test
    public void deletingAContainerRunsDeleteTriggerOnTheCollectionsThatListIt() throws Exception
    {
        set( element( "/containers/C9", "MF_CONTAINER", new String[] { "DOMAIN_NAME", "Domain1", "CONTAINER_NAME", "C9" } ), null );
        mkdir( "/collections" );
        set( element( "/collections/all", "MF_COLLECTION", new String[] { "CONTAINERS", "[Domain1.C9,Domain1.C8",
                                                                             "COMPONENTS", "[Domain1.C9:ID=A,Domain1.C8:ID=B,Domain1.C9:ID=C" } ), null );
        // Deleting C9 must remove Domain1.C9 from CONTAINERS and every Domain1.C9 component from
        // COMPONENTS, leaving the C8 entries.
        ds( "deleteElement", "java.lang.String", "/containers/C9", VIEW, null );

        IAttributeSet attributes = get( "/collections/all", false ).getAttributes();
        assertEquals( Arrays.asList( "Domain1.C8" ), ( (IAttributeList)attributes.getAttribute( "CONTAINERS" ) ).getItems() );
        assertEquals( Arrays.asList( "Domain1.C8:ID=B" ), ( (IAttributeList)attributes.getAttribute( "COMPONENTS" ) ).getItems() );
    }

    @Test
    public void inOnlineBackupModeWritesAreRefusedAndTheCopiedStoreOpens() throws Exception
    {
        mkdir( "/b" );
        set( element( "/b/kept", "T", new String[0] ), null );
        // While backup mode is on, writes are refused and the store's Domain1 directory is copied;
        // walk lists each directory before its contents, so Files.copy creates the folders first.
        setBackup( true );
        assertThrows( Exception.class, () -> set( element( "/b/refused", "T", new String[0] ), null ) );
        File copy = s_tmp.newFolder();
        Path from = new File( s_domain.m_host, "Domain1" ).toPath();
        for( Object p : Files.walk( from ).toArray() )
            Files.copy( (Path)p, copy.toPath().resolve( "Domain1" ).resolve( from.relativize( (Path)p ) ) );
        setBackup( false );
        set( element( "/b/later", "T", new String[0] ), null );

        // The copy, opened as a DS of its own, must have /b/kept but not /b/later, which was
        // written after backup ended, and its backup timestamp must differ from the live
        // BACKUP_VERSION.
        IDirectoryService restored = Domain.openDS( copy );
        assertNotNull( restored.getElement( "/b/kept", false ) );
        assertNull( restored.getElement( "/b/later", false ) );
        assertNotEquals( restored.getBackupTimestamp(),
                         get( "/_MFVirtual/ds_version_info", false ).getAttributes().getAttribute( "BACKUP_VERSION" ) );
        restored.close();
    }
}
