/*
 * Keeps a domain's configuration elements in an IStorage and routes every change through one
 * synchronized write path. That path checks versions, builds the next element versions, passes
 * template changes on to subclasses, asks the validators, stores everything in one storage
 * transaction, then notifies listeners and runs delete triggers. Shared state is the backup
 * version, the online-backup flag, the validator table (swapped whole by newTriggerValidator) and
 * the listener list, which has its own lock. The constructor must prepare /_MFSystem and the
 * backup version before the validators load. Only then is the authentication manager made, since
 * it already uses this service.
 */
package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.ITriggerDSContext;
import com.bradetec.mf.common.config.IValidationDSContext;
import com.bradetec.mf.common.config.IValidationElementChange;
import com.bradetec.mf.common.config.IValidator;
import com.bradetec.mf.common.config.impl.AttributeSet;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.DirIdentity;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.NextVersionToken;
import com.bradetec.mf.common.config.impl.VersionMisMatchException;
import com.bradetec.mf.common.config.query.BooleanExpression;
import com.bradetec.mf.common.config.query.FromDirectory;
import com.bradetec.mf.common.config.query.FromElementList;
import com.bradetec.mf.common.config.query.ListContainsExpression;
import com.bradetec.mf.common.config.query.ListItemStartsWithExpression;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.common.view.impl.View;
import com.bradetec.mf.common.xml.ElementBuilder;
import com.bradetec.mf.framework.container.AbstractContainer;
import com.bradetec.mf.framework.directory.IClassLoaderUtility;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.IPersistSubscribers;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.StorageException;
import com.bradetec.mf.framework.elementversion.IArrayElementNotificationListener;
import com.bradetec.mf.framework.elementversion.INotificationConsumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * The Directory Service over an element store (see IDirectoryService).
 * <p>
 * Besides the elements of its users, the store holds in /_MFSystem the backup version (set when
 * the store is created and after each online backup), the subscribing containers, the blobs
 * attached to elements, the view, and which elements are subclassed from which template. In a
 * container (a class loader utility given) it also manages the external authentication domains
 * through an AuthenticationConfigManager, which guards the directories it fills.
 */
public class DirectoryService implements IDirectoryService, IPersistSubscribers, IDebuggingMasks
{
    private static final int DIRECTORY_SERVICE_VERSION = 1;

    /**
     * Never stored. createVersionInfo builds it on demand, getElement answers it before the
     * storage is asked, and getUpdatedList appends it to every reconcile result.
     */
    private static final String VERSION_INFO_ELEMENT = "/_MFVirtual/ds_version_info";
    private static final String BACKUP_VERSION_ATTR = "BACKUP_VERSION";
    private static final String SYSTEM_DIRECTORY = "/_MFSystem";
    private static final String BACKUP_VERSION_ELEMENT = SYSTEM_DIRECTORY + "/backup_version";
    private static final String SUBSCRIBERS_ELEMENT = SYSTEM_DIRECTORY + "/subscribers";
    private static final String SUBSCRIBERS_ATTR = "SUBSCRIBERS";
    /**
     * A blob sits under the element's full name appended to this path. Example: the blob of
     * /apps/a is kept as /_MFSystem/blobs/apps/a.
     */
    private static final String BLOB_DIRECTORY = SYSTEM_DIRECTORY + "/blobs";
    private static final String BLOB_ATTR = "BLOB";
    /**
     * Its attributes map each subclass element name to its template's name. write rewrites it only
     * when the mapping changes.
     */
    private static final String TEMPLATES_ELEMENT = SYSTEM_DIRECTORY + "/templates";
    /**
     * The view's names live in an attribute set of this name, not at the top level of the view
     * element.
     */
    private static final String VIEW_NAMES_ATTR = "NAMES";
    private static final String VALIDATORS_DIRECTORY = "/_MFLibrary/validators";
    private static final String VALIDATOR_TYPE = "MF_VALIDATOR";
    private static final String VALIDATOR_CLASS_NAME_ATTR = "CLASS_NAME";
    private static final String VALIDATOR_CLASSPATH_ATTR = "CLASSPATH";
    private static final String DOMAINS_DIRECTORY = "/authentication/domains";
    private static final String SYSTEM_RELEASE_VERSION = "2.0";

    private static final String XML_ELEMENT_ROOT = "Element";
    private static final String XML_DIRECTORY_ROOT = "Directory";

    private String m_domainName;
    private String m_domainDirectoryName;
    private IStorage m_storage;
    private ILogger m_logger;
    private IClassLoaderUtility m_loader;
    private AuthenticationConfigManager m_acm;

    /**
     * Zero, the start value, suppresses every debug message.
     */
    private int m_traceMask;
    /**
     * A copy of the stored backup version. It is compared with a container's value in
     * getUpdatedList and changes only when online backup ends.
     */
    private long m_backupVersion;
    /**
     * While true, checkWritable refuses every write.
     */
    private boolean m_onlineBackup;
    /**
     * Holds the latest subscriber list given during online backup. setOnlineBackupEnabled stores
     * it when the mode ends.
     */
    private String[] m_pendingSubscribers;
    /**
     * Guarded by its own monitor rather than this object's, so subscribing or closing a consumer
     * never waits for a running write.
     */
    private ArrayList m_listeners = new ArrayList();

    // element type -> ArrayList of the IValidators of that type
    private HashMap m_validators = new HashMap();

    /**
     * @param domainDirectory the folder of the domain's store
     * @param logger null to log to the standard output
     * @param loader null outside a container: classes are then loaded from the class path, and
     *            the authentication domains are not managed
     */
    public DirectoryService( String domainName, IStorage storage, File domainDirectory, ILogger logger, IClassLoaderUtility loader )
        throws DirectoryServiceException
    {
        m_domainName = domainName;
        m_storage = storage;
        // The absolute path is what tells two services of the same domain apart.
        m_domainDirectoryName = domainDirectory.getAbsolutePath();
        m_logger = logger;
        m_loader = loader;

        try
        {
            // The system directory is ensured before the backup version element is read from or
            // written into it.
            m_storage.createDirectory( toEntityName( SYSTEM_DIRECTORY ) );
            IDirElement backupVersion = m_storage.getElement( toEntityName( BACKUP_VERSION_ELEMENT ) );
            // A store without a backup version, such as a new one, gets the current time as its
            // version.
            if( backupVersion == null )
            {
                backupVersion = ElementFactory.createElement( BACKUP_VERSION_ELEMENT, "MF_BACKUP_VERSION", SYSTEM_RELEASE_VERSION );
                backupVersion.getAttributes().setLongAttribute( BACKUP_VERSION_ATTR, new Long( System.currentTimeMillis() ) );
                m_storage.setElement( toEntityName( BACKUP_VERSION_ELEMENT ), backupVersion, false );
            }
            // The value comes from the stored element or the one just made, so a restarted service
            // keeps its store's version.
            m_backupVersion = ( (Long)backupVersion.getAttributes().getAttribute( BACKUP_VERSION_ATTR ) ).longValue();
        }
        catch( ConfigException e )
        {
            throw new DirectoryServiceException( e.toString() );
        }
        catch( StorageException e )
        {
            throw new DirectoryServiceException( "Could not open the Directory Service store " + m_domainDirectoryName + ": " + e.getMessage() );
        }

        // Reads /_MFLibrary/validators through this instance, so m_storage and m_loader must
        // already be set. m_acm is still null here, so no okToModify check applies yet.
        newTriggerValidator();

        // set only once built: the manager's own first writes are not checked against itself
        if( loader != null )
            m_acm = new AuthenticationConfigManager( this, logger, false );
    }


    public String getDomain()
    {
        return m_domainName;
    }


    public String getDomainDirectoryName()
    {
        return m_domainDirectoryName;
    }


