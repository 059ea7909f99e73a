/*
 * Keeps a stored history of notifications and metrics for configured component collections and
 * answers management queries over it. init reads the attributes, picks JDBC storage when a JDBC
 * attribute set exists and file system storage otherwise, and creates the notification manager and
 * forwarder. start sets the expiry, opens the store, builds one CollectionMonitor per referenced
 * collection, then schedules a task that subscribes once the container has booted. Configuration
 * changes go either to this component's own attribute handling or to the matching
 * CollectionMonitor. Queries resolve a collection to its component names through
 * m_collectionMonitors and read m_store, so they need start to have run.
 */
package com.bradetec.mf.framework.monitor;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.info.IManagementInfo;
import com.bradetec.mf.common.info.InfoFactory;
import com.bradetec.mf.common.metrics.IAggregateMetric;
import com.bradetec.mf.common.metrics.IHistoricalMetric;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.NotificationForwarder;
import com.bradetec.mf.framework.monitor.storage.IHistoryStorage;
import com.bradetec.mf.framework.monitor.storage.StorageException;
import com.bradetec.mf.framework.monitor.storage.fs.FSStorage;
import com.bradetec.mf.framework.monitor.storage.jdbc.JDBCStorage;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * CollectionsMonitor monitors component collections and keeps a history of their
 * notifications and metrics. A CollectionMonitor watches each component collection.
 */
public final class CollectionsMonitor extends AbstractFrameworkComponent
{
    private static boolean          DEBUG = false;
    /**
     * Name of this component's own configuration element, set in init; handleElementChange
     * compares each change's element name with it to tell this monitor's changes from those of a
     * watched collection.
     */
    private String                  m_configID;
    // canonical name of this component
    ICanonicalName                  m_componentName;
    /**
     * Chosen in init, opened in start with the expiry derived from m_historyDurationHours, closed
     * in stop and dropped in destroy; every history query and clearHistory reads from it.
     */
    IHistoryStorage                 m_store;
    /**
     * Created in init; setTraceMask switches its debug output on or off according to the
     * forwarded-notifications trace bit.
     */
    NotificationForwarder           m_notificationForwarder;
    /**
     * Receives every notification passed to handleNotification, supplies the set of notification
     * sources and performs the subscriptions, both from the boot task and after runtime collection
     * changes.
     */
    NotificationManager             m_notificationManager;
    /**
     * Monitor for each collection.
     */
    private HashMap                 m_collectionMonitors = new HashMap();

    // Defaults values for attributes
    private static final Integer    DEFAULT_HISTORY_DURATION_HOURS = new Integer ( 48 );
    /**
     * Both save flags default to true, and the threshold default is the same Boolean object as the
     * monitored default, so changing one default changes the other.
     */
    private static final Boolean    DEFAULT_SAVE_MONITORED_NOTIFICATIONS = new Boolean ( true );
    private static final Boolean    DEFAULT_SAVE_THRESHOLD_NOTIFICATIONS = 
                                            DEFAULT_SAVE_MONITORED_NOTIFICATIONS;

    // Component Attributes (defaults values)
    private Integer                 m_historyDurationHours = DEFAULT_HISTORY_DURATION_HOURS;
    /**
     * Package-visible so that other classes of this package can read the flag directly; it is
     * written only through setSaveMonitoredNotifications, from init, configuration updates or
     * deletions.
     */
    boolean                         m_saveMonitoredNotifications = DEFAULT_SAVE_MONITORED_NOTIFICATIONS.booleanValue(); 
    boolean                         m_saveThresholdNotifications = DEFAULT_SAVE_THRESHOLD_NOTIFICATIONS.booleanValue(); 

    //Component Attribute Names (+ nested storage attributes)
    public static final String      FS_HISTORY_STORAGE_ATTR = "FS_HISTORY_STORAGE";
        /**
         * Nested attribute inside the FS_HISTORY_STORAGE set; getFSStorage uses it as the root
         * directory, falling back to the working directory "." when it or the whole set is
         * missing.
         */
        public static final String  DIRECTORY_ATTR = "DIRECTORY";
    
    public static final String      JDBC_HISTORY_STORAGE_ATTR = "JDBC_HISTORY_STORAGE";
        /**
         * The JDBC_HISTORY_STORAGE set supplies these seven nested attributes; getJDBCStorage
         * reads each one as a String and passes it unchanged to JDBCStorage, so an absent
         * attribute arrives there as null.
         */
        public static final String  DRIVER_ATTR = "DRIVER";
        public static final String  URL_ATTR = "URL";
        public static final String  USER_ATTR = "USER";
        public static final String  PASSWORD_ATTR = "PASSWORD";
        public static final String  BLOB_SQL_TYPE_ATTR = "BLOB_SQL_TYPE";
        public static final String  TABLE_NOT_FOUND_ERROR_ATTR = "TABLE_NOT_FOUND_ERROR";
        public static final String	UNIQUE_CONSTRAINT_ERROR_ATTR = "UNIQUE_CONSTRAINT_ERROR";
        
