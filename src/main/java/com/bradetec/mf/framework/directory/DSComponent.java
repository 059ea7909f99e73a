/*
 * Runs the directory service inside a container as a global framework component and exposes its
 * operations to management clients, through a table built by reflection, and to containers that
 * fetch and subscribe to configuration elements. init reads the domain and storage parameters from
 * the component configuration and builds the service, a subscription registry and a change
 * listener. start, stop and destroy open and close these, and the inherited component state gates
 * every directory call through validateStarted. Containers record interest through the
 * subscriber-key methods, and the inner listener later uses that registry to push each changed
 * element to the matching containers. A background thread and the uniquenessCheck callback work
 * together to detect a second running instance and shut the container down.
 */
package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.DSNotStartedException;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.IValidationConstants;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.query.FromElementList;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.info.IManagementInfo;
import com.bradetec.mf.common.info.InfoFactory;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.container.AbstractContainer;
import com.bradetec.mf.framework.elementversion.IArrayElementNotificationListener;
import com.bradetec.mf.framework.elementversion.INotificationConsumer;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Wrapper for the Directory Service.<br>
 * This class:<br>
 * <ul>
 * <li>Starts the directory service</li>
 * <li>Is passed directory methods/queries across the wire.<br>
 * Updates subscription list and sends change
 * notifications to subscribers</li>
 * </ul>
 */

public class DSComponent extends AbstractFrameworkComponent implements IGlobalFrameworkComponent, ILogger, IClassLoaderUtility, IValidationConstants, IDebuggingMasks
{

    /**
     * Identifier under which this component registers as a global component; it is also the
     * component name sent in every uniqueness call.
     */
    public static final String GLOBAL_ID = "DIRECTORY SERVICE";
    public final static String READER_ROLE = "READER";

    /**
     * Notification type used both in the notification info declared in MANAGEMENT_INFO and in the
     * notifications sent by sendElementChangeNotification, so that what is advertised matches what
     * is emitted.
     */
    public final static String CHANGE_NOTIFICATION_TYPE = "Change";

    /**
     * Element type that handleElementChange treats as an external authentication domain
     * descriptor; changes of this type are passed on to the directory service.
     */
    private static final String DOMAIN_DESC_TYPE = "MF_AUTHENTICATION_DOMAIN";
    /**
     * Subscription lifetime handed to the SubscriptionRegistry, in milliseconds: 3 * 60 * 60 *
     * 1000 = 10,800,000. The product stays well inside int range before it is widened to long.
     */
    public static final long SUBSCRIPTION_DURATION = 3 * 60 * 60 * 1000;  // 3 hours interval