    public int getDirectoryServiceVersion()
    {
        return DIRECTORY_SERVICE_VERSION;
    }


    public void setTraceMask( Integer mask )
    {
        // A null mask turns debug logging off.
        m_traceMask = mask == null ? 0 : mask.intValue();
    }


    public void close()
    {
        // The authentication manager exists only when a class loader utility was given.
        if( m_acm != null )
            m_acm.close();

        synchronized( m_listeners )
        {
            m_listeners.clear();
        }
    }


    public INotificationConsumer subscribeAll( final IArrayElementNotificationListener listener )
    {
        synchronized( m_listeners )
        {
            m_listeners.add( listener );
        }

        // Each consumer removes only its own listener. If one listener was subscribed twice, each
        // close removes one occurrence.
        return new INotificationConsumer()
        {
            public void close()
            {
                synchronized( m_listeners )
                {
                    m_listeners.remove( listener );
                }
            }
        };
    }


    // ---------------------------------------------------------------- reading

    public IDirElement getElement( String name, boolean forUpdate ) throws DirectoryServiceException
    {
        logDebugMessage( TRACE_ALL_DS_ACCESS, "getElement " + name );

        // The version info is built fresh, read-only, whatever forUpdate says.
        if( name.equals( VERSION_INFO_ELEMENT ) )
            return createVersionInfo();

        // A missing element stays null. With forUpdate the caller gets a writable clone, so edits
        // reach the store only through doneUpdate and setElement.
        return prepare( getStoredElement( name ), forUpdate );
    }


    public IDirElement getElement( String name, boolean forUpdate, boolean subscribeNonExisting ) throws DirectoryServiceException
    {
        // The subscribe flag is not used; this behaves like the two-argument form.
        return getElement( name, forUpdate );
    }


    public IDirElement[] getElements( Query query, boolean forUpdate ) throws DirectoryServiceException
    {
        IDirElement[] from;
        // A query reads either a list of names or one directory. Any source that is not a name
        // list is treated as a directory.
        if( query.getFrom() instanceof FromElementList )
        {
            String[] names = ( (FromElementList)query.getFrom() ).getElementNames();
            ArrayList list = new ArrayList();
            for( int i = 0; i < names.length; i++ )
            {
                // Names with no element are skipped, so the result may be shorter than the list.
                IDirElement element = getElement( names[i], forUpdate );
                if( element != null )
                    list.add( element );
            }
            from = toArray( list );
        }
        else
        {
            from = getAllElements( ( (FromDirectory)query.getFrom() ).getDirectoryName(), forUpdate );
        }

        // Without a where clause every element of the source is returned.
        if( query.getWhere() == null )
            return from;

        BooleanExpression[] expressions = query.getWhere().getExpressions();
        ArrayList result = new ArrayList();
        for( int i = 0; i < from.length; i++ )
        {
            boolean selected = true;
            // The expressions are combined with AND, and evaluation stops at the first false one.
            // Example: with two expressions where the first fails, the second is not evaluated.
            for( int j = 0; j < expressions.length && selected; j++ )
                selected = evaluate( expressions[j], from[i] );
            if( selected )
                result.add( from[i] );
        }
        return toArray( result );
    }


    public IDirElement[] getElements( Query query, boolean forUpdate, boolean subscribeNonExisting ) throws DirectoryServiceException
    {
        return getElements( query, forUpdate );
    }


    /**
     * True when the list the expression names has an item equal to its value (ListContains) or
     * starting with it (ListItemStartsWith).
     */
    private boolean evaluate( BooleanExpression expression, IDirElement element )
    {
        AttributeName attributeName;
        String value;
        // Any expression that is not ListContains is cast as ListItemStartsWith.
        if( expression instanceof ListContainsExpression )
        {
            attributeName = ( (ListContainsExpression)expression ).getAttributeName();
            value = ( (ListContainsExpression)expression ).getValue();
        }
        else
        {
            attributeName = ( (ListItemStartsWithExpression)expression ).getAttributeName();
            value = ( (ListItemStartsWithExpression)expression ).getPrefix();
        }

        Object attribute = element.getAttributes();
        String[] components = attributeName.getComponents();
        // Walks the attribute path through nested attribute sets. Example: components ["A", "B"]
        // reach set A, then its attribute B. The walk stops early when a step is not a set.
        for( int i = 0; i < components.length && attribute instanceof IAttributeSet; i++ )
            attribute = ( (IAttributeSet)attribute ).getAttribute( components[i] );
        // A missing path, or a path ending on anything but a list, makes the expression false.
        if( !( attribute instanceof IAttributeList ) )
            return false;

        ArrayList items = ( (IAttributeList)attribute ).getItems();
        for( int i = 0; i < items.size(); i++ )
        {
            // Items are compared as text, so a numeric item 5 matches the value "5", and a null
            // item reads as "null".
            String item = String.valueOf( items.get( i ) );
            if( expression instanceof ListContainsExpression ? item.equals( value ) : item.startsWith( value ) )
                return true;
        }
        return false;
    }


    public IDirElement[] getAllElements( String dirName, boolean forUpdate ) throws DirectoryServiceException
    {
        logDebugMessage( TRACE_ALL_DS_ACCESS, "getAllElements " + dirName );

        // A missing directory throws, through getExistingDirectory.
        IDirElement[] elements = m_storage.getAllElements( getExistingDirectory( dirName ) );
        for( int i = 0; i < elements.length; i++ )
            elements[i] = prepare( elements[i], forUpdate );
        return elements;
    }


    public IIdentity getIdentity( String name ) throws DirectoryServiceException
    {
        IDirElement element = getStoredElement( name );
        if( element != null )
            return element.getIdentity();

        // An element of that name wins; only otherwise is the name checked as a directory.
        return directoryExists( name ) ? new DirIdentity( name ) : null;
    }


    public IIdentity[] listAll( String dirName ) throws DirectoryServiceException
    {
        ArrayList list = new ArrayList();
        listAll( dirName, list );
        return (IIdentity[])list.toArray( new IIdentity[list.size()] );
    }


    /**
     * Depth-first: a directory's elements come first, then each subdirectory followed by its own
     * contents. Example: /a holding element e and directory b with element f gives /a/e, /a/b,
     * /a/b/f.
     */
    private void listAll( String dirName, ArrayList list ) throws DirectoryServiceException
    {
        IElementIdentity[] elements = listElements( dirName );
        for( int i = 0; i < elements.length; i++ )
            list.add( elements[i] );

        IDirIdentity[] dirs = listDirectories( dirName );
        for( int i = 0; i < dirs.length; i++ )
        {
            list.add( dirs[i] );
            listAll( dirs[i].getName(), list );
        }
    }


    public IDirIdentity[] listDirectories( String dirName ) throws DirectoryServiceException
    {
        EntityName[] dirs = m_storage.listDirectories( getExistingDirectory( dirName ) );
        IDirIdentity[] result = new IDirIdentity[dirs.length];
        for( int i = 0; i < dirs.length; i++ )
            result[i] = new DirIdentity( dirs[i].getName() );
        return result;
    }


    public IElementIdentity[] listElements( String dirName ) throws DirectoryServiceException
    {
        return m_storage.listElements( getExistingDirectory( dirName ) );
    }


    public boolean directoryExists( String dirName ) throws DirectoryServiceException
    {
        return m_storage.directoryExists( toEntityName( dirName ) );
    }