    /**
     * Top-level attribute names read in init and matched again by name in the configuration change
     * handlers, so renaming one here changes which configuration key is honoured in both places.
     */
    public static final String      HISTORY_DURATION_HOURS_ATTR = "HISTORY_DURATION_HOURS";
    public static final String      SAVE_MONITORED_NOTIFICATIONS_ATTR = "SAVE_MONITORED_NOTIFICATIONS";
    public static final String      SAVE_THRESHOLD_NOTIFICATIONS_ATTR = "SAVE_THRESHOLD_NOTIFICATIONS";
    /**
     * Holds a reference list of collection elements; each reference's element name becomes a key
     * in m_collectionMonitors.
     */
    public static final String      COLLECTIONS_ATTR = "COLLECTIONS";

    // notification types
    public static final String      THRESHOLD_NOTIFICATION_TYPE
                                    = "Threshold";

    /**
     * A single fully qualified type built from category text, subcategory text and
     * THRESHOLD_NOTIFICATION_TYPE joined with dots; getThresholdNotificationHistory queries the
     * store with exactly this one type.
     */
    public static final String[]    THRESHOLD_NOTIFICATION_TYPES =
        {
            INotification.CATEGORY_TEXT[0]
            + '.'
            + INotification.SUBCATEGORY_TEXT[2]
            + '.'
            + THRESHOLD_NOTIFICATION_TYPE
        };
    /**
     * One slot, filled in init with this component's canonical name, so threshold history lookups
     * only match notifications that this component itself emitted.
     */
    private final String[]          m_thresholdNotificationSources = new String[1];

    // Trace mask values specific to this monitor
    private static final String     MONITOR_TRACE_MASK_VALUES =
                                        "16=received notifications,32=forwarded notifications,64=storage failure details,128=metric poll timeouts,256=metric enabling";

    /**
     * Bit values of the trace mask, matching the numbers listed in MONITOR_TRACE_MASK_VALUES; each
     * is tested with a bitwise AND against m_traceMask, so several can be enabled together, for
     * example 16 + 64 = 80 traces received notifications and storage failure details.
     */
    public static final int TRACE_RECEIVED_NOTIFICATIONS =	16;
    public static final int TRACE_FORWARDED_NOTIFICATIONS = 32;
    public static final int TRACE_STORAGE_FAILURES =        64;
    public static final int TRACE_METRIC_POLL_TIMEOUTS =	128;	
	public static final int TRACE_METRIC_ENABLING =			256;
    
    /**
     * Zero-length arrays used only as type arguments to toArray, so the result has the right
     * runtime element type for the casts that follow, and an empty list yields an empty array
     * rather than null.
     */
    private static final String[]               EMPTY_STRING_ARRAY = new String[0];
    private static final INotification[]        EMPTY_NOTIFICATION_ARRAY = new INotification[0];
    private static final IMetric[]              EMPTY_METRIC_ARRAY = new IMetric[0];
    private static final IHistoricalMetric[]    EMPTY_HISTORICAL_METRIC_ARRAY = new IHistoricalMetric[0];
    private static final IAggregateMetric[]     EMPTY_AGGREGATE_METRIC_ARRAY = new IAggregateMetric[0];
    private static final Reference[]            EMPTY_REFERENCE_ARRAY = new Reference[0];

    /**
     * Management info for this component
     */
    private static final IManagementInfo[]   MANAGEMENT_INFO = new IManagementInfo[9];