    /**
     * Management table returned by getManagementInfo. The static block below fills it in
     * declaration order with one attribute, the operations and one notification, advancing a
     * shared index.
     */
    private static final IManagementInfo MANAGEMENT_INFO[] = new IManagementInfo[36];
    static
    {
        // index counts the slots filled so far. method is reused for every reflective lookup and
        // is handed to createOperationInfo after each try block.
        int index = 0;      
        Method method = null;

        // The only attribute entry, read and written through getOnlineBackupEnabled and
        // setOnlineBackupEnabled. Those accessors take and return Boolean, matching the type name
        // given here.
        MANAGEMENT_INFO[index++] =
            InfoFactory.createAttributeInfo( 
                "OnlineBackupEnabled", 
                Boolean.class.getName(), 
                "When set to 'true' the Directory Service is in a state where a backup copy can be created (note that the Directory Service is in a read-only state then).", 
                true, 
                true );
          
        // Each operation is looked up with its exact public parameter types, including the Boolean
        // wrapper types rather than boolean. A changed signature makes getMethod throw, and that
        // exception is only printed, so class loading still goes on.
        try
        {
            method = DSComponent.class.getMethod( "getDomain" );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "getDomain", method );
        try
        {
            method = DSComponent.class.getMethod( "getView" );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "getView", method );
        try
        {
            method = DSComponent.class.getMethod( "getDirectoryServiceVersion" );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "getDirectoryServiceVersion", method );
        
        try
        {
            method = DSComponent.class.getMethod( "setView", new Class[]{ IDeltaView.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "setView", method );
        
        try
        {
            method = DSComponent.class.getMethod( "setViewGetToken", new Class[]{ IDeltaView.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "setViewGetToken", method );
        
        try
        {
            method = DSComponent.class.getMethod( "getBlob", new Class[]{ String.class, Boolean.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "getBlob", method );
        
        try
        {
            method = DSComponent.class.getMethod( "getElement", new Class[]{ String.class, Boolean.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "getElement", method );
        
        try
        {
            method = DSComponent.class.getMethod( "getElement", new Class[]{ String.class, Boolean.class, Boolean.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "getElement", method );
        
        try
        {
            method = DSComponent.class.getMethod( "getElements", new Class[]{ Query.class, Boolean.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "getElements", method );
        
        try
        {
            method = DSComponent.class.getMethod( "getElements", new Class[]{ Query.class, Boolean.class, Boolean.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "getElements", method );
        
        try
        {
            method = DSComponent.class.getMethod( "getIdentity", new Class[]{ String.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "getIdentity", method );
        
        try
        {
            method = DSComponent.class.getMethod( "getAllElements", new Class[]{ String.class, Boolean.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "getAllElements", method );
        
        try
        {
            method = DSComponent.class.getMethod( "listAll", new Class[]{String.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "listAll", method );
        
        try
        {
            method = DSComponent.class.getMethod( "listDirectories", new Class[]{String.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "listDirectories", method );
        
        try
        {
            method = DSComponent.class.getMethod( "listElements", new Class[]{String.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "listElements", method );
        
        try
        {
            method = DSComponent.class.getMethod( "detachBlob", new Class[]{IDeltaDirElement.class, IDeltaView.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "detachBlob", method );
        
        try
        {
            method = DSComponent.class.getMethod( "deleteElement", new Class[]{ String.class, IDeltaView.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "deleteElement", method );
        
        try
        {
            method = DSComponent.class.getMethod( "unSubclassElement", new Class[]{ String.class, IDeltaView.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "unSubclassElement", method );
        
        try
        {
            method = DSComponent.class.getMethod( "createDirectory", new Class[]{ String.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "createDirectory", method );
        
        try
        {
            method = DSComponent.class.getMethod( "deleteDirectory", new Class[]{ String.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "deleteDirectory", method );
        
        try
        {
            method = DSComponent.class.getMethod( "deleteDirectory", new Class[]{ String.class, IDeltaView.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "deleteDirectory", method );
        
        try
        {
            method = DSComponent.class.getMethod( "attachBlob", new Class[]{ IBasicElement.class, byte[].class, IDeltaView.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "attachBlob", method );
        
        try
        {
            method = DSComponent.class.getMethod( "setElement", new Class[]{ IBasicElement.class, IDeltaView.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "setElement", method );

        try
        {
            method = DSComponent.class.getMethod( "setElements", new Class[]{ IBasicElement[].class, String[].class, IDeltaView.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "setElements", method );

        try
        {
            method = DSComponent.class.getMethod( "cloneElement", new Class[]{ String.class, String.class, IDeltaView.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "cloneElement", method );

        try
        {
            method = DSComponent.class.getMethod( "cloneElement", new Class[]{ IBasicElement.class, String.class, IDeltaView.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "cloneElement", method );

        try
        {
            method = DSComponent.class.getMethod( "cloneElement", new Class[]{ String.class, String.class, Boolean.class, IDeltaView.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "cloneElement", method );

		try
		{
			method = DSComponent.class.getMethod( "cloneElement", new Class[]{ IBasicElement.class, String.class, Boolean.class, IDeltaView.class } );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "cloneElement", method );

        try
        {
            method = DSComponent.class.getMethod( "subclassElement", new Class[]{ IBasicElement.class, String.class, IDeltaView.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "subclassElement", method );

        try
        {
            method = DSComponent.class.getMethod( "exportElementToXML", new Class[]{ String.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "exportElementToXML", method );

        try
        {
            method = DSComponent.class.getMethod( "exportDirectoryToXML", new Class[]{ String.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "exportDirectoryToXML", method );        

        try
        {
            method = DSComponent.class.getMethod( "importFromXML", new Class[]{ String.class } );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo( "importFromXML", method );        
              
        
        // Describes the change notification that sendElementChangeNotification builds with the
        // same category (short) 3, the same subcategory text and CHANGE_NOTIFICATION_TYPE.
        MANAGEMENT_INFO[index++] = InfoFactory.createNotificationInfo(
                (short) 3,
                INotification.SUBCATEGORY_TEXT[3],
                CHANGE_NOTIFICATION_TYPE,
                "Configuration change(s) propagated by the Directory Services." );
    }

    /**
     * Both clear helpers only reset fields to null or false. Calling them here puts a new instance
     * in the same state that stopDS leaves behind.
     */
    public DSComponent()
    {
        clearDSState();
        clearDSAccessParameters();
    }


    /**
     * Only the constructor calls this. stopDS clears just the service state, so the domain and
     * storage parameters read during init stay available when start later restarts the service
     * without rereading configuration.
     */
    private void clearDSAccessParameters()
    {
        m_id = null;        
        m_hostDir = null;
        m_domainName = null;
        m_encryptionPassword = null;
        m_hostDirDeprecated = null;
    }


    /**
     * Resets everything startDS creates, together with the uniqueness-check flags and the backup
     * flag. m_dsStarted becomes false, so a later start rebuilds the service through startDS.
     */
    private void clearDSState()
    {
        m_uniquenessCheckThread = null;
        m_uniquenessCallID = null;
        m_consumer = null;
        m_ds = null;        
        m_uniquenessCallReceived = false;
        m_responseSent = false;
        m_dsStarted = false;
        m_registry = null;

        m_onlineBackupEnabled = false;
    }


    /**
     * Returns entire map of possible values.
     */
    public String getTraceMaskValues()
    {
        // Bit map for the trace mask. The bits tested in this class are 1 (verbose), 128
        // (container access, 0x80) and 256 (configuration notifications, 0x100).
        return "1=verbose,4=operation invoked,16=startup,32=updates,64=pass,128=container access,256=configuration notifications,512=validation triggers,1024=all directory service access";
    }


    /**
     * Reads TRACE_MASK from the component configuration, with 0 meaning no tracing when the
     * attribute is absent, and applies it through the Integer overload. handleElementChange calls
     * this when this component's own configuration element changes.
     */
    public void setTraceMask( IAttributeSet config )
    {
        Integer traceMask = (Integer)config.getAttribute( "TRACE_MASK" );
        if( traceMask == null )
            traceMask = new Integer( 0 );
        this.setTraceMask( traceMask );
    }


    /**
     * Stores the mask in the superclass and also pushes it to the running directory service. When
     * no service exists yet, only the inherited value is set; startDS later forwards it once the
     * service is created.
     */
    public void setTraceMask( Integer mask )
    {
        super.setTraceMask( mask );
        if( m_ds != null )
        {
            m_ds.setTraceMask( mask );
        }
    }


    public Boolean getOnlineBackupEnabled()
    {
        return new Boolean(m_onlineBackupEnabled);
    }


    /**
     * Changes the service's online-backup state only when the requested value differs from the
     * current one, so setting the same value twice does nothing.
     */
    public void setOnlineBackupEnabled(Boolean onlineBackupEnabled) throws MFException
    {
        boolean onlineBackup = onlineBackupEnabled.booleanValue();

        if (m_onlineBackupEnabled == onlineBackup)
        {
            return;
        }

        // setBackupState requires the component to be started and throws otherwise. Because the
        // flag is assigned only after this call returns, a failed change leaves
        // m_onlineBackupEnabled unchanged.
        setBackupState(onlineBackupEnabled);

        m_onlineBackupEnabled = onlineBackup;
    }


    /**
     * Returns a global identify as defined in
     * {@link com.bradetec.mf.framework.IGlobalFrameworkComponent}.
     * 
     * @see com.bradetec.mf.framework.IGlobalFrameworkComponent
     */
    public String getGlobalID()
    {
        return GLOBAL_ID;
    }


    /**
     * Returns list of application supported management info.
     */
    public IManagementInfo[] getManagementInfo()
    {
        // Returns the shared static array itself rather than a copy.
        return MANAGEMENT_INFO;
    }

    /**
     * Initializes a global framework component and starts the Directory Service.
     * 
     * @param context
     *            Component context for this framework component.
     */
    public void init( IComponentContext context )
    {
        // Let the super class initialize first.
        super.init( context );

        // Passing true makes startDS read the access parameters from the configuration first. A
        // configuration error in processAccessParameters surfaces as MFRuntimeException, which
        // this catch does not handle, so it propagates out of init.
        try
        {     
            startDS( context, true );
        }
        catch ( DirectoryServiceException e )
        {
            context.logMessage(
                "Directory Service failure..." 
                    + NEWLINE 
                    + NEWLINE 
                    + e.getMessage() + NEWLINE,
                1 );

            // A directory service failure during init logs the message and requests a container
            // shutdown with code 4, instead of throwing out of init.
            m_container.internalShutdown( 4 );
        }
    }

    /**
     * Stops the directory service, sets to null.
     */
    private void stopDS()
    {
        // Returns immediately if the service is not running, so stop followed by destroy, or
        // destroy alone, closes the service at most once per start.
        if( ! m_dsStarted )
            return;
        
        // Interrupting the checker thread only cuts short its 3-second sleep; the loop itself ends
        // once m_uniquenessCallReceived is true.
        if( m_uniquenessCheckThread != null )
        {
            m_uniquenessCheckThread.interrupt();
        }
        
        // The flag is cleared before the resources are closed, so a close failure still leaves the
        // component marked as not started.
        m_dsStarted = false;

		// The listener subscription is closed first, so no change notifications reach DSListener
		// while the registry and the service are being closed.
		m_consumer.close();
        
        try
        {
        	m_registry.close();
        	m_ds.close();
        }
        catch( Exception e )
        {
            throw(createMFRuntimeException(e));
        }

        // Reached only when both closes succeed; a close failure is rethrown as MFRuntimeException
        // before the state is cleared.
        clearDSState();
    }


    /**
     * starts the Directory Service
     * 
     * @param needToReadConfiguration
     *            indicates reading of configuration/ds parameters is necessary
     */
    private void startDS( IComponentContext context, boolean needToReadConfiguration ) throws DirectoryServiceException
    {
        // init passes true and reads the configuration. start passes false and reuses the
        // parameters kept from init, because stopDS does not clear them.
        if( needToReadConfiguration )
        {
            /* get all domain configuration */
            processAccessParameters( context );
        }
        else
        {
            m_context.logMessage( "The Directory Service is started.", 3 );
        }
        
        // A Hashtable rejects null values, so each optional parameter is added only when present.
        // The storage type is always FS_STORAGE.
        Hashtable parms = new Hashtable();
        parms.put( "STORAGE_TYPE_ATTRIBUTE", "FS_STORAGE" ); 
        if( m_hostDirDeprecated != null )
            parms.put( "FS_HOST_DIRECTORY_ATTRIBUTE", m_hostDirDeprecated );
        if( m_hostDir != null )
            parms.put( "HOST_DIRECTORY_ATTRIBUTE", m_hostDir );   
        // An empty password is treated like a missing one and left out of the parameters.
        if( m_encryptionPassword != null && m_encryptionPassword.length() != 0 )
        {
            parms.put( 
                "PASSWORD", 
                m_encryptionPassword ); 
        }
        // This component is passed for two parameters. It implements ILogger and
        // IClassLoaderUtility, whose methods are defined at the end of this class.
        m_ds = new DirectoryServiceFactory( parms ).createDirectoryServiceInContainer( m_domainName, this, this );
        // The registry gets the service cast to IPersistSubscribers, so the created service must
        // implement that interface. start reads the subscriber list back through the same cast.
        m_registry = new SubscriptionRegistry( SUBSCRIPTION_DURATION, (IPersistSubscribers)m_ds );

        // DSListener receives every directory change from the service, and the returned consumer
        // is what stopDS closes.
        m_consumer = m_ds.subscribeAll( new DSListener( m_frameworkContext.getContainer() ) );        
        
        // Re-applies the current trace mask so that the newly created service gets the same mask
        // as the component.
        setTraceMask( super.getTraceMask() );
        
        m_dsStarted = true;
    }


    /**
     * Reads the domain specific parameters for the directory service from the
     * component configuration.
     * 
     * @param context
     *            the component context of the DSComponent
     */
    private void processAccessParameters( IComponentContext context )
    {       
        // The element name is kept in m_id so that handleElementChange can recognise changes to
        // this component's own configuration.
        IElement config = context.getConfiguration( false );
        m_id = config.getIdentity().getName();
        
        IAttributeSet attribs = config.getAttributes();
        m_hostDir = (String)attribs.getAttribute( "HOST_DIRECTORY" );

        m_domainName = (String)attribs.getAttribute( "DOMAIN_NAME" );
        // Use of FS Storage as an attribute set - legacy thing.
        Object fsC = attribs.getAttribute( "FILE_SYSTEM_STORAGE" );
        // DOMAIN_NAME and the FILE_SYSTEM_STORAGE set are both required, while the top-level
        // HOST_DIRECTORY is optional. For example, a configuration that has DOMAIN_NAME but no
        // FILE_SYSTEM_STORAGE fails here with MFRuntimeException.
        if( m_domainName == null || fsC == null )
        {
            throw(new MFRuntimeException( 
                    "Bad Directory Service Configuration - must contain DOMAIN_NAME and FILE_SYSTEM_STORAGE." ) );
        }
        
        // FILE_SYSTEM_STORAGE must be a nested attribute set, because its HOST_DIRECTORY and
        // PASSWORD entries are read from inside it.
        if( !(fsC instanceof IAttributeSet) )
        {
            throw(new MFRuntimeException( 
                    "Bad Directory Service Configuration - FILE_SYSTEM_STORAGE must be an attribute set." ) );
        } 
        
        IAttributeSet fsCAttribs = (IAttributeSet)fsC;

        // The nested HOST_DIRECTORY is kept apart from the top-level one. startDS sends them under
        // different parameter keys, so both can be present at once.
        m_hostDirDeprecated = (String)fsCAttribs.getAttribute( "HOST_DIRECTORY" );
        m_encryptionPassword = (String)fsCAttribs.getAttribute( "PASSWORD" );  
    }

    
    /**
     * Reacts to configuration changes only while started. Changes to its own element reload the
     * trace mask, validator elements rebuild the validation triggers, and authentication domain
     * descriptors are pushed to the service. Every other type is ignored.
     */
    public synchronized void handleElementChange( IElementChange elementChange )
    {
        // Changes that arrive before start completes, or after stop, are dropped silently instead
        // of raising an error.
        try
        {
            validateStarted();
        }
        catch ( DSNotStartedException e )
        {
            return;
        }
        String type = elementChange.getElement().getIdentity().getType();
        String elementName = elementChange.getElement().getIdentity().getName();
        
        // Checked before the type branches, so a change to this component's own configuration only
        // updates the trace mask, whatever its type.
        if (elementName.equals(m_id))
        {
            IAttributeSet attribs = m_context.getConfiguration(elementName, true).getAttributes();
            this.setTraceMask(attribs);
            return;
        }

        if( m_ds == null )
            return;        

		// The configurations of these two types are requested in start, one for
		// /_MFLibrary/validators and one for each external domain descriptor.
		if( type.equals( "MF_VALIDATOR" ) )
		{
		    m_context.logMessage( "Load validation information from /_MFLibrary/validators.", 3 );
			m_ds.newTriggerValidator();
		}
		else if( type.equals( DOMAIN_DESC_TYPE ) )
		{	
            // deleted authentication domain descriptors are ignored
            if( elementChange.getChangeType() == IElementChange.ELEMENT_DELETED )
                return;
                
			// The descriptor is fetched again through the context rather than taken from the
			// change object.
			m_ds.newAuthenticationDescriptor( m_context.getConfiguration( elementName, true ) );
		}
    }

    
    /**
     * Set by uniquenessCheck when any uniqueness call arrives. The checker thread started in
     * makeUniquenessCheckCall polls it to know when to stop sending.
     */
    boolean m_uniquenessCallReceived;
    String m_uniquenessCallID;


    private boolean m_responseSent;
    private IDirectoryService m_ds;
    private Thread m_uniquenessCheckThread;


    /**
     * Builds this instance's call ID from the local host text and the domain directory name. It
     * then starts a thread that sends that ID as a uniqueness call every 3 seconds until
     * uniquenessCheck reports that a call has arrived.
     */
    public void makeUniquenessCheckCall( final IFrameworkComponentContext context )
    {
        String localHostAddress;
        try
        {
            localHostAddress = InetAddress.getLocalHost().toString();
        }
        catch( Exception e )
        {
            localHostAddress = e.toString();
        }
        
        // If the local host cannot be resolved, the exception text takes the place of the address,
        // so a call ID can always be built.
        m_uniquenessCallID = localHostAddress + m_ds.getDomainDirectoryName();
        
        m_uniquenessCheckThread = new Thread( "DIRECTORY SERVICE - Uniqueness Checker" )
        {
            public void run()
            {
                // The flag is checked again right after each send, so the thread ends without
                // sleeping once the reply has come in during that send.
                while( ! m_uniquenessCallReceived )
                {
                    try
                    {
                        context.getContainer().globalComponentUniquenessCall( GLOBAL_ID, m_uniquenessCallID );
                    }
                    catch( Exception e )
                    {
                        // A failed send is rethrown as MFRuntimeException, which ends this thread
                        // with no further retries.
                        throw(createMFRuntimeException(e) );
                    }
                    
                    if( m_uniquenessCallReceived )
                        return;
                    
                    // An interrupt here is swallowed and only shortens the wait before the loop
                    // condition is checked again.
                    try
                    {
                        Thread.sleep( 3000 );
                    }
                    catch( InterruptedException e )
                    {
                    }
                }
            }
        };
        
        m_uniquenessCheckThread.start();
        
    }


    /**
     * Handles an incoming uniqueness call. senderId is compared with this container's canonical
     * name, and callId with this instance's own call ID. A call from this container carrying this
     * instance's ID changes nothing beyond setting the received flag.
     */
    public void uniquenessCheck( String senderId, String callId )
    {
        String myId = m_frameworkContext.getContainer().getContainerIdentity().getCanonicalName();

        // Setting this first stops the checker thread, whatever the outcome of the checks below.
        m_uniquenessCallReceived = true;
        
        // if we've already responded, we've done all we can.
        if( m_responseSent )
            return;
        
        // first see if there are two containers...

        if( ! senderId.equals( myId ) )
        {
            // A call from another container means a second directory service is running in the
            // domain. The message states that both instances will shut down.
            String logMessage = 
                "Domain has 2 active Directory Service instances (both will be shutdown to allow configuration resolution):\n\n"
                + ( "\tOne is in this container : " + myId + '\n' ) 
                + ( '\t' ) 
                + ( "The other is in container: " + senderId );

            m_context.logMessage( logMessage, 1 );
            
            // Wait for 3 seconds, then send the message out again so the other DS can shutdown
            try
            {
                // After 3 seconds the own call is sent once more so that the other instance also
                // receives a call and can shut down. m_responseSent then makes every later call
                // return early.
                Thread.sleep( 3000 );        
                m_frameworkContext.getContainer().globalComponentUniquenessCall( GLOBAL_ID, m_uniquenessCallID );
                m_responseSent = true;    
            }
            catch( Exception e )
            {
                throw( createMFRuntimeException( e ) );
            }
            // Shutdown code 5 is used for the case of two containers; the same-container case
            // below uses code 4.
            m_container.internalShutdown( 5 );
        }

        // A call ID that differs from this instance's own ID, for example one built from a
        // different host or domain directory, means another directory service instance is running
        // and leads to a shutdown with code 4.
        if( ! callId.equals( m_uniquenessCallID ) )
        {
            
            m_context.logMessage(
                "There are two active Directory Service instances in this container.",
                1 );
            
            m_container.internalShutdown( 4 );
        }
    }




    private final static String NEWLINE = System.getProperty( "line.separator" );
    private static final String SYSTEM_DIRECTORY = "/_MFSystem";
    public final static String DS_STARTUP_ELEMENT = SYSTEM_DIRECTORY + "/dsStartup";
    /**
     * Created once when the class loads and shared by all instances; tellContainersDSIsUp sends it
     * as the changed element that announces the service.
     */
    private static IDirElement m_dsStartupElement = null;
    static
    {
         m_dsStartupElement = ElementFactory.createElement( DS_STARTUP_ELEMENT, "startup", "2.0" );
    }

    
    /**
     * Sends the startup element to the given container URIs. handleChanged is enabled by trace bit
     * 0x100 (configuration notifications), and fakeSendTo is passed through unchanged from start.
     */
    private void tellContainersDSIsUp( String[] uris, boolean fakeSendTo )
    {
        boolean handleChanged = ( m_traceMask & 0x100 ) > 0;
        m_frameworkContext.getContainer().sendChangedElement( m_dsStartupElement, uris, fakeSendTo, handleChanged );
    }


    /*
     * wait for AbstractContainer to be fully booted
     */
    private void waitForContainerBoot()
    {
        // The wait needs the container's monitor, so the loop depends on the container calling
        // notify or notifyAll on itself when it finishes booting or starts closing.
        synchronized( m_container )
        {
            try
            {
                // The loop also ends when the container is closing, so a container that shuts down
                // before it finishes booting does not block this task forever.
                while( ! m_container.isBooted() && ! m_container.isClosing() )
                {
                    m_container.wait();
                }
            }
            catch( InterruptedException e )
            {
                return;
            }        
        }
    }
    
    
    /**
     * Stops this component and closes the Directory Service.
     */
    public synchronized void stop()
    {
        // Does nothing when the inherited state is 1. Otherwise the service is closed before the
        // superclass stop runs.
        if( m_state == 1 )
            return;        
        
        stopDS();
        
        super.stop();
    }
    

    /**
     * Starts the Directory Service (if not already running) and this component.
     */
    public synchronized void start()
    {
        // Does nothing when already started; state 3 is the same value validateStarted requires.
        if( m_state == 3 )
            return;

        // fakeSendTo is true only when the service had to be rebuilt here, as after a stop. When
        // init has already started it, the value stays false.
        boolean fakeSendTo = false;
        if( ! m_dsStarted )
        {
            fakeSendTo = true;
            
            try
            {
                startDS( m_context, false );
            }
            catch ( DirectoryServiceException e )
            {
                MFRuntimeException mfre = new MFRuntimeException( "Failed to start the Directory Service: " + e.toString() );

                mfre.setLinkedException( e );
                throw mfre;
            }
        }

        // A fresh uniqueness check runs on every start, including restarts after stop.
        makeUniquenessCheckCall( m_frameworkContext );

        // Need to send notification that DS exists to all persisted containers out
        // there...
        String[] containerURIs = null;
        try
        {
            // These are the containers the registry knows as subscribers. If they cannot be read,
            // the error is logged and a shutdown with code 4 is requested.
            containerURIs = ( (IPersistSubscribers)m_ds ).getSubscribers();
         }
         catch ( DirectoryServiceException e )
         {
            m_context.logMessage( e.getMessage(), 1 );
                    
            m_container.internalShutdown( 4 );
         }
         
        // used in inner class
        final String[] finalContainerURIs = containerURIs;
        final boolean finalFakeSendTo = fakeSendTo;
        
        // The announcement runs as a task scheduled for the current time, so start returns without
        // waiting for the container to finish booting. The task skips the announcement if the
        // container is closing by the time booting ends.
        Runnable runnable = new Runnable()
		{
			public void run()
			{
				waitForContainerBoot();

                if( m_container.isClosing() )
                	return;
                
                tellContainersDSIsUp( finalContainerURIs, finalFakeSendTo );
			}
		};
		
		// runs asynchronously once the container has booted
        m_frameworkContext.scheduleTask( runnable, new Date( System.currentTimeMillis() ) );

        // The superclass start runs after the service is up, so validateStarted allows directory
        // calls from this point on.
        super.start();
        
        try
        {
            // Loads the validator configurations, requesting them with true. A failure is only
            // logged, and the component keeps running without configuration validation.
            m_context.getConfigurations( "/_MFLibrary/validators", true );
        }
        catch ( Exception e )
        {
            m_context.logMessage( e.toString() + ":  Configuration validation will not be performed.", 3 );
        }
        // load the descriptors of the external authentication domains
        try
        {
            // Each external domain descriptor name is requested with a true flag, as the array
            // built below shows. For example, two descriptors produce the flags {true, true}. Any
            // failure is only logged.
            String[] recs = m_ds.getExternalDomainsDescriptors();
            
            boolean[] asReconfigValues = new boolean[ recs.length ];
            for( int i = 0; i < recs.length; i++ )
            	asReconfigValues[i] = true;
            m_context.getConfigurations( recs, asReconfigValues );
        }
        catch ( Exception e )
        {
            m_context.logMessage( e.toString() + ":  on-the-fly modifications of external authentication connection parameters is not performed.", 3 );
        }
    }
    
    /**
     * Closes the Directory Service; destroy can be received without
     * the stop method being called.
     */
    public void destroy()
    {
        stopDS();
        super.destroy();
    }
    

    /**
     * True between a successful startDS and the next stopDS. start uses it to avoid building a
     * second service, and stopDS uses it to avoid closing twice.
     */
    private boolean m_dsStarted;


    /** host directory (for the FS implementation) */
    private String m_hostDir;


    /** domains */
    private String m_domainName;


    /** encryption password for the file system storage */
    private String m_encryptionPassword;


    /** the hostDirectory */
    private String m_hostDirDeprecated;


    /** name of the Directory Service component configuration */
    private String m_id;
    

    /** consumer of all directory change notifications */
    private INotificationConsumer m_consumer;


    /** Subscription Registry */
    private SubscriptionRegistry m_registry;


    /** true, if online backup is enable */
    private boolean m_onlineBackupEnabled;


    /**
     * Returns the domain name.
     */
    public String getDomain() throws MFException
    {
        // Like most of the operations below, this only checks that the component is started and
        // then delegates to the directory service.
        validateStarted();
        return m_ds.getDomain();
    }

    
    /**
     * Subscribes the caller to the given elements and returns them.
     * 
     * @param elementNames
     *            list of elements which the caller is asking for
     */
    public IDirElement[] getElements( String subscriberKey, String[] elementNames )
        throws MFException
    {
        // With trace bit 0x80 set, the subscriber and every requested name are logged; the
        // logDebugMessage overload without a level logs unconditionally, so this guard is what
        // filters it.
        if( ( m_traceMask & 0x80 ) > 0 )
        {
            StringBuffer messageBuf = new StringBuffer();
            messageBuf.append( subscriberKey ).append( ": getElements - " );
            logDebugMessage( messageBuf.toString() );
            for( int i = 0; i < elementNames.length; i++ )
                logDebugMessage( elementNames[i] );
        }

        validateStarted();

        // The container's interest is recorded in the registry before the read. DSListener later
        // uses those entries to route changes of these names to subscriberKey.
        m_registry.subscribe( subscriberKey, elementNames );

        // The names are wrapped in a query, and the service is called with subscribeDocuments
        // false, so the interest here is tracked only by this component's registry.
        FromElementList from = new FromElementList( elementNames );
        Query query = ( new Query() ).setFrom( from );        

        return m_ds.getElements( query, false );
    }


    /**
     * Subscribes the caller to the given element and returns it.
     */
    public IDirElement getElement( String subscriberKey, String elementName ) throws MFException
    {
        StringBuffer messageBuf = new StringBuffer();
        messageBuf.append( subscriberKey ).append( ": getElement - " ).append( elementName );
        logDebugMessage( 128, messageBuf.toString() );

        validateStarted();
        // Unlike getElement(String, Boolean), this overload registers subscriberKey in the
        // registry and asks the service not to subscribe.
        m_registry.subscribe( subscriberKey, elementName );

        return m_ds.getElement( elementName, false );
    }


    /**
     * Returns the elements selected by the query.
     */
    public IDirElement[] getElements( Query query, Boolean subscribeDocuments ) throws MFException
    {
        validateStarted();
        
        // The Boolean is unboxed, so a null argument throws NullPointerException; the same holds
        // for every Boolean parameter unboxed below.
        return m_ds.getElements( query, subscribeDocuments.booleanValue() );
    }


    /**
     * Returns the elements selected by the query.
     */
    public IDirElement[] getElements( Query query, Boolean subscribeDocuments, Boolean subscribeNonExisting ) throws MFException
    {
        validateStarted();
        
        return m_ds.getElements( query, subscribeDocuments.booleanValue(), subscribeNonExisting.booleanValue() );
    }

    
    /**
     * Returns the element with the given name.
     */
    public IDirElement getElement( String elementName, Boolean subscribeDocument ) throws MFException
    {
        validateStarted();
        
        return m_ds.getElement( elementName, subscribeDocument.booleanValue() );
    }

    /**
     * Returns the element with the given name.
     */
    public IDirElement getElement( String elementName, Boolean subscribeDocument, Boolean subscribeNonExisting ) throws MFException
    {
        validateStarted();
        
        return m_ds.getElement( elementName, subscribeDocument.booleanValue(), subscribeNonExisting.booleanValue() );
    }

    
    /**
     * Set Online Backup state.
     * 
     * @param onlineBackupEnabled
     *            true, if Online Backup will be enabled.
     */
    private void setBackupState(Boolean onlineBackupEnabled) throws MFException
    {
        validateStarted();
        // Called only from setOnlineBackupEnabled after its same-value check.
        m_ds.setOnlineBackupEnabled(onlineBackupEnabled);
    }


    /**
     * Subscribes the caller to the given blob and returns it.
     */
    public IBlob getBlob( String subscriberKey, String blobIdentityName ) throws MFException
    {
        StringBuffer messageBuf = new StringBuffer();
        messageBuf.append( subscriberKey ).append( ": getBlob - " ).append( blobIdentityName );
        logDebugMessage( 128, messageBuf.toString() );

        validateStarted();
    	
		// Blob names are registered in the same registry as element names, so blob changes are
		// routed to subscribers in the same way.
		m_registry.subscribe( subscriberKey, blobIdentityName );
		
        return m_ds.getBlob( blobIdentityName, false );
    }        
    
    
    /**
     * Returns the blob with the given name.
     */
    public IBlob getBlob( String blobIdentityName, Boolean subscribeDocument ) throws MFException
    {
        validateStarted();
        
        // The Boolean is passed to the service as is, without unboxing.
        return m_ds.getBlob( blobIdentityName, subscribeDocument );
    }
    

    /**
     * Returns an identity object by name reference.
     * 
     * @param identityName
     *            name reference of desired identity.
     */
    public IIdentity getIdentity( String identityName ) throws MFException
    {
        validateStarted();
        return m_ds.getIdentity( identityName );
    }


    /**
     * Loads and returns all elements under the given root.
     * 
     * @param rootName
     *            the root path to the elements to retrieve
     */
    public IDirElement[] getAllElements( String rootName, Boolean isSynchronous ) throws MFException
    {
        validateStarted();
        
        return m_ds.getAllElements( rootName, isSynchronous );
    }


    /**
     * Subscribes the caller to the given root and returns all elements under it.
     * 
     * @param rootName
     *            the root path to the elements to retrieve
     */
    public IDirElement[] getAllElements( String subscriberKey, String rootName ) throws MFException
    {
        StringBuffer messageBuf = new StringBuffer();
        messageBuf.append( subscriberKey ).append( ": getAllElements - " ).append( rootName );       
        logDebugMessage( 128, messageBuf.toString() );
        
        validateStarted();
        // Subscribes to the root name itself. DSListener checks the subscribers of each changed
        // element's parent name, so a root subscription reaches changes one directory level below
        // it.
        m_registry.subscribe( subscriberKey, rootName);
        return m_ds.getAllElements( rootName, false );
    }




    /**
     * Lists all elements and delta elements in an entire tree by id
     * 
     * @param rootName
     *            the root path to the elements to list
     * 
     * @return an array of identities for all elements/deltas in the tree
     * 
     */
    public IIdentity[] listAll( String rootName ) throws MFException
    {
        validateStarted();
        return m_ds.listAll( rootName );
    }


    /**
     * Lists all directories in an directory by id
     * 
     * @param directoryName
     *            the path of the directory to list
     * 
     * @return an array of identities for all directories in the directory
     * 
     */
    public IDirIdentity[] listDirectories( String directoryName ) throws MFException
    {
        validateStarted();
        return m_ds.listDirectories( directoryName );
    }


    /**
     * Lists all elements in an directory by ElementIdentity
     * 
     * @param directoryName
     *            the path of the directory to list
     * 
     * @return an array of identities for all elements in the directory
     * 
     */
    public IElementIdentity[] listElements( String directoryName ) throws MFException
    {
        validateStarted();
        return m_ds.listElements( directoryName );
    }


    /**
     * detaches the blob at the specified path
     */
    public void detachBlob( IDeltaDirElement bookMark, IDeltaView deltaView ) throws MFException
    {
        validateStarted();
        m_ds.detachBlob( bookMark, deltaView );
    }


    /**
     * deletes element at the specified path
     */
    public void deleteElement( String xpath, IDeltaView deltaView ) throws MFException
    {
        validateStarted();
        m_ds.deleteElement( xpath, deltaView );
    }


    /**
     * unSubclasses element at the specified path
     */
    public void unSubclassElement( String xpath, IDeltaView deltaView ) throws MFException
    {
        validateStarted();
        m_ds.unSubclassElement( xpath, deltaView );
    }


    /**
     * Creates a directory.
     */
    public void createDirectory( String path ) throws MFException
    {
        validateStarted();
        m_ds.createDirectory( path );
    }


    /**
     * Deletes a directory.
     */
    public void deleteDirectory( String path ) throws MFException
    {
        validateStarted();
        m_ds.deleteDirectory( path );
    }


    /**
     * Deletes a directory.
     */
    public void deleteDirectory( String path, IDeltaView deltaView ) throws MFException
    {
        validateStarted();
        m_ds.deleteDirectory( path, deltaView );
    }


    /**
     * attach blob
     */
    public void attachBlob( IBasicElement bookMark, byte[] blob, IDeltaView deltaView ) throws MFException
    {
        validateStarted();
        m_ds.attachBlob( bookMark, blob, deltaView );
    }


    /**
     * Create/Update our configuration element.
     * 
     * @param newElement
     *            basic element with modified fields
     */
    public INextVersionToken setElement( IBasicElement newElement, IDeltaView deltaView ) throws MFException
    {
        validateStarted();
        return m_ds.setElement( newElement, deltaView );
    }


    /**
     * sets a group of elements.
     * 
     * @param newElementArray
     *            an array of elements to setElements.
     * @param elementsToBeDeleted
     *            an array of identities of all elements that are to be deleted
     */
    public INextVersionToken setElements( IBasicElement[] newElementArray, String[] elementsToBeDeleted, IDeltaView deltaView ) throws MFException
    {
        validateStarted();
        return m_ds.setElements( newElementArray, elementsToBeDeleted, deltaView );
    }

    
    /**
     * Clones the entire tree with from the source.
     * 
     * @param sourceName
     *            the path of the source element
     * @param cloneName
     *            the path for which the clone will be created
     */
    public IDirElement cloneElement( String sourceName, String cloneName, IDeltaView deltaView ) throws MFException
    {
        validateStarted();
        return m_ds.cloneElement( sourceName, cloneName, deltaView );
    }


    /**
     * Clones the entire tree with specified BasicElement set as parent.
     * 
     * @param element
     *            the basic element representing the parent
     * @param cloneName
     *            the path for which the clone will be created
     */
    public IDirElement cloneElement( IBasicElement element, String cloneName, IDeltaView deltaView ) throws MFException
    {
        validateStarted();
        return m_ds.cloneElement( element, cloneName, deltaView );
    }


    /**
     * Clones the entire tree with from the source.
     * 
     * @param sourceName
     *            the path of the source element
     * @param cloneName
     *            the path for which the clone will be created
     */
    public IDirElement cloneElement( String sourceName, String cloneName, Boolean onDemand, IDeltaView deltaView ) throws MFException
    {
        validateStarted();
        return m_ds.cloneElement( sourceName, cloneName, onDemand.booleanValue(), deltaView );
    }


    /**
     * Clones the entire tree with specified BasicElement set as parent.
     * 
     * @param element
     *            the basic element representing the parent
     * @param cloneName
     *            the path for which the clone will be created
     */
    public IDirElement cloneElement( IBasicElement element, String cloneName, Boolean onDemand, IDeltaView deltaView ) throws MFException
    {
        validateStarted();
        return m_ds.cloneElement( element, cloneName, onDemand.booleanValue(), deltaView );
    }


    /**
     * Creates a subclass of the given element.
     * 
     * @param element
     *            the basic element representing the parent
     * @param subclassName
     *            the path for which the subclass will be created
     */
    public IDirElement subclassElement( IBasicElement element, String subclassName, IDeltaView deltaView ) throws MFException
    {
        validateStarted();
        return m_ds.subclassElement( element, subclassName, deltaView );
    }

    /**
     * Returns the given id if the Directory Service is started.
     */
    public String ping( String clientId ) throws MFException
    {
    	validateStarted();
    	return clientId;
    }
    /**
     * Returns a list of elements from the server that are stale and should be
     * updated in the container.
     * @param subscriberKey the container's URI
     * @param stales the identities for all elements that the container things are current
     * @param fresh the elements (keyed by name) the container also subscribes to
     * @param timestamp lastAccessTimestamp
     * @return IDirElement[]
     * @throws MFException - An error occurred during processing.
     */
    public IDirElement[] getUpdatedList( String subscriberKey, IElementIdentity[] stales, HashMap fresh, Long timestamp ) throws MFException
    {
        StringBuffer messageBuf = new StringBuffer();
        messageBuf.append( subscriberKey ).append( ": getUpdatedList " );
        logDebugMessage( 128, messageBuf.toString() );
        
        validateStarted();
        // Every stale identity and every key of fresh becomes a subscription of this container.
        // For example, stale identities named /a/x and /a/y plus a fresh key /b/z register three
        // names. Keys of fresh are cast to String, so they must be element names.
        String[] keys = new String[stales.length];
        for (int i = 0; i < stales.length; i++)
        {
            keys[i] = stales[i].getName();
        }
        m_registry.subscribe(subscriberKey, keys);

        Iterator it = fresh.keySet().iterator();

        while( it.hasNext() )
        {
            m_registry.subscribe( subscriberKey, (String)it.next() );
        }
        // A null timestamp becomes 0, the lowest possible value, which is then passed to the
        // service as the comparison timestamp.
        long moreRecent = ( timestamp != null ) ? timestamp.longValue() : 0L;
        return m_ds.getUpdatedList( stales, fresh, moreRecent );
    }
    
    /**
     * Returns an array of elements that container does not know about yet.
     * @param subscriberKey container's URI
     * @param parentName container's parent element name
     * @param elementIdentities layer that container thinks is valid
     * @return array of elements that container does not know about
     */
	public IDirElement[] getNewElements( String subscriberKey, String parentName, IElementIdentity[] elementIdentities ) throws MFException
	{
        StringBuffer messageBuf = new StringBuffer();
        messageBuf.append( subscriberKey ).append( ": getNewElements" );
		logDebugMessage( 128, messageBuf.toString() );
		validateStarted();
		// Subscribes to the parent directory, whose subscribers DSListener notifies about every
		// change to an element directly inside it.
		m_registry.subscribe( subscriberKey, parentName );
        return m_ds.getNewElements( parentName, elementIdentities );
	}    
    
	
	/**
     * the list of notification name to subscribe to at the time of the request
     * 
     * @param notificationNames
     *            list of container notification names to receive
     * @param subscriberKey
     *            the calling containers container identity
	 * @return Long lastAccessTime
	 * @throws MFException - An error occurred during processing.
	 */
    public Long subscribe( String subscriberKey, String[] notificationNames ) throws MFException
    {
        StringBuffer messageBuf = new StringBuffer();
        messageBuf.append( subscriberKey ).append( ": subscribe" );
        logDebugMessage( 128, messageBuf.toString() );
        
        // Names are logged only when the verbose bit 1 is set and also the TRACE_ALL_DS_ACCESS
        // bit, because logDebugMessage(int, String) tests its level against the mask too.
        if( ( m_traceMask & 1 ) > 0 )
        {
            for( int i = 0; i < notificationNames.length; i++ )
            {
                logDebugMessage( TRACE_ALL_DS_ACCESS, notificationNames[i] );
            }
        }
        
        validateStarted();
        m_registry.subscribe( subscriberKey, notificationNames );
		// The returned value is the service's backup timestamp, wrapped as a Long.
		return new Long( m_ds.getBackupTimestamp() );
    }
    
    /**
     * get Directory Service version
     */
    public Integer getDirectoryServiceVersion()
    {
        // Unlike the other operations, this one does not call validateStarted and reads m_ds
        // directly.
        return new Integer(m_ds.getDirectoryServiceVersion());
    }


    public IView getView() throws MFException
    {
        validateStarted();
        return m_ds.getView();
    }


    public IView setView( IDeltaView view ) throws MFException
    {
        validateStarted();
        return m_ds.setView( view );
    }


    public INextVersionToken setViewGetToken( IDeltaView view ) throws MFException
    {
        validateStarted();
        return m_ds.setViewGetToken( view );
    }

    
    public String exportElementToXML( String elementName ) throws MFException
    {
        validateStarted();
        return m_ds.exportElementToXML( elementName );
    }


    public String exportDirectoryToXML( String path ) throws MFException
    {
        validateStarted();
        return m_ds.exportDirectoryToXML( path );
    }


    public void importFromXML( String xmlFileName ) throws MFException
    {
        validateStarted();
        m_ds.importFromXML( xmlFileName );
    }

    
    /**
     * Inner class DSListener.
     */
    private class DSListener implements IArrayElementNotificationListener
    {


        /**
         * Container through which the changed elements are sent. This field shadows the enclosing
         * class's m_container within the listener.
         */
        private AbstractContainer m_container;

        DSListener( AbstractContainer container )
        {
            m_container = container;
        }


        /**
         * Subscription model version of elementsChanged handler
         */
        public void elementsChanged( IBasicElement[] changes )
        {
            // Subscription-model changes carry no directory context, so a null map selects the
            // per-element path that also notifies the parent's subscribers element by element.
            elementsChanged( changes, null );
        }
        
        
        /**
         * DSMgr emitted model version of elementsChanged handler
         */
        public void elementsChanged( IDirElement[] changes )
        {
            // Changes emitted by the service are first sent in one batch to the subscribers of
            // their common parent directory; the returned map then keeps those subscribers from
            // getting each element a second time.
            elementsChanged( changes, internalElementsChanged( changes ) );
        }
        
        
        /**
         * Takes the parent of the first element as the directory of the whole group and sends the
         * full array to each of that directory's subscribers. It returns those subscribers as map
         * keys, or null for an empty or null group.
         */
        private HashMap internalElementsChanged( IDirElement[] changes )
        {
            if( changes == null || changes.length == 0 )
                return null;
            
            HashMap alreadySent = new HashMap();
            // first notify the subscribers of the parent directory.
            String changedDir = getParentName( changes[0].getIdentity().getName() );
            
            // Example: for changes /d/x and /d/y where /d has subscriber c1, c1 receives both
            // elements here in a single call.
            String[] parentSubs = m_registry.getSubscribers( changedDir );
            for( int j = 0; j < parentSubs.length; j++ )
            {
                alreadySent.put( parentSubs[j], Boolean.TRUE );       
                
                if( ( m_traceMask & 1 ) > 0 )
                    logDebugMessage( 256, "Notify \"" + parentSubs[j] + "\" about \"" + changedDir + "\" directory modifications." );    
                
                // The trace bit 0x100 (configuration notifications) decides the handleChanged flag
                // passed with each send, here and in the per-element path below.
                boolean handleChanged = ( m_traceMask & 0x100 ) > 0;
                m_container.sendChangedElements( changes, parentSubs[j], handleChanged );
            }
            
            return alreadySent;
        }
        

        /**
         * Notifies the subscribers of each element and, if no directory
         * subscribers were notified yet, the subscribers of its parent.
         */
		private void elementsChanged( IBasicElement[] changes, HashMap alreadySent )
		{            
			// Ends before the notification is sent, so empty or null groups produce no change
			// notification at all.
			if( changes == null || changes.length == 0 )
				return;

			// One management notification covers the whole group and is sent before any
			// per-container sends, and before the same-directory check below can throw.
			sendElementChangeNotification( changes );

			String checkDir = null;

			for( int i = 0; i < changes.length; i++ )
			{
				String name = changes[i].getIdentity().getName();

				// For service groups, every element must share the first element's parent,
				// matching the parent internalElementsChanged used. The subscription path (null
				// map) skips this check.
				if( alreadySent != null )
				{
					if( checkDir != null && ! checkDir.equals( getParentName( name ) ) )
					{
						String msg = "IllegalStateException: All the elements of the group must be under the same directory.";
						m_context.logMessage( msg, 1 );

						throw( new IllegalStateException( msg ) );
					}
					
					if( checkDir == null )
						checkDir = getParentName( name );
				}
				
				
				// Both lists are read for each element. Continuing the example with subscribers c1
				// and c2 on /d/x: on the service path only c2 gets /d/x, because c1 already
				// received the batch. On the subscription path c1 and c2 get it, and c1 is then
				// skipped for the parent.
				String[] elementSubs = m_registry.getSubscribers( name );
				String[] parentSubs = m_registry.getSubscribers( getParentName( name ) );

				// Records who has received this element, so that a container subscribed both to
				// the element and to its parent gets it only once.
				HashMap justSent = new HashMap();

				boolean handleChanged = ( m_traceMask & 0x100 ) > 0;
				for( int j = 0; j < elementSubs.length; j++ )
				{
					// Subscribers already served by the directory batch are skipped.
					if( alreadySent != null && alreadySent.get( elementSubs[j] ) != null )
						continue;
					justSent.put( elementSubs[j], elementSubs[j] );

					if( ( m_traceMask & 1 ) > 0 )
						logDebugMessage( 256, "Notify " + elementSubs[j] + " about " + changes[i] );

					m_container.sendChangedElement( changes[i], elementSubs[j], false, handleChanged );
				}

				// Only the subscription path notifies parent-directory subscribers element by
				// element. On the service path they were already covered by the batch send.
				if( alreadySent == null )
				{
					for( int j = 0; j < parentSubs.length; j++ )
					{
						// For example, an element with no subscribers of its own under a directory
						// watched by c1 still reaches c1 here.
						if( justSent.containsKey( parentSubs[j] ) )
							continue;

						if( ( m_traceMask & 1 ) > 0 )
							logDebugMessage( 256, "Notify " + parentSubs[j] + " about " + changes[i] );

						m_container.sendChangedElement( changes[i], parentSubs[j], false, handleChanged );
					}
				}
			}
		}
		

        /**
         * Parses the name with EntityName and returns what it reports as the parent. The group
         * check and both notification paths use it for directory matching.
         */
        private String getParentName( String name )
        {
            EntityName en = null;
            try
            {
                en = new EntityName( name );
            }
            catch ( ConfigException e )
            {
                // A name that EntityName cannot parse is turned into an Error, which leaves the
                // notification pass before any remaining elements are sent.
                throw(new Error( e.toString() ));
            }
            
            return (en.getParent());
        }
        
        
        private void sendElementChangeNotification( IBasicElement[] elements )
        {
            // Uses the category, subcategory and type that the static notification info declares
            // for configuration changes.
            INotification notification = 
                m_context.createNotification(
                    (short) 3, 
                    INotification.SUBCATEGORY_TEXT[3], 
                    CHANGE_NOTIFICATION_TYPE, 
                    4 );
            
            notification.setLogType( (short) 0 );

            // The array is attached as is under the attribute name Elements, so receivers get
            // every changed element of the group in one notification.
            notification.setAttribute( "Elements", elements );

            m_context.sendNotification( notification );     
        }
    }

    /**
     * The gate in front of every directory operation. Only the inherited state 3, which start also
     * tests for, counts as started.
     */
    private void validateStarted() throws DSNotStartedException
    {
        if( m_state != 3 )
            throw( new DSNotStartedException( "The Directory Service is not started." ) );
    }

    
    /**
     * Only the exception's toString text is kept in the new exception; the original exception is
     * not attached.
     */
    final MFRuntimeException createMFRuntimeException( Exception e )
    {
        return( new MFRuntimeException( e.toString() ) );
    }

    public void logInformativeMessage( String msg )
    { 
        m_context.logMessage( msg, 3 ); 
    }


    /**
     * Logs only when at least one bit of level is also set in the trace mask. For example, level
     * 128 with mask 384 (128 | 256) logs, while mask 256 alone does not.
     */
    public void logDebugMessage( int level, String msg )
    { 
        if( ( m_traceMask & level ) <= 0 )
            return;

        m_context.logMessage( msg, 7 ); 
    }


    /**
     * No mask check is done here, so callers that need filtering, such as getElements with bit
     * 0x80, test the mask themselves.
     */
    public void logDebugMessage( String msg )
    { 
        m_context.logMessage( msg, 7 ); 
    }


    /**
     * Class loading for the directory service goes to the container's unique loader for the given
     * code base; this component is handed to the service factory in startDS.
     */
    public Class loadClass( String className, String codeBase ) throws Exception
    {
        return( m_container.loadClassInUniqueLoader( className, codeBase ) );
    }


}