    public IDirElement[] getUpdatedList( IElementIdentity[] stales, HashMap fresh, long backupTimestamp )
        throws DirectoryServiceException
    {
        ArrayList result = new ArrayList();

        // identities from another store (restored from a backup) are not comparable by version
        boolean otherStore = backupTimestamp != m_backupVersion;
        // Each stale identity yields a deleted marker, the current element, or nothing when it is
        // still current.
        for( int i = 0; i < stales.length; i++ )
        {
            // A stored element replaces the container's copy when the stores differ, when the
            // versions differ, or when equalEntity fails, meaning the name now holds another
            // entity.
            IDirElement current = getStoredElement( stales[i].getName() );
            if( current == null )
                result.add( createDeletedElement( stales[i] ) );
            else if( otherStore || current.getIdentity().getVersion() != stales[i].getVersion()
                     || !current.getIdentity().equalEntity( stales[i] ) )
                result.add( current );
        }

        // Only the names (the keys) of fresh are used. Any existing element of those names is sent
        // whatever its version, and missing ones send nothing.
        Iterator it = fresh.keySet().iterator();
        while( it.hasNext() )
        {
            IDirElement current = getStoredElement( (String)it.next() );
            if( current != null )
                result.add( current );
        }

        result.add( createVersionInfo() );
        return toArray( result );
    }


    public IDirElement[] getNewElements( String dirName, IElementIdentity[] known ) throws DirectoryServiceException
    {
        // A missing directory gives an empty result instead of an exception.
        if( !directoryExists( dirName ) )
            return new IDirElement[0];

        HashMap knownNames = new HashMap();
        for( int i = 0; i < known.length; i++ )
            knownNames.put( known[i].getName(), known[i] );

        IDirElement[] elements = getAllElements( dirName, false );
        ArrayList result = new ArrayList();
        for( int i = 0; i < elements.length; i++ )
        {
            // Elements are matched by name only; a known name is left out whatever its version.
            if( !knownNames.containsKey( elements[i].getIdentity().getName() ) )
                result.add( elements[i] );
        }
        return toArray( result );
    }


    public long getBackupTimestamp()
    {
        return m_backupVersion;
    }


    // ---------------------------------------------------------------- writing

    public INextVersionToken setElement( IBasicElement element, IDeltaView view ) throws DirectoryServiceException
    {
        // With replace false, a full element must carry the stored version.
        return write( new IBasicElement[] { element }, null, false, false, view );
    }


    public INextVersionToken setElements( IBasicElement[] elements, String[] deleteNames, IDeltaView view )
        throws DirectoryServiceException
    {
        return write( elements, deleteNames, false, false, view );
    }


    public void deleteElement( String name, IDeltaView view ) throws DirectoryServiceException
    {
        write( null, new String[] { name }, false, false, view );
    }


    /**
     * Deletes the named elements; missing ones are skipped.
     */
    public void deleteElements( String[] names ) throws DirectoryServiceException
    {
        write( null, names, false, false, null );
    }


    /**
     * Stores the elements, replacing existing ones whatever their versions. With dirsToClear the
     * other elements of those directories are deleted.
     */
    public void importFromList( IDirElement[] elements, String[] dirsToClear ) throws DirectoryServiceException
    {
        // Without dirsToClear, nothing is deleted.
        ArrayList deleteNames = new ArrayList();
        if( dirsToClear != null )
        {
            // Names being imported are kept even when their directory is cleared.
            HashMap names = new HashMap();
            for( int i = 0; i < elements.length; i++ )
                names.put( elements[i].getIdentity().getName(), elements[i] );

            for( int i = 0; i < dirsToClear.length; i++ )
            {
                IElementIdentity[] ids = listElements( dirsToClear[i] );
                for( int j = 0; j < ids.length; j++ )
                {
                    if( !names.containsKey( ids[j].getName() ) )
                        deleteNames.add( ids[j].getName() );
                }
            }
        }
        // Replaces whatever the versions are, but does not create missing directories, unlike
        // importFromXML.
        write( elements, (String[])deleteNames.toArray( new String[deleteNames.size()] ), true, false, null );
    }


    private INextVersionToken write( IBasicElement[] elements, String[] deleteNames, boolean replace, boolean createDirectories, IDeltaView view )
        throws DirectoryServiceException
    {
        // No template links change and no directory is removed.
        return write( elements, deleteNames, replace, createDirectories, view, null, null );
    }