    /**
     * Fills MANAGEMENT_INFO in order with three attribute entries, five operation entries and one
     * notification entry, exactly the nine slots the array was sized for; i counts the slot to
     * write next.
     */
    static
    {
        // local variable for initialization
        int i = 0;
        // Shared by every lookup below; when a getMethod call throws, the exception is swallowed
        // and method keeps the value it held before that call.
        Method method = null;

		MANAGEMENT_INFO[i++] = 
			InfoFactory.createAttributeInfo( "HistoryDurationHours",
											 Integer.class.getName(),
											 "Duration (hours) for which historical monitoring data will be held.",
											 true, 
											 true );
		MANAGEMENT_INFO[i++] = 
			InfoFactory.createAttributeInfo( "SaveMonitoredNotifications",
											 Boolean.class.getName(),
											 "Flag indicating if a history of monitored notifications should be"
                                                + " maintained.",
											 true, 
											 true );
		MANAGEMENT_INFO[i++] = 
			InfoFactory.createAttributeInfo( "SaveThresholdNotifications",
											 Boolean.class.getName(),
											 "Flag indicating if a history of threshold notifications should be"
												+ " maintained.",
											 true, 
											 true );

        try
        {
            // The reflective signatures must match the public methods exactly, including boxed
            // Long and Short parameter types, for getMethod to find them.
            method = CollectionsMonitor.class.getMethod( "clearHistory" );
        }
        catch (Exception ex)
        {
        }

        MANAGEMENT_INFO[i++] = InfoFactory.createOperationInfo(
            "Clears all notification/metric history maintained by this monitor.", method);

        try
        {
            method = CollectionsMonitor.class.getMethod( "getThresholdNotificationHistory",
                                                                 new Class[] { Long.class, Long.class });
        }

        catch (Exception ex)
        {
        }

        MANAGEMENT_INFO[i++] = InfoFactory
                .createOperationInfo(
                        "Gets recorded notifications for the given collection and notification types, between the given dates. Notifications are returned in date order with most recent first.",
                        method);

        try
        {
            method = CollectionsMonitor.class.getMethod( "getNotificationHistory",
                                                                 new Class[] { 
                                                                     String.class,      // collectionReference,
                                                                     String[].class,    // notificationTypes, 
                                                                     Long.class,        // startTime, 
                                                                     Long.class         // endTime
                                                                 });
        }

        catch (Exception ex)
        {
        }

        MANAGEMENT_INFO[i++] = InfoFactory
                .createOperationInfo(
                        "Gets recorded notifications for the given collection and notification types, between the given dates. Notifications are returned in date order with most recent first.",
                        method);

        try
        {
            method = CollectionsMonitor.class.getMethod( "getAggregatedMetrics",
                                                                 new Class[] { 
                                                                     String.class,              // collectionReference
                                                                     IMetricIdentity[].class,   // metricIdentities
                                                                     Short.class,               // aggregation
                                                                     Long.class,                // currencyTimestamp
                                                                     Long.class                 // window 
                                                                 });
        }

        catch (Exception ex)
        {
        }

        MANAGEMENT_INFO[i++] = InfoFactory
                .createOperationInfo(
                        "Gets aggregated metrics for a collection, based from recorded metrics of the given time " +
                        "window.",
                        method);
    
        try
        {
            method = CollectionsMonitor.class.getMethod( "getMetricHistory",
                                                                 new Class[] { 
                                                                     String.class,              // collectionReference
                                                                     IMetricIdentity[].class,   // metricIdentities
                                                                     Long.class,                // startTime
                                                                     Long.class                 // endTime
                                                                 });
        }

        catch (Exception ex)
        {
        }
        
        MANAGEMENT_INFO[i++] = InfoFactory
            .createOperationInfo(
                    "Gets recorded metrics for the given collection and metrics, between the given dates. Metrics are returned in date order with most recent first.",
                    method );

        // Describes the threshold notification that THRESHOLD_NOTIFICATION_TYPES and
        // getThresholdNotificationHistory are built around.
        MANAGEMENT_INFO[i++] = InfoFactory.createNotificationInfo(
            (short) 0, 
            INotification.SUBCATEGORY_TEXT[2], 
            THRESHOLD_NOTIFICATION_TYPE,
            "Sent when a notification monitoring threshold has been broken." );
    }

    /**
     * Returns the shared static array itself, so every instance reports the same descriptions.
     */
    public IManagementInfo[] getManagementInfo()
    {
        return MANAGEMENT_INFO;
    }

    public void init( IComponentContext context )
    {
        // the configuration element name identifies this monitor's own element changes
        IElement config = context.getConfiguration( true );
        // Attributes are read and applied before super.init, so the setters see validated values
        // even though the context fields are not used yet.
        m_configID = config.getIdentity().getName();

        IAttributeSet attrSet = config.getAttributes();
        
        
        // set history duration
        Integer historyDuration = (Integer)attrSet.getAttribute( HISTORY_DURATION_HOURS_ATTR );
        // a missing attribute leaves the default value in place
        if (historyDuration != null)
            setHistoryDurationHours( historyDuration );
        
        // save monitored notifications
        Boolean saveMonitoredNotifications = (Boolean)attrSet.getAttribute( SAVE_MONITORED_NOTIFICATIONS_ATTR );
        // The Boolean is unboxed inside the setter, so only a present attribute reaches it; an
        // absent one keeps the true default.
        if (saveMonitoredNotifications != null)
            this.setSaveMonitoredNotifications( saveMonitoredNotifications );
        
        // save threshold notifications
        Boolean saveThresholdNotifications = (Boolean)attrSet.getAttribute( SAVE_THRESHOLD_NOTIFICATIONS_ATTR );
        if (saveThresholdNotifications != null)
            this.setSaveThresholdNotifications( saveThresholdNotifications );
        

        // Everything below relies on m_context and m_frameworkContext, which this code reads only
        // after this call.
        super.init( context );

        // threshold notifications are sourced from this component
        m_componentName = m_context.getComponentName();
        // Must be set before any call to getThresholdNotificationHistory, which passes this array
        // to the store as the only accepted source.
        m_thresholdNotificationSources[0] = m_componentName.getCanonicalName();

        IAttributeSet jdbcStorageAttrs = (IAttributeSet)attrSet.getAttribute( JDBC_HISTORY_STORAGE_ATTR );
        // A JDBC attribute set takes priority: when both storage sets are configured, the file
        // system set is never read.
        if (jdbcStorageAttrs == null)
        {
            // file system storage is used when no JDBC storage is configured
            IAttributeSet fsStorageAttrs = (IAttributeSet)attrSet.getAttribute( FS_HISTORY_STORAGE_ATTR );
            m_store = this.getFSStorage( fsStorageAttrs );
        }
        else
        {
            m_store = this.getJDBCStorage( jdbcStorageAttrs );
        }

        // set up monitor and forwarder, but do not subscribe for notifications until started
        m_notificationForwarder = new NotificationForwarder( m_frameworkContext );
        m_notificationManager = new NotificationManager( m_frameworkContext );
        
        setTraceMask(super.getTraceMask()); // applies the trace mask to the notification forwarder
    }
    
