package com.bradetec.mf.framework.container;

import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.Version;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IEnvelope;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.IContainerState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.Level;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.ComponentState;
import com.bradetec.mf.common.runtime.impl.ContainerIdentity;
import com.bradetec.mf.common.runtime.impl.ContainerState;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IDelegate;
import com.bradetec.mf.framework.IFrameworkComponent;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.IMessageLogger;
import com.bradetec.mf.framework.ITaskScheduler;
import com.bradetec.mf.framework.agent.Agent;
import com.bradetec.mf.framework.comm.IConnectorServer;
import com.bradetec.mf.framework.comm.IRequestHandler;
import com.bradetec.mf.framework.comm.jms.ConnectorServer;
import com.bradetec.mf.framework.container.cache.CacheClosedException;
import com.bradetec.mf.framework.container.cache.CacheException;
import com.bradetec.mf.framework.container.cache.ConfigCacheFactory;
import com.bradetec.mf.framework.container.cache.IConfigCache;
import com.bradetec.mf.framework.container.cache.IConfigCacheView;
import com.bradetec.mf.framework.container.cache.PersistentCacheException;
import com.bradetec.mf.framework.container.cache.impl.ElementCache;
import com.bradetec.mf.framework.directory.DSComponent;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.mx.util.ServiceMaintainer;
import com.bradetec.mx.util.ServiceMaintenance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;