    /**
     * Stores new elements and deltas, deletes the named elements (and the directory), and applies
     * the view delta, all in one transaction once the validators of the changed types accepted the
     * changes; then tells the listeners and runs the delete triggers. A changed template passes
     * its changes on to the elements subclassed from it.
     * 
     * @param replace true to replace existing elements by full ones whatever their versions;
     *            otherwise a full element must have the version of the one it replaces
     * @param createDirectories true to create missing directories of the elements
     * @param subclassOf element name to the name of the template it is subclassed from, or to
     *            null when it no longer is
     * @param deleteDirectory the directory to delete after its elements, or null
     */
    private synchronized INextVersionToken write( IBasicElement[] elements, String[] deleteNames, boolean replace, boolean createDirectories,
                                                  IDeltaView view, HashMap subclassOf, EntityName deleteDirectory )
        throws DirectoryServiceException
    {
        // Checked before any read, so online backup refuses the whole call.
        checkWritable();

        if( elements == null )
            elements = new IBasicElement[0];
        if( deleteNames == null )
            deleteNames = new String[0];

        // Collects the new version of every stored element and of the view, for callers that need
        // the next versions.
        NextVersionToken token = new NextVersionToken();
        ArrayList changes = new ArrayList();
        ArrayList validations = new ArrayList();
        // Keyed by name. A name given twice keeps its later entry, and each entry is checked
        // against the stored element, not against the earlier entry.
        HashMap toStore = new HashMap();
        for( int i = 0; i < elements.length; i++ )
        {
            String name = elements[i].getIdentity().getName();
            logDebugMessage( TRACE_UPDATES, "Set " + name );
            // The authentication manager, when present, may refuse names it guards by throwing.
            // This happens before any store work.
            okToModify( name );

            IDirElement current = getStoredElement( name );
            Element next;
            // A delta must target the same entity still stored. doApplyDelta refuses a delta made
            // from another version, and that is reported as VersionOutofSyncException.
            if( elements[i] instanceof IDeltaDirElement )
            {
                if( current == null || !current.getIdentity().equalEntity( elements[i].getIdentity() ) )
                    throw new VersionOutofSyncException( "The element " + name + " does not exist (any more)." );
                next = (Element)current.createWritableClone();
                try
                {
                    next.doApplyDelta( (IDeltaDirElement)elements[i] );
                }
                catch( VersionMisMatchException e )
                {
                    throw new VersionOutofSyncException( e.getMessage() );
                }
            }
            else
            {
                // A new element gets version 1. Example: stored version 4 and a full element
                // carrying 4 is stored as 5; carrying 3, it is refused unless replace is set.
                long version = current == null ? 0 : current.getIdentity().getVersion();
                if( current != null && !replace && elements[i].getIdentity().getVersion() != version )
                    throw new VersionOutofSyncException( "The element " + name + " exists with version " + version + "." );
                next = (Element)( (IDirElement)elements[i] ).createWritableClone();
                next.setVersion( version + 1 );
            }
            toStore.put( name, next );
            changes.add( next );
            // New or modified is decided by whether the name was stored before this write.
            validations.add( new ValidationChange( next, current == null ? IValidationElementChange.NEW_ELEMENT
                                                                        : IValidationElementChange.MODIFIED_ELEMENT ) );
        }

        ArrayList deleted = new ArrayList();
        ArrayList deletedElements = new ArrayList();
        for( int i = 0; i < deleteNames.length; i++ )
        {
            logDebugMessage( TRACE_UPDATES, "Delete " + deleteNames[i] );
            okToModify( deleteNames[i] );

            // Names with no stored element are skipped: no change, no notification, no trigger.
            IDirElement current = getStoredElement( deleteNames[i] );
            if( current == null )
                continue;
            deleted.add( toEntityName( deleteNames[i] ) );
            // The element's blob entry is deleted with it.
            deleted.add( toEntityName( BLOB_DIRECTORY + deleteNames[i] ) );
            deletedElements.add( current );
            // Listeners receive a deleted marker carrying the old identity.
            changes.add( createDeletedElement( current.getIdentity() ) );
            validations.add( new ValidationChange( current, IValidationElementChange.DELETED_ELEMENT ) );
        }

        // the subclasses of changed templates, and the record of who is subclassed from whom
        HashMap templates = getTemplates();
        // The next link record starts as a copy. Explicit subclassOf entries override it, and
        // every deleted element is unlinked by mapping it to null.
        HashMap nextTemplates = new HashMap( templates );
        if( subclassOf != null )
            nextTemplates.putAll( subclassOf );
        for( int i = 0; i < deletedElements.size(); i++ )
            nextTemplates.put( ( (IDirElement)deletedElements.get( i ) ).getIdentity().getName(), null );
        // changes grows while this loop runs, because inherit appends changed subclasses. A
        // subclass that is itself a template therefore passes the change on in turn.
        for( int i = 0; i < changes.size(); i++ )
        {
            IDirElement template = (IDirElement)changes.get( i );
            // Iterates over a copy because the loop body updates nextTemplates.
            Iterator it = new ArrayList( nextTemplates.entrySet() ).iterator();
            while( it.hasNext() )
            {
                Map.Entry entry = (Map.Entry)it.next();
                if( !template.getIdentity().getName().equals( entry.getValue() ) )
                    continue;
                // A deleted template unlinks its subclasses, which then keep their inherited
                // values.
                if( template.isDeleted() )
                    nextTemplates.put( entry.getKey(), null );
                inherit( (String)entry.getKey(), template.isDeleted() ? null : template, toStore, changes, validations );
            }
        }
        // Drops the null links, so the stored record holds only live subclass-to-template pairs.
        nextTemplates.values().removeAll( Collections.singleton( null ) );

        // Runs before anything is stored, so a refusing validator leaves the store untouched.
        validate( validations );

        View nextView = null;
        if( view != null )
        {
            View current = (View)getView();
            // The view delta must carry the current view version. Example: stored view at 7 and a
            // delta made from 6 is refused.
            if( view.getVersion() != current.getVersion() )
                throw new VersionOutofSyncException( "The view has version " + current.getVersion() + ", not " + view.getVersion() + "." );
            nextView = current.applyDelta( view );
            token.setVersion( View.VIEW_NAME, nextView.getVersion() );
        }

        IDirElement[] stored = (IDirElement[])toStore.values().toArray( new IDirElement[toStore.size()] );
        for( int i = 0; i < stored.length; i++ )
        {
            ( (Element)stored[i] ).setReadOnly( true );
            // Elements are made read-only before storing, so the stored instances cannot be edited
            // afterwards.
            token.setVersion( stored[i].getIdentity().getName(), stored[i].getIdentity().getVersion() );
        }

        // ok stays false when a step throws, so the transaction is ended as failed.
        m_storage.beginTransaction();
        boolean ok = false;
        try
        {
            // Deletes come before sets, and the directory goes after its elements, all in the same
            // transaction.
            if( !deleted.isEmpty() )
                m_storage.deleteElements( (EntityName[])deleted.toArray( new EntityName[deleted.size()] ) );
            if( deleteDirectory != null )
                m_storage.deleteDirectory( deleteDirectory );
            if( stored.length > 0 )
                m_storage.setElements( stored, createDirectories );
            // The link record is rewritten only when it changed, and always as version 0.
            if( !nextTemplates.equals( templates ) )
                m_storage.setElement( toEntityName( TEMPLATES_ELEMENT ), createSystemElement( TEMPLATES_ELEMENT, nextTemplates, 0 ), false );
            if( nextView != null )
                m_storage.setElement( toEntityName( View.VIEW_NAME ),
                                      createSystemElement( View.VIEW_NAME, nextView.getNames(), nextView.getVersion() ), false );
            ok = true;
        }
        catch( ConfigException e )
        {
            throw new DirectoryServiceException( e.toString() );
        }
        finally
        {
            m_storage.endTransaction( ok );
        }

        // Runs after the transaction ends but still under this object's lock. Delete triggers
        // writing through TriggerContext therefore re-enter write on the same thread.
        notifyListeners( changes );
        runDeleteTriggers( deletedElements );
        return token;
    }


    /**
     * Gives the subclass the attributes of the template it did not set itself (all of them are
     * kept, unmarked, when the template is deleted); the subclass is added to the elements to
     * store when that changes it.
     */
    private void inherit( String name, IDirElement template, HashMap toStore, ArrayList changes, ArrayList validations )
        throws DirectoryServiceException
    {
        // A subclass already being stored is edited in place. Otherwise its stored copy is taken
        // at the next version.
        Element element = (Element)toStore.get( name );
        boolean stored = element != null;
        if( !stored )
        {
            IDirElement current = getStoredElement( name );
            if( current == null )
                return;
            element = (Element)current.createWritableClone();
            element.setVersion( current.getIdentity().getVersion() + 1 );
        }

        AttributeSet attributes = (AttributeSet)element.getAttributes();
        // A snapshot of the attributes, used to skip storing a subclass the template change did
        // not alter.
        AttributeSet before = (AttributeSet)( (IDirElement)element.createWritableClone() ).getAttributes();
        // The template is copied under the subclass's name, so the values put in are copies, not
        // the template's own objects.
        HashMap values = template == null ? null : copyElement( template, name ).getAttributes().getAttributes();
        // Only attributes still marked as inherited are touched. With the template deleted they
        // are unmarked and kept. With an attribute gone from the template, it is unmarked and
        // removed.
        Iterator it = new ArrayList( attributes.getAttributes().keySet() ).iterator();
        while( it.hasNext() )
        {
            String attribute = (String)it.next();
            if( !attributes.getAttributeMetaData( attribute ).isFromTemplate() )
                continue;
            if( values == null || !values.containsKey( attribute ) )
                attributes.setFromTemplate( attribute, false );
            if( values != null && !values.containsKey( attribute ) )
                attributes.getAttributes().remove( attribute );
        }
        // Template values fill attributes the subclass lacks or still inherits. Values the
        // subclass set itself are left alone.
        it = values == null ? Collections.EMPTY_LIST.iterator() : values.entrySet().iterator();
        while( it.hasNext() )
        {
            Map.Entry entry = (Map.Entry)it.next();
            String attribute = (String)entry.getKey();
            if( attributes.getAttribute( attribute ) != null && !attributes.getAttributeMetaData( attribute ).isFromTemplate() )
                continue;
            attributes.getAttributes().put( attribute, entry.getValue() );
            attributes.setFromTemplate( attribute, true );
        }

        // An element already in toStore needs no new entry. A deleted template (values null)
        // always stores the subclass, even when nothing was marked.
        if( stored || ( values != null && attributes.equals( before ) ) )
            return;
        toStore.put( name, element );
        changes.add( element );
        validations.add( new ValidationChange( element, IValidationElementChange.MODIFIED_ELEMENT ) );
    }


    /**
     * Subclass element name to template name.
     */
    private HashMap getTemplates() throws DirectoryServiceException
    {
        IDirElement element = getStoredElement( TEMPLATES_ELEMENT );
        // A copy, so write can compare the changed record with the stored one.
        return element == null ? new HashMap() : new HashMap( element.getAttributes().getAttributes() );
    }