    private IHistoryStorage getFSStorage( IAttributeSet fsStorageAttrs )
    {
        // Default root is the process working directory, used when no FS set or no DIRECTORY
        // attribute is given.
        String root = ".";

        if (fsStorageAttrs != null)
        {
            String directory = (String)fsStorageAttrs.getAttribute( DIRECTORY_ATTR );
            if (directory != null)
                root = directory;
        }

        // The history dir is named after the domain and container names, below the root
        File historyDir = new File( root + File.separatorChar
            + m_componentName.getDomainName() + '.' + m_componentName.getContainerName() );
        // An existing directory is reused as is; otherwise mkdirs creates it with any missing
        // parents, and a failure logs the path and aborts init with a StorageException.
        if (!historyDir.exists()
            && !historyDir.mkdirs() )
        {
            m_context.logMessage( "Failed to create dir: " + historyDir, 1 );
            throw new StorageException( "Storage initialization failure" );
        }

        String historyDirectory = null;
        try
        {
            historyDirectory = historyDir.getCanonicalPath();
        }
        catch (IOException ex)
        {
            // canonical path unavailable, directory is left null
        }
        // Each component gets its own storage keyed by its component name inside the
        // domain.container directory, for example root "/data" with domain D and container C gives
        // "/data/D.C".
        return new FSStorage( historyDirectory, m_componentName.getComponentName(), m_context );

    }

    /**
     * Only called when the JDBC attribute set exists, so jdbcStorageAttrs is never null here; its
     * nested values may be.
     */
    private IHistoryStorage getJDBCStorage( IAttributeSet jdbcStorageAttrs )
    {
        // Java DataBase Connectivity (JDBC) storage options
        String driver = (String)jdbcStorageAttrs.getAttribute( DRIVER_ATTR );
        String url = (String)jdbcStorageAttrs.getAttribute( URL_ATTR );
        String user = (String)jdbcStorageAttrs.getAttribute( USER_ATTR );
        String password = (String)jdbcStorageAttrs.getAttribute( PASSWORD_ATTR );
        String sqlType = (String)jdbcStorageAttrs.getAttribute( BLOB_SQL_TYPE_ATTR );
        String tableNotFoundErrorStr = (String)jdbcStorageAttrs.getAttribute( TABLE_NOT_FOUND_ERROR_ATTR );
        String constraintViolationErrorStr = (String)jdbcStorageAttrs.getAttribute( UNIQUE_CONSTRAINT_ERROR_ATTR );

        return new JDBCStorage( driver, url, user, password, sqlType, tableNotFoundErrorStr, constraintViolationErrorStr,
            m_componentName.getComponentName(), m_context );
    }

    /**
     * Synchronized with stop and handleElementChange so lifecycle steps and configuration updates
     * do not interleave; when m_state is already 3 the call returns without touching the store.
     */
    public synchronized void start()
    {
        if (m_state == 3)
            return;

        // open the store before subscribing for notifications
        try
        {
            // Expiry is given to the store in milliseconds; the default 48 hours becomes 48 * 60 *
            // 60 * 1000 = 172,800,000 ms. This is the only place the duration reaches the store,
            // so a changed duration takes effect at the next start.
            m_store.setExpireAfter( m_historyDurationHours.longValue() * 60 * 60 * 1000 );
            m_store.open();
        }
        catch (StorageException ex)
        {
            // With the storage-failure trace bit set the exception and its trace are logged;
            // otherwise only a short message is written.
            if ((m_traceMask & TRACE_STORAGE_FAILURES) > 0)
                m_context.logMessage( "Failed to open store, trace follows...", ex, 7 );
            else
                m_context.logMessage( "Failed to open store", 1 );

            // Leaves start before any collection is monitored, the subscription task is scheduled
            // or super.start runs.
            throw new StorageException( "Storage initialization failure" );
        }

        // start monitoring the configured collections
        updateMonitoredCollections();

        // schedule task to wait for container boot and subscribe

        Runnable runnable = new Runnable()
        {

            // Runs on the framework scheduler, so start itself never blocks while the container is
            // still booting.
            public void run()
            {
                waitForContainerBoot();

                // no subscription if the container is shutting down
                if (m_container.isClosing())
                    return;

                // This path passes null, whereas updateMonitoredCollections passes an explicit
                // list of sources when it resubscribes at run time.
                m_notificationManager.subscribe( null );
            }
        };

        // Scheduled for the current time, so the task runs as soon as the scheduler picks it up.
        m_frameworkContext.scheduleTask( runnable, new Date( System.currentTimeMillis() ) );

        // The state is updated only after collections are registered, so
        // updateMonitoredCollections, called above, takes the path that leaves subscribing to the
        // boot task.
        super.start();
    }

    public synchronized void stop()
    {
        // When m_state is 1 the call returns immediately, so repeated stops do not clean up or
        // close the store twice.
        if (m_state == 1)
            return;
            
        // unsubscribe while the notification manager still knows the sources
        m_notificationManager.cleanup();

        // stop watching collection configurations
        Object[] keys = m_collectionMonitors.keySet().toArray();
        // Keys were copied into an array first because removeCollectionMonitor removes entries
        // from the map; iterating the live key set while removing would throw
        // ConcurrentModificationException.
        for (int i = 0; i < keys.length; i++)
        {
            removeCollectionMonitor( (String)keys[i] );
        }

        m_collectionMonitors.clear();

        // The store is closed only after notifications are unsubscribed and monitors cleaned up,
        // so nothing is still being recorded when it closes.
        m_store.close();    // close store before stopping

        super.stop();
    }