// -----------------------------------------------------------------------------
//
// AbstractContainer
//
// -----------------------------------------------------------------------------
public abstract class AbstractContainer 
implements IContainer
{
	// member variables -- class
	private static IContainer            m_container;

	// member variables -- instance
	private IDirElement                  m_containerConfig;
	/**
	 * Set from the second boot file, or to a default element when no boot file is given or when
	 * the container hosts the directory service without one; otherwise it stays null.
	 */
	private IDirElement                  m_directoryServiceConfig;
	/**
	 * Replaced once during boot, first by the temporary in-memory cache and then by the configured
	 * cache; m_configCacheView has to be re-read from it every time it is replaced.
	 */
	private IConfigCache                 m_configCache;
	private IConfigCacheView             m_configCacheView;
	private IContainerIdentity           m_containerIdentity;
	/**
	 * Null until loadConnectorServer runs, which is why internalShutdown checks it before closing.
	 */
	private IConnectorServer             m_connector; 
	private HashMap                      m_primaryFactoryEnv;
	private HashMap                      m_bootFactoryEnv;
	/**
	 * Receives every invocation routed through the connector and through invokeLocalOperation and
	 * dispatches it to the delegate named in the canonical name.
	 */
	private RequestHandler               m_requestHandler    = new RequestHandler();
	/**
	 * Taken from HOSTS_DIRECTORY_SERVICE; decides whether loadDirectoryService runs and, when
	 * PERSISTENT_CACHE is unset, selects an in-memory cache.
	 */
	private boolean                      m_hostsDS           = false;
	private boolean                      m_debugCache        = false;
	/**
	 * Guarded by m_reconcileLock so that only one reconcileCache call does work at a time.
	 */
	private boolean                      m_inReconcile       = false;
	private Boolean                      m_reconcileLock     = new Boolean(true);
	/**
	 * Serializes writing changes into the cache and reporting them to delegates, so components see
	 * changes in the order they were cached.
	 */
	private Boolean                      m_reportingChangeLock = new Boolean(true);
	/**
	 * Set when a reconciliation times out; its negation is the initial accessibility given to the
	 * directory service monitor.
	 */
	private boolean                      m_dsNotInitiallyAccessible;
  /**
   * Null until late in bootFramework; getRuntimeConfiguration polls until it is set.
   */
  private ServiceMaintainer            m_dsMonitor;

	/**
	 * Non-null puts the container into cache-generation mode: it loads that component, reports the
	 * cache directory and exits instead of running.
	 */
	private String                       m_createCacheComponentName;
/**
 * Used to recognise delegates loaded by the container itself and restored as the thread context
 * loader after a non-framework component starts.
 */
protected ClassLoader                            m_defaultClassLoader;
  /**
   * Assigned only after the AGENT has loaded; logging paths test m_isBooted or null before
   * touching it.
   */
  public Agent                         m_agent;
	private ContainerDS                  m_directory;
	/**
	 * Set by setContainerStartupComplete under the instance monitor, after which load and unload
	 * notifications go to the agent.
	 */
	boolean m_isBooted             = false;
	/**
	 * Together with m_isUnloading, guarded by the instance monitor; loadComponent and
	 * unloadComponent wait on it so only one of them changes m_delegates at a time.
	 */
	private boolean m_isLoading            = false;
	private boolean m_isUnloading          = false;
	/**
	 * Set once by the first internalShutdown call; later calls return immediately.
	 */
	private boolean m_isClosing            = false;
	/**
	 * The shutdown hook uses 2 while this still holds -1.
	 */
	private int m_exitCode                 = -1;

	// member variables
	private Hashtable                    m_delegates                 = new Hashtable();
	/**
	 * A one-slot array that serves both as the lock object and as holder of the ID currently being
	 * reloaded, so getDelegate and isHostingComponent can see a reload in progress.
	 */
	private String []                    m_reloadingID      = new String[1];
	/**
	 * Started in the constructor before any boot step so tasks can be scheduled during boot.
	 */
	private TaskScheduler                m_taskScheduler            = new TaskScheduler(this);
	private Timer                        m_timer                    = new Timer();
  /**
   * Receives formatted messages only after beginLogging; before that they collect in
   * m_tempLogBuffer.
   */
  private ArrayList                    m_listOfLoggers            = new ArrayList(0);
	private boolean                      m_isLoggingStarted         = false;
	/**
	 * Holds every message logged before beginLogging, joined with NEWLINE.
	 */
	private String                       m_tempLogBuffer            = "";
	/**
	 * Zero means no subscription yet, which makes the monitor subscribe on its next run.
	 */
	private long                         m_lastTimeWeSubscribed     = 0;
	/**
	 * Limits the "Reconciling..." message to once every 10,000 ms.
	 */
	private long                         m_lastTimeWeLoggedReconciliation = 0;
	/**
	 * Held in milliseconds, set through setDSPingFrequency.
	 */
	private long                         m_dsPingFrequency          = DEFAULT_DS_PING_FREQUENCY;
	/**
	 * Only set when the CONNECTION attribute set carries a non-empty MANAGEMENT_NODE.
	 */
	private String                       m_managementNode;

  
	// constants
	private static final  String   BACKUP_VERSION_ATTR   = "BACKUP_VERSION";
	/**
	 * When this system property is set, importConfiguration decrypts each boot file with it.
	 */
	public  static final  String   CONFIG_PASSWORD_PROPERTY = "bradetec.mf.password";
	/**
	 * When true, startup prints a backspace and shutdown prints the exit code between two bell
	 * characters, then waits 2000 ms before halting.
	 */
	public	static final	String   START_AND_STOP_SIGNAL_PROPERTY = "bradetec.mf.signal";
	public  static final  String   QA_PROPERTY           = "bradetec.mf.qa";
	private static final  String   CLASSNAME_ATTR        = "CLASSNAME";
	private static final  String   CLASSPATH_ATTR        = "CLASSPATH";

	public  static final  String   DEFAULT_DOMAIN_NAME          = "Domain1";
	public  static final  String   DEFAULT_CONTAINER_NAME       = "Container1";
	public  static final  String   DEFAULT_CONNECTION_URLS      = "tcp://localhost:2506";
	public  static final  String   DEFAULT_USER                 = "";
	public  static final  String   DEFAULT_PASSWORD             = "";
  
  // directory service constants
  static final  String          CONTAINERS_DIR               = "/containers";
	/**
	 * Resolves to "/containers/Container", the identity of the default container element.
	 */
	private static final  String  DEFAULT_CONTAINER_IDENTITY   = CONTAINERS_DIR+"/Container";
	private static final  String  DS_CONTAINER_ELEMENT_TYPE    = "MF_CONTAINER";
	private static final  String  DS_CONTAINER_ELEMENT_TYPE_VERSION  = "2.0";
	private static final	String  DS_ARCHIVE_TYPE									 	 = "MF_ARCHIVE";
	private static final  String  DS_IDENTITY                  = "/directory/0";
	private static final  String  DS_ELEMENT_TYPE              = "MF_DIRECTORY_SERVICE";
	private static final  String  DS_ELEMENT_TYPE_VERSION      = "2.0";
	/**
	 * Classpath entries starting with this prefix, compared without case, name archives stored
	 * under DS_ARCHIVE_ROOT.
	 */
	private static final  String  DS_CLASSPATH_PROTOCOL        = "ds:///";
  private static final  String  DS_ARCHIVE_ROOT	             	 = "/_MFArchives";
	/**
	 * Runtime elements live at DS_RUNTIME_ROOT/<canonical name>/<name>/<type>.
	 */
	private static final  String  DS_RUNTIME_ROOT              = "/_MFRuntime";
	private static final  String  DS_RUNTIME_TYPE              = "MF_RUNTIME";
	private static final  String  DS_RUNTIME_TYPE_VERSION      = "2.0";

	// directory service attributes
	private static final String   FILE_SYSTEM_STORAGE_ATTR     = "FILE_SYSTEM_STORAGE";
	private static final String   HOST_DIRECTORY_ATTR          = "HOST_DIRECTORY";

	// maintenance management
	private static final long MIN_DS_PING_FREQUENCY = 900000;
	/**
	 * 150 * 60000 gives 9,000,000 ms, or 150 minutes, the longest allowed ping interval.
	 */
	private static final long MAX_DS_PING_FREQUENCY = 150 * 60000;
	/**
	 * 1,800,000 ms, or 30 minutes, used when no interval is configured.
	 */
	private static final long DEFAULT_DS_PING_FREQUENCY = 1800000;

  // connector constants
  public  static final  String  INTERNAL_COMMS_TYPE           = "mf";
	
  // all purpose empty arrays
  protected static final  Class []  EMPTY_CLASS_ARRAY = new Class[0];
  protected static final  Object [] EMPTY_OBJECT_ARRAY= new Object[0];
  protected static final  String [] EMPTY_STRING_ARRAY= new String[0];
  
  private static final Class [] SET_TRACE_MASK_SIGNATURE 
  	=  {Integer.class};

	/**
	 * Compared by name in isFrameworkComponent so the interface is matched even when a class was
	 * loaded by another class loader.
	 */
	private static final String FRAMEWORK_COMPONENT_INTERFACE_NAME  =
		IFrameworkComponent.class.getName();
  /**
   * Separates entries both in configured classpaths and in the expanded result.
   */
  public	static final	String               CLASSPATH_DELIMITER     = ";";
  /**
   * Prefixed to a component ID to form its namespace when none is configured, so "X" gets the
   * loader named ":X".
   */
  static final char ASSIGNED_NAMESPACE_PREFIX = ':';
  /**
   * One formatter shared by all threads; logMessage synchronizes on it because SimpleDateFormat
   * keeps internal state.
   */
  private static SimpleDateFormat       SIMPLE_DATE_FORMAT = new SimpleDateFormat();
	public 	static final String  NEWLINE = System.getProperty("line.separator");
  /**
   * Pause in milliseconds before the startup notification and between shutdown steps.
   */
  private static final  long           SHUTDOWN_PAUSE          = 2000;

  static
  {
    // Runs once when the class is loaded, before any container exists.
    SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd kk:mm:ss");
    Agent.redirectOutput();
  }
  
  
  
  //
  // static accessor methods
  //
  //-------------------------------------
  static  IContainer  getContainer()
  //-------------------------------------
  {
    // Holds the instance most recently constructed, since each constructor stores itself into the
    // static field.
    return m_container;
  }
	//-------------------------------------
  protected AbstractContainer(String [] args)
  throws Exception
	//-------------------------------------
  {
		// A null component name means normal operation rather than cache generation.
		this(args, null);
	}

	//-------------------------------------
  protected AbstractContainer(String [] args, String componentConfigNameToStart)
  throws Exception
	//-------------------------------------
  {
    // set the class static
    m_container = this;
		// Must be stored before any logging or boot step, because several of them behave
		// differently in cache-generation mode.
		m_createCacheComponentName = componentConfigNameToStart;		

    // check arguments
    if (args.length > 2)
      {
        // More than two arguments prints usage and exits with code 2; internalShutdown halts the
        // JVM, so construction does not continue.
        printUsage();
        internalShutdown(2);
      }

    // start the task scheduler
    m_taskScheduler.start();

    // obtain the element files
    File []  elementFiles = new File[args.length];
    
    // Each argument must name an existing, readable regular file; a missing file exits with code 3
    // and any other problem prints usage and exits with code 2.
    for  (int ii = 0; ii < args.length; ii++)
      {
        elementFiles[ii]  = new File(args[ii]);
        if  (!elementFiles[ii].exists())
          {
            logMessage(null, "Bootfile "+args[ii]+" not found.", 1);
            internalShutdown(3);
          }
        if  (!elementFiles[ii].isFile()  ||  !elementFiles[ii].canRead()) 
          {
            printUsage();
            internalShutdown(2);
          }
      }

    // obtain the container configuration
    if  (elementFiles.length == 0)
      {
        // default container element configuration
        m_containerConfig  = loadDefaultContainerConfiguration();
      } 
    else 
      {
        // container element configuration
        m_containerConfig  = importConfiguration(elementFiles[0]);
				// Strips attributes that may only come from the directory service, such as
				// COMPONENTS and the thread limits.
				m_containerConfig = cleanupContainerConfig(m_containerConfig);

      }
    
    // obtain directory service configuration
    if  (elementFiles.length == 0)
      {
        // With no boot files both elements are defaults, so a container started without arguments
        // always has a directory service element.
        m_directoryServiceConfig = loadDefaultDirectoryServiceConfiguration();
      } 
    else if  (elementFiles.length == 2)
      {
        // With exactly one boot file this stays null unless the container hosts the directory
        // service.
        m_directoryServiceConfig = importConfiguration(elementFiles[1]);
      }
      
    // determine if we're hosting the DS
    Boolean hostsDS = (Boolean)m_containerConfig.getAttributes().getAttribute("HOSTS_DIRECTORY_SERVICE");
    // A missing attribute leaves m_hostsDS at false.
    if (hostsDS != null)
    	m_hostsDS = hostsDS.booleanValue();
    
    // create default directory service config if required
    if (m_hostsDS && m_directoryServiceConfig == null)
      m_directoryServiceConfig = loadDefaultDirectoryServiceConfiguration();
    
    // construct the identity
    m_containerIdentity = new ContainerIdentity(m_containerConfig);

    // remember the class loader the container was loaded with
		m_defaultClassLoader = this.getClass().getClassLoader();

		// All boot work happens here, so the constructor returns only after startup completes or
		// the JVM is halted.
		bootFramework();
    
	}
  
	//-------------------------------------
  private void bootFramework()
  throws Exception
	//-------------------------------------
  {
		// Announces cache-generation mode before the product banner.
		if (m_createCacheComponentName != null)
    	logMessage(null, NEWLINE+"\tCreating configuration cache for component \"" + m_createCacheComponentName + "\"."+NEWLINE, 3);
    // write the bootstrap message
    logMessage(null, NEWLINE+NEWLINE+"\t" +
                      Version.getProductName()+NEWLINE+"\t"+
                      Version.getVersionText()+NEWLINE+"\t"+
                      "Copyright (c) 2003 Northwind Systems Ltd."+NEWLINE+"\t"+
                      "All rights reserved."+NEWLINE,
               4);

    // The canonical name comes from the identity built from the boot-file element.
    logMessage(null, m_containerIdentity.getCanonicalName()+" starting...", 3);

				// register our shutdown hook
				// the JVM runs it whenever we receive a SIGINT (e.g. ctrl-C) or CLOSE
        Runtime.getRuntime().addShutdownHook(new Thread("Shutdown-"+m_containerIdentity.getContainerName()) {
                // The hook runs on JVM termination signals and goes through the same
                // internalShutdown path as a normal stop.
                public void run()
                {
									// SIGINT/close received, broker connection may also be lost, we'll be really quick now
									Agent.setStdout();
									// Uses the recorded exit code, or 2 when it was never changed
									// from -1.
									internalShutdown(m_exitCode == -1 ? 2 : m_exitCode);
                }
            });
	

		//
		// perform pre-boot initialization
    //
    preBootInitialize();
		
		// The temporary cache holds the boot elements so that loading the AGENT and the directory
		// service, whose configurations are those elements, is served from the cache rather than
		// from a directory service that is not reachable yet.
		createTemporaryCache();

		// obtain the connector server attributes
    IAttributeSet containerAttributes = m_containerConfig.getAttributes();
    // The connector must exist before ContainerDS is built on it and before any component is
    // loaded.
    loadConnectorServer(containerAttributes);

		// instantiate an ContainerDS
		m_directory = new ContainerDS(m_connector, m_containerIdentity, INTERNAL_COMMS_TYPE);

    //
    // Load the Agent
    //

    // obtain the Agent logging details
    String agentConfigId = m_containerConfig.getIdentity().getName();
    // The AGENT's configuration is the container element itself, and it is loaded from the
    // container's own class loader with internalLoadingOnly set.
    Integer traceMask = (Integer) containerAttributes.getAttribute("TRACE_MASK");

    // load the Agent
    IDelegate agentDelegate = (IDelegate)loadComponent("AGENT",
                                          agentConfigId,
                                          null,  // same class loader
                                          true,  // start it
                                          (traceMask == null) ? 0 : traceMask.intValue(),
					  true);

    // modify the agent with additional state
    m_agent = (Agent)agentDelegate.getManagedComponent();

		// The directory service has to be running before createConfigurationCache, because
		// reconciling a persistent cache talks to it.
		if (m_hostsDS)
    	loadDirectoryService();
              
		//
		// perform post-boot initialization
    //
    postBootInitialize();
				
		// Closes the temporary cache and opens the configured one, reconciling it when it is
		// persistent and not empty.
		createConfigurationCache();
		
		// obtain the full container configuration
    String containerId = m_containerConfig.getIdentity().getName();
    // The loop below retries until the full container element is read; timeouts are retried with a
    // single warning, while any other failure aborts boot.
    boolean alreadyWarned = false;
    IDirElement tmpContainerConfig = null;
		IAttributeSet bootFileAttrs = containerAttributes; 
    
		while(tmpContainerConfig == null)
    	{
      try
        {
        // Reads through the new cache, falling back to the directory service and caching the
        // result.
        tmpContainerConfig = (IDirElement)getConfiguration(containerId);
        if (tmpContainerConfig == null)
          {
            logMessage(null, "Container configuration unknown within the domain: "+containerId, 1);
            // This MFException links no timeout, so containsTimeout returns false and the catch
            // rethrows it, ending boot.
            throw(new MFException("Boot failure"));
          }

         m_containerConfig  = tmpContainerConfig;
         // Warns about boot-file attributes the directory service cannot override and applies
         // those it can.
         logContainerConfigDiscrepencies(bootFileAttrs, m_containerConfig.getAttributes());
         containerAttributes = m_containerConfig.getAttributes();

        } 
      catch (Exception e) 
        {
        // For example an MFException that links an InvokeTimeoutException counts as a timeout and
        // is retried.
        if (containsTimeout(e))
          {
          if (!alreadyWarned)
            {
            logMessage(null, "Failed to obtain full container configuration, retrying...", 2);
            alreadyWarned = true;
            }
          }
        else
          throw e;
        }
      }
	
		
		// Read from the directory service element; it has to equal the name in the boot-file
		// identity.
		String name = (String)containerAttributes.getAttribute("CONTAINER_NAME");
    // validate container name
    if (!m_containerIdentity.getContainerName().equals(name))
      {
      logMessage(null, "Container name mismatch (boot file vs. directory): "+
                          "\""+m_containerIdentity.getContainerName()+"\" <> \""+name+"\"", 1);
      throw(new MFException("Boot failure"));
      }
				
		// Fetches the directory service backup version once, only when the cache has none; a
		// timeout leaves it null.
		if (m_configCacheView.getDSBackupVersion() == null)
			m_configCache.setDSBackupVersion(getBackupTimestampFromDS());


    // get the Directory Service ping frequency from the attributes
    Integer pingInterval = (Integer)containerAttributes.getAttribute("DIRECTORY_SERVICE_PING_INTERVAL");
    
		// set the ping freq
		setDSPingFrequency(pingInterval);
    
		// start the directory service monitoring thread, either it's not down OR it's down and we truly arent able to obtain the directory
		startDSMonitoringThread(m_dsPingFrequency, !m_dsNotInitiallyAccessible);
				    
    // set the trace mask
    Integer mask = (Integer) containerAttributes.getAttribute("TRACE_MASK");
    // A missing trace mask means 0.
    if (mask == null)
      mask = new Integer(0);
    m_agent.setTraceMask(mask);


		// adjust the size of the in memory cache
		IAttributeSet cacheAttrSet = (IAttributeSet) containerAttributes.getAttribute("CACHE");
		// The CACHE attribute set has to be present; the default container element creates an
		// empty one.
		Integer maxCacheSize = (Integer) cacheAttrSet.getAttribute("MAXIMUM_DATA_MEMORY");
		// A null maximum is handed to the cache unchanged.
		m_configCache.adjustSize(maxCacheSize);
		

    
    // adjust the size of the executor
    Integer max = (Integer) containerAttributes.getAttribute("MAX_THREADS");
    // Thread limits are applied only when configured, leaving the scheduler defaults otherwise.
    if (max != null)
    	m_taskScheduler.setMaxThreads(max);
    Integer min = (Integer) containerAttributes.getAttribute("MIN_THREADS");
    if (min != null)
    	m_taskScheduler.setMinThreads(min);

    // load configured components
    loadConfiguredComponents();

    // boot is complete!
    setContainerStartupComplete();

  }
  
  
  /**
   * Loggers added before beginLogging receive the buffered messages when it is called.
   */
  public void addMessageLogger(IMessageLogger messageLogger)
  {
  	m_listOfLoggers.add(messageLogger);
  } 

	public void removeMessageLogger(IMessageLogger messageLogger)
	{
		m_listOfLoggers.remove(messageLogger);
	}

	
	/**
	 * The value is in minutes and is clamped to 15–150 minutes: 10 gives 600,000 ms, raised to
	 * 900,000; 200 gives 12,000,000 ms, lowered to 9,000,000.
	 */
	public void setDSPingFrequency (Integer minutes)
	{
		if (minutes == null)
			m_dsPingFrequency = DEFAULT_DS_PING_FREQUENCY;
		else
			{
			// validate the ping freq
			m_dsPingFrequency = minutes.intValue() * 60000;
			if (m_dsPingFrequency < MIN_DS_PING_FREQUENCY)
				m_dsPingFrequency = MIN_DS_PING_FREQUENCY;
			else if (m_dsPingFrequency > MAX_DS_PING_FREQUENCY)
				m_dsPingFrequency = MAX_DS_PING_FREQUENCY;
			
			}
		
	}

	// get the component, waiting if it is currently being reloaded
	public IDelegate getDelegate(String id)
	{
		// Waits at most once and only when this exact ID is being reloaded; reloadComponent's
		// notifyAll wakes it, and an interrupt just ends the wait.
		synchronized(m_reloadingID)
			{
			if (m_reloadingID[0] != null && m_reloadingID[0].equals(id))
			try
				{
				m_reloadingID.wait();
				}
			    catch(InterruptedException ie)
			    {
			    }
			
			}
		
		return (IDelegate)m_delegates.get(id);
	}

  
	/**
	 * Reads the virtual version element without going through the cache, because the container is
	 * not fully open when this runs.
	 */
	private Long getBackupTimestampFromDS()
	throws Exception
	{
		try 
			{
			// does not use the executor as the container is not open yet
			IElement dsVer = m_directory.getElement(m_containerIdentity.getCanonicalName(), "/_MFVirtual/ds_version_info");
			
			// we're trying to connect to an older OR non AbstractDirectoryService based	DS
			if (dsVer == null)	
				throw new Error("The DS is old - use a DS from a recent build.");
			
			// The backup version is stored as a Long attribute of that element.
			return (Long)dsVer.getAttributes().getAttribute(BACKUP_VERSION_ATTR);
			}
		catch (Exception e)
			{
			// A timeout yields null so boot can continue from the cache; any other failure
			// propagates.
			if (!containsTimeout(e))
			  throw e;
			
			// we were unable to reach the DSs and getting an exception, return null for backupVersion	
			return null;
			}
			
			
	}

	/**
	 * Builds the maintenance task and hands it to a ServiceMaintainer that runs it at the ping
	 * interval, with isDsAlive as the starting accessibility.
	 */
	private void startDSMonitoringThread(long ping, boolean isDsAlive)
	{
    
		ServiceMaintenance task = new ServiceMaintenance()
		{
			// all we care about is if the DS is available or not
			public Exception doMaintenance() 
			{
			// Milliseconds since the last subscription; (3600000 * 90) / 60 is 5,400,000 ms, or 90
			// minutes, so with a 30-minute ping a subscription 95 minutes old is renewed while one
			// 40 minutes old only triggers a ping.
			long timeSinceSubscription = System.currentTimeMillis() - m_lastTimeWeSubscribed;
			
			// we have not yet subscribed OR the ping is > 60min (we'll want to REFRESH our subscription every 60min) OR we're > 90 min away from a subscription refresh
			// then subscribe, we may not be in the company of a DS
			if (m_lastTimeWeSubscribed == 0 || m_dsPingFrequency > 3600000 || timeSinceSubscription >= ((3600000 * 90) / 60) )
				return subscribeInDSToAllCacheEntities();

			// otherwise just ping the DS
			return checkDSAccessibility();
			}
			
			// When access returns the cache is reconciled; a false result, which also happens when
			// another reconciliation is already running, suppresses the "Resumed access" message.
			public void onAccessibilityChange(boolean accessible)
			{
			if (accessible)
				{
				// reconcile the cache
				if	(reconcileCache(false))
          {
					// let the user know access is back
          logMessage(null, "Resumed access to the Directory Service", 3);
          }

				}
			else if (!accessible)
				// configure from cache 
				configuringFromCache();
			}
			
		};
		
		// The monitor is assigned last, so code waiting for m_dsMonitor sees it only once the task
		// exists.
		this.m_dsMonitor = new ServiceMaintainer("Configuration Change Registrar", task, ping, isDsAlive );

	}

	
	/**
	 * In cache-generation mode an unreachable directory service ends the process with code 1,
	 * since no cache can be produced.
	 */
	private void configuringFromCache()
	{
		if (m_createCacheComponentName != null)
			{
			logMessage(null, "Directory Service unavailable, cannot generate cache.", 1);
			internalShutdown(1);
			}
		else
  		logMessage(null, "Directory Service unavailable, configuring from local cache", 2);
	}
	    
	//-------------------------------------
	private IDirElement cleanupContainerConfig(IDirElement conf) 
	//-------------------------------------
	{
	// A null import is rejected up front because every later step reads its attributes.
	if (conf == null)
		throw new MFRuntimeException("The configuration file is invalid.");
	
	// Works on a writable clone so attributes can be deleted.
	conf = (IDirElement)conf.createWritableClone();
	IAttributeSet attributes = conf.getAttributes();
		
	// These attributes are accepted only from the directory service and are dropped from the boot
	// file with a warning.
	String [] illegalAttrs =
		{"COMPONENTS", "MONITORING", "DIRECTORY_SERVICE_PING_INTERVAL", "MAX_THREADS", "MIN_THREADS"};
	for (int ii=0; ii<illegalAttrs.length; ii++)
		{
		if (attributes.getAttribute(illegalAttrs[ii]) != null)
			{
			logMessage(null, "Invalid boot file attribute \""+illegalAttrs[ii]+"\" will be ignored", 2);
			try 
				{
				attributes.deleteAttribute(illegalAttrs[ii]);
				}
			catch (ReadOnlyException e)
				{
				// cant happen
				}
			catch (ConfigException e)
				{
				// cant happen
				}
			}
		}
		
 	return conf;
	}
	

	// creates a "temporary" in memory cache
	//-------------------------------------
	private void createTemporaryCache()
	throws Exception
	//-------------------------------------
	{
	// An in-memory cache with no container callback, used only until createConfigurationCache
	// replaces it.
	m_configCache = ConfigCacheFactory.createCache();
	m_configCacheView = m_configCache.getCacheView();
	// put the containers and potentially the directory service config in the cache
	m_configCache.setElement(m_containerConfig);
	if (m_directoryServiceConfig != null)
		m_configCache.setElement(m_directoryServiceConfig);
		
	}

	/**
	 * Chooses the cache from the boot file's CACHE set: in memory when PERSISTENT_CACHE is false,
	 * or unset while hosting the directory service; persistent in every other case.
	 */
	private void createConfigurationCache()
	throws Exception
	{
	// close the old cache
	m_configCache.close();
		
	// Still the boot-file element at this point, because the full configuration is fetched after
	// this method.
	IAttributeSet containerAttributes = m_containerConfig.getAttributes();
	IAttributeSet cacheAttrSet = 
		(IAttributeSet)containerAttributes.getAttribute("CACHE");
	// For example, unset PERSISTENT_CACHE on a container that does not host the directory service
	// becomes true below and yields a persistent cache in the current directory.
	Boolean persistentCache = (Boolean)cacheAttrSet.getAttribute("PERSISTENT_CACHE");
	
	// if 1: the component did not set the attr and we are hosting the DS
	// if 2: the attr is set explicitly to false
	if ((persistentCache == null && m_hostsDS) || (persistentCache != null && !persistentCache.booleanValue()))
    	{
			
			// we're generating the config cache if the persistentCache attribute is not specifically set
			if (m_createCacheComponentName != null)
				{
				// Cache generation needs a persistent cache, so this combination exits with code
				// 7.
				logMessage(null, "The persistent cache directory must be specified by the \"CACHE_DIRECTORY\" attribute.", 1);
				internalShutdown(7);
				}
			
			// In-memory cache tied to this container.
			m_configCache = ConfigCacheFactory.createCache(this);
		  }
		else
			{
		 	// Made explicit so the reconciliation test below treats the unset case as persistent.
		 	if (persistentCache == null) 
				persistentCache = new Boolean(true);

			String cacheDirectoryValue = (String)cacheAttrSet.getAttribute("CACHE_DIRECTORY");
			// A missing or empty directory falls back to the working directory.
			if (cacheDirectoryValue == null || cacheDirectoryValue.length() == 0)
			{
				// default to the current directory
				cacheDirectoryValue = ".";
			}						    
			String configPassword = (String)cacheAttrSet.getAttribute("PASSWORD");
			
			try
				{
				// The password comes from the CACHE set and is passed to the factory as is.
				m_configCache = ConfigCacheFactory.createCache(this, cacheDirectoryValue, configPassword);
				}
			catch (PersistentCacheException e)
			  {
				logMessage(null, "Persistent cache failure..."+NEWLINE+NEWLINE+e.getMessage()+NEWLINE, 1);
				// Exit code 7 makes internalShutdown skip closing the cache.
				internalShutdown(7);
			  }
			}
	
	// The view must be taken from the new cache; the old view belongs to the closed one.
	m_configCacheView = m_configCache.getCacheView();
	// a non-empty persistent cache has to be reconciled with the Directory Service
	if (persistentCache != null && 	persistentCache.booleanValue() && !m_configCacheView.isEmpty())
		reconcileCache(true);
	}
	
	
	/**
	 * Compares boot-file values with those read from the directory service, filling missing values
	 * on both sides with the same default first; most differences are only warned about, while
	 * REQUEST_TIMEOUT, COMMAND_LINE and the LOG_* attributes are applied from the directory
	 * service value.
	 */
	private void logContainerConfigDiscrepencies(IAttributeSet bootFile, IAttributeSet dsFile)
	throws Exception
	{
	String bootFileAttr;
	String dsAttr;
	Boolean b;
	Boolean dsBoolAttr;
	Integer i;
	Integer dsIntegerAttr;
	
	// container config attrs first
	bootFileAttr = (String)bootFile.getAttribute("DOMAIN_NAME");
	dsAttr = (String)dsFile.getAttribute("DOMAIN_NAME");
	// The boot value must be non-null here; it comes from the boot file or the default element.
	if (!bootFileAttr.equals(dsAttr))
		logMessage(null, "Boot file attribute DOMAIN_NAME cannot be overriden by value retrieved from the Directory Service", 2);
	bootFileAttr = (String)bootFile.getAttribute("CONTAINER_NAME");
	dsAttr = (String)dsFile.getAttribute("CONTAINER_NAME");
	if (!bootFileAttr.equals(dsAttr))
		logMessage(null, "Boot file attribute CONTAINER_NAME cannot be overriden by value retrieved from the Directory Service", 2);
	// Compares against the value actually in effect, not the raw boot attribute, so a missing boot
	// attribute counts as false.
	b = new Boolean(m_hostsDS);
	dsBoolAttr = (Boolean)dsFile.getAttribute("HOSTS_DIRECTORY_SERVICE");
	// if it's not set in the DS, lets just set it to false
	if (dsBoolAttr == null)
		dsBoolAttr = Boolean.FALSE;
	
	if (!b.equals(dsBoolAttr))
		logMessage(null, "Boot file attribute (or default) HOSTS_DIRECTORY_SERVICE cannot be overriden by value retrieved from the Directory Service", 2);

	IAttributeSet dsCacheAttrSet = (IAttributeSet)dsFile.getAttribute("CACHE");
	IAttributeSet bootFileCacheAttrSet = (IAttributeSet)bootFile.getAttribute("CACHE");
	
	if (dsCacheAttrSet != null)
		{

		if (bootFileCacheAttrSet == null)
			logMessage(null, "Boot file attribute CACHE cannot be overriden by value retrieved from the Directory Service", 2);

		// Persistence is judged by whether the live cache has a root directory, not by the boot
		// attribute.
		b = new Boolean(m_configCache.getCacheRootDirectory() != null);
		dsBoolAttr = (Boolean)dsCacheAttrSet.getAttribute("PERSISTENT_CACHE");
		// if it's not set in the DS, lets just set it to true
		if (dsBoolAttr == null)
			dsBoolAttr = Boolean.TRUE;	
		if (!b.equals(dsBoolAttr))
			logMessage(null, "Boot file attribute (or default) PERSISTENT_CACHE cannot be overriden by value retrieved from the Directory Service", 2);

		bootFileAttr = (String)bootFileCacheAttrSet.getAttribute("CACHE_DIRECTORY");
		if (bootFileAttr == null)
			bootFileAttr = ".";
		dsAttr = (String)dsCacheAttrSet.getAttribute("CACHE_DIRECTORY");
		if (dsAttr == null)
			dsAttr = ".";
		// Paths are compared in canonical form, so "cache" and "./cache" count as the same
		// directory.
		if (!new File(bootFileAttr).getCanonicalPath().equals(new File(dsAttr).getCanonicalPath() ))
			logMessage(null, "Boot file attribute (or default) CACHE_DIRECTORY cannot be overriden by value retrieved from the Directory Service", 2);

		// A missing boot-file value counts as the element cache default.
		i = bootFileCacheAttrSet == null ? null : (Integer)bootFileCacheAttrSet.getAttribute("MAXIMUM_DATA_MEMORY");
		if (i == null)
			i = new Integer(ElementCache.CACHE_MAX_SIZE_DEFAULT);
		dsIntegerAttr = (Integer)dsCacheAttrSet.getAttribute("MAXIMUM_DATA_MEMORY");
		if (dsIntegerAttr == null)
			dsIntegerAttr = new Integer(ElementCache.CACHE_MAX_SIZE_DEFAULT);
		if (!i.equals(dsIntegerAttr))
			logMessage(null, "Boot file attribute (or default) MAXIMUM_DATA_MEMORY cannot be overriden by value retrieved from the Directory Service", 2);

		bootFileAttr = bootFileCacheAttrSet == null ? null : (String)bootFileCacheAttrSet.getAttribute("PASSWORD");
		dsAttr = (String)dsCacheAttrSet.getAttribute("PASSWORD");
		// Differs when exactly one side is null or both are set and unequal.
		if (bootFileAttr == null && dsAttr != null || bootFileAttr != null && dsAttr == null ||
		    bootFileAttr != null && dsAttr != null && !bootFileAttr.equals(dsAttr))
			logMessage(null, "Boot file attribute (or default) PASSWORD cannot be overriden by value retrieved from the Directory Service", 2);
		}

	IAttributeSet dsConnectionAttrSet = (IAttributeSet)dsFile.getAttribute("CONNECTION");
	IAttributeSet bootFileConnectionAttrSet = (IAttributeSet)bootFile.getAttribute("CONNECTION");
		
	if (dsConnectionAttrSet != null)
		{
		if (bootFileConnectionAttrSet == null)
			logMessage(null, "Boot file attribute CONNECTION cannot be overriden by value retrieved from the Directory Service", 2);
	
		bootFileAttr = bootFileConnectionAttrSet == null ? null : (String)bootFileConnectionAttrSet.getAttribute("ConnectionURLs");
		if (bootFileAttr == null)
			bootFileAttr = DEFAULT_CONNECTION_URLS;
		dsAttr = (String)dsConnectionAttrSet.getAttribute("ConnectionURLs");
		if (dsAttr == null)
			dsAttr = DEFAULT_CONNECTION_URLS;
		// Differences in ConnectionURLs are expected in cache-generation mode and are not reported
		// there.
		if (!bootFileAttr.equals(dsAttr) && m_createCacheComponentName == null)
			logMessage(null, "Boot file attribute (or default) ConnectionURLs cannot be overriden by value retrieved from the Directory Service", 2);

		bootFileAttr = bootFileConnectionAttrSet == null ? null : (String)bootFileConnectionAttrSet.getAttribute("MANAGEMENT_NODE");
		if (bootFileAttr == null)
			bootFileAttr = "";
		dsAttr = (String)dsConnectionAttrSet.getAttribute("MANAGEMENT_NODE");
		if (dsAttr == null)
			dsAttr = "";
		if (!bootFileAttr.equals(dsAttr))
			logMessage(null, "Boot file attribute (or default) MANAGEMENT_NODE cannot be overriden by value retrieved from the Directory Service", 2);

		bootFileAttr = bootFileConnectionAttrSet == null ? null : (String)bootFileConnectionAttrSet.getAttribute("DefaultUser");
		if (bootFileAttr == null)
			bootFileAttr = "";
		dsAttr = (String)dsConnectionAttrSet.getAttribute("DefaultUser");
		if (dsAttr == null)
			dsAttr = "";
		if (!bootFileAttr.equals(dsAttr))
			logMessage(null, "Boot file attribute (or default) DefaultUser cannot be overriden by value retrieved from the Directory Service", 2);

		bootFileAttr = bootFileConnectionAttrSet == null ? null : (String)bootFileConnectionAttrSet.getAttribute("DefaultPassword");
		if (bootFileAttr == null)
			bootFileAttr = "";
		dsAttr = (String)dsConnectionAttrSet.getAttribute("DefaultPassword");
		if (dsAttr == null)
			dsAttr = "";
		if (!bootFileAttr.equals(dsAttr))
			logMessage(null, "Boot file attribute (or default) DefaultPassword cannot be overriden by value retrieved from the Directory Service", 2);
		}
		
	if (dsConnectionAttrSet != null)
		{
		// Values are in seconds with 30 as default on both sides.
		Integer bootFileIntAttr = bootFileConnectionAttrSet == null ? null : (Integer)bootFileConnectionAttrSet.getAttribute("REQUEST_TIMEOUT");
		if (bootFileIntAttr == null)
			bootFileIntAttr = new Integer(30);  // default is 30 secs
		Integer dsIntAttr = (Integer)dsConnectionAttrSet.getAttribute("REQUEST_TIMEOUT");
		if (dsIntAttr == null)
			dsIntAttr = new Integer(30);  // default is 30 secs
		if (!bootFileIntAttr.equals(dsIntAttr))
			{
			logMessage(null, "Boot file attribute (or default) REQUEST_TIMEOUT will be overriden by value stored in the Directory Service", 2);
			// Converted to milliseconds, so a directory value of 45 sets 45,000 ms on the
			// connector.
			m_connector.setRequestTimeout(dsIntAttr.intValue() * 1000);
			}
		}

	b = (Boolean)bootFile.getAttribute("COMMAND_LINE");
	if (b == null)
		b = Boolean.FALSE; // default is false
	dsBoolAttr = (Boolean)dsFile.getAttribute("COMMAND_LINE");
	// if it's not set in the DS, lets just set it to false
	if (dsBoolAttr == null)
		dsBoolAttr = Boolean.FALSE;	
	if (!b.equals(dsBoolAttr))
		{
		logMessage(null, "Boot file attribute (or default) COMMAND_LINE will be overriden by value stored in the Directory Service", 2);
		// The directory service value takes effect on the running agent.
		m_agent.setCommandLine(dsBoolAttr.booleanValue());
		}

	b = (Boolean)bootFile.getAttribute("LOG_TO_CONSOLE");
	if (b == null)
		b = Boolean.TRUE; // default is true
	dsBoolAttr = (Boolean)dsFile.getAttribute("LOG_TO_CONSOLE");
	// if it's not set in the DS, lets just set it to true
	if (dsBoolAttr == null)
		dsBoolAttr = Boolean.TRUE;
	if (!b.equals(dsBoolAttr))
		{
		logMessage(null, "Boot file attribute (or default) LOG_TO_CONSOLE will be overriden by value stored in the Directory Service", 2);
		// Applied to the agent only when the effective values differ.
		m_agent.setLogToConsole(dsBoolAttr.booleanValue());
		}

	b = (Boolean)bootFile.getAttribute("LOG_TO_FILE");
	if (b == null)
		b = Boolean.TRUE; // default is true
	dsBoolAttr = (Boolean)dsFile.getAttribute("LOG_TO_FILE");
	// if it's not set in the DS, lets just set it to true
	if (dsBoolAttr == null)
		dsBoolAttr = Boolean.TRUE;
	if (!b.equals(dsBoolAttr))
		{
		logMessage(null, "Boot file attribute (or default) LOG_TO_FILE will be overriden by value stored in the Directory Service", 2);
		// Applied to the agent only when the effective values differ.
		m_agent.setLogToFile(dsBoolAttr.booleanValue());
		}
	
	bootFileAttr = (String)bootFile.getAttribute("LOG_FILE");
	// if it's not set in the boot file, set it to the empty string (will represent null)
	if (bootFileAttr == null)
		bootFileAttr = "";
		
	dsAttr = (String)dsFile.getAttribute("LOG_FILE");

	// if it's not set in the DS, will remap it to the empty string
	if (dsAttr == null)
		dsAttr = "";

	if (!bootFileAttr.equals(dsAttr))
		{
		logMessage(null, "Boot file attribute (or default) LOG_FILE will be overriden by value stored in the Directory Service", 2);
		// an empty string sets the LOG_FILE to null
		m_agent.setLogFile(dsAttr.length() == 0 ? null : dsAttr);
		}

	Long bootFileLongAttr = (Long)bootFile.getAttribute("LOG_FILE_SIZE_THRESHOLD");
	if (bootFileLongAttr == null)
		bootFileLongAttr = Agent.DEFAULT_LOG_FILE_SIZE_THRESHOLD;
	Long dsLongAttr = (Long)dsFile.getAttribute("LOG_FILE_SIZE_THRESHOLD");
	if (dsLongAttr == null)
		dsLongAttr = Agent.DEFAULT_LOG_FILE_SIZE_THRESHOLD;
		
	// it's not worth the effort here to govern that we aren't logging to a file... 
	// m_agent is responsible for ensuring that
	if (!bootFileLongAttr.equals(dsLongAttr))
		{
		logMessage(null, "Boot file attribute (or default) LOG_FILE_SIZE_THRESHOLD will be overriden by value stored in the Directory Service", 2);
		// A zero threshold is handed to the agent as null.
		m_agent.setLogFileSizeThreshold(dsLongAttr.intValue() == 0 ? null : dsLongAttr);
		}

	}
	
	
	/**
	 * Gathers every change name any delegate accepts as keys of a map with empty-string values;
	 * delegates whose class came from another class loader are called reflectively, since a cast
	 * to this loader's IDelegate would not apply to them.
	 */
	private HashMap getAllAcceptedChanges()
	{
	Object [] delegates = m_delegates.entrySet().toArray();
	HashMap acceptedChanges = new HashMap();
	
	for (int ii=0; ii<delegates.length; ii++)
		{
		Map.Entry mapEntry = (Map.Entry) delegates[ii];
		Object v = mapEntry.getValue();

		ClassLoader cl = v.getClass().getClassLoader();
		String [] changes = null;
		try
			{
			if (cl == m_defaultClassLoader)
				changes = ((IDelegate)v).getAllAcceptedChanges();
			else
				changes = (String[])v.getClass().
																getMethod("getAllAcceptedChanges", EMPTY_CLASS_ARRAY).
																invoke(v, EMPTY_OBJECT_ARRAY);
		
			for (int jj=0; jj<changes.length; jj++)
				acceptedChanges.put(changes[jj], "");
	
			}
		catch (Throwable e)
			{
			logMessage(null, "Failed to  pass configuration change to component "+mapEntry.getKey()+", trace follows... ", e, 2);
			// Logs the delegate that failed and returns the names gathered before it.
			return acceptedChanges;
			}
		}
		
	return acceptedChanges;
	}

	 
	/**
	 * Asks the directory service, for each interest directory, for elements that are not among the
	 * cached identities, caches and reports each one, and returns true when any carried the RNF
	 * property so the caller runs it again.
	 */
	private boolean reconcileNewElements() 
	throws VersionOutofSyncException, PersistentCacheException, CacheClosedException
	{
	boolean changed = false;
	String []	interestDirs = m_configCacheView.getAllInterestDirs();
	IElementIdentity [] ids = m_configCacheView.getAllIdentities();
	for (int ii=0; ii<interestDirs.length; ii++)
		{		
		IDirElement [] elementArr = m_directory.getNewElements(m_containerIdentity.getCanonicalName(), interestDirs[ii], ids);
		for (int jj=0; jj<elementArr.length; jj++)
			{
			IDirElement element = elementArr[jj];
			if (element instanceof IEnvelope)
				{
				IEnvelope envelope = (IEnvelope)element;
				// check to see if restart necessary
				if (!changed && envelope.getProperty("RNF") != null)
					changed = true;
				// Enveloped elements are cached without their envelope.
				element = (IDirElement)envelope.getEnvelopedElement();
				}
			// New elements are always reported and never treated as replacements.
			cacheAndReportElement(element, true, false);
			}
		}
			
	return changed;
	}
	
	// true == restart necessary
	private boolean updateConfigElements(IDirElement [] resultArr) 
	throws VersionOutofSyncException, PersistentCacheException, CacheClosedException
	{
	boolean changed = false;
	Long newBackupVersion = null;

	ArrayList elementList = new ArrayList();

	boolean [] applyChanges = new boolean[resultArr.length];
	boolean [] replacements = new boolean[resultArr.length];
	for (int jj=0; jj<resultArr.length; jj++)
		{
		applyChanges[jj] = true;
		replacements[jj] = false;
		IDirElement element = resultArr[jj];
		if (element instanceof IEnvelope)
			{
			IEnvelope envelope = (IEnvelope)element;
			// An element with DRE is still cached but not reported to delegates.
			applyChanges[jj] = envelope.getProperty("DRE") == null;
			// check to see if restart necessary
			if (!changed && envelope.getProperty("RNF") != null)
				changed = true;
			replacements[jj] = envelope.getProperty("R") != null;
			element = (IDirElement)envelope.getEnvelopedElement();
			}
		// a trailing version info element carries the backupVersion of the ds
		if (jj+1 == resultArr.length && element.getIdentity().getName().equals("/_MFVirtual/ds_version_info"))
			{
			newBackupVersion = (Long)element.getAttributes().getAttribute(BACKUP_VERSION_ATTR);
			}
		else
			elementList.add(element);
		} 

	// Because only the last element can be left out, the flag arrays still line up index by index
	// with this array.
	IElement [] newResultArr = new IElement[elementList.size()];
	elementList.toArray(newResultArr);
	cacheAndReportElements(newResultArr, applyChanges, replacements);
		
	// only record the new backup version when no restart is needed
	if (newBackupVersion != null && !changed)
			m_configCache.setDSBackupVersion(newBackupVersion);
			
	return changed;
	}

	
	private boolean reconcileExistingElements()
	throws VersionOutofSyncException, PersistentCacheException, CacheClosedException
	{
	// Cached identities and interest directories are sent to the directory service to describe
	// what this container already holds.
	IElementIdentity [] ids = m_configCacheView.getAllIdentities();
	
	String [] interestDirs = m_configCacheView.getAllInterestDirs();

	// Names delegates accept that are neither cached elements nor interest directories are passed
	// along as alreadyUpToDate.
	HashMap alreadyUpToDate = getAllAcceptedChanges();
	for (int ii=0; ii<ids.length; ii++)
		alreadyUpToDate.remove(ids[ii].getName());
	for (int ii=0; ii<interestDirs.length; ii++)
		alreadyUpToDate.remove(interestDirs[ii]);

	// Returns elements changed since the cache's backup version.
	IDirElement [] results = m_directory.getUpdatedList(m_containerIdentity.getCanonicalName(), ids, alreadyUpToDate, m_configCacheView.getDSBackupVersion());
	// Results are grouped by parent directory and each group is applied as one batch.
	HashMap finalResults = Element.groupByParentDir(results);
	boolean changed = false;
	
	Iterator iter = finalResults.values().iterator();
	while (iter.hasNext())
		{
		ArrayList tmpList = (ArrayList)iter.next(); 
		IDirElement [] resultArr = new IDirElement[tmpList.size()];
		tmpList.toArray(resultArr);
		// Every group is applied even after one flags a restart; the result is true when any did.
		if (updateConfigElements(resultArr))
			changed = true;
		}

	return changed;
	}

	
	/**
	 * Brings the cache in line with the directory service, first updating cached elements and then
	 * adding new ones, repeating each step while a restart is flagged; returns true on success.
	 */
	private boolean reconcileCache(boolean bootTime)
	{
	
	// Nothing to reconcile before the first cache exists.
	if (m_configCache == null)
		return false;
	
	boolean reconLogged = false;
	boolean reconSuccess = false;
	
	// A second concurrent caller returns false immediately instead of waiting, and leaves the
	// flag to the first. Callers must not take false as proof that the DS is unreachable.
	synchronized (m_reconcileLock)
		{
		// A second caller returns false at once and leaves the flag to the first.
		if (m_inReconcile)
			return false;
		m_inReconcile = true;
		}

	try
  	{
	
		long now = System.currentTimeMillis();
		// Starts logging only when the last announcement is more than 10,000 ms old; completion is
		// logged only for calls that announced.
		if (now-m_lastTimeWeLoggedReconciliation > 10000)
      {
			logMessage(null, "Reconciling local configuration cache with Directory Service...", 3);
			reconLogged = true;
			m_lastTimeWeLoggedReconciliation = now;
      }

		// Resets the monitor's subscription timer, so its 90-minute rule counts from here.
		m_lastTimeWeSubscribed = now;

		// A cache without a backup version gets one before the update query that needs it.
		if (m_configCacheView.getDSBackupVersion() == null)
			m_configCache.setDSBackupVersion(getBackupTimestampFromDS());

		// Runs again while any batch flagged a restart.
		while(reconcileExistingElements())
			{
			if (m_debugCache)
				logMessage(null, "Calling reconcileExistingElements() again...", 7);
			}

		while(reconcileNewElements())
			{
			if (m_debugCache)
				logMessage(null, "Calling reconcileNewElements() again...", 7);
			}

		// Reached only when both loops finished without an exception.
		reconSuccess = true;

  	}
	catch (VersionOutofSyncException e)
		{
		// An out-of-sync version ends the process with code 4.
		logMessage(null, e, 1);
		internalShutdown(4);
  	}
	catch (PersistentCacheException e)
		{
		// A failing persistent cache also ends the process with code 4.
		logMessage(null, e, 1);
		internalShutdown(4);
  	}
	catch (CacheClosedException e)
		{
		logMessage(null, e, 1);
		// A closed cache during reconciliation is raised as an Error.
		throw new Error(e.toString());
  	}
	catch (Exception e)
		{
		// unable to reach the DSs
		if (containsTimeout(e))
			{
			// we need to remember this for later
			m_dsNotInitiallyAccessible = true;
			// at boot time report that we continue from the local cache
			if (bootTime)
				configuringFromCache();
			}
		else
			{
			// Any other failure that is not a timeout is logged and raised as an Error.
			logMessage(null, e, 1);
			throw new Error(e.toString());
			}
  	}
	finally
		{
		// The completion message pairs with the start message, so calls that did not announce stay
		// silent.
		if (reconLogged)
			{
			if (reconSuccess)
				logMessage(null, "...reconciling complete", 3);
			else
				logMessage(null, "...reconciling failed", 3);
			}
		
		synchronized (m_reconcileLock)
			{
			// Cleared on every exit so a later reconciliation can run.
			m_inReconcile = false;
			}
		
		// every exit, including a thrown error, reports the outcome
		return reconSuccess;
		}
	}


	//-------------------------------------
  abstract protected void preBootInitialize()
  throws Exception;
	//-------------------------------------

	//-------------------------------------
  abstract protected void postBootInitialize()
  throws Exception;
	//-------------------------------------

  
	//-------------------------------------
  private void loadConfiguredComponents()
	//-------------------------------------
  {
  // Read from the directory service element after boot; with no COMPONENTS set nothing is loaded.
  IAttributeSet componentsSet = (IAttributeSet)m_containerConfig.getAttributes().getAttribute("COMPONENTS");
	
  // Becomes 1 once the component named for cache generation has loaded.
  int foundCacheId = 0;
	// no components configured
	if (componentsSet == null)
		return;
	
  // load framework components first (especially before loading and starting secure components)	
  Object [] compArr = componentsSet.getAttributes().entrySet().toArray();
  // First pass loads with internalLoadingOnly true, so only framework components are created and
  // every other entry returns false here.
  for ( int ii=0; ii <compArr.length; ii++)
    {
    Map.Entry mapEntry = (Map.Entry) compArr[ii];

    String id = (String)mapEntry.getKey();
    IAttributeSet config = (IAttributeSet) mapEntry.getValue();
   
      // load the component
      if (loadConfiguredComponent(id, config, true))
        {
        // Matches by configured ID, the key of the COMPONENTS set.
        if (m_createCacheComponentName != null && id.equals(m_createCacheComponentName))
          foundCacheId = 1;
        }

    } // for ii
	
	  
  // then load the remaining user components
  for ( int ii=0; ii <compArr.length; ii++)
    {
    Map.Entry mapEntry = (Map.Entry) compArr[ii];

    String id = (String)mapEntry.getKey();
    // Entries loaded in the first pass are skipped; the rest load in their own class loaders.
    if (m_delegates.containsKey(id))
      continue;
      
    IAttributeSet config = (IAttributeSet) mapEntry.getValue();
   
    // load the component
    if (loadConfiguredComponent(id, config, false))
      {
      if (m_createCacheComponentName != null && id.equals(m_createCacheComponentName))
        foundCacheId = 1;
      }
    

    } // for ii

    // In cache-generation mode an unknown component name ends the process with code 2.
    if (foundCacheId == 0 && m_createCacheComponentName != null)
			{
      logMessage(null, m_createCacheComponentName+" is not a valid component of container \""+m_containerIdentity.getCanonicalName()+"\".", 1);
      internalShutdown(2);
			}
    else if (m_createCacheComponentName != null)
      {
			String cacheRootPath = null;
			try 
				{
				// A closed cache leaves the path null in the message.
				cacheRootPath = m_configCache.getCacheRootDirectory().getPath();
				}
			catch (CacheClosedException e)
				{
				}
      logMessage(null, NEWLINE+"\tConfiguration cache \""+cacheRootPath+"\" was created for \""+m_createCacheComponentName+"\"."+NEWLINE, 3);
      // Cache generation ends here with code 0 once the component and its configuration are
      // cached.
      internalShutdown(0);
      }
      
  }
	
	/**
	 * Calls ping with the message on the AGENT of the named container in this domain, using the
	 * internal comms type.
	 */
	public String remotePing(String container, String message)
	throws Exception
	{
	// use the internal invoke - dont care if Agent is exported or not
	return (String)(m_connector.invoke(
			INTERNAL_COMMS_TYPE,
	    new CanonicalName(m_containerIdentity.getDomainName(),
			container, "AGENT").getCanonicalName(),
	    "ping", new Object[] {message}, new String[] {String.class.getName()}));
	}
  
	/**
	 * Reads the component entry from the container element and loads it; any failure, already
	 * logged by loadComponent, becomes false.
	 */
	public boolean loadConfiguredComponent(String id, IAttributeSet config, boolean firstPass)
  {
    // obtain the component configuration
    String configId = ((Reference)config.getAttribute("CONFIG_REF")).getElementName();
    String namespace = (String)config.getAttribute("NAMESPACE");
		namespace = (namespace != null && namespace.length() == 0) ? null : namespace;
    // In cache-generation mode every component is started regardless of AUTO_START.
    boolean start = (m_createCacheComponentName == null) ? ((Boolean)config.getAttribute("AUTO_START")).booleanValue() : true;

    // A missing TRACE_MASK means 0.
    int traceMask = 0;
    Integer mask = (Integer) config.getAttribute("TRACE_MASK");
    if (mask != null)
      traceMask = mask.intValue();

    // load the component
		try 
			{
      // Null, returned for a non-framework component in the first pass, counts as not loaded.
      return loadComponent(id, configId, namespace, start, traceMask, firstPass) != null;
			}
		catch (Exception e)
			{
			return false;
			}
		
  }
	
	//-------------------------------------
	private final void setContainerStartupComplete()
	//-------------------------------------
  {
		// Erases the character printed before the startup message when the signal property is set.
		if (Boolean.getBoolean(START_AND_STOP_SIGNAL_PROPERTY))
			// clear the cursor
			System.out.print('\b');

		logMessage(null, "Startup complete", 3);
	
		// Wakes any thread waiting on this container, including a loadComponent blocked by a load
		// or unload.
		synchronized (this)
			{
			m_isBooted = true;
			notifyAll();
			}

		// this status update requires the connections be up.
		// if we are in gencache mode DO NOT allow this
		if (m_createCacheComponentName == null)
			{
			// Runs on a scheduler thread after a 2000 ms pause so the startup path is not held up.
			Runnable notifyTask = new Runnable()
			{
			public void run()
			{
			try
				{
				Thread.sleep(SHUTDOWN_PAUSE);
				}
			catch (Exception e)
				{}
				
			m_agent.sendStartupNotification();
			}
			};
		
			m_taskScheduler.scheduleTask(notifyTask, false);				
			}
		 
    
  }

	public boolean isBooted() { return m_isBooted; }
  //-------------------------------------
	public final synchronized void reloadComponent(String id) throws Exception
	//-------------------------------------
	{
		// Publishing the ID first makes getDelegate wait and isHostingComponent answer true during
		// the gap between unload and reload.
		synchronized (m_reloadingID)
			{
			m_reloadingID[0] = id;
			}
		
		try
			{
		
			// The ID must be loaded; a missing one fails on the next line.
			IDelegate delegate = (IDelegate) m_delegates.get(id);
		
			// Only components that export a no-argument reload operation can be reloaded.
			if (!delegate.isOperationExported("reload", IEmptyArray.EMPTY_STRING_ARRAY))
			  {
				throw new Exception(id+" reloading is not supported"); 
			  }
			
			Object component = delegate.getManagedComponent();
			
			// The same configuration element is used for the new instance.
			String configId = (String)((AbstractDelegate)delegate).getAttribute("ConfigID");

			// Reusing the component's loader name keeps the namespace across the reload.
			String namespace = ContainerUtil.getApplicationLoaderName(component.getClass().getClassLoader());
			Short sObj = ((IComponent)component).getState();
			// The component is restarted only when its state is 2 or 3.
			boolean start = sObj.shortValue() == 2 || sObj.shortValue() == 3;

			int traceMask = ((IComponent)component).getTraceMask();
					
			unloadComponent(id);
			
			// Loaded with internalLoadingOnly false, so non-framework components are recreated as
			// well.
			loadComponent(id, configId, namespace, start, traceMask, false);
			}
		finally
			{
			synchronized (m_reloadingID)
				{
				// Cleared and announced even when the reload fails, so waiting getDelegate callers
				// always resume.
				m_reloadingID[0] = null;
				m_reloadingID.notifyAll();
				}
			}

	}



  //-------------------------------------
  public final synchronized Object loadComponent(String id, String configId, String namespace,
                                                 boolean start, int traceMask, boolean internalLoadingOnly)
  throws Exception
	//-------------------------------------
  {
    // Waits while another load or unload is in progress; wait releases the monitor, and during
    // shutdown the load is refused instead.
    while (m_isLoading || m_isUnloading)
      {
      if (!m_isClosing)
        wait();
      else
        throw new IllegalStateException("Cannot load component ["+id+"] while shutdown is occuring");
      }
		
		IDelegate delegate = null;
		Object component  = null;

	try
		{

	  // Set inside the try so the finally always clears it and wakes waiters.
	  m_isLoading = true;

		boolean isFC;
	
		// Failures while loading are logged with the ID and rethrown.
		try
    	{
			// obtain the component configuration
			IElement config = getConfiguration(configId);
			// The configuration element must carry CLASSNAME; CLASSPATH is optional.
			IAttributeSet attrSet = config.getAttributes();
			
			String classname = (String)attrSet.getAttribute(CLASSNAME_ATTR);
			
			// the classpath is expanded when the component is loaded
			String classpath = (String)attrSet.getAttribute(CLASSPATH_ATTR);

    	// The release version of the configuration element is passed to the delegate.
    	delegate = internalLoadComponent(id, configId, classname,
																			 config.getIdentity().getReleaseVersion(),
																			 namespace,
																			 classpath,
    	                                 traceMask, internalLoadingOnly);
			// Null only for a non-framework component requested with internalLoadingOnly; the
			// finally still clears the loading flag.
			if (delegate == null)
				return null;
			
			component = delegate.getManagedComponent();
			// Framework components share the container's class loader and need no context loader
			// switch.
			isFC = component instanceof IFrameworkComponent;

			// post a load notification
			if (m_isBooted)
				{
				// Loads after boot are announced to the agent together with any last error
				// recorded on the delegate.
				String lastError = null;
				Integer level = null;
		        
		        // A global framework component is announced under its global ID.
		        if (component instanceof IGlobalFrameworkComponent)
      	    	id  = ((IGlobalFrameworkComponent)component).getGlobalID();
      	  
				lastError = (String) ((AbstractDelegate) delegate).getAttribute("LastError");
				level = (Integer) ((AbstractDelegate) delegate).getAttribute("LastErrorLevel");

				m_agent.sendComponentLoadNotification(id, configId, lastError, level);
				}
			} // try
		catch (Exception e)
			{
			// post the error message
      logMessage(null, "Failed to load ID="+id+", trace follows...", e, 1);
			throw e; // rethrow
			}

    	if (start)
				{
				// start the component
			try
				{
				// A non-framework component starts with its own loader as context loader, restored
				// to the default afterwards.
				if (!isFC)
      		Thread.currentThread().setContextClassLoader(component.getClass().getClassLoader());
				((IComponent)component).start();
	 		    // Global components are registered on the connector only after a successful start.
	 		    if (component instanceof IGlobalFrameworkComponent)
			    m_connector.addGlobalComponentSupport(((IGlobalFrameworkComponent)component).getGlobalID());
				}
			catch (Exception e)
				{
				// post the error message
        logMessage(null, "Failed to start ID="+id+", trace follows...", e, 1);
				throw e; // rethrow
				}
			finally
				{
				if (!isFC)
					Thread.currentThread().setContextClassLoader(m_defaultClassLoader);
				}
	
    	} // if start
    
    // Returned even when the component was not started.
    return delegate;

		}
	finally
		{
	  // Clears the flag and wakes anything waiting to load or unload, on success or failure.
	  m_isLoading = false;
		notifyAll();
		}
  }
  

	
	
  //-------------------------------------
  protected final IDelegate internalLoadComponent(
      String id, String configId,
      String classname,
      String version, String namespace, String classpath,
      int traceMask, boolean internalLoadingOnly)
  throws Exception
	//-------------------------------------
  {

		// IDs are unique; loading one that already exists fails.
		if (m_delegates.containsKey(id))
			throw new MFException("Component ID already exists: "+id);
  	
		// we must expand our classpath first
		classpath = expandClasspath(classpath);
  
		// obtain the classloader we should use
		namespace = namespace == null ? ASSIGNED_NAMESPACE_PREFIX + id : namespace;
		// The application loader's parent is the default loader's parent, so classes visible only
		// to the default loader are not reached through delegation.
		Class component = ContainerUtil.createApplicationLoader(namespace,
																													classpath, 
																													(URLClassLoader)m_defaultClassLoader.getParent()).loadClass(classname);

		// Tested by interface name because the class may come from the application loader.
		boolean isFC = isFrameworkComponent(component);
		// if its a framework component, the ref classloader must be the default, else we wont see it as an IGFC or IFC
		if (isFC)
			{
			// Framework components are reloaded through the default loader so instanceof tests
			// against IFrameworkComponent and IGlobalFrameworkComponent succeed.
			component = m_defaultClassLoader.loadClass(classname);
			// we never used the processed namespace/classpath
			ContainerUtil.releaseApplicationLoader(namespace);
			}
		else
			{
			// In internal-only loading a non-framework class is not instantiated; its loader is
			// released and null is returned.
			if (internalLoadingOnly)
				{
				ContainerUtil.releaseApplicationLoader(namespace);
				return null;
				}
			}

		// The class needs an accessible no-argument constructor.
		Object comp = component.newInstance();
		
		// A global framework component is registered under its global ID instead of the configured
		// one.
		if (isFC && comp instanceof IGlobalFrameworkComponent)
      id  = ((IGlobalFrameworkComponent)comp).getGlobalID();
    
    ((IComponent)comp).setTraceMask(new Integer(traceMask));
    
    // load the delegate
    if (configId == null)
      configId = m_containerConfig.getIdentity().getName();

		// The subclass creates the delegate that wraps the component.
		IDelegate delegate = loadDelegate(this,(IComponent)comp, version, id, configId);

		synchronized (m_delegates)
			{
    	// Registered only after the delegate exists, so a failed load leaves no entry.
    	m_delegates.put(id, delegate);
			}
		
		// send notification of component loading
		logMessage(null, "Loaded ID="+id, 3);

		return delegate;
		
  }  
  
  
	/**
	 * Loads the class through an application loader named by the uniqueness string, parented like
	 * component loaders.
	 */
	public Class loadClassInUniqueLoader(String classname, String uniqueness)
	throws Exception
	{
		return ContainerUtil.createApplicationLoader(uniqueness, 
																									(URLClassLoader)m_defaultClassLoader.getParent()).loadClass(classname);
		
	}



	/**
	 * Matches by name the interfaces each class in the superclass chain declares directly,
	 * stopping when a superclass belongs to java.* or the chain ends.
	 */
	private boolean isFrameworkComponent(Class component)
	{
		Class [] interfacesArr = component.getInterfaces();
		
		for (int kk=0; kk<interfacesArr.length; kk++)
			if (interfacesArr[kk].getName().equals(FRAMEWORK_COMPONENT_INTERFACE_NAME))
				return true;
			

		Class cc = component.getSuperclass();
		// Walks up until reaching a java.* class or the top of the chain.
		if (cc != null && !cc.getName().startsWith("java."))
			return isFrameworkComponent(cc);
		else
			return false;

	}

 
	//-------------------------------------
  public final synchronized void unloadComponent(String id)
  throws Exception
	//-------------------------------------
  {
	// wait for other unloads, and for loads unless we are closing
    while (m_isUnloading || (m_isLoading && !m_isClosing))
      wait();

	// Set before touching the map; the finally clears it.
	m_isUnloading = true;
  try
		{

    // obtain the delegate
		IDelegate delegate = (IDelegate) m_delegates.remove(id);
    // The entry was removed above, so an unknown ID fails without any side effect.
    if (delegate == null)
      throw new MFException("Unknown ID: "+id);
			
		// obtain the component
		IComponent component = delegate.getManagedComponent();
    // Global support is removed before the component stops so no more global calls are routed to
    // it.
    if ((component instanceof IGlobalFrameworkComponent))
	    m_connector.removeGlobalComponentSupport(((IGlobalFrameworkComponent)component).getGlobalID());

		// Components not in state 1 are stopped before being destroyed.
		if (component.getState().shortValue() != 1)
			component.stop();
		component.destroy();
		
		// if we had an appLoader, we can release it now
		String namespace = ContainerUtil.getApplicationLoaderName(component.getClass().getClassLoader());
		// Only components that had an application loader release one; framework components return
		// null here.
		if (namespace != null)
			ContainerUtil.releaseApplicationLoader(namespace);

		// cleanup happens before the delegate is unloaded
		delegate.cleanup();
		// Cleanup runs on the delegate before the subclass unloads it.
		unloadDelegate(delegate); 

    // send notification of component unloading
    logMessage(null, "Unloaded ID="+id, 3);

	    // No unload notification is sent before boot or during shutdown.
	    if (m_isBooted && !m_isClosing)
        m_agent.sendComponentUnloadNotification(id);

		}
	finally
		{
  	// Cleared on every path and waiters are woken, so a failed unload does not block later loads.
  	m_isUnloading = false;
		// we need to wake up anything that was unloading and/or waiting to load
		notifyAll();
		}
    
  } 
  
	
	// IContainer implementation	
  //-------------------------------------
  public IContainerIdentity getContainerIdentity ()
	//-------------------------------------
  {
    return m_containerIdentity;
  }
  
	
  //-------------------------------------
  public IConnectorServer getConnectorServer()
	//-------------------------------------
  {
    return m_connector;
  }

	
  //-------------------------------------
  public ITaskScheduler getTaskScheduler()
	//-------------------------------------
  {
    return m_taskScheduler;
  }

	public Timer getTimer()
	{
		return m_timer;
	}


	
  //-------------------------------------
  public IConsumer addRequestHandler(IRequestHandler handler)
	//-------------------------------------
  {
    // Handlers are registered directly on the connector.
    return m_connector.addRequestHandler(handler);
  }

	
  //-------------------------------------
  public void sendDirectedNotification(String targetContainer, String targetId,
                                       int mode, INotification notification,
                                       Object correlation)
	//-------------------------------------
  {
    // Sent through the connector without local handling.
    m_connector.sendDirectedNotification(
        targetContainer, targetId, mode, notification, correlation);
  }

	//---------------------------------------
  public void beginLogging()
  //---------------------------------------
  {
		// Set before flushing so messages logged from here on go straight to the loggers.
		m_isLoggingStarted = true;
		
		for (int ii=0; ii<m_listOfLoggers.size(); ii++)			
			((IMessageLogger)m_listOfLoggers.get(ii)).logMessage(m_tempLogBuffer);
		
		m_tempLogBuffer = "";
  }


	//---------------------------------------
  public void logMessage(String id, String message, int severity)
	//---------------------------------------
  {
		// Produces "[yy/MM/dd kk:mm:ss] ID=<id> (<level text>) <message>", leaving out the ID part
		// when id is null.
		StringBuffer sb = new StringBuffer();
    // When the command line is active the prompt is moved aside before printing and redrawn
    // afterwards.
    if (m_isBooted && m_agent.getLogToConsole() && m_agent.getCommandLine() && !m_isClosing)
    	m_agent.crAfterPrompt();
    
		// SimpleDateFormat is not thread-safe, and every thread logs
		synchronized (SIMPLE_DATE_FORMAT)
			{
			sb.append("[").append(SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis()))).append("]");
			}
    if (id != null)
    	sb.append(" ID=").append(id);

		// severity indexes LEVEL_TEXT, so it has to lie within that array.
		sb.append(" (").append(Level.LEVEL_TEXT[severity]).append(") ");
    sb.append(message);

		if (m_isLoggingStarted)
      for (int ii=0; ii<m_listOfLoggers.size(); ii++)			
      	((IMessageLogger)m_listOfLoggers.get(ii)).logMessage(sb.toString());
		else
      {
			// Before beginLogging, lines are appended to the buffer separated by NEWLINE.
			m_tempLogBuffer += (m_tempLogBuffer.length() == 0 ? "" : NEWLINE) + sb.toString();
			// While closing, the whole buffer so far is printed on each message, since no logger
			// may ever receive it.
			if (m_isClosing)
				System.out.println(m_tempLogBuffer);
      }

    // The prompt is not redrawn for the shutdown announcement.
    if (m_agent != null && m_isBooted && m_agent.getLogToConsole() && m_agent.getCommandLine() && !m_isClosing && !message.equals("Shutdown initiated"))
      m_agent.redoCLIPrompt();
    
  }


	//---------------------------------------
  public void logMessage(String id, String message, Throwable e, int severity)
	//---------------------------------------
  {
    // Appends the stack trace, including any nested causes printStackTrace finds, below the
    // message and logs it as one entry.
    StringBuffer text = new StringBuffer(message);      
    
		// write the exception stack trace to a first byte array
    text.append(NEWLINE);
    ByteArrayOutputStream bs = new ByteArrayOutputStream();
    // The PrintWriter flushes on println, which writes the trace into the byte stream before it is
    // read.
    printStackTrace(e, new PrintWriter(bs, true));
    
		// create and close the exception text buffer
    byte [] bytes = bs.toByteArray();
    
		try
			{
      bs.close();
			}
		catch (IOException ie) {}
    
		text.append(new String(bytes));
		
		logMessage(id, text.toString(), severity);
		
  }

	//---------------------------------------
  private void printStackTrace(Throwable e, PrintWriter pw)
	//---------------------------------------
  {
    // Prints the trace, then follows four accessor names reflectively, printing each non-null
    // nested throwable after a "Caused by..." line.
    e.printStackTrace(pw);
		
		Class c = e.getClass();
		Throwable e2 = null;
		
		// dont cause any issue if a getTargetException() method doesnt exist
		try
			{
			// Classes without this method raise NoSuchMethodException, which is ignored.
			e2 = (Throwable)c.getMethod("getTargetException", EMPTY_CLASS_ARRAY).invoke(e, EMPTY_OBJECT_ARRAY);
			if (e2 != null)
      	{
      	pw.println("Caused by...");
      	printStackTrace(e2, pw);
      	}
			}
		catch (NoSuchMethodException nsme) {}
		catch (IllegalAccessException iae) {}
		catch (InvocationTargetException ie) {}
			
		// dont cause any issue if a getTargetError() method doesnt exist
		try
			{
			// Classes without this method raise NoSuchMethodException, which is ignored.
			e2 = (Throwable)c.getMethod("getTargetError", EMPTY_CLASS_ARRAY).invoke(e, EMPTY_OBJECT_ARRAY);
			if (e2 != null)
      	{
      	pw.println("Caused by...");
      	printStackTrace(e2, pw);
      	}
			}
		catch (NoSuchMethodException nsme) {}
		catch (IllegalAccessException iae) {}
		catch (InvocationTargetException ie) {}
			
		// dont cause any issue if a getLinkedException() method doesnt exist
		try
			{
			// Classes without this method raise NoSuchMethodException, which is ignored.
			e2 = (Throwable)c.getMethod("getLinkedException", EMPTY_CLASS_ARRAY).invoke(e, EMPTY_OBJECT_ARRAY);
			if (e2 != null)
      	{
      	pw.println("Caused by...");
      	printStackTrace(e2, pw);
      	}
			}
		catch (NoSuchMethodException nsme) {}
		catch (IllegalAccessException iae) {}
		catch (InvocationTargetException ie) {}
			
		// dont cause any issue if a getCause() method doesnt exist
		try
			{
			// getCause exists on every Throwable, so this step always runs and recurses whenever a
			// cause is set.
			e2 = (Throwable)c.getMethod("getCause", EMPTY_CLASS_ARRAY).invoke(e, EMPTY_OBJECT_ARRAY);
			if (e2 != null)
      	{
      	pw.println("Caused by...");
      	printStackTrace(e2, pw);
      	}
			}
		catch (NoSuchMethodException nsme) {}
		catch (IllegalAccessException iae) {}
		catch (InvocationTargetException ie) {}
			

	}
	

	//---------------------------------------
  public void logMessage(String id, Throwable e, int severity)
	//---------------------------------------
  {
    // Logs the throwable under a fixed "Trace follows..." message.
    logMessage(id, "Trace follows...", e, severity);
  }


	//--------------------------------------------
	public IContainerState getContainerState()
	throws Exception
	//--------------------------------------------
	{
	// Builds the container state with an empty component name, then adds each delegate's component
	// state.
	String d = m_containerIdentity.getDomainName();
	String c = m_containerIdentity.getContainerName();
	CanonicalName containerCN = new CanonicalName(d, c, "");
	ContainerState containerState = new ContainerState(containerCN, m_containerIdentity.getConfigIdentity());
	// While closing, the container and every component report state 1.
	if (m_isClosing)
		containerState.setState((short)1);

	// add component states
	Object [] delegates = m_delegates.entrySet().toArray();
	for (int ii=0; ii<delegates.length; ii++)
		{
		Map.Entry mapEntry = (Map.Entry) delegates[ii];
		IComponentState cs = ((IDelegate)mapEntry.getValue()).getComponentState();
		if (m_isClosing)
			((ComponentState)cs).setState((short)1);
					
		containerState.addComponentState(cs);
		}
		
  return containerState;  	
	
	}
	
	public boolean isClosing()
	{
	return m_isClosing;
	}
	

  //-------------------------------------
  public final void internalShutdown(int exitCode)
	//-------------------------------------	
  {
		// Marks the connector as closing before taking the lock, even for a repeated call.
		if (m_connector != null) 
			m_connector.closePending();

		synchronized(this)
			{
			// Only the first caller proceeds; later calls, such as the shutdown hook during a
			// running shutdown, return immediately.
			if (m_isClosing)
				return;
			
			m_isClosing = true;
			notifyAll();
			}


		try
			{

  		// Announces the shutdown, then pauses 2000 ms before tearing anything down.
  		if (m_agent != null)
    		m_agent.sendShutdownNotification();
		
    	try
      	{
      	Thread.sleep(SHUTDOWN_PAUSE);
      	}
    	catch (Exception e)
      	{}

			// Messages buffered before logging started are written straight to the agent's stdout.
			if (!m_isLoggingStarted) 
      	if (m_tempLogBuffer.length() > 0)
					{
					Agent.m_stdout.println(m_tempLogBuffer);
	    		Agent.m_stdout.flush();
  	  		m_tempLogBuffer = "";
					}

			
			// Stops the monitor so no reconciliation starts during teardown.
			if (m_dsMonitor != null)
				m_dsMonitor.close();
			
			//
			// cleanup delegates
			//
			Enumeration e1 = m_delegates.keys();     // only thing this class uses
			// Keys and values are read in step, pairing each ID with its delegate.
			Enumeration e2 = m_delegates.elements(); // casted to Object by delegates
    
    	// unload all non-framework components
    	while( e1.hasMoreElements() )
      	{
      	String id = (String) e1.nextElement();     
    	  Object o = e2.nextElement();
      	try
        	{
        	// The managed component's class is read reflectively because the delegate may come
        	// from another class loader.
        	if (!isFrameworkComponent(o.getClass().getMethod("getManagedComponent", 
					  EMPTY_CLASS_ARRAY).invoke(o, EMPTY_OBJECT_ARRAY).getClass()))
          	{
          	try
            	{
            	// Failures are logged and the loop continues with the next ID.
            	unloadComponent(id);
            	}
          	catch (Throwable ex)
            	{
            	logMessage(null, "Failed to unloaded ID="+id+", trace follows...", ex, 2);
            	}
          	} 
        	} 
      	catch (Exception iae)
        	{
        	logMessage(null, iae, 1);
        	}
      	}
    
    	// unload all framework components
    	e1 = m_delegates.keys();        // only thing this class uses
    	// The map is enumerated again because the first pass removed the unloaded entries.
    	e2 = m_delegates.elements();    // Objects in subclass
    	while( e1.hasMoreElements() )
      	{
      	String id = (String) e1.nextElement();     
      	IDelegate delegate = null;
      	try
        	{
        	// Delegates that are not this loader's IDelegate are skipped in this pass.
        	delegate = (IDelegate) e2.nextElement();
        	}
      	catch (ClassCastException iae)
        	{
        	continue;
        	}
        // Framework components except the AGENT are unloaded here; the AGENT stays for logging
        // until the end.
        if (delegate.getManagedComponent() instanceof IFrameworkComponent)
          {
          try
            {
						// skip the agent for now
            if (!id.equals("AGENT"))
              unloadComponent(id);
            }
          catch (Throwable ex)
            {
            logMessage(null, "Failed to unloaded ID="+id+", trace follows...", ex, 2);
            }
          }
      	}

    	// customized shutdown method
    	shutdown();
		
  		// The connector is closed after the subclass shutdown and a further 2000 ms pause.
  		if (m_connector != null) // can fail to be initialized
				{     
				try
					{
					try
						{
						Thread.sleep(SHUTDOWN_PAUSE);
						}
					catch (InterruptedException ie)
						{
						}
		    		m_connector.close();
					}
				catch (Throwable e)
	    			{
  		  		// The linked exception of an MFRuntimeException is logged in place of the wrapper.
  		  		logMessage(null, "Failed to cleanup JMS subscriptions/connections, trace follows...", e instanceof MFRuntimeException ? ((MFRuntimeException)e).getLinkedException() : e, 2);
    				}
				}

		
			// Exit code 7 means the cache itself failed, so it is not closed.
			if (m_configCache != null && exitCode != 7)
				try
					{
					m_configCache.close();
					}
				catch (PersistentCacheException e)
					{
					logMessage(null, "Unable to persist local configuration cache, trace follows...", e, 1);
					}
	
			
			// The AGENT is unloaded last, and the exit message follows it.
			if (m_isLoggingStarted)
				{
				try
					{
					unloadComponent("AGENT");
					}
				catch (Exception e) {}
				logMessage(null, "Exiting...", 3);
				}

			// signal that we're exiting	
			if (Boolean.getBoolean(START_AND_STOP_SIGNAL_PROPERTY))
				{
				// signal successful termination...
				System.out.println(""+(char)7+exitCode+(char)7);
				// Flushed so the signal is seen before the halt.
				System.out.flush();			
				}

  		}
		finally
			{
			// Waits 2000 ms with the signal property set so the signal can be read.
			if (Boolean.getBoolean(START_AND_STOP_SIGNAL_PROPERTY))
				{
				try
					{
					Thread.sleep(2000);
					}
				catch (InterruptedException e)
					{}				
				}
			 
			// halt ends the JVM without running shutdown hooks, so this method does not return
			// once past the closing check.
			Runtime.getRuntime().halt(exitCode);
			}
  }
  

	//---------------------------------------
  public void sendChangedElement(IBasicElement elementChange, String target, boolean processForDS, boolean logFailure)	
	//---------------------------------------
  {
		// The dsStartup element is not sent back to this container unless processForDS is set.
		if (elementChange.getIdentity().getName().equals("/_MFSystem/dsStartup"))
			{
			if (!processForDS && target.equals(m_containerIdentity.getCanonicalName()))
				return;
			}
    try
      {
      // The target's domain and container are kept and its component replaced by AGENT.
      CanonicalName targetName = new CanonicalName(target);

      // changes are delivered to the target container's agent
      targetName = new CanonicalName(targetName.getDomainName(), targetName.getContainerName(), "AGENT");  
      // A one-way call, so only failures raised while sending are caught; they are logged only
      // when logFailure is set.
      m_connector.invokeOneway(INTERNAL_COMMS_TYPE, targetName.getCanonicalName(), "receiveChangedElement", new Object[] {elementChange}, new String[] {IBasicElement.class.getName()}, 0);
      }
    catch (Throwable e)
      {
      if (logFailure) 
        {
        logMessage(null, "Failed to send configuration change to container "+target+", trace follows...", e, 7);
        }
      }
  }

	//---------------------------------------
  public void sendChangedElements(IDirElement [] elementArr, String target, boolean logFailure)	
	//---------------------------------------
  {
    try
      {
      // The target's domain and container are kept and its component replaced by AGENT.
      CanonicalName targetName = new CanonicalName(target);

      // changes are delivered to the target container's agent
      targetName = new CanonicalName(targetName.getDomainName(), targetName.getContainerName(), "AGENT");  
      // The signature uses the runtime array class name of the element array.
      m_connector.invokeOneway(INTERNAL_COMMS_TYPE, targetName.getCanonicalName(), "receiveChangedElements", new Object[] {elementArr}, new String[] {elementArr.getClass().getName()}, 0);
      }
    catch (Throwable e)
      {
      if (logFailure) 
        {
        logMessage(null, "Failed to send configurations change to container "+target+", trace follows...", e, 7);
        }
      }
  }


	//---------------------------------------
  public void sendChangedElement(final IBasicElement element, final String[] targetArr, final boolean processForDS, final boolean logFailure)	
  //---------------------------------------
  {
   
		// Sends to every target on a scheduler thread so the caller is not blocked; anything
		// thrown there is dropped.
		Runnable run = new Runnable() 
				{
				public void run()
    		  {
					try
						{
    		  	for (int ii=0; ii<targetArr.length; ii++)
    		  	  sendChangedElement(element, targetArr[ii], processForDS, logFailure);
						}
					catch (Exception e)
						{}
	  		  }
      	};

			// Scheduled with the same false flag as the startup notification.
			m_taskScheduler.scheduleTask(run, false);		
    
  }


	//---------------------------------------
  public void reportChangedElements(IDirElement[] elementArr)	
	//---------------------------------------
  {
    try
      {
			// An out-of-sync version triggers a full reconciliation, a closed cache drops the
			// change, and a persistent cache failure exits with code 7.
			updateConfigElements(elementArr);
      } 
		catch (VersionOutofSyncException e)
			{
			reconcileCache(false);
			}
		catch (CacheClosedException e)
			{
			return;
			}
		catch (PersistentCacheException e)
			{
			logMessage(null, e, 1);
			internalShutdown(7);
			}

  	
  }

	//---------------------------------------
  public void onReconnect(String nodeName)	
	//---------------------------------------
	{
	// The node we reconnected to has to match the container's node name, otherwise the process
	// exits with code 8.
	validateConnectorNodeName(nodeName);
			
	dsIsAccessible();
	}
	
	private void dsIsAccessible()
	{
		// Reconciles only when setAccessibility returns false, which per the existing note marks a
		// directory service that was really down.
		if (m_dsMonitor != null)
			{
			// was REALLY down
			if (!m_dsMonitor.setAccessibility(true))
				reconcileCache(false);
			}
	}
	
	//---------------------------------------
  public void reportChangedElement(IBasicElement element)	
	//---------------------------------------
  {

		// Unwraps an envelope, reading the DRE and R properties before the element inside is used.
		boolean persistChanges = true;
		boolean replacement = false;
		if (element instanceof IEnvelope)
			{
			IEnvelope envelope = (IEnvelope)element;
			persistChanges = envelope.getProperty("DRE") == null;
			replacement = envelope.getProperty("R") != null;
			element = envelope.getEnvelopedElement();
			}

		// A dsStartup element only signals that the directory service is back; it is never cached.
		if (element.getIdentity().getName().equals("/_MFSystem/dsStartup"))
			{
			dsIsAccessible();
			return;
			}
			

    try
      {
			// The same failure handling as reportChangedElements applies.
			cacheAndReportElement(element, persistChanges, replacement);
      } 
		catch (VersionOutofSyncException e)
			{
			reconcileCache(false);
			}
		catch (CacheClosedException e)
			{
			return;
			}
		catch (PersistentCacheException e)
			{
			logMessage(null, e, 1);
			internalShutdown(7);
			}

  	
  }

	private String getParentName(String name)
	{
    try
    	{
    	// Any ConfigException, for example from a malformed name, is logged and raised as an
    	// Error.
    	EntityName eName = new EntityName(name);
    	return eName.getParent();
    	}
    catch (ConfigException ce)
    	{
			ce.printStackTrace();
    	logMessage(null, ce, 1);
    	throw new Error();
    	}
		
	}


	/**
	 * Downloads an archive element's file first when the cache is persistent, then passes the
	 * change to every delegate that accepts this name under its parent directory.
	 */
	private void reportElement(IBasicElement element, boolean replacement)
	throws CacheClosedException
	{

    String name = element.getIdentity().getName();

		// Archive downloads need a cache root directory, which only a persistent cache has.
		if (element.getIdentity().getType().equals(DS_ARCHIVE_TYPE) && m_configCache.getCacheRootDirectory() != null)
			try
				{
				// Strips "/_MFArchives/", so "/_MFArchives/lib/a.jar" becomes "lib/a.jar".
				getArchiveFile(name.substring((DS_ARCHIVE_ROOT+"/").length()));
				}
			catch (Exception e)
				{
      	// if it fails to reconcile with the archive, we can still be reported of the config change if the agent is running
        logMessage(null, "Failed to get associated archive: "+name+", trace follows...", e, 1);
				}

    // post the update to all components...
    Object [] delegates = m_delegates.entrySet().toArray();
    // The entries are copied to an array first so the map can change during notification.
    IDelegate delegate;

    for (int ii=0; ii<delegates.length; ii++)
      {
      Map.Entry mapEntry = (Map.Entry) delegates[ii];
      
			delegate = (IDelegate) mapEntry.getValue();

			// Each delegate is asked separately; one delegate failing does not stop the others.
			if (delegate == null)
				continue;

      try
        {
        // only pass the change on if the delegate is interested
				if (delegate.acceptChanges(getParentName(name), name))
          delegate.handleElementChange(new ElementChange(element, replacement));
	      }
      catch (Throwable e)
        {
        logMessage(null, "Failed to  pass configuration change to component "+mapEntry.getKey()+", trace follows... ", e, 2);
        }
      }

	}
  
	//---------------------------------------
  private void cacheAndReportElement(IBasicElement element, boolean persistChanges, boolean replacement)
  throws VersionOutofSyncException, CacheClosedException, PersistentCacheException
	//---------------------------------------
  {
		// Changes arriving before any cache exists are ignored.
		if (m_configCache == null)
			return;
		

		if (m_debugCache)
			logMessage(null, "Handling configuration change ["+element.getIdentity().getName()+"]", 7);

		// set the change in the cache and report it, one change at a time
    synchronized (m_reportingChangeLock)
      {

			// The element is cached even when it is not reported; a null from the cache, or
			// persistChanges false, stops here.
			IBasicElement newElement = setElement(element);
    	if (newElement == null || !persistChanges)
      	return;
    
			reportElement(newElement, replacement);
			
			} 
		
  }  
	private	IBasicElement [] setElements(IElement[] elements)
	throws VersionOutofSyncException, CacheClosedException, PersistentCacheException
	{
		// Cache exceptions are logged and rethrown to the caller.
		try
			{
			return m_configCache.setElements(elements);
			}
		catch (VersionOutofSyncException e)
			{
      logMessage(null, "Cache reconciliation is required: ", e, 3);
			throw e;
			}
		catch (CacheClosedException e)
			{
      logMessage(null, "Failed to set in cache element: ", e, 1);
			throw e;
			}
		catch (PersistentCacheException e)
			{
      logMessage(null,"Failed to set in cache element: ", e, 1);
			throw e;
			}
    catch (Throwable e) 
      { 
			// handleThrowable always throws, so the return after it is not reached.
			handleThrowable(e, "");
			return null;
		  }

	}


	private	IBasicElement setElement(IBasicElement element)
	throws VersionOutofSyncException, CacheClosedException, PersistentCacheException
	{
	// The name is read first so every log message can carry it.
	String name = element.getIdentity().getName();
	
	try
		{
		// Returns what the cache gives back, which cacheAndReportElement treats as the element to
		// report.
		return m_configCache.setElement(element);
		}
	catch (VersionOutofSyncException e)
		{
    logMessage(null, "Cache reconciliation is required for element: "+name, e, 3);
		throw e;
		}
	catch (CacheClosedException e)
		{
    logMessage(null,"Failed to set in cache element: "+name, e, 1);
		throw e;
		}
	catch (PersistentCacheException e)
		{
    logMessage(null,"Failed to set in cache element: "+name, e, 1);
		throw e;
		}
  catch (Throwable e) 
    { 
		// handleThrowable always throws, so the return after it is not reached.
		handleThrowable(e, name);
		return null;
	  }

	}

	//---------------------------------------
  private void cacheAndReportElements(IElement[] elementArr, boolean [] changeArr, boolean [] replacements)
  throws VersionOutofSyncException, CacheClosedException, PersistentCacheException
	//---------------------------------------
  {
		// Nothing happens without a cache or for an empty batch.
		if (m_configCache == null || elementArr.length == 0)
			return;

		if (m_debugCache)
			logMessage(null, "Handling configuration changes in directory ["+getParentName(elementArr[0].getIdentity().getName())+"]", 7);

		// set the changes in the cache and report them, one batch at a time
    synchronized (m_reportingChangeLock)
      {
			// Results line up with elementArr, so changeArr and replacements use the same index.
			IBasicElement [] newElementArr = setElements(elementArr);
			for (int ii=0; ii<newElementArr.length; ii++)
      	if (newElementArr[ii] != null && changeArr[ii])
					reportElement(newElementArr[ii],replacements[ii]);
			
			} 
  }  

	
  //-------------------------------------
  public Object invokeLocalOperation(String containerName,  
                                     String operation,
                                     Object [] args, String [] signature)
	throws Exception
  //-------------------------------------
  {
		try
			{
    	// Local calls check that the operation is exported; the underlying exception is unwrapped
    	// from InvocationTargetException and rethrown as is.
    	return m_requestHandler.invoke(new CanonicalName(containerName), operation, args, signature, true);
			}
		catch (InvocationTargetException e)
			{
			Throwable e2 = e.getTargetException();
			if (e2 instanceof Exception)
				throw (Exception)e2;
			else
				throw (Error)e2;
			}
  }

	 
  //-------------------------------------
  abstract protected void shutdown();
	//-------------------------------------


  //-------------------------------------
  abstract protected IDelegate loadDelegate(
														 IContainer container,
														 IComponent component,
														 String version,
														 String id,
														 String configId) throws Exception;
  //-------------------------------------


	//-------------------------------------
	abstract protected void unloadDelegate(IDelegate delegate) throws Exception;
	//-------------------------------------


	//-------------------------------------
  public boolean isHostingComponent(String id)
	//-------------------------------------
  {
		// A component being reloaded still counts as hosted between its unload and reload.
		synchronized (m_reloadingID)
			{
			if (m_reloadingID[0] != null && m_reloadingID[0].equals(id))
				return true;
			}
		
	// Otherwise only IDs present in the delegate map count.
	return m_delegates.containsKey(id);
  }

	public IElement getConfigurationFromDS(String name)
	{
    // Bypasses the cache and does not store the result.
    return m_directory.getElement(m_containerIdentity.getCanonicalName(), name);
	}


	// container mix of cache and ds, updates the cache if necessary
	public IElement getConfiguration(String name)
  {
		IElement element = null;
		
		try
			{
			// The cache is tried first; a miss is read from the directory service and stored in
			// the cache.
			element = m_configCacheView.getElement(name);

			if (element == null)
				{
				// get from the DS
    	  element = m_directory.getElement(m_containerIdentity.getCanonicalName(), name);
			
				// A name unknown to the directory service returns null and is not cached.
				if (element == null)
					return null;
				
				setElement(element);

				if (m_debugCache)
					logMessage(null, "Configuration ["+element.getIdentity().getName()+"] added to cache", 7);
				
				}
			} 
		catch (VersionOutofSyncException e)
			{
			logMessage(null, e, 1);
			// An out-of-sync cache ends the process with code 8.
			internalShutdown(8);
  	  }
		catch (CacheException e)
			{
			// With the cache closed, whatever was read, possibly uncached, is still returned.
			if (e instanceof CacheClosedException)
				return element;
			
			MFRuntimeException mr = new MFRuntimeException("Configuration implementation failure.");
			mr.setLinkedException(e);
			throw mr;
  	  }

    return element;
	}

	public IElement [] getConfigurations(String [] nameArr)
  {
		IElement [] elementArr = new IElement[nameArr.length];
		
		try
			{
			boolean needUpdate = false;
			// Any single miss makes the whole list be read again from the directory service.
			for (int ii=0; ii<nameArr.length; ii++)
				{
				elementArr[ii] = m_configCacheView.getElement(nameArr[ii]);
				if (elementArr[ii] == null)
					needUpdate = true;
				}

			if (needUpdate)
				{
	      // The result replaces the array, including entries already found in the cache.
	      elementArr = m_directory.getElements(m_containerIdentity.getCanonicalName(), nameArr);
			
				for (int ii=0; ii<elementArr.length; ii++)
					{
					setElement(elementArr[ii]);
					if (m_debugCache)
						logMessage(null, "Configuration ["+elementArr[ii].getIdentity().getName()+"] added to cache", 7);
					}
				}
			} 
		catch (VersionOutofSyncException e)
			{
			logMessage(null, e, 1);
			internalShutdown(8);
  	  }
		catch (CacheException e)
			{
			if (e instanceof CacheClosedException)
				return elementArr;
			
			MFRuntimeException mr = new MFRuntimeException("Configuration implementation failure.");
			mr.setLinkedException(e);
			throw mr;
  	  }

    return elementArr;
	}


  public IElement[] getConfigurations(String dir, Boolean getChildren)
  {
  	IElement[] elementArr = null;
  	
  	try
  	{
			// A directory already marked as of interest is served from the cache; otherwise it is
			// read whole from the directory service and cached.
			if (m_configCacheView.getInterestInDir(dir))
			{
				elementArr = m_configCacheView.getAllElements(dir);
				if (elementArr == null)
				{
					// something is wrong
					throw new MFRuntimeException(dir + " is invalid.");
				}
			}
			else
			{
				elementArr = m_directory.getAllElements(m_containerIdentity.getCanonicalName(), dir);
				setElements(elementArr);
				if (m_debugCache)
				{
					logMessage(null, "Configurations [" + dir + "] added to cache", 7);
				}
				// Marking interest after caching makes later calls and reconciliations include the
				// directory.
				m_configCache.setInterestInDir(dir);
			}
  	} 
  	catch (VersionOutofSyncException e)
  	{
  		logMessage(null, e, 1);
  		internalShutdown(8);
  	}
  	catch (CacheException e)
  	{
  		MFRuntimeException mr = new MFRuntimeException("Configuration implementation failure.");
			mr.setLinkedException(e);
			throw mr;
      	}
  
		return elementArr;
	}
	


  
	public IDirElement getRuntimeConfiguration(String name, String type)
	{
	// For example name "X" and type "metrics" give "/_MFRuntime/<canonical name>/X/metrics".
	String nameStr = DS_RUNTIME_ROOT+"/"+m_containerIdentity.getCanonicalName()+"/"+name+"/"+type;
	IElement runtimeConfig = null;
	try
  	{
		runtimeConfig = m_configCacheView.getElement(nameStr);
    // Callers always get a writable clone, never the cached element itself.
    if (runtimeConfig != null)
			runtimeConfig = runtimeConfig.createWritableClone();
    else
    	{
			// wait for the management connection when we are not on the management node
			if (m_managementNode != null && !m_managementNode.equals(m_connector.getLocalRoutingNodeName()))
				{
				// Polls every 250 ms for the connection when this container is not on the
				// management node.
				while (!m_connector.isConnected() && !m_isClosing)
					try
						{Thread.sleep(250);}
    			catch (InterruptedException ie)
						{}
				}
									
			// wait until the DS monitor is up
			while (m_dsMonitor == null && !m_isClosing)
				try
					{Thread.sleep(250);}
    		catch (InterruptedException ie)
					{}

			
			// not cached, so try and obtain from the DS
			while (!m_isClosing)
			  {
				// Reads only while the monitor reports access; a timeout retries and a directory
				// service error gives up.
				if (m_dsMonitor.isAccessible())
					{
      		try
    			  	{
							runtimeConfig = m_directory.getElementForUpdate(nameStr);
							break;
    				  }
	    			catch (InvokeTimeoutException ite)
    					{}
							catch (MFRuntimeException mre)
								{
								// a DS error arrives as an MFRuntimeException linking a DirectoryServiceException
								if (!(mre.getLinkedException() instanceof DirectoryServiceException)) 
									throw mre;
								
								// A directory service error ends the search and leads to a new
								// empty element below.
								break;
								}
	    			}
							
				// Waits in 250 ms steps for access to return before the next attempt.
				while (!m_dsMonitor.isAccessible() && !m_isClosing)
					try
						{Thread.sleep(250);}
    		  catch (InterruptedException ie)
						{
						}
					
				}

        // Not found anywhere: a fresh runtime element is created and not cached.
        if (runtimeConfig == null)
      		runtimeConfig = ElementFactory.createElement(nameStr, DS_RUNTIME_TYPE, DS_RUNTIME_TYPE_VERSION);
        else
					{
          // The directory service copy is cached before a writable clone is handed out.
          setElement(runtimeConfig); 
					if (m_debugCache)
						logMessage(null, "Configuration ["+runtimeConfig.getIdentity().getName()+"] added to cache", 7);
  				runtimeConfig = runtimeConfig.createWritableClone();
					}
    	}
  	}
	catch (VersionOutofSyncException e)
		{
		logMessage(null, e, 1);
    internalShutdown(8);
  	}
	catch (CacheException e)
		{
		// With the cache closed a fresh runtime element is returned.
		if (e instanceof CacheClosedException)
      return ElementFactory.createElement(nameStr, DS_RUNTIME_TYPE, DS_RUNTIME_TYPE_VERSION);
			
		MFRuntimeException mr = new MFRuntimeException("Configuration implementation failure.");
		mr.setLinkedException(e);
		throw mr;
  	  }
		
	return (IDirElement)runtimeConfig;
	}
	
	
	public IDirElement setRuntimeConfiguration(IDirElement runtimeConfig)
	{
    IDirElement returnConfig = null;

		try
			{
			// Sends the finished update to the directory service and builds the next version from
			// its reply; a read-only element yields null.
			returnConfig = runtimeConfig.getNextVersion(m_directory.setElement(runtimeConfig.doneUpdate()));
			}
		catch (ReadOnlyException roe) 
  		{
      return null;
  		}

		try
			{
			// The caller's element, after doneUpdate, is what goes into the cache.
			setElement(runtimeConfig);
			} 
		catch (VersionOutofSyncException e)
			{
			logMessage(null, e, 1);
      internalShutdown(8);
  	  }
		catch (CacheException e)
			{
			// With the cache closed, null is returned instead of the next version.
			if (e instanceof CacheClosedException)
				return null;
			
		  MFRuntimeException mr = new MFRuntimeException("Configuration implementation failure.");
		  mr.setLinkedException(e);
		  throw mr;
  	  }
		
    return returnConfig;
	}
	
	
	public void deleteRuntimeConfiguration(String name)
	{
		// Deletes the metrics and alerts elements under the component's runtime path.
		String nameStr = DS_RUNTIME_ROOT+"/"+m_containerIdentity.getCanonicalName()+"/"+name;
		deleteRuntimeElement(nameStr+"/metrics");
		deleteRuntimeElement(nameStr+"/alerts");
	}

	private void deleteRuntimeElement(String name)
	{
		try 
			{
			// only delete what is still in the memory cache
			if (m_configCache.getCacheView().getElement(name) != null)
				{

				// first update the cache so anything being shutdown doesnt have it set again
	   		try 
					{
	     		// The cache entry is removed first so components shutting down cannot pick it up
	     		// again.
	     		m_configCache.deleteElement(name);
	  			}
				catch (CacheException e)
					{
					logMessage(null, "Failed to remove runtime configuration from cache, trace follows...", e, 2);
					}
				
				
				// then delete it in the DS
				try 
			  	{	
					// The canonical name of the directory service component in this domain.
					String dir = m_container.getContainerIdentity().getDomainName()+"."+"DIRECTORY SERVICE"+":ID="+"DIRECTORY SERVICE";
					// A one-way delete; the second argument is passed as null.
					m_connector.invokeOneway(INTERNAL_COMMS_TYPE, dir, "deleteElement", new Object[] {name, null}, new String[] {String.class.getName(),
									IDeltaView.class.getName()}, 0);
					}
				catch (Exception ite)
					{
					logMessage(null, "Failed to remove runtime configuration from Directory Service, trace follows...", ite, 2);
					}
				}
			} 
		catch (Exception e)
			{
			logMessage(null, "Failed to get runtime configuration from cache, trace follows...", e, 2);
			}
	
		}


	public void globalComponentUniquenessCall(String component, String container)
	throws Exception
	{
  	try 
			{
      // Targets the component named both as container and component in this domain, passing this
      // container's canonical name and the container argument.
      m_connector.invokeOneway(
        INTERNAL_COMMS_TYPE, 
        new CanonicalName(m_containerIdentity.getDomainName(), component, component).getCanonicalName(), 
        "uniquenessCheck", new Object[] {m_containerIdentity.getCanonicalName(), container}, 
				new String[] {String.class.getName(),String.class.getName()}, 0);
			}
		catch (InvokeTimeoutException ite)
			{
			// this is normal
			}
	}


	public void setDebugCache(boolean debugCache)
	{
		m_debugCache = debugCache;
	}

  
	

	//-------------------------------------
  private void printUsage()
	//-------------------------------------
  {
    System.out.println();
    System.out.println("Starts a manageable container.");
    System.out.println();
    System.out.println("Usage: <java> <java_params> [-D"+CONFIG_PASSWORD_PROPERTY+"=<password>] com.bradetec.mf.Agent [<bootfile1> [<bootfile2>]]");
    System.out.println();
    System.out.println("  <bootfile1>  Container XML configuration file. If none is specified, all");
    System.out.println("               defaults will apply.");
    System.out.println("  <bootfile2>  Directory Service XML configuration file. Specified when the");
    System.out.println("               container is required to load the Directory Service.");
    System.out.println();
		System.out.println("  <password>   Password to decrypt disk based configuration information.");
    System.out.flush();
  }

  
  //-------------------------------------
  private void loadConnectorServer(IAttributeSet containerAttributes)
  throws Exception
	//-------------------------------------
  {
    
    // create connector server adapter
    m_connector = new ConnectorServer(this);
      
    // obtain the connection parameters
    IAttributeSet connectionAttrs
      = (IAttributeSet) containerAttributes.getAttribute("CONNECTION");

    // A non-empty management node requires the container name to carry a node part, otherwise the
    // process exits with code 8.
    String mgmtNode = (String) connectionAttrs.getAttribute("MANAGEMENT_NODE");
		if (mgmtNode != null && mgmtNode.length() > 0)
			{
    	m_connector.setManagementNode(mgmtNode);
			m_managementNode = mgmtNode;
			// validate the container name
			if (m_containerIdentity.getNodeName() == null || m_containerIdentity.getNodeName().length() == 0)
				{
    		logMessage("AGENT", "The container name format must be <container>@<nodeName> if the Management Node attribute is specified.", 1);
    		internalShutdown(8);  	
				}

			}

    // Configured in seconds and converted to milliseconds for the connector.
    Integer requestTimeout = (Integer) connectionAttrs
      .getAttribute("REQUEST_TIMEOUT");
    if (requestTimeout != null)
      m_connector.setRequestTimeout(requestTimeout.intValue() * 1000); //secs -> mSecs
    
    // Registered before connecting so incoming requests can be handled at once.
    m_connector.addRequestHandler(m_requestHandler);
    
    // connect the connector server adapter
    try
      {
			// A clone, so removing keys below leaves the configuration element untouched.
			Map connectionAttrsMap = (Map)connectionAttrs.getAttributes().clone();

      // it's owned and validated by the connector instance now
      connectionAttrsMap.remove("MANAGEMENT_NODE");
      connectionAttrsMap.remove("REQUEST_TIMEOUT");
      
			String url = (String)connectionAttrsMap.get("ConnectionURLs");
			// A missing URL list defaults to DEFAULT_CONNECTION_URLS.
			if (url == null)
				connectionAttrsMap.put("ConnectionURLs", DEFAULT_CONNECTION_URLS);

		  // Any connection failure is permanent for boot and exits with code 9.
		  m_connector.connect(connectionAttrsMap,0);

			// check that the container node name (if set) matches the node we just connected to
			validateConnectorNodeName(m_connector.getLocalRoutingNodeName());

      }
    catch (Exception e)
      {
      logMessage("AGENT", "Permanent communications failure, trace follows...", e, 1);
      internalShutdown(9);
      }
    
  }

	private void validateConnectorNodeName(String routingNode)
	{
		// validate the container name
		String containerRoutingNode = null;
		
		if (m_containerIdentity != null)
			containerRoutingNode = m_containerIdentity.getNodeName();
    
		// In normal mode a container node name that differs from the connected node ends the
		// process with code 8.
		if (m_createCacheComponentName == null && containerRoutingNode != null && containerRoutingNode.length() > 0 && routingNode != null && !routingNode.equals(containerRoutingNode))
    	{
    	logMessage(null, "The container node name ["+containerRoutingNode+"]"+
                                        " doesn't match the management broker node name ["+routingNode+"]", 1);
    	internalShutdown(8);  	
    	}

    // In cache-generation mode a container with a node name must connect to the management node,
    // otherwise the process exits with code 8.
    if (m_createCacheComponentName != null && containerRoutingNode != null && containerRoutingNode.length() > 0 && routingNode != null && !routingNode.equals(m_managementNode))
    	{
    	logMessage(null, "A management node broker must be used when generating cache. Modify the CONNECTION attribute in the XML boot file and retry.", 1);
    	internalShutdown(8);  	
    	}

	}
  
  //-------------------------------------
  private IDirElement loadDefaultContainerConfiguration()
  throws ConfigException
	//-------------------------------------
  {
    // Builds the container element used when no boot file is given, with a 30-minute ping interval
    // and default connection values.
    logMessage(null, "No configuration file(s) specified; using default configurations", 3);

    IDirElement container;
    container = ElementFactory.createElement(DEFAULT_CONTAINER_IDENTITY, 
        DS_CONTAINER_ELEMENT_TYPE, DS_CONTAINER_ELEMENT_TYPE_VERSION);
    
    IAttributeSet attrSet = container.getAttributes();
		attrSet.setIntegerAttribute("DIRECTORY_SERVICE_PING_INTERVAL", new Integer(30));
		attrSet.setStringAttribute("CLASSNAME", Agent.class.getName());
    attrSet.setStringAttribute("DOMAIN_NAME", DEFAULT_DOMAIN_NAME);
    attrSet.setStringAttribute("CONTAINER_NAME", DEFAULT_CONTAINER_NAME);
  	attrSet.setBooleanAttribute("HOSTS_DIRECTORY_SERVICE", Boolean.FALSE);
    attrSet.setBooleanAttribute("COMMAND_LINE", Boolean.TRUE);
    attrSet.setBooleanAttribute("LOG_TO_CONSOLE", Boolean.TRUE);
    attrSet.setBooleanAttribute("LOG_TO_FILE", Boolean.TRUE);
    attrSet.setLongAttribute("LOG_FILE_SIZE_THRESHOLD", Agent.DEFAULT_LOG_FILE_SIZE_THRESHOLD);
    // attributes
		attrSet.createAttributeSet("CACHE");

    IAttributeSet connectionSet = attrSet.createAttributeSet("CONNECTION"); 
    
    connectionSet.setStringAttribute("ConnectionURLs", DEFAULT_CONNECTION_URLS);
    connectionSet.setStringAttribute("DefaultUser", DEFAULT_USER);
    connectionSet.setStringAttribute("DefaultPassword", DEFAULT_PASSWORD);

    return container;
  }

  
  //-------------------------------------
  private IDirElement loadDefaultDirectoryServiceConfiguration()
  throws ConfigException
	//-------------------------------------
  {
    // The default directory service element takes the container's domain, so m_containerConfig
    // must already be set.
    IDirElement ds = ElementFactory.createElement(DS_IDENTITY, DS_ELEMENT_TYPE, DS_ELEMENT_TYPE_VERSION);
    
    IAttributeSet attrSet = ds.getAttributes();
    attrSet.setStringAttribute("DOMAIN_NAME", (String)m_containerConfig.getAttributes().getAttribute("DOMAIN_NAME"));
    attrSet.setStringAttribute("CLASSNAME", DSComponent.class.getName());
    // The directory service stores its data under the working directory.
    attrSet.setStringAttribute(HOST_DIRECTORY_ATTR, ".");
    // using default locking values
    attrSet.createAttributeSet(FILE_SYSTEM_STORAGE_ATTR);
    
    return ds;
  }

  
  //-------------------------------------
  private IDirElement importConfiguration(File xmlFile)
  throws Exception
	//-------------------------------------
  {
    FileInputStream input = new FileInputStream(xmlFile);
    byte[] data;
    try
      {
      // The whole file is read in one call sized by available().
      data = new byte[input.available()];
      input.read(data);
      }
    finally
      {
      input.close();
      }
    
		String password = System.getProperty(CONFIG_PASSWORD_PROPERTY);
    // The password property is decrypted first, and the result is used to decrypt the file.
    if (password != null) 
      data = PBE.decrypt(data, new String(PBE.decrypt(password.getBytes())));

		// The XML text becomes an element with no extra context.
		return ElementFactory.importFromXML(new String(data), null);
  }

	//-------------------------------------
  private void loadDirectoryService()
  throws Exception
	//-------------------------------------
  {
    // obtain the Directory Service configuration details
    String id = m_directoryServiceConfig.getIdentity().getName();
    
		// TRACE_MASK is read from the directory service element, defaulting to 0.
		IAttributeSet containerAttributes = m_directoryServiceConfig.getAttributes();
    Integer traceMask = (Integer) containerAttributes.getAttribute("TRACE_MASK");
		
    // load the Directory Service
    IDelegate dsDelegate = (IDelegate)loadComponent("DIRECTORY SERVICE",
                                          id,
                                          null,  // same classloader
                                          false,  // dont start it yet
                                          (traceMask == null) ? 0 : traceMask.intValue(),
																					true);
								
		// The component is registered as global and handed to ContainerDS before it starts, so
		// requests reach the local instance.
		m_connector.addGlobalComponentSupport("DIRECTORY SERVICE");
    DSComponent dsc = (DSComponent)dsDelegate.getManagedComponent();
    m_directory.setLocalDS(dsc);
    dsc.start();
  }
	

	// may have a chain of exception objects AND even though one may NOT have a timeout, may have an enclosed timeout
	private boolean containsTimeout(Throwable e)
	{
	// Walks the linked-exception chain through MFException and MFRuntimeException only; for
	// example an MFException linking an MFRuntimeException linking an InvokeTimeoutException
	// returns true, and the walk stops at the first link of any other type.
	while (e != null)
		{
		if (e instanceof InvokeTimeoutException)
			return true;
			
		if (e instanceof MFException)
			e = ((MFException)e).getLinkedException();
		else if (e instanceof MFRuntimeException)
			e = ((MFRuntimeException)e).getLinkedException();
		else 
			return false;
		}

	return false;
	}
	

	//-------------------------------------
	private Exception subscribeInDSToAllCacheEntities()
	//-------------------------------------
	{
	
	// Returns a failure instead of throwing so the monitor can treat it as lost access.
	if (m_configCacheView == null)
		return null;
	
	try
	{
	// The time is recorded before subscribing, so a failed attempt still resets the monitor's
	// 90-minute rule.
	m_lastTimeWeSubscribed = System.currentTimeMillis();
	IElementIdentity [] idArr = m_configCacheView.getAllIdentities();
	String [] interestDirArr = m_configCacheView.getAllInterestDirs();
	// Interest directories come first, then element names; with 2 directories and 3 elements the
	// names fill slots 2 to 4.
	String [] targetArr = new String[idArr.length + interestDirArr.length];
	for (int ii=0; ii<interestDirArr.length; ii++)
		targetArr[ii] = interestDirArr[ii];
	for (int ii=0; ii<idArr.length; ii++)
		targetArr[ii+interestDirArr.length] = idArr[ii].getName();
	
	// The directory service answers with its current backup version.
	long dsBackupVersion =  	m_directory.subscribe(m_containerIdentity.getCanonicalName(), targetArr);
	// the DSbackupVersion was changed while we were asleep, re-synchronize
	boolean resyncCache = (m_configCacheView != null && m_configCacheView.getDSBackupVersion() != null && m_configCacheView.getDSBackupVersion().longValue() != dsBackupVersion);
	if (resyncCache)
		reconcileCache(false);
		
	return null;
	}
	catch (Exception e) {
	// return the exception to the caller
	return e;
	}
	}

  
	//---------------------------------------
	private Exception checkDSAccessibility()
	//---------------------------------------
	{
	try
		{
		// Access counts only when the reply is exactly "PONG".
		String reply = m_directory.ping("PONG");
		if (reply == null || !reply.equals("PONG"))
			return new Exception("The DS is not accessible.");
			
		return null;
		}
	catch (Exception e)
		{
		// return the exception to the caller
		return e;
		}

	}

	//-------------------------------------
	private String expandClasspath(String origClasspath)
	throws Exception
	//-------------------------------------
	{
	if (origClasspath == null) 
		return null;
	
	StringBuffer sb = new StringBuffer();		

	StringTokenizer st = new StringTokenizer(origClasspath, CLASSPATH_DELIMITER);

	while(st.hasMoreTokens())
		{
	  // An entry that is only the prefix, or shorter, is kept as it is.
	  String token = st.nextToken();
  
  	// token is signalling DS jar file
  	if (token.length() > DS_CLASSPATH_PROTOCOL.length() && 
  	    token.substring(0,DS_CLASSPATH_PROTOCOL.length()).equalsIgnoreCase(DS_CLASSPATH_PROTOCOL))
			{
			// remove the protocol prefix
      String blobName = token.substring(DS_CLASSPATH_PROTOCOL.length());
		
			// Archive entries need a persistent cache, whose root directory holds the files.
			if (m_configCache.getCacheRootDirectory() == null)
				throw new MFException("Component classpath cannot include Directory Service based archives as configuration cache is not enabled.");
				
			File archiveFile = getArchiveFile(blobName);
			token = archiveFile.getPath();
  	  }

		if (sb.length() > 0)
    	sb.append(CLASSPATH_DELIMITER);
  		sb.append(token);
		}
		
	return sb.toString();
	}


	//-------------------------------------
	static public String expandClasspath(IDirectoryService ds, String origClasspath)
	throws Exception
	//-------------------------------------
	{
	if (origClasspath == null) 
		return null;
	
	StringBuffer sb = new StringBuffer();		

	StringTokenizer st = new StringTokenizer(origClasspath, CLASSPATH_DELIMITER);

	while(st.hasMoreTokens())
		{
	  String token = st.nextToken();
  
  	// token is signalling DS jar file
  	if (token.length() > DS_CLASSPATH_PROTOCOL.length() && 
  	    token.substring(0,DS_CLASSPATH_PROTOCOL.length()).equalsIgnoreCase(DS_CLASSPATH_PROTOCOL))
			{
			// remove the protocol prefix
      String blobName = token.substring(DS_CLASSPATH_PROTOCOL.length());
		
			File theJar = ds.blobToFile(DS_ARCHIVE_ROOT+"/"+blobName);
			// Other entries are kept unchanged and joined with the same delimiter.
			token = theJar.toURL().toString();
	  	}

		if (sb.length() > 0)
    	sb.append(CLASSPATH_DELIMITER);
  		sb.append(token);
		}

	return sb.toString();
	}


	
	private File getArchiveFile(String archive) 
	throws Exception
	{
	// the cached file name carries the archive version
	File archiveFile = null;
	// The archive name must contain a '.', before which the version is inserted.
	String archivePath = archive.replace('/',File.separatorChar);

	// Repeats until a file of the current archive version exists locally.
	while (archiveFile == null)
		{
		String blobName = DS_ARCHIVE_ROOT+"/"+archive;
		IElement blob = getConfiguration(blobName);
		
		long version = blob.getIdentity().getVersion();
		// For "lib/b.jar" at version 5 this gives "lib/b.5.jar" with the platform separator.
		String versionedArchivePath = archivePath.substring(0, archivePath.lastIndexOf('.')) + "." + version + archivePath.substring(archivePath.lastIndexOf('.'));
		
		// is our file local yet?	
		archiveFile = new File(m_configCache.getCacheRootDirectory(), versionedArchivePath);
	
		// An existing versioned file is reused without downloading.
		if (!archiveFile.exists())
			{
				
			// we must be equipped to add multiple subdirectories
			if (archivePath.lastIndexOf(File.separatorChar) != -1 )
				{
				// Missing parent directories are created under the cache root.
				File tmpDir = new File(m_configCache.getCacheRootDirectory(), archivePath.substring(0, archivePath.lastIndexOf(File.separatorChar)));
				if (!tmpDir.exists())
					tmpDir.mkdirs();
				}
		
			IBlob dsBlob = m_directory.getBlob(m_containerIdentity.getCanonicalName(), blobName);
			
			// the archive may have been updated meanwhile; dont store an archive of a different version, try again
			if (dsBlob.getElement().getIdentity().getVersion() != version)
				{
				archiveFile = null;
				continue;
				}
					
		
			// download the ds element
			InputStream jarInputStream = dsBlob.getBlobStream();
					
			// Copies the stream in 512-byte chunks until read returns -1.
			FileOutputStream os = new FileOutputStream(archiveFile);
			// download jar content
			byte [] buf = new byte[512];
			for (int count; (count = jarInputStream.read(buf)) != -1;)
				os.write(buf, 0, count);
        
			os.flush();
			os.close();
			jarInputStream.close();
					
			if (m_debugCache)
				logMessage(null, "Archive ["+archive+"] (version "+version+") added to cache", 7);
			
			}
		
		// An existing file that cannot be read fails the call.
		if (!archiveFile.canRead())
			throw new MFException("Cannot read archive: "+archiveFile.getPath());
		
		break;
		}
	
	return archiveFile;
	}
	

	void handleThrowable(Throwable e, String configId)
	{
		// Logs and always throws: runtime exceptions and errors as they are, anything else wrapped
		// in an Error.
		logMessage(null, "Failed to set in cache element: "+configId, e, 1);
		if (e instanceof RuntimeException)
			throw (RuntimeException)e;
		else if (e instanceof Error)
			throw (Error)e;
		else
			throw new Error(e.toString());


	}


  //----------------------------------------
  // this acts as a wrapper for both local and remote request handling
  //----------------------------------------
  private final class RequestHandler implements IRequestHandler 
  {
    //-------------------------------------
		public String getHandlerCommsType()
		//-------------------------------------
		{
		// Requests of the internal comms type are routed to this handler.
		return INTERNAL_COMMS_TYPE;
		}
    

    //-------------------------------------
    private Object internalInvoke(ICanonicalName ci,  
                                   String operation,
                                   Object [] args, String [] types,
																	 boolean checkExported)
    throws Exception
    //-------------------------------------
    {

	  	// The component part of the canonical name selects the delegate.
	  	IDelegate delegate = (IDelegate) m_delegates.get(ci.getComponentName());


			if (delegate == null)
	  		{
    		throw new MFException("Unknown component: "+ci.getComponentName());
	  		}

			
    	
			// when checking is required, only exported operations may be invoked
			if (checkExported)
				{

				// With checking on, a call to an operation not exported with these types fails,
				// listing the signature; for example types String and int give
				// "(java.lang.String,int)".
				if (!delegate.isOperationExported(operation, types))
	  			{
					// let's give the user some hints
					String sigStr = "(";
					for (int jj=0; jj<types.length; jj++)
						{
						sigStr+=types[jj];
						if (jj+1 < types.length)
							sigStr += ",";
						}
					sigStr += ")";
    	  	throw new MFException("(" +ci.getComponentName()+") Unknown operation: "+operation+sigStr);
					}
				
					
				} // end if (checkExported)
			
    	// The delegate performs the call itself.
    	return delegate.internalInvoke(operation, args, types);
    }
    
      
    //-------------------------------------
    public Object invoke(ICanonicalName ci,  
                                   String operation,
                                   Object [] args, String [] types,
																	 boolean checkExported)
    throws Exception
    //-------------------------------------
  	{
		Object obj = null;
		
		try
			{
    	// Exceptions pass through unchanged; other throwables become an Exception naming the
    	// target and operation.
    	obj = internalInvoke(ci, operation, args, types, checkExported);
			}
		catch (Exception e)
			{
			throw e;
			}
		catch (Throwable t)
			{
			String errMsg = "Invocation error in "+ci +"."+ operation +": "+t.toString();
			throw new Exception(errMsg);
			}
		
		
		
		return obj;
		}


    //-------------------------------------
    public Object invoke(ICanonicalName ci,  
                                   String operation,
                                   Object [] args, String [] types)
    throws Exception
    //-------------------------------------
  	{
    // Remote calls through this overload skip the export check.
    return internalInvoke(ci, operation, args, types, false);
		}


	
  } 



	//-------------------------------------
  public final class ElementChange
	implements IElementChange, Serializable
	//-------------------------------------
  {
    // +++ member variables
    IBasicElement   m_element;
		/**
		 * Not serialized: writeObject writes only the element, so a deserialized change has
		 * m_replacement false.
		 */
		boolean         m_replacement;
    //--- member variables

    public ElementChange()
    {
    }
    
    // +++ java.io.Serializable
    private void writeObject(ObjectOutputStream out)
    throws IOException
		{
      // Only the element is written.
      out.writeObject(m_element);
    }
    
    private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
		{
      m_element  = (IBasicElement) in.readObject();
    }
    //--- java.io.Serializable

  		ElementChange(IBasicElement element, boolean replacement)
  		{
  		this.m_element = element;
			this.m_replacement = replacement;
  		}

  		ElementChange(IBasicElement element)
  		{
  		this.m_element = element;
			this.m_replacement = false;
  		}

    //---------------------------------------
    // Basic element Element Access
    public IBasicElement getElement()
    //---------------------------------------
	  {
	  // The element as passed in, not a copy.
	  return m_element;
	  }

    //---------------------------------------
    // Element Change Access
		public short getChangeType()
    //---------------------------------------
	  {
	  // Precedence: a delta element gives 1, a deleted element 2, a replacement 3, otherwise 0.
	  // Non-delta elements must be IElement.
		// there is no easy way to distinguish between an add and a replace in the structure of a property
		// so single out replace 
		if (m_element instanceof IDeltaElement)
			return 1;
		else if (((IElement)m_element).isDeleted())
			return 2;
		else if (m_replacement)
			return 3;

		// a regular stand alone change or an add of a sub element
		return 0; 
	    }
	
  
  
  } 

}