    /**
     * An element of /_MFSystem holding the String values by name.
     */
    private static IDirElement createSystemElement( String name, Map values, long version ) throws ConfigException
    {
        IDirElement element = ElementFactory.createElement( name, "MF_SYSTEM", SYSTEM_RELEASE_VERSION );
        IAttributeSet attributes = element.getAttributes();
        // For the view, the names go into the NAMES set. Other system elements hold the values at
        // the top level.
        if( name.equals( View.VIEW_NAME ) )
            attributes = attributes.createAttributeSet( VIEW_NAMES_ATTR );
        Iterator it = values.entrySet().iterator();
        while( it.hasNext() )
        {
            Map.Entry entry = (Map.Entry)it.next();
            attributes.setStringAttribute( (String)entry.getKey(), (String)entry.getValue() );
        }
        ( (Element)element ).setVersion( version );
        return element;
    }


    public void createDirectory( String dirName ) throws DirectoryServiceException
    {
        // Directory creation does not pass through write, so it gets no validation and no
        // notification.
        checkWritable();
        m_storage.createDirectory( toEntityName( dirName ) );
    }


    public void deleteDirectory( String dirName ) throws DirectoryServiceException
    {
        deleteDirectory( dirName, null );
    }


    /**
     * Deleting a domain of /authentication/domains first closes the domain.
     */
    public void deleteDirectory( String dirName, IDeltaView view ) throws DirectoryServiceException
    {
        // True only for a direct child of /authentication/domains. Example:
        // /authentication/domains/D is one, /authentication/domains/D/users is not.
        boolean domain = m_acm != null && DOMAINS_DIRECTORY.equals( toEntityName( dirName ).getParent() );
        // The domain is closed before its directory goes. endClosingDomain runs even when the
        // deletion fails.
        if( domain )
            m_acm.startClosingDomain( dirName );
        try
        {
            deleteDirectoryTree( dirName, view );
        }
        finally
        {
            if( domain )
                m_acm.endClosingDomain();
        }
    }


    private synchronized void deleteDirectoryTree( String dirName, IDeltaView view ) throws DirectoryServiceException
    {
        checkWritable();
        logDebugMessage( TRACE_UPDATES, "Delete directory " + dirName );

        // A missing directory throws before anything is checked.
        EntityName dir = getExistingDirectory( dirName );
        IIdentity[] all = listAll( dirName );
        ArrayList names = new ArrayList();
        // Every directory in the tree is checked with the authentication manager before any
        // change. The elements are checked later by write through okToModify.
        okToDeleteDir( dir );
        for( int i = 0; i < all.length; i++ )
        {
            if( all[i] instanceof IElementIdentity )
                names.add( all[i].getName() );
            else
                okToDeleteDir( toEntityName( all[i].getName() ) );
        }

        // The directory itself is removed in the same transaction as its elements.
        write( null, (String[])names.toArray( new String[names.size()] ), false, false, view, null, dir );
    }


    public IDirElement cloneElement( String sourceName, String cloneName, IDeltaView view ) throws DirectoryServiceException
    {
        // A source name with no element throws.
        return cloneElement( getExistingElement( sourceName ), cloneName, view );
    }


    /**
     * Stores a new element with the type and the attributes of the source (of the stored element
     * with the changes of a delta).
     */
    public IDirElement cloneElement( IBasicElement source, String cloneName, IDeltaView view ) throws DirectoryServiceException
    {
        IDirElement clone = copyElement( source, cloneName );
        // The clone is stored as a new element, and the result is the clone at the version the
        // token records for it.
        return (IDirElement)clone.getNextVersion( setElement( clone, view ) );
    }


    public IDirElement cloneElement( String sourceName, String cloneName, boolean onDemand, IDeltaView view ) throws DirectoryServiceException
    {
        return cloneElement( getExistingElement( sourceName ), cloneName, onDemand, view );
    }


    /**
     * On demand, an element that already has the clone's name is returned instead of being
     * refused.
     */
    public synchronized IDirElement cloneElement( IBasicElement source, String cloneName, boolean onDemand, IDeltaView view ) throws DirectoryServiceException
    {
        // With onDemand, an element already stored under the clone's name is returned as a
        // writable copy and nothing is stored.
        IDirElement existing = onDemand ? getElement( cloneName, true ) : null;
        return existing != null ? existing : cloneElement( source, cloneName, view );
    }


    /**
     * Stores a new element with the attributes of the template, marked as coming from it, and
     * marks the template as one. Later changes of the template reach the attributes still
     * marked.
     */
    public synchronized IDirElement subclassElement( IBasicElement template, String name, IDeltaView view ) throws DirectoryServiceException
    {
        String templateName = template.getIdentity().getName();
        // Every attribute of the new subclass starts marked as inherited.
        IDirElement subclass = copyElement( template, name );
        AttributeSet attributes = (AttributeSet)subclass.getAttributes();
        Iterator it = attributes.getAttributes().keySet().iterator();
        while( it.hasNext() )
            attributes.setFromTemplate( (String)it.next(), true );

        // The template is re-read from the store and written back with only the template mark
        // added. Since it carries its stored version, its version rises by one.
        Element templateElement = (Element)getExistingElement( templateName ).createWritableClone();
        templateElement.setTemplate( true );

        HashMap subclassOf = new HashMap();
        subclassOf.put( name, templateName );
        // The link is recorded in the same write that stores both elements.
        INextVersionToken token = write( new IBasicElement[] { templateElement, subclass }, null, false, false, view, subclassOf, null );
        return subclass.getNextVersion( token );
    }


    /**
     * The element keeps its values, none of them marked as coming from a template any more.
     */
    public synchronized void unSubclassElement( String name, IDeltaView view ) throws DirectoryServiceException
    {
        // Unmarking every attribute keeps its value but stops later template changes from reaching
        // it.
        IDirElement element = (IDirElement)getExistingElement( name ).createWritableClone();
        AttributeSet attributes = (AttributeSet)element.getAttributes();
        Iterator it = new ArrayList( attributes.getAttributes().keySet() ).iterator();
        while( it.hasNext() )
            attributes.setFromTemplate( (String)it.next(), false );

        HashMap subclassOf = new HashMap();
        // A null link makes write remove this element from the record.
        subclassOf.put( name, null );
        write( new IBasicElement[] { element }, null, false, false, view, subclassOf, null );
    }


    private IDirElement copyElement( IBasicElement source, String name ) throws DirectoryServiceException
    {
        IElement element;
        // A full element is copied as given. A delta is applied first to a copy of the stored
        // element it targets.
        if( source instanceof IElement )
            element = (IElement)source;
        else
        {
            Element stored = (Element)getExistingElement( source.getIdentity().getName() ).createWritableClone();
            try
            {
                stored.doApplyDelta( (IDeltaDirElement)source );
            }
            catch( VersionMisMatchException e )
            {
                throw new VersionOutofSyncException( e.getMessage() );
            }
            element = stored;
        }
        // The copy goes through an XML export and import under the new name, so it shares no
        // attribute objects with the source.
        return ElementFactory.importFromXML( ElementBuilder.exportElement( element, XML_ELEMENT_ROOT ), name );
    }


    // ---------------------------------------------------------------- blobs

    /**
     * Returns null when the element does not exist or has no blob.
     */
    public IBlob getBlob( String name, boolean forUpdate ) throws DirectoryServiceException
    {
        // The element is read as asked (writable when forUpdate); the blob is read from its system
        // entry.
        IDirElement element = getElement( name, forUpdate );
        IDirElement blob = getStoredElement( BLOB_DIRECTORY + name );
        if( element == null || blob == null )
            return null;

        // The blob's bytes come from the BLOB attribute of the system entry.
        return new Blob( element, (byte[])blob.getAttributes().getAttribute( BLOB_ATTR ) );
    }