    /**
     * Drops the manager and store references; after this, any call that uses them fails with a
     * NullPointerException.
     */
    public void destroy()
    {
        m_notificationManager = null;
        m_store = null;
        
        super.destroy();
    }

    public synchronized void handleElementChange( IElementChange change )
    {
        // Changes are routed by element name: this monitor's own element, a collection key of
        // m_collectionMonitors, or neither.
        String changeElementReference = change.getElement().getIdentity().getName();
        if (changeElementReference.equals( m_configID ))
        {
            handleCollectionsMonitorElementChange( change );
        }
        else
        {
            CollectionMonitor collectionMonitor = (CollectionMonitor)m_collectionMonitors.get( changeElementReference );
            // A collection no longer monitored still has its changes delivered; they are ignored.
            if (collectionMonitor != null)
                collectionMonitor.handleElementChange( change );
        }
    }

    /**
     * Returns concatenated comma delimited list of self-explanatory values associated with the component's
     * available trace types.
     * 
     * @return String
     */
    public String getTraceMaskValues()
    {
        // Appends this monitor's entries after the inherited list, for example the base values
        // followed by ",16=received notifications,32=forwarded notifications,...".
        return super.getTraceMaskValues() + "," + MONITOR_TRACE_MASK_VALUES;
    }

    public void setTraceMask( Integer traceMask )
    {
        // The parent stores the mask in m_traceMask, which the checks below and elsewhere read.
        super.setTraceMask( traceMask );
        // The forwarder may not exist yet when the mask is set before init has created it; init
        // calls this method again at its end so the setting still reaches the forwarder.
        if (m_notificationForwarder != null)
        {           	
            m_notificationForwarder.setDebug( (m_traceMask & TRACE_FORWARDED_NOTIFICATIONS) > 0 );
        }
    }

    /**
     * Clears all stored notification/metric history information from the monitor's storage.
     */
    public void clearHistory()
    {
        // Removes history for every collection at once; there is no per-collection clear.
        m_store.clear();
    }

    /**
     * Return the threshold notifications that occurred over the given time interval (most recent first).
     * 
     * @param startTime Long
     * @param endTime Long
     * @return Notification[]
     */
    public INotification[] getThresholdNotificationHistory( Long startTime, Long endTime )
    {
        // Fixed type and source arrays mean only notifications of the threshold type emitted by
        // this component are returned; the order is whatever the store's iterator yields.
        Iterator iter = m_store.getNotifications( THRESHOLD_NOTIFICATION_TYPES,
            m_thresholdNotificationSources, startTime, endTime );

        ArrayList resultList = new ArrayList();
        while (iter.hasNext())
        {
            resultList.add( iter.next() );
        }

        // An empty iterator yields a zero-length array, never null.
        return (INotification[])resultList.toArray( EMPTY_NOTIFICATION_ARRAY );
    }

    /**
     * Return the notifications that occurred over the given time interval (most recent first).
     * 
     * @param collection String
     * @param types String[]
     * @param startTime Long
     * @param endTime Long
     * @return Notification[]
     */
    public INotification[] getNotificationHistory( String collection, String[] types, Long startTime, Long endTime )
    {
        // An unknown collection throws IllegalArgumentException from getComponentNames before the
        // store is queried; a null types array is passed to the store unchanged.
        Iterator iter = m_store.getNotifications( types, getComponentNames( collection ), 
            startTime, endTime );

        ArrayList resultList = new ArrayList();
        while (iter.hasNext())
        {
            resultList.add( iter.next() );
        }

        return (INotification[])resultList.toArray( EMPTY_NOTIFICATION_ARRAY );
    }

    /**
     * Return the aggregated metrics over the given time interval for the given metric identities.
     * 
     * @param collection String
     * @param identities IMetricIdentity[]
     * @param aggregation Short
     * @param currencyTimestamp Long
     * @param window Long
     * @return IMetricsData
     */
    public IMetricsData getAggregatedMetrics( String collection, IMetricIdentity[] identities,
        Short aggregation, Long currencyTimestamp, Long window )
    {
        // Also throws IllegalArgumentException for an unknown collection, before any time
        // arithmetic runs.
        getComponentNames( collection );
        long startTime = currencyTimestamp.longValue();
        // Both bounds come from the currency timestamp and the window, for example currency 10,000
        // with window 3,000 gives startTime 10,000 and endTime 7,000.
        long endTime = startTime - window.longValue();

        // retrieve the metrics from history store (order doesn't matter)
        Iterator iter = m_store.getMetrics( identities, getComponentNames( collection ), startTime, endTime );
        ArrayList histResultList = new ArrayList();
        while (iter.hasNext())
        {
            histResultList.add( iter.next() );
        }
        // All matching history is loaded once and then scanned again for each requested identity.
        IHistoricalMetric[] histMetrics = (IHistoricalMetric[])histResultList
                .toArray( EMPTY_HISTORICAL_METRIC_ARRAY );

        // As the result list is used to build an array, use temporary lists
        ArrayList resultList = new ArrayList();
        HashMap currMetricMap = new HashMap();
        // Records which components have already contributed to the current identity; its contents
        // also become the component list of the resulting aggregate metric.
        HashSet currComponentSet = new HashSet();
        // for current identity, and short cut for storing statistics
        for (int i = 0; i < identities.length; i++)
        {
            currMetricMap.clear();
            currComponentSet.clear();

            // clear the statistics for this identity
            long value;
            // Codes 2 and 3 start at the opposite extreme so the first value always replaces the
            // start value; sum, average and any other code start at 0.
            switch (aggregation.shortValue())
            {
            case 2: // maximum
                value = Long.MIN_VALUE;
                break;
            case 3: // minimum
                value = Long.MAX_VALUE;
                break;
            default:
                value = 0;
            }
            long currencyTime = 0;
            int currCount = 0;
            IMetricIdentity currIdentity = null;

            // see if these metrics satisfies current identity
            for (int j = 0; j < histMetrics.length; j++)
            {
                // Each stored metric is compared with the requested identity by equals, so a
                // metric is only counted against identities equal to its own.
                IMetricIdentity identity = histMetrics[j].getMetricIdentity();

                // have we seen this identity yet?
                if (identity.equals( identities[i] ))
                {

                    // only the first recorded metric for each component is taken into account
                    String component = histMetrics[j].getSource();
                    // The first metric for a component in the store's iteration order wins; later
                    // ones from the same component are skipped. With A at 10 then A at 30, only 10
                    // is used.
                    if (!currComponentSet.contains( component ))
                    {
                        currComponentSet.add( component );
                        currIdentity = identity;

                        // process statistic per component
                        switch (aggregation.shortValue())
                        {
                        case 0: // sum
                        case 1: // average
                            {
                                // Average shares the sum branch and is divided by the component
                                // count after the loop; any other aggregation code leaves value
                                // unchanged at 0.
                                value += histMetrics[j].getValue();
                                break;
                            }
                        case 2: // maximum
                            {
                                long nextValue = histMetrics[j].getValue();
                                if (value < nextValue)
                                    value = nextValue;
                                break;
                            }
                        case 3: // minimum
                            {
                                long nextValue = histMetrics[j].getValue();
                                if (value > nextValue)
                                    value = nextValue;
                                break;
                            }
                        }

                        // running average of the currency timestamps
                        double weightedTime = (double)currencyTime * currCount
                                + histMetrics[j].getCurrencyTimestamp();
                        currCount++;
                        currencyTime = Math.round( weightedTime / currCount );
                    }
                }
            }

            // make them up with the desired aggregation
            if (currCount != 0)
            {
                // average the summed value
                if (aggregation.shortValue() == 1)
                    value = Math.round( (double)value/currCount );

                // Only identities with at least one matching metric produce an entry, so the
                // result can hold fewer metrics than identities were requested. Example: A = 10, B
                // = 20 with average gives round(30 / 2) = 15, with maximum gives 20.
                IMetric metric = MetricsFactory.createMetric( currIdentity, value, currencyTime );
                // The aggregate carries the names of the components that contributed, one per
                // component even if the store held several of its metrics.
                IAggregateMetric aggMetric = MetricsFactory.createMetric( (String[]) currComponentSet
                        .toArray( EMPTY_STRING_ARRAY ), metric );

                resultList.add( aggMetric );
            }
        }
        IAggregateMetric[] aggMetrics = (IAggregateMetric[])resultList
                .toArray( EMPTY_AGGREGATE_METRIC_ARRAY );

        return MetricsFactory.createMetricsData( aggMetrics, 0 );
    }

    /**
     * Return the metrics over the given time interval.
     * 
     * @param collection String
     * @param identities IMetricIdentity[]
     * @param startTime Long
     * @param endTime Long
     * @return IMetricsData
     */
    public IMetricsData getMetricHistory( String collection, IMetricIdentity[] identities, Long startTime,
        Long endTime )
    {
        // Returns the raw stored metrics without aggregation; an unknown collection throws
        // IllegalArgumentException as in the other queries.
        Iterator iter = m_store.getMetrics( identities, getComponentNames( collection ), startTime, 
            endTime );

        ArrayList resultList = new ArrayList();
        while (iter.hasNext())
        {
            resultList.add( iter.next() );
        }

        IHistoricalMetric[] metrics = (IHistoricalMetric[])resultList
                .toArray( EMPTY_HISTORICAL_METRIC_ARRAY );

        return MetricsFactory.createMetricsData( metrics, 0 );
    }

    // Attribute accessors and mutators

    public Integer getHistoryDurationHours()
    {
        return m_historyDurationHours;
    }

    /**
     * Zero is accepted; a negative value is rejected before the field changes, and a null argument
     * throws NullPointerException from intValue. The store only receives the new value at the next
     * start.
     */
    public synchronized void setHistoryDurationHours(Integer aHistoryDuration)
    {
        if (aHistoryDuration.intValue() < 0)
            throw new IllegalArgumentException("History duration (hours) must be >= 0");

        m_historyDurationHours = aHistoryDuration;
    }