    /**
     * Stores the element (new, or a delta) with the blob.
     */
    public synchronized void attachBlob( IBasicElement element, byte[] blob, IDeltaView view ) throws DirectoryServiceException
    {
        checkWritable();
        // The blob entry's name follows the element's full name under the blob directory.
        String blobName = BLOB_DIRECTORY + element.getIdentity().getName();
        IDirElement blobElement = ElementFactory.createElement( blobName, "MF_BLOB", SYSTEM_RELEASE_VERSION );

        // write begins and ends its own transaction inside this one, and a failure anywhere ends
        // this one as failed.
        m_storage.beginTransaction();
        boolean ok = false;
        try
        {
            blobElement.getAttributes().setBytesAttribute( BLOB_ATTR, blob );
            m_storage.setElement( toEntityName( blobName ), blobElement, true );
            write( new IBasicElement[] { element }, null, false, false, view );
            ok = true;
        }
        catch( ConfigException e )
        {
            throw new DirectoryServiceException( e.toString() );
        }
        finally
        {
            m_storage.endTransaction( ok );
        }
    }


    /**
     * Stores the delta of the element and removes its blob.
     */
    public synchronized void detachBlob( IDeltaDirElement element, IDeltaView view ) throws DirectoryServiceException
    {
        checkWritable();
        m_storage.beginTransaction();
        boolean ok = false;
        try
        {
            // The blob entry is deleted before the element's delta is stored. A refused delta ends
            // the transaction as failed.
            m_storage.deleteElement( toEntityName( BLOB_DIRECTORY + element.getIdentity().getName() ) );
            write( new IBasicElement[] { element }, null, false, false, view );
            ok = true;
        }
        finally
        {
            m_storage.endTransaction( ok );
        }
    }


    public File blobToFile( String name ) throws Exception
    {
        IBlob blob = getBlob( name, false );
        // A missing element or a missing blob both end in this exception.
        if( blob == null )
            throw new DirectoryServiceException( "There is no blob " + name + "." );

        String baseName = toEntityName( name ).getBaseName();
        // Java names the temporary file from the prefix, a random part and the suffix. Example:
        // /lib/x.jar becomes something like blob123-x.jar, so the original extension is kept.
        File file = File.createTempFile( "blob", "-" + baseName );
        // The file is removed when the JVM exits.
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream( file );
        blob.getBlobStream().transferTo( out );
        out.close();
        return file;
    }


    // ---------------------------------------------------------------- views

    /**
     * The view as stored; version 0 and no names when none was ever set.
     */
    public IView getView() throws DirectoryServiceException
    {
        IDirElement element = getStoredElement( View.VIEW_NAME );
        // No stored view reads as version 0 with no names, so the first delta must be made from
        // version 0.
        if( element == null )
            return new View( 0, new HashMap() );

        IAttributeSet names = (IAttributeSet)element.getAttributes().getAttribute( VIEW_NAMES_ATTR );
        return new View( element.getIdentity().getVersion(), names.getAttributes() );
    }


    public synchronized IView setView( IDeltaView view ) throws DirectoryServiceException
    {
        // Synchronized, so the view read back is the one this write stored.
        write( null, null, false, false, view );
        return getView();
    }


    public INextVersionToken setViewGetToken( IDeltaView view ) throws DirectoryServiceException
    {
        // The token carries the view's new version under View.VIEW_NAME.
        return write( null, null, false, false, view );
    }


    // ---------------------------------------------------------------- modes, validation, authentication

    /**
     * While enabled, writes are refused and the authentication domains are not updated. Once
     * disabled, the store gets a new backup version: containers then reconcile their caches, and
     * so they do with a copy taken meanwhile, should it be restored.
     */
    public void setOnlineBackupEnabled( boolean enabled ) throws DirectoryServiceException
    {
        synchronized( this )
        {
            // Repeating the current mode does nothing; in particular it does not create a new
            // backup version.
            if( m_onlineBackup == enabled )
                return;
            m_onlineBackup = enabled;

            // On leaving backup mode the current time becomes the new backup version. Containers
            // holding the old value then get every stale element back from getUpdatedList.
            if( !enabled )
            {
                IDirElement backupVersion = ElementFactory.createElement( BACKUP_VERSION_ELEMENT, "MF_BACKUP_VERSION", SYSTEM_RELEASE_VERSION );
                try
                {
                    backupVersion.getAttributes().setLongAttribute( BACKUP_VERSION_ATTR, new Long( System.currentTimeMillis() ) );
                    // Stored directly in the storage, so listeners and validators do not see it.
                    m_storage.setElement( toEntityName( BACKUP_VERSION_ELEMENT ), backupVersion, false );
                }
                catch( ConfigException e )
                {
                    throw new DirectoryServiceException( e.toString() );
                }
                m_backupVersion = ( (Long)backupVersion.getAttributes().getAttribute( BACKUP_VERSION_ATTR ) ).longValue();

                // m_onlineBackup is already false here, so setSubscribers stores the list and
                // clears the pending one.
                if( m_pendingSubscribers != null )
                    setSubscribers( m_pendingSubscribers );
            }
        }

        // The authentication manager is called outside this object's lock.
        if( m_acm == null )
            return;
        if( enabled )
            m_acm.stopAsyncUpdates();
        else
            m_acm.createAsyncUpdates();
    }


    private void checkWritable() throws DirectoryServiceException
    {
        if( m_onlineBackup )
            throw new DirectoryServiceException( "The Directory Service is in online backup mode and cannot be modified." );
    }


    /**
     * Loads the validators named by the MF_VALIDATOR elements of /_MFLibrary/validators (CLASS_NAME,
     * and CLASSPATH, a list that may name ds:/// archives); one that fails to load is left out.
     */
    public void newTriggerValidator()
    {
        HashMap validators = new HashMap();
        try
        {
            // Without the validators directory the table becomes empty.
            IDirElement[] elements = directoryExists( VALIDATORS_DIRECTORY ) ? getAllElements( VALIDATORS_DIRECTORY, false ) : new IDirElement[0];
            for( int i = 0; i < elements.length; i++ )
            {
                // Elements of other types in the directory are ignored.
                if( !elements[i].getIdentity().getType().equals( VALIDATOR_TYPE ) )
                    continue;
                IAttributeSet attributes = elements[i].getAttributes();
                try
                {
                    // The CLASSPATH list is joined with ";" before loading, and newInstance needs
                    // a public no-argument constructor.
                    IValidator validator = (IValidator)loadClass( (String)attributes.getAttribute( VALIDATOR_CLASS_NAME_ATTR ),
                                                                  listToClasspath( (IAttributeList)attributes.getAttribute( VALIDATOR_CLASSPATH_ATTR ) ) )
                        .newInstance();
                    String[] types = validator.getElementTypesValidated();
                    for( int j = 0; j < types.length; j++ )
                    {
                        // One validator may serve several types. Each type's list keeps validators
                        // in the order their elements were read.
                        if( !validators.containsKey( types[j] ) )
                            validators.put( types[j], new ArrayList() );
                        ( (ArrayList)validators.get( types[j] ) ).add( validator );
                    }
                    logDebugMessage( TRACE_VALIDATION_TRIGGERS, "Loaded the validator " + elements[i].getIdentity().getName() );
                }
                catch( Throwable e )
                {
                    // One failing validator is logged and left out; the others still load.
                    logMessage( "Could not load the validator " + elements[i].getIdentity().getName() + ": " + e.toString() );
                }
            }
        }
        catch( DirectoryServiceException e )
        {
            logMessage( "Could not read the validators: " + e.getMessage() );
        }

        synchronized( this )
        {
            // Swapped whole under the lock groupByValidator takes, so a write sees either the old
            // or the new table.
            m_validators = validators;
        }
    }


    /**
     * Hands each validator the changes of the types it validates; an exception refuses them all.
     */
    private void validate( ArrayList changes ) throws DirectoryServiceException
    {
        // Each validator is called once with every change of its types. The order between
        // validators follows HashMap iteration and is not fixed.
        HashMap byValidator = groupByValidator( changes );
        Iterator it = byValidator.entrySet().iterator();
        while( it.hasNext() )
        {
            Map.Entry entry = (Map.Entry)it.next();
            ArrayList validated = (ArrayList)entry.getValue();
            IValidator validator = (IValidator)entry.getKey();
            logDebugMessage( TRACE_VALIDATION_TRIGGERS, "Validate with " + validator.getClass().getName() );
            try
            {
                validator.validate( new ValidationContext(),
                                    (IValidationElementChange[])validated.toArray( new IValidationElementChange[validated.size()] ) );
            }
            catch( Exception e )
            {
                // The first refusal stops validation and the write. Validators called before it
                // have already seen the changes.
                throw new DirectoryServiceException( "The change was refused by " + validator.getClass().getName() + ": " + e.toString() );
            }
        }
    }


    /**
     * Tells the validators of the types of the deleted elements; their failures are only logged.
     */
    private void runDeleteTriggers( ArrayList deletedElements )
    {
        // Runs only after the deletion is committed, so a failing trigger cannot undo it.
        ArrayList changes = new ArrayList();
        for( int i = 0; i < deletedElements.size(); i++ )
            changes.add( new ValidationChange( (IDirElement)deletedElements.get( i ), IValidationElementChange.DELETED_ELEMENT ) );

        Iterator it = groupByValidator( changes ).entrySet().iterator();
        while( it.hasNext() )
        {
            Map.Entry entry = (Map.Entry)it.next();
            ArrayList triggered = (ArrayList)entry.getValue();
            IDirElement[] elements = new IDirElement[triggered.size()];
            for( int i = 0; i < elements.length; i++ )
                elements[i] = (IDirElement)( (ValidationChange)triggered.get( i ) ).getElement();
            logDebugMessage( TRACE_VALIDATION_TRIGGERS, "Delete trigger " + entry.getKey().getClass().getName() );
            // A TriggerContext write re-enters write on this thread, which already holds this
            // object's lock.
            try
            {
                ( (IValidator)entry.getKey() ).onDelete( new TriggerContext(), elements );
            }
            catch( Throwable e )
            {
                logMessage( "The delete trigger " + entry.getKey().getClass().getName() + " failed: " + e.toString() );
            }
        }
    }


    /**
     * IValidator to the ArrayList of the changes of the types it validates.
     */
    private synchronized HashMap groupByValidator( ArrayList changes )
    {
        // Keyed by the validator objects themselves, so a validator serving two changed types
        // still gets one call.
        HashMap byValidator = new HashMap();
        for( int i = 0; i < changes.size(); i++ )
        {
            ValidationChange change = (ValidationChange)changes.get( i );
            // Changes of types with no validator are dropped.
            ArrayList validators = (ArrayList)m_validators.get( change.getElement().getIdentity().getType() );
            for( int j = 0; validators != null && j < validators.size(); j++ )
            {
                if( !byValidator.containsKey( validators.get( j ) ) )
                    byValidator.put( validators.get( j ), new ArrayList() );
                ( (ArrayList)byValidator.get( validators.get( j ) ) ).add( change );
            }
        }
        return byValidator;
    }


    private static final class ValidationChange implements IValidationElementChange
    {
        private IBasicElement m_element;
        private int m_changeType;

        ValidationChange( IBasicElement element, int changeType )
        {
            m_element = element;
            m_changeType = changeType;
        }

        public IBasicElement getElement()
        {
            return m_element;
        }

        public int getChangeType()
        {
            return m_changeType;
        }
    }


    /**
     * Validators read the elements as stored before the change.
     */
    private final class ValidationContext implements IValidationDSContext
    {
        public IDirElement getElement( String elementName ) throws DirectoryServiceException
        {
            // Called during validation, before the change is stored, so reads return the
            // pre-change state as read-only copies.
            return DirectoryService.this.getElement( elementName, false );
        }
    }


    /**
     * Triggers get writable elements and store their deltas.
     */
    private final class TriggerContext implements ITriggerDSContext
    {
        public boolean directoryExists( String dirName ) throws DirectoryServiceException
        {
            return DirectoryService.this.directoryExists( dirName );
        }

        public IElementIdentity[] listElements( String dirName ) throws DirectoryServiceException
        {
            return DirectoryService.this.listElements( dirName );
        }

        public IDirElement getElement( String elementName ) throws DirectoryServiceException
        {
            // Writable copies, so a trigger can call doneUpdate and hand the delta to setElement.
            return DirectoryService.this.getElement( elementName, true );
        }

        public IDirElement[] getElements( Query query, boolean forUpdate ) throws DirectoryServiceException
        {
            return DirectoryService.this.getElements( query, forUpdate );
        }

        public void setElement( IDeltaElement delta ) throws DirectoryServiceException
        {
            // Stored without a view delta, through the same version checks and validators as any
            // write.
            DirectoryService.this.setElement( delta, null );
        }
    }


    public void newAuthenticationDescriptor( IElement descriptor )
    {
        // Outside a container the descriptor is ignored.
        if( m_acm != null )
            m_acm.modifyDomainConnectionParameters( descriptor );
    }


    public String[] getExternalDomainsDescriptors()
    {
        return m_acm == null ? new String[0] : m_acm.getExternalDomainsDescriptors();
    }


    private void okToModify( String name ) throws DirectoryServiceException
    {
        // Throws when the authentication manager guards the name.
        if( m_acm != null )
            m_acm.okToModify( name );
    }


    private void okToDeleteDir( EntityName dirName ) throws DirectoryServiceException
    {
        if( m_acm != null )
            m_acm.okToDeleteDir( dirName );
    }


    // ---------------------------------------------------------------- XML

    public String exportElementToXML( String name ) throws DirectoryServiceException
    {
        // A missing element throws rather than exporting nothing.
        return ElementBuilder.exportElement( getExistingElement( name ), XML_ELEMENT_ROOT );
    }