    public Boolean getSaveMonitoredNotifications()
    {
        // Returns a new Boolean on each call, built from the primitive field.
        return new Boolean( m_saveMonitoredNotifications );
    }

    public synchronized void setSaveMonitoredNotifications(Boolean aSaveNotifications)
    {
        // A null argument throws NullPointerException while unboxing, so the flag keeps its old
        // value.
        m_saveMonitoredNotifications = aSaveNotifications.booleanValue();
    }

    public Boolean getSaveThresholdNotifications()
    {
        return new Boolean( m_saveThresholdNotifications );
    }

    public synchronized void setSaveThresholdNotifications(Boolean aSaveNotifications)
    {
        m_saveThresholdNotifications = aSaveNotifications.booleanValue();
    }

    // callback for notifications
    public void handleNotification( INotification notification )
    {
        // Traces type and source before handing off, so the log shows each notification even when
        // the manager later discards it.
        if ((m_traceMask & TRACE_RECEIVED_NOTIFICATIONS) > 0)
            m_context.logMessage( "Notification [" + notification.getType() + "] received from "
                    + notification.getSourceIdentity().getCanonicalName(), 7 );

        // pass the notification on to the notification manager
        m_notificationManager.handleNotification( notification );
    }

    /**
     * Waits until the container has booted or is closing.
     */
    void waitForContainerBoot()
    {
        // Waiting requires holding the container's monitor; the wait releases it until something
        // notifies on the container object.
        synchronized (m_container)
        {
            try
            {
                // The loop re-checks both conditions after every wake-up, so a spurious wake-up or
                // a notify for another reason just waits again; it ends when the container has
                // booted or is closing.
                while (!m_container.isBooted() && !m_container.isClosing())
                {
                    m_container.wait();
                }
            }
            catch (InterruptedException e)
            { // an interruption simply ends the wait
            }
        }
    }

    //--- private methods ---//

    /**
     * Updates the list of collections being monitored.
     */
    private void updateMonitoredCollections()
    {
        // the COLLECTIONS_ATTR attribute is a reference list
        IAttributeSet collectionAttributes = m_context.getConfiguration( true ).getAttributes();
        // Reads the current configuration, so at start and after a COLLECTIONS change it sees the
        // latest list.
        IAttributeList collectionList = (IAttributeList)collectionAttributes.getAttribute( COLLECTIONS_ATTR );
        Reference[] newCollections = (Reference[])collectionList.getItems().toArray( EMPTY_REFERENCE_ARRAY );

        // Keys of m_collectionMonitors are collection element names, the same strings compared
        // against each reference's element name below.
        String[] oldCollections = (String[])m_collectionMonitors.keySet().toArray( EMPTY_STRING_ARRAY );

        // compute collections to stop monitoring
        ArrayList lMonitorsToRemove = new ArrayList();
        // Compares both lists pairwise. Example: monitored {A, B} and configured {B, C} gives A to
        // remove and C to add, while B's monitor is kept as is.
        for (int i = 0; i < oldCollections.length; i++)
        {
            boolean found = false;
            for (int j = 0; j < newCollections.length; j++)
            {
                if (newCollections[j].getElementName().equals( oldCollections[i] ))
                {
                    // not to be removed from monitoring
                    found = true;
                    break;
                }
            }
            if (!found)
                lMonitorsToRemove.add( oldCollections[i] );
        }
        
        // compute new collections to monitor
        ArrayList lMonitorsToAdd = new ArrayList();
        // A name listed twice in the configuration is added twice to lMonitorsToAdd, and the
        // second put replaces the first monitor in the map.
        for (int i = 0; i < newCollections.length; i++)
        {
            boolean found = false;
            for (int j = 0; j < oldCollections.length; j++)
            {
                if (newCollections[i].getElementName().equals( oldCollections[j] ))
                {
                    // not to be added to monitoring
                    found = true;
                    break;
                }
            }
            if (!found)
                lMonitorsToAdd.add( newCollections[i].getElementName() );
        }

        // Sources watched before the change, so that dropped ones are unsubscribed
        HashSet sources = new HashSet( Arrays.asList( m_notificationManager.getAllNotificationSources() ) );

        // Remove monitors before adding new ones

        for (int i = lMonitorsToRemove.size() - 1; i >= 0; i--)
        {
            removeCollectionMonitor( (String)lMonitorsToRemove.get( i ) );
        }

        // Start observing each collection

        for (int i = lMonitorsToAdd.size() - 1; i >= 0; i--)
        {
            addCollectionMonitor( (String)lMonitorsToAdd.get( i ) );
        }

        // At start the boot task subscribes; a change at run time subscribes here
        if (m_state == 3)
        {
            // The union of sources from before and after the change is passed, so both removed and
            // newly added sources reach the notification manager.
            sources.addAll( Arrays.asList( m_notificationManager.getAllNotificationSources() ) );
            m_notificationManager.subscribe( (String[])sources.toArray( EMPTY_STRING_ARRAY ) );
        }
    }

    /**
     * Watch configuration changes specific to this monitor
     * 
     * @param change IElementChange
     */
    private void handleCollectionsMonitorElementChange( IElementChange change )
    {
        // Only updates are acted on. Every other change type for this element is ignored.
        if (change.getChangeType() == IElementChange.ELEMENT_UPDATED)
        {
            // An ELEMENT_UPDATED change carries a delta element, which is what makes this cast
            // valid.
            IDeltaElement delement = (IDeltaElement)change.getElement();
            IDeltaAttributeSet deltaAttrs = delement.getDeltaAttributes();
    
            // Carry out runtime updates for changes element's attributes
    
            updateRuntimeWithChangedConfig( deltaAttrs.getModifiedAttributesNames(), deltaAttrs );
            // Modified, then new, then deleted names are processed, so within one change a
            // deletion is applied last and resets its attribute to the default.
            updateRuntimeWithChangedConfig( deltaAttrs.getNewAttributesNames(), deltaAttrs );
            updateRuntimeWithDeletedConfig( deltaAttrs.getDeletedAttributesNames() );
        }
    }

    /**
     * Helper deltaConfig method to do the runtime thing for updated attributes
     * 
     * @param names String[]
     * @param deltaAttrs IDeltaAttributeSet
     */
    private void updateRuntimeWithChangedConfig( String[] names, IDeltaAttributeSet deltaAttrs )
    {
        try
        {
            for (int i = 0; i < names.length; i++)
            {
                // Each name is checked against every known attribute; names that match none are
                // ignored.
                if (names[i].compareTo( HISTORY_DURATION_HOURS_ATTR ) == 0)
                {
                    setHistoryDurationHours(
                        (Integer)deltaAttrs.getNewValue( HISTORY_DURATION_HOURS_ATTR ) );
                }
                if (names[i].compareTo( SAVE_MONITORED_NOTIFICATIONS_ATTR ) == 0)
                {
                    setSaveMonitoredNotifications(
                        (Boolean)deltaAttrs.getNewValue( SAVE_MONITORED_NOTIFICATIONS_ATTR ) );
                }
                if (names[i].compareTo( SAVE_THRESHOLD_NOTIFICATIONS_ATTR ) == 0)
                {
                    setSaveThresholdNotifications(
                        (Boolean)deltaAttrs.getNewValue( SAVE_THRESHOLD_NOTIFICATIONS_ATTR ) );
                }
                // The new list is read from the current configuration by
                // updateMonitoredCollections, not from deltaAttrs.
                if (names[i].compareTo( COLLECTIONS_ATTR ) == 0)
                {
                    updateMonitoredCollections();
                }
            }
        }
        catch (Exception e)
        {
            // One try covers the whole loop, so an exception on one name, such as a negative
            // duration, skips the remaining names of this batch.
            m_context.logMessage( "Error modifying attributes from configuration change", e,
                2 );
        }
    }

    /**
     * Helper deltaConfig method to do the runtime thing for reverting deleted attributes to their default values
     * 
     * @param names String[]
     */
    private void updateRuntimeWithDeletedConfig( String[] names )
    {
        try
        {
            for (int i = 0; i < names.length; i++)
            {
                if (names[i].compareTo( HISTORY_DURATION_HOURS_ATTR ) == 0)
                {
                    // Deleting an attribute resets it to the same defaults used when the attribute
                    // is missing at init.
                    setHistoryDurationHours( DEFAULT_HISTORY_DURATION_HOURS );
                }
                if (names[i].compareTo( SAVE_MONITORED_NOTIFICATIONS_ATTR ) == 0)
                {
                    setSaveMonitoredNotifications( DEFAULT_SAVE_MONITORED_NOTIFICATIONS );
                }
                if (names[i].compareTo( SAVE_THRESHOLD_NOTIFICATIONS_ATTR ) == 0)
                {
                    setSaveThresholdNotifications( DEFAULT_SAVE_THRESHOLD_NOTIFICATIONS );
                }
            }
        }
        catch (Exception e)
        {
            m_context.logMessage( "Error modifying attributes from configuration change", e,
                2 );
        }
    }

    private synchronized void addCollectionMonitor(String collectionRef)
    {
        // The new monitor receives this component so it can report back to it; it is created and
        // registered while this component's lock is held.
        CollectionMonitor collectionMonitor = new CollectionMonitor( collectionRef, m_frameworkContext,
                this);

        // put replaces any monitor already stored under the same reference without cleaning the
        // old one up.
        this.m_collectionMonitors.put( collectionRef, collectionMonitor );
    }

    private synchronized void removeCollectionMonitor(String collectionRef)
    {
        // Expects the reference to be a key of the map; both callers pass only names taken from
        // the map's own keys.
        CollectionMonitor collectionMonitor = (CollectionMonitor)m_collectionMonitors.remove( collectionRef );
        collectionMonitor.cleanup();
    }

    private String[] getComponentNames( String collectionRef )
    {
        CollectionMonitor collectionMonitor = (CollectionMonitor)m_collectionMonitors
                .get( collectionRef );
                
        // Collections not currently monitored are rejected, so history queries only work for
        // collections present in the COLLECTIONS attribute since the last update.
        if ( collectionMonitor == null )
        {
        	throw new IllegalArgumentException( "Unknown collection: " + collectionRef );
        }
        	
        
        // The names returned here filter the store queries by source component.
        return collectionMonitor.getCollectionComponents();
    }
}