    /**
     * The elements directly in the directory, by name, inside a Directory tag that names it.
     */
    public String exportDirectoryToXML( String dirName ) throws DirectoryServiceException
    {
        IDirElement[] elements = getAllElements( dirName, false );
        // Sorted by name so the export order does not depend on the storage.
        Arrays.sort( elements, new Comparator()
        {
            public int compare( Object a, Object b )
            {
                return ( (IDirElement)a ).getIdentity().getName().compareTo( ( (IDirElement)b ).getIdentity().getName() );
            }
        } );
        StringBuffer xml = new StringBuffer( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
        xml.append( '<' ).append( XML_DIRECTORY_ROOT ).append( " name=\"" ).append( dirName ).append( "\">\n" );
        for( int i = 0; i < elements.length; i++ )
        {
            String element = ElementBuilder.exportElement( elements[i], XML_ELEMENT_ROOT );
            // Each element's own XML declaration is cut, skipping "?>" and the one character after
            // it, so the elements nest inside the single Directory tag.
            xml.append( element.substring( element.indexOf( "?>" ) + 3 ) );
        }
        xml.append( "</" ).append( XML_DIRECTORY_ROOT ).append( ">\n" );
        return xml.toString();
    }


    public void importFromXML( String xmlFileName ) throws DirectoryServiceException
    {
        logMessage( "Import " + xmlFileName );
        ArrayList elements = new ArrayList();
        try
        {
            // The file is read whole as UTF-8 and parsed once to look at its root.
            String xml = new String( Files.readAllBytes( new File( xmlFileName ).toPath() ), "UTF-8" );
            org.w3c.dom.Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse( new InputSource( new StringReader( xml ) ) ).getDocumentElement();

            // A root with a type attribute is taken as one element. Otherwise each child element
            // of the root is taken as one element.
            if( root.hasAttribute( "type" ) )
                elements.add( ElementFactory.importFromXML( xml, null ) );
            else
            {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                // Each child is serialized without a declaration before being imported on its own.
                transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
                for( Node node = root.getFirstChild(); node != null; node = node.getNextSibling() )
                {
                    if( node.getNodeType() != Node.ELEMENT_NODE )
                        continue;
                    StringWriter text = new StringWriter();
                    transformer.transform( new DOMSource( node ), new StreamResult( text ) );
                    elements.add( ElementFactory.importFromXML( text.toString(), null ) );
                }
            }
        }
        catch( Exception e )
        {
            throw new DirectoryServiceException( "Could not read " + xmlFileName + ": " + e.toString() );
        }

        // A null import from any part refuses the whole file, and nothing is stored.
        if( elements.contains( null ) )
            throw new DirectoryServiceException( xmlFileName + " does not hold elements." );

        // The whole file goes into one write that replaces existing elements whatever their
        // versions and creates missing directories.
        write( toArray( elements ), null, true, true, null );
    }


    // ---------------------------------------------------------------- subscribers

    public String[] getSubscribers() throws DirectoryServiceException
    {
        IDirElement element = getStoredElement( SUBSCRIBERS_ELEMENT );
        // A store that never had subscribers gives an empty array.
        if( element == null )
            return new String[0];

        ArrayList items = ( (IAttributeList)element.getAttributes().getAttribute( SUBSCRIBERS_ATTR ) ).getItems();
        return (String[])items.toArray( new String[items.size()] );
    }


    /**
     * In online backup mode the list is stored once the mode ends.
     */
    public synchronized void setSubscribers( String[] subscribers ) throws DirectoryServiceException
    {
        // In backup mode the latest list waits in m_pendingSubscribers; otherwise any pending list
        // is cleared.
        m_pendingSubscribers = m_onlineBackup ? subscribers : null;
        if( m_onlineBackup )
            return;

        // The list is rebuilt from scratch and written directly to the storage, so it skips
        // version checks, validators and listeners.
        IDirElement element = ElementFactory.createElement( SUBSCRIBERS_ELEMENT, "MF_SUBSCRIBERS", SYSTEM_RELEASE_VERSION );
        try
        {
            IAttributeList list = element.getAttributes().createAttributeList( SUBSCRIBERS_ATTR );
            for( int i = 0; i < subscribers.length; i++ )
                list.addStringItem( subscribers[i] );
            m_storage.setElement( toEntityName( SUBSCRIBERS_ELEMENT ), element, false );
        }
        catch( ConfigException e )
        {
            throw new DirectoryServiceException( e.toString() );
        }
    }


    // ---------------------------------------------------------------- services for the authentication manager

    void logMessage( String msg )
    {
        // Without a host logger, messages go to standard output.
        if( m_logger != null )
            m_logger.logInformativeMessage( msg );
        else
            System.out.println( msg );
    }


    void logDebugMessage( int mask, String msg )
    {
        // A message is dropped unless one of its mask bits is set in the trace mask.
        if( ( m_traceMask & mask ) == 0 )
            return;

        if( m_logger != null )
            m_logger.logDebugMessage( mask, msg );
        else
            System.out.println( msg );
    }


    /**
     * ds:/// entries of the class path are taken from the blobs of the store.
     */
    Class loadClass( String className, String classpath ) throws Exception
    {
        if( m_loader == null )
            return Class.forName( className );

        // The class path is expanded against this service before the host loads the class.
        return m_loader.loadClass( className, AbstractContainer.expandClasspath( this, classpath ) );
    }


    /**
     * Joins the items of the list with ";"; null for no list.
     */
    static String listToClasspath( IAttributeList list )
    {
        // Example: items a.jar and b.jar give "a.jar;b.jar". An empty list gives "", which differs
        // from null.
        if( list == null )
            return null;

        StringBuffer classpath = new StringBuffer();
        for( int i = 0; i < list.getCount(); i++ )
        {
            if( i > 0 )
                classpath.append( ';' );
            classpath.append( list.getItem( i ) );
        }
        return classpath.toString();
    }


    // ---------------------------------------------------------------- helpers

    private void notifyListeners( ArrayList changes )
    {
        // A write that changed nothing notifies no one.
        if( changes.isEmpty() )
            return;

        Object[] listeners;
        synchronized( m_listeners )
        {
            // Copied under the lock, so listeners called below may subscribe or close without
            // deadlock.
            listeners = m_listeners.toArray();
        }

        // One batch per parent directory, and each listener gets every batch. A throwing listener
        // is logged and the others are still called.
        Iterator groups = Element.groupByParentDir( toArray( changes ) ).values().iterator();
        while( groups.hasNext() )
        {
            IDirElement[] group = toArray( (ArrayList)groups.next() );
            for( int i = 0; i < listeners.length; i++ )
            {
                try
                {
                    ( (IArrayElementNotificationListener)listeners[i] ).elementsChanged( group );
                }
                catch( Throwable e )
                {
                    logMessage( "Failed to notify a change listener: " + e.toString() );
                }
            }
        }
    }


    private IDirElement createVersionInfo()
    {
        IDirElement element = ElementFactory.createElement( VERSION_INFO_ELEMENT, "MF_VERSION_INFO", SYSTEM_RELEASE_VERSION );
        try
        {
            // Carries the current backup version, so a container can tell whether its cache came
            // from this store.
            element.getAttributes().setLongAttribute( BACKUP_VERSION_ATTR, new Long( m_backupVersion ) );
        }
        catch( ConfigException e )
        {
            // A ConfigException here is turned into an Error, so callers need not handle it.
            throw new Error( e.toString() );
        }
        ( (Element)element ).setReadOnly( true );
        return element;
    }


    /**
     * An element that stands for the deleted entity of the identity.
     */
    private static IDirElement createDeletedElement( IElementIdentity identity )
    {
        // The identity must be an ElementIdentity. The marker holds no attributes, only the
        // identity and the deleted flag.
        Element element = new Element( (ElementIdentity)identity );
        element.setDeleted();
        element.setReadOnly( true );
        return element;
    }


    private static IDirElement prepare( IDirElement element, boolean forUpdate )
    {
        // Null and read-only requests pass through unchanged.
        if( element == null || !forUpdate )
            return element;
        return (IDirElement)element.createWritableClone();
    }


    private IDirElement getStoredElement( String name ) throws DirectoryServiceException
    {
        // Names that do not parse throw DirectoryServiceException, via toEntityName.
        return m_storage.getElement( toEntityName( name ) );
    }


    private IDirElement getExistingElement( String name ) throws DirectoryServiceException
    {
        IDirElement element = getStoredElement( name );
        if( element == null )
            throw new DirectoryServiceException( "The element " + name + " does not exist." );
        return element;
    }


    private EntityName getExistingDirectory( String dirName ) throws DirectoryServiceException
    {
        EntityName dir = toEntityName( dirName );
        // The check is on the name as given, so a name that does not parse throws from
        // toEntityName first.
        if( !directoryExists( dirName ) )
            throw new DirectoryServiceException( "The directory " + dirName + " does not exist." );
        return dir;
    }


    private static EntityName toEntityName( String name ) throws DirectoryServiceException
    {
        try
        {
            return new EntityName( name );
        }
        catch( ConfigException e )
        {
            // Only the message of the ConfigException is kept.
            throw new DirectoryServiceException( e.getMessage() );
        }
    }


    private static IDirElement[] toArray( ArrayList list )
    {
        return (IDirElement[])list.toArray( new IDirElement[list.size()] );
    }
}
