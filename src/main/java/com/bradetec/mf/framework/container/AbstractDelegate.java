/*
 * Wraps a hosted component for its container: the constructor names it, initializes it through a
 * ComponentContext and assembles the attribute, operation and notification descriptions offered
 * for management. internalInvoke routes fixed operation names to this delegate or the metrics
 * manager, and all others to the component by reflection, moving values between class loaders when
 * the component is not a framework component. The inner contexts carry the component's calls back:
 * logging, error conditions, notifications, task scheduling and, for framework components, local
 * or remote invocation. Subscriptions expire unless renewed, enabled metrics and alerts are
 * persisted and replayed, and preCleanup then cleanup end the delegate's life.
 */
package com.bradetec.mf.framework.container;

import com.bradetec.mf.comm.InvokeTimeoutCommsException;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.impl.ChangeRegistration;
import com.bradetec.mf.common.config.impl.IChangeRegistration;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.info.IAttributeInfo;
import com.bradetec.mf.common.info.IManagementInfo;
import com.bradetec.mf.common.info.INotificationInfo;
import com.bradetec.mf.common.info.IOperationInfo;
import com.bradetec.mf.common.info.InfoFactory;
import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsManager;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.impl.MetricsManager;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.ICollectiveOpStatus;
import com.bradetec.mf.common.runtime.IComponentState;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.Level;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.CollectiveOpStatus;
import com.bradetec.mf.common.runtime.impl.ComponentIdentity;
import com.bradetec.mf.common.runtime.impl.ComponentState;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IDelegate;
import com.bradetec.mf.framework.IFrameworkComponent;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.INotificationHandler;
import com.bradetec.mf.framework.comm.IConnectorServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply createNotification, setAttributes and sendDirectedNotification; routing,
 * class-loader handling, subscriptions and metrics persistence are shared here.
 */
public abstract class AbstractDelegate implements IDelegate
    {
    private static final boolean DEBUG = false;

    //  INSTANCE FIELDS

    boolean                     m_isClosing;
    /**
     * The hosting container; logging, configuration, timers, the task scheduler and local
     * invocation all go through it.
     */
    IContainer                  m_container;

    private IComponent          m_component;
    /**
     * Decided once from the component's type. When false, every call into the component swaps the
     * thread's context class loader and transfers values between the component and container
     * loaders.
     */
    private boolean             m_isFrameworkComponent;
    private String              m_releaseVersion;
    private Class               m_componentClass;
    /**
     * Obtained from the container on the first future-dated scheduleTask; cancelTask returns at
     * once while it is still null.
     */
    private Timer               m_commonTimer;
    /**
     * Set only by initMetricsManagement, normally while the component runs init, so the
     * constructor's metrics block runs only if init created it; cleanup clears it.
     */
    private IMetricsManager     m_metricsManager;

    /**
     * Maps each future-dated task to its TimerTaskDelegate so cancelTask and cleanup can disarm
     * it; entries leave when the delegate fires or is cancelled.
     */
    private Hashtable           m_scheduledTasks;
    /**
     * Source name to a map of handler to the notification types that handler wants; created with
     * the first handler and set to null again when the last source is removed.
     */
    HashMap                     m_notificationSources;
    /**
     * Started by addNotificationHandler; interrupted by cleanup or when the last source is
     * removed.
     */
    Thread                      m_notificationSubscriptionRenewalThread;
    /**
     * Notification type to the HashSet of subscriber names that asked for it; created lazily, and
     * also the lock guarding both subscription maps.
     */
    private HashMap             m_notificationSubscriptions;         
    /**
     * Subscriber name to a one-element long array holding its expiry time in ms, updated in place
     * on each renewal.
     */
    private HashMap             m_notificationSubscriptionExpirations;

    /**
     * Runtime configuration elements for metrics and alerts, each guarded by its lock field; both
     * locks exist only when a metrics manager was set up.
     */
    private IDirElement         m_metricsRuntimeConfig;
    private Object              m_metricsRuntimeConfigLock;
    private IDirElement         m_alertsRuntimeConfig;
    private Object              m_alertsRuntimeConfigLock;

    protected ClassLoader       m_componentClassLoader;
    protected ClassLoader       m_containerClassLoader;

    protected CanonicalName     m_componentName;
    /**
     * Thread names for tasks started on their own threads: immediate ones and ones fired by the
     * timer.
     */
    private String              m_taskThreadName;
    private String              m_timerTaskThreadName;
    private String              m_configID;
    /**
     * Captured by ComponentContext.getConfiguration(boolean), which the constructor calls before
     * init.
     */
    private IElementIdentity    m_elementIdentity;

    /**
     * Error condition set through registerErrorCondition; level 0 with an empty description is the
     * cleared state.
     */
    private String              m_lastErrorDescription;
    private int                 m_lastErrorLevel;

    private ComponentContext    m_componentContext;

    private String              m_classpath;
    private String              m_namespace;

    /**
     * Saved by cleanup before m_component is nulled, so sendNotification still has a trace mask
     * afterwards.
     */
    private int                 m_traceMaskOnCleanup;

    /**
     * Canonical name of the agent manager, built in the constructor; system notifications are sent
     * there as well as to subscribers.
     */
    String              m_agentManagerID;

    /**
     * Management descriptions for this component: defaults from the static block, filtered in the
     * constructor, then the component's own appended by buildInfo.
     */
    protected ArrayList         m_attributes;
    protected ArrayList         m_operations;
    protected ArrayList         m_notifications;

    //  STATIC INITIALIZATION

    protected static final ArrayList   DEFAULT_ATTRIBUTE_INFOS = new ArrayList(7);
    /**
     * Filled once by the second static initializer and shared by every delegate; the constructor
     * only copies from them.
     */
    protected static final ArrayList   DEFAULT_OPERATION_INFOS = new ArrayList(3);
    protected static final ArrayList   DEFAULT_NOTIFICATION_INFOS = new ArrayList(2);

	private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
	private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    static final String[] EMPTY_STRING_ARRAY = new String[0];
    private static final String[][] EMPTY_STRING_ARRAY_ARRAY = new String[0][];
    private static final Long[] EMPTY_LONG_ARRAY = new Long[0];
    /**
     * Returned by getAlertThresholds when a list is missing; shared, so its caller only reads it.
     */
    private static final ArrayList EMPTY_ARRAYLIST = new ArrayList( 0 );

	/**
	 * Names of the two threshold lists stored per metric in the alerts runtime configuration.
	 */
	private static final String HIGH_THRESHOLDS_ATTR = "highThresholds";
	private static final String LOW_THRESHOLDS_ATTR = "lowThresholds";

    /**
     * Class names compared against the string signatures passed to internalInvoke to recognize the
     * metrics and alert operations.
     */
    private static final String METRIC_IDENTITY_CLASSNAME =
        IMetricIdentity.class.getName();
    private static final String METRIC_IDENTITY_ARRAY_CLASSNAME =
        IMetricIdentity[].class.getName();
    private static final String ALERT_ARRAY_CLASSNAME =
        IAlert[].class.getName();
	private static final String LONG_ARRAY_CLASSNAME =
		Long[].class.getName();
    private static final Class[] METRIC_IDENTITY_ARRAY_CLASS_ARRAY = new Class[]
        { IMetricIdentity[].class };
    private static final Class[] ALERT_ARRAY_CLASS_ARRAY = new Class[]
        { IAlert[].class };

    private static final Class[] INVOKE_LOCAL_OPERATION_CLASS_ARRAY = new Class[]
	    {
        String.class,
        String.class,
        Object[].class,
        String[].class };
	private static final Class[] IS_HOSTING_COMPONENT_CLASS_ARRAY = new Class[]
	    {
        String.class };
    /**
     * String signatures for the operations components expose to each other; isOperationExported
     * and internalInvoke match against them element by element.
     */
    private static final String[] HANDLE_NOTIFICATION_SIGNATURE = new String[]
        { INotification.class.getName() };
    private static final String[] HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE = new String[]
        { 
        String.class.getName(),
        String[].class.getName() };
    private static final String[] SET_ATTRIBUTES_SIGNATURE = new String[]	
	    {
	    String[].class.getName(),
	    Object[].class.getName() };
	private static final String[] GET_ATTRIBUTE_VALUES_SIGNATURE = new String[]	
		{
		String[].class.getName() };
	/**
	 * Resolved once by the first static initializer; internalInvoke calls them reflectively on
	 * this delegate, the metrics manager or the component.
	 */
	private static Method CLEAR_ERROR_METHOD;
	private static Method RELOAD_METHOD;
	private static Method GET_METRICS_INFO_METHOD;
	private static Method ENABLE_METRICS_METHOD;
	private static Method DISABLE_METRICS_METHOD;
	private static Method GET_ACTIVE_METRICS_METHOD;
	private static Method GET_INSTANCE_METRIC_NAMES_METHOD;
	private static Method GET_ENABLED_METRICS_METHOD;
	private static Method GET_METRICS_DATA_METHOD;
	private static Method RESET_METRICS_METHOD;
	private static Method GET_ENABLED_ALERTS_METHOD;
	private static Method ENABLE_ALERTS_METHOD;
	private static Method DISABLE_ALERTS_METHOD;
	private static Method HANDLE_NOTIFICATION_SUBSCRIPTION_METHOD;
	private static Method SET_ATTRIBUTES_METHOD;
	private static Method GET_ATTRIBUTE_VALUES_METHOD;
	
	static {
		// Generic methods
		try {
			// A lookup failure is only printed, leaving that field null. This block must stay
			// before the next one, which reads RELOAD_METHOD and CLEAR_ERROR_METHOD; static
			// initializers run in textual order.
			CLEAR_ERROR_METHOD = AbstractDelegate.class.getMethod("clearError", EMPTY_CLASS_ARRAY);
			RELOAD_METHOD = AbstractDelegate.class.getMethod("reload", EMPTY_CLASS_ARRAY);
			GET_METRICS_INFO_METHOD = IMetricsManager.class.getMethod("getMetricsInfo", EMPTY_CLASS_ARRAY);
			ENABLE_METRICS_METHOD = IMetricsManager.class.getMethod("enableMetrics", METRIC_IDENTITY_ARRAY_CLASS_ARRAY);
			DISABLE_METRICS_METHOD = IMetricsManager.class.getMethod("disableMetrics", METRIC_IDENTITY_ARRAY_CLASS_ARRAY);
			GET_ACTIVE_METRICS_METHOD = IMetricsManager.class.getMethod("getActiveMetrics", METRIC_IDENTITY_ARRAY_CLASS_ARRAY);
			GET_INSTANCE_METRIC_NAMES_METHOD = IComponent.class.getMethod("getInstanceMetricNames", new Class[] { IMetricIdentity.class });
			GET_ENABLED_METRICS_METHOD = IMetricsManager.class.getMethod("getEnabledMetrics", METRIC_IDENTITY_ARRAY_CLASS_ARRAY);
			GET_METRICS_DATA_METHOD = IMetricsManager.class.getMethod("getMetricsData", new Class[] { IMetricIdentity[].class, Boolean.class });
			RESET_METRICS_METHOD = IMetricsManager.class.getMethod("resetMetrics", EMPTY_CLASS_ARRAY);
			GET_ENABLED_ALERTS_METHOD = IMetricsManager.class.getMethod("getEnabledAlerts", METRIC_IDENTITY_ARRAY_CLASS_ARRAY);
			ENABLE_ALERTS_METHOD = IMetricsManager.class.getMethod("enableAlerts", ALERT_ARRAY_CLASS_ARRAY);
			DISABLE_ALERTS_METHOD = IMetricsManager.class.getMethod("disableAlerts", ALERT_ARRAY_CLASS_ARRAY);
			HANDLE_NOTIFICATION_SUBSCRIPTION_METHOD = AbstractDelegate.class.getMethod("handleNotificationSubscription", new Class[] { String.class, String[].class });
			SET_ATTRIBUTES_METHOD = AbstractDelegate.class.getMethod("setAttributes", new Class[] { String[].class, Object[].class });
			GET_ATTRIBUTE_VALUES_METHOD = AbstractDelegate.class.getMethod("getAttributeValues", new Class[] { String[].class });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
			
	}// static
    
    /**
     * Builds the defaults shared by every delegate: thirteen attributes, four operations and two
     * notifications.
     */
    static
	    {
        IAttributeInfo          attrInfo;
        IOperationInfo          opInfo;
        INotificationInfo       notifInfo;
        Method                  method = null;

        attrInfo = InfoFactory.createAttributeInfo(
            "ConfigID", 
            String.class.getName(), 
            "Configuration identity.", 
            true, 
            false);
        DEFAULT_ATTRIBUTE_INFOS.add(attrInfo);

        attrInfo = InfoFactory.createAttributeInfo(
            "Classname", 
            String.class.getName(), 
            "Component classname.", 
            true, 
            false);
        DEFAULT_ATTRIBUTE_INFOS.add(attrInfo);

        attrInfo = InfoFactory.createAttributeInfo(
            "ReleaseVersion", 
            String.class.getName(), 
            "Component release version.", 
            true, 
            false);
        DEFAULT_ATTRIBUTE_INFOS.add(attrInfo);

        // State, StateString and Uptime have no fixed case in getAttribute, so they are read
        // through the component's own get methods.
        attrInfo = InfoFactory.createAttributeInfo(
            "State", 
            Short.class.getName(), 
            "Execution state.", 
            true, 
            false);
        DEFAULT_ATTRIBUTE_INFOS.add(attrInfo);

        attrInfo = InfoFactory.createAttributeInfo(
            "StateString", 
            String.class.getName(), 
            "Execution state description.", 
            true, 
            false);
        DEFAULT_ATTRIBUTE_INFOS.add(attrInfo);

        attrInfo = InfoFactory.createAttributeInfo(
            "LastError", 
            String.class.getName(), 
            "Last (uncleared) error condition.", 
            true, 
            false);
        DEFAULT_ATTRIBUTE_INFOS.add(attrInfo);

        attrInfo = InfoFactory.createAttributeInfo(
            "LastErrorLevel", 
            Integer.class.getName(), 
            "Last (uncleared) error severity.", 
            true, 
            false);
        DEFAULT_ATTRIBUTE_INFOS.add(attrInfo);

        attrInfo = InfoFactory.createAttributeInfo(
            "LastErrorLevelString", 
            String.class.getName(), 
            "Last (uncleared) error severity description.", 
            true, 
            false);
        DEFAULT_ATTRIBUTE_INFOS.add(attrInfo);

        attrInfo = InfoFactory.createAttributeInfo(
            "Uptime", 
            Long.class.getName(), 
            "Execution time (milliseconds).", 
            true, 
            false);
        DEFAULT_ATTRIBUTE_INFOS.add(attrInfo);

        attrInfo = InfoFactory.createAttributeInfo(
            "SharedNamespace", 
            String.class.getName(), 
            "Common component namepace.", 
            true, 
            false);
        DEFAULT_ATTRIBUTE_INFOS.add(attrInfo);

        attrInfo = InfoFactory.createAttributeInfo(
            "Classpath", 
            String.class.getName(), 
            "Component classpath.", 
            true, 
            false);
        DEFAULT_ATTRIBUTE_INFOS.add(attrInfo);

        // The only default with true as the last flag. getAttribute has no case for it, so reads
        // go to the component's getTraceMask and setAttribute writes go to its setTraceMask.
        attrInfo = InfoFactory.createAttributeInfo(
            "TraceMask", 
            Integer.class.getName(), 
            "Debug bit mask.", 
            true, 
            true);
        DEFAULT_ATTRIBUTE_INFOS.add(attrInfo);

        attrInfo = InfoFactory.createAttributeInfo(
            "TraceMaskValues", 
            String.class.getName(), 
            "Possible TraceMask values.", 
            true, 
            false);
        DEFAULT_ATTRIBUTE_INFOS.add(attrInfo);


        // Start and stop are looked up on IComponent; a failed lookup is swallowed and method
        // keeps its previous value.
        try { method = IComponent.class.getMethod("start", EMPTY_CLASS_ARRAY); } catch (Exception e) {}
        opInfo = InfoFactory.createOperationInfo(
            "Start providing service.", 
            method);
        DEFAULT_OPERATION_INFOS.add(opInfo);

        try { method = IComponent.class.getMethod("stop", EMPTY_CLASS_ARRAY); } catch (Exception e) {}
        opInfo = InfoFactory.createOperationInfo(
            "Stop providing service.", 
            method);
        DEFAULT_OPERATION_INFOS.add(opInfo);

        opInfo = InfoFactory.createOperationInfo(
            "Reload the component and restart the component if it was previously online.", 
            RELOAD_METHOD);
        DEFAULT_OPERATION_INFOS.add(opInfo);

        opInfo = InfoFactory.createOperationInfo(
            "Clear existing error condition.", 
            CLEAR_ERROR_METHOD);
        DEFAULT_OPERATION_INFOS.add(opInfo);

        // Both defaults are category 0 with the first subcategory;
        // ComponentContext.createNotification allows non-framework components exactly these two
        // system notification types.
        notifInfo = InfoFactory.createNotificationInfo(
            (short) 0, 
            INotification.SUBCATEGORY_TEXT[0], 
            IComponentState.STATE_TEXT[3], 
            "Component start complete.");
        DEFAULT_NOTIFICATION_INFOS.add(notifInfo);

        notifInfo = InfoFactory.createNotificationInfo(
            (short) 0, 
            INotification.SUBCATEGORY_TEXT[0], 
            IComponentState.STATE_TEXT[1], 
            "Component stop complete.");
        DEFAULT_NOTIFICATION_INFOS.add(notifInfo);

	    }// static



	//  CONSTRUCTOR

    protected AbstractDelegate(IContainer container, IComponent component, String releaseVersion, String componentName, String configID)
        throws Exception
	    {
	    // Order matters here. Names and the context must exist before init, because init can call
	    // back into the context, for example getConfiguration or initMetricsManagement. The
	    // description lists and metrics operations are built after init so they see
	    // m_metricsManager.
	    super();
        m_isClosing = false;
        m_scheduledTasks = new Hashtable();

        m_attributes = new ArrayList();
        m_operations = new ArrayList();
        m_notifications = new ArrayList();

        // Both loaders are captured before init so the context class loader can be switched around
        // every call into the component.
        m_componentClassLoader = component.getClass().getClassLoader();
        m_containerClassLoader = container.getClass().getClassLoader();
        m_isFrameworkComponent = component instanceof IFrameworkComponent;

        m_container = container;
        m_component = component;
        m_releaseVersion = releaseVersion;
        m_componentClass = m_component.getClass();

        IContainerIdentity identity =
            m_container.getContainerIdentity();
        // Domain and container come from the container's identity; only the component part comes
        // from the caller.
        m_componentName = new CanonicalName(
            identity.getDomainName(),
            identity.getContainerName(),
            componentName
            );
        m_taskThreadName = new StringBuffer()
            .append( m_componentName.getComponentName() )
            .append( " - Task" )
            .toString();
        m_timerTaskThreadName = new StringBuffer()
            .append( m_componentName.getComponentName() )
            .append( " - Timer Task" )
            .toString();

        m_configID = configID;

        // For domain D this builds D.AGENT MANAGER:ID=AGENT MANAGER, repeating one name as
        // container and component, which is the case isSameContainer tests against the hosted
        // components.
        m_agentManagerID =
            new StringBuffer()
                .append(m_componentName.getDomainName())
                .append('.')
                .append("AGENT MANAGER")
                .append(':')
                .append("ID=")
                .append("AGENT MANAGER")
                .toString();

        // Level 0 with empty text is the no-error state that clearError also restores.
        m_lastErrorDescription = "";
        m_lastErrorLevel = 0;

        // The cast throws ClassCastException for any loader that is not a URLClassLoader. The URLs
        // are joined with the platform path separator, e.g. file:/x/a.jar and file:/x/b.jar give
        // file:/x/a.jar:file:/x/b.jar where that separator is ':'.
        URL[] urls = ( (URLClassLoader)m_componentClassLoader ).getURLs();
        StringBuffer buf = new StringBuffer();
        for ( int i = 0; i < urls.length; i++ )
		    {
            if ( i > 0 )
                buf.append( File.pathSeparatorChar );
            buf.append( urls[i].toExternalForm() );
		    }// endfor
        m_classpath = buf.toString();

        // A loader name beginning with ':' counts as no shared namespace, as does null, so
        // SharedNamespace then reads as an empty string.
        m_namespace = ContainerUtil.getApplicationLoaderName( m_componentClassLoader );
        if ( m_namespace == null || m_namespace.charAt( 0 ) == ':' )
            m_namespace = "";

        // Framework components get the richer context, which adds container access, invocation and
        // notification handlers.
        m_componentContext = m_isFrameworkComponent ? new FrameworkComponentContext() : new ComponentContext();
		try
			{
            // Non-framework components run init with their own loader as context loader. The
            // finally restores the container's loader even if init throws, and that exception then
            // leaves the constructor.
            if ( !m_isFrameworkComponent )
                Thread.currentThread().setContextClassLoader( m_componentClassLoader );

            // Called with false only for its side effect of recording m_elementIdentity before
            // init runs.
            m_componentContext.getConfiguration( false );
            m_component.init( m_componentContext );
			}
		finally
			{
            if ( !m_isFrameworkComponent )
                Thread.currentThread().setContextClassLoader( m_containerClassLoader );
			}// endfinally

        // The component's own descriptions are not added here; buildInfo appends them later.
        m_attributes.addAll(DEFAULT_ATTRIBUTE_INFOS);
		// The agent keeps only operations whose names do not occur anywhere in the text
		// start,stop,reload. The test is a substring search, and the directory service applies the
		// same test against reload alone.
		if (componentName.equals("AGENT"))
			{
			IManagementInfo[] ops = (IManagementInfo[]) DEFAULT_OPERATION_INFOS.toArray(new IManagementInfo[0]);
			for (int opIdx = 0; opIdx < ops.length; opIdx++) 
				{
				// Remove agent operations
				if ("start,stop,reload".indexOf(ops[opIdx].getName()) == -1)
					{
					m_operations.add(ops[opIdx]);
					}// endif
				}// endfor
			}
		else if (componentName.equals("DIRECTORY SERVICE"))
			{
			IManagementInfo[] ops = (IManagementInfo[]) DEFAULT_OPERATION_INFOS.toArray(new IManagementInfo[0]);
			for (int opIdx = 0; opIdx < ops.length; opIdx++) 
				{
				if ("reload".indexOf(ops[opIdx].getName()) == -1)
					{
					m_operations.add(ops[opIdx]);
					}// endif
				}// endfor
			}
		else 
			{
			m_operations.addAll(DEFAULT_OPERATION_INFOS);
			}// endelse
			
		// For the agent, the default whose name equals CATEGORY_TEXT[0], SUBCATEGORY_TEXT[0] and
		// STATE_TEXT[1] joined by dots is left out; every other component gets both defaults.
		if (componentName.equals("AGENT"))
			{
			IManagementInfo[] notifs = (IManagementInfo[]) DEFAULT_NOTIFICATION_INFOS.toArray(new IManagementInfo[0]);
			for (int notifIdx = 0; notifIdx < notifs.length; notifIdx++)
				{
				// Remove agent notifications
				if (!notifs[notifIdx].getName().equals(new StringBuffer()
					.append(INotification.CATEGORY_TEXT[0])
					.append('.')
					.append(INotification.SUBCATEGORY_TEXT[0])
					.append('.')
					.append(IComponentState.STATE_TEXT[1])
					.toString()))
					{
					m_notifications.add(notifs[notifIdx]);
					}// endif
				}// endfor
			}// endif
		else
			{
			// add all	
			m_notifications.addAll(DEFAULT_NOTIFICATION_INFOS);
			}// endif

	    // Non-null only if the component called initMetricsManagement during init; then the
	    // metrics operations are added and saved settings are restored.
	    if (m_metricsManager != null)
			{
			IOperationInfo opInfo;
			Method method = null;

			opInfo = InfoFactory.createOperationInfo(
				"Gets the meta-data for all metrics supported by this component.",
				GET_METRICS_INFO_METHOD);
			m_operations.add(opInfo);

			opInfo = InfoFactory.createOperationInfo(
				"Get the list of metric patterns that have been enabled for this component.",
				GET_ENABLED_METRICS_METHOD);
			m_operations.add(opInfo);

			opInfo = InfoFactory.createOperationInfo(
				"Gets the the list of metrics currently active in this component.",
				GET_ACTIVE_METRICS_METHOD);
			m_operations.add(opInfo);

			opInfo = InfoFactory.createOperationInfo(
				"Gets metric values for a given set of metrics.",
				GET_METRICS_DATA_METHOD);
			m_operations.add(opInfo);

			// enableMetrics and disableMetrics are described with IComponent's signatures, and
			// internalInvoke calls both the manager and the component for them.
			try { method = IComponent.class.getMethod("enableMetrics", new Class[] { IMetricIdentity[].class }); } catch (Exception e) {}

			opInfo = InfoFactory.createOperationInfo(
				"Enable the given set of dynamic metrics.",
				method);
			m_operations.add(opInfo);

			try { method = IComponent.class.getMethod("disableMetrics", new Class[] { IMetricIdentity[].class }); } catch (Exception e) {}

			opInfo = InfoFactory.createOperationInfo(
				"Disable the given set of dynamic metrics.",
				method);
			m_operations.add(opInfo);

			opInfo = InfoFactory.createOperationInfo(
				"Reset all metrics to their initial state.",
				RESET_METRICS_METHOD);
			m_operations.add(opInfo);

            // At most one instance-names operation and one group of three alert operations are
            // added, however many metrics qualify, because each loop breaks at the first match.
            IMetricInfo[] metricInfos = m_metricsManager.getMetricsInfo();
            for ( int i = 0; i < metricInfos.length; i++ )
				{
				if (metricInfos[i].isInstanceMetric())
					{
					opInfo = InfoFactory.createOperationInfo(
						"Get the instance names to which the given instance metric may be applied.",
						GET_INSTANCE_METRIC_NAMES_METHOD);
					m_operations.add(opInfo);
					break;
					}// endif
				}// endfor

			for ( int i = 0; i < metricInfos.length; i++ )
				{
				if ( metricInfos[i].supportsHighThresholdAlerts() || metricInfos[i].supportsLowThresholdAlerts() )
					{
					opInfo = InfoFactory.createOperationInfo(
						"Get all metric threshold alerts enabled by this component.",
						GET_ENABLED_ALERTS_METHOD);
					m_operations.add(opInfo);

					try { method = InitRunnable.AlertSignatures.class.getMethod("enableAlerts", new Class[] { IAlert[].class }); } catch (Exception e) {}

					opInfo = InfoFactory.createOperationInfo(
						"Enable threshold alerts on a metric.",
						method);
					m_operations.add(opInfo);

					try { method = InitRunnable.AlertSignatures.class.getMethod("disableAlerts", new Class[] { IAlert[].class }); } catch (Exception e) {}

					opInfo = InfoFactory.createOperationInfo(
						"Disable threshold alerts on a metric.",
						method);
					m_operations.add(opInfo);
					break;
					}// endif
				}// endfor

			// The locks are created before the restore task is scheduled, because that task
			// synchronizes on them.
			m_metricsRuntimeConfigLock = new Object();
			m_alertsRuntimeConfigLock = new Object();
			// Restoring runs later on the container's common task thread, since for framework
			// components it may have to wait for the container to boot.
			scheduleTask(new Runnable()
				{

				public void run()
					{
					initFromRuntimeConfiguration();
					}

				}, new Date(), true);
			}// endif
        }// end constructor

	/**
	 * Replays what storeMetricsRuntimeConfig and storeAlertsRuntimeConfig saved. Each stored
	 * metric name is enabled again, first on the manager and then on the component, and each
	 * stored metric's threshold lists become alerts.
	 */
	final void initFromRuntimeConfiguration()
		{
		// Framework components wait on the container's monitor until it is booted or closing; the
		// loop rechecks after every wakeup and ignores interrupts.
		if (m_isFrameworkComponent)
			{
			synchronized (m_container)
				{
				while (!m_container.isBooted() && !m_container.isClosing())
					{
					try { m_container.wait(); } catch (InterruptedException ex) {}
					}// endwhile
				}// endsync
			}// endif

		// A closing container ends the restore before any configuration is read.
		if (m_container.isClosing())
			{
			return;
			}// endif

        if (m_metricsManager != null)
			{
			synchronized (m_metricsRuntimeConfigLock)
				{
				m_metricsRuntimeConfig = m_container.getRuntimeConfiguration(m_componentName.getComponentName(), "metrics");
				}// endsync

			synchronized (m_alertsRuntimeConfigLock)
				{
				m_alertsRuntimeConfig = m_container.getRuntimeConfiguration(m_componentName.getComponentName(), "alerts");
				}// endsync
			}// endif

        if (m_metricsManager != null)
			{
			synchronized (m_metricsRuntimeConfigLock)
				{
				// Each attribute key is one enabled metric's storage name, so the array is sized
				// by the key count; an empty configuration skips both calls.
				HashMap metricNames = m_metricsRuntimeConfig.getAttributes().getAttributes();
				IMetricIdentity[] metricIds = new IMetricIdentity[metricNames.size()];
				Iterator iter = metricNames.keySet().iterator();
				for (int idx = 0; iter.hasNext(); idx++) 
					{
					String metricName = storageNameToMetricName((String) iter.next());
					metricIds[idx] = MetricsFactory.createMetricIdentity(metricName);
					}// endfor

				if (metricIds.length > 0) 
					{
					try
						{
						Object[] params = new Object[] { metricIds }; 
						// The manager's returned array replaces the requested ids, so the
						// component's own enableMetrics receives that array. A failure here is
						// logged and the alert replay still runs.
						params[0] = (IMetricIdentity[]) internalInvoke(m_metricsManager, ENABLE_METRICS_METHOD, params);
						// Only a public enableMetrics on the component class is found; a missing
						// one raises NoSuchMethodException, which is logged like any other
						// failure.
						Method method = m_componentClass.getMethod("enableMetrics", METRIC_IDENTITY_ARRAY_CLASS_ARRAY);
						internalInvoke(m_component, method, params);
						logMessage("Metrics reenabled", 3);
						}// endtry
					catch (Exception ex) 
						{
						logMessage("Failed to reenable metrics, trace follows...", ex, 2);
						}//endcatch
					}//endif
				}// endsync

			synchronized (m_alertsRuntimeConfigLock)
				{
				// Each entry maps a metric storage name to an attribute set with optional high and
				// low threshold lists.
				Iterator alerts = m_alertsRuntimeConfig.getAttributes().getAttributes().entrySet().iterator();
				try
					{
					while (alerts.hasNext())
						{
						Map.Entry entry = (Map.Entry) alerts.next();
						String metricName = storageNameToMetricName((String) entry.getKey());
						IMetricIdentity metricIdentity = MetricsFactory.createMetricIdentity(metricName);
						IAttributeSet alertAttrs = (IAttributeSet) entry.getValue();
						ArrayList highThresholds = getAlertThresholds(alertAttrs, HIGH_THRESHOLDS_ATTR);
						ArrayList lowThresholds = getAlertThresholds(alertAttrs, LOW_THRESHOLDS_ATTR);
						// Example: highThresholds [100] and lowThresholds [10] give two alerts,
						// high 100 then low 10. With both lists empty or absent the metric is
						// skipped.
						IAlert[] alertArray = new IAlert[highThresholds.size() + lowThresholds.size()];
						if (alertArray.length == 0)
			                {
			                continue;
			                }// endif

						IAlert alert = null;
						int alertIdx = 0;
						Iterator iter = highThresholds.iterator();
						while (iter.hasNext())
							{
							Long threshold = (Long) iter.next();
							alert = MetricsFactory.createAlert(metricIdentity, true, threshold.longValue());
							alertArray[alertIdx++] = alert;
							}// endwhile

						iter = lowThresholds.iterator();
						while (iter.hasNext())
							{
							Long threshold = (Long) iter.next();
							alert = MetricsFactory.createAlert(metricIdentity, false, threshold.longValue());
							alertArray[alertIdx++] = alert;
							}// endwhile

						// One enableAlerts call per metric; an exception ends the remaining
						// metrics too, since the try encloses the whole loop.
						internalInvoke(m_metricsManager, ENABLE_ALERTS_METHOD, new Object[] { alertArray });
						logMessage("Alerts reenabled", 3);
						}// endwhile
					}// endtry
				catch (Exception ex) 
					{
					logMessage("Failed to reenable alerts, trace follows...", ex, 2);
					}//endcatch
				}// endsync
			}//endif
		}//end initFromRuntimeConfiguration()

    //  INTAPI METHODS

    public String[] getAllAcceptedChanges()
        {
		// The context is null after cleanup, so this method and acceptChanges raise an Error
		// instead of answering.
		if ( m_componentContext != null )
			{
        	return m_componentContext.getAllAcceptedChanges();
			}
		else
			{
			throw new Error( "No Context" );
			}
        }// end getAllAcceptedChanges()

    public Boolean acceptChanges( String serviceConfigID, String componentConfigID )
        {
		if ( m_componentContext != null )
			{
        	// True if either config ID was requested with acceptChanges set, through
        	// getConfiguration or getConfigurations.
        	return new Boolean( m_componentContext.acceptChanges( serviceConfigID ) || m_componentContext.acceptChanges( componentConfigID ) );
			}
		else
			{
			throw new Error( "No Context" );
			}
        }// end acceptChanges

    public void clearError()
        {
        // Also reached through ComponentContext.clearErrorCondition and the clearError management
        // operation.
        m_lastErrorLevel = 0;
        m_lastErrorDescription = "";
        }// end clearError()

    public void reload() throws Exception
        {
        // Marks the delegate as closing first, so pending invokers and timer tasks stop before the
        // container reloads the component.
        preCleanup();

        ((AbstractContainer)m_container).reloadComponent( m_componentName.getComponentName() );
        }// end reload()

    public void handleElementChange( IElementChange change )
        {
        // Change type 1 carries a delta element and type 2 a deletion; both are recorded in the
        // change registration before the component sees the change, and adjustHandlers is called
        // after it has.
        if ( change.getChangeType() == 1 )
            m_componentContext.setDelta( (IDeltaElement) change.getElement() );
        else if ( change.getChangeType() == 2 )
            m_componentContext.setDeletedElementName( change.getElement().getIdentity().getName() );

        m_component.handleElementChange( change );
        m_componentContext.adjustHandlers();
        }// end handleElementChange()

    public IComponent getManagedComponent()
        {
        return m_component;
        }// end getManagedComponent()

    public IComponentState getComponentState()
        {
        // A new snapshot per call, pairing the component's own state with the delegate's error
        // condition.
        return new ComponentState( m_componentName, m_elementIdentity, m_component.getState(), m_lastErrorDescription, m_lastErrorLevel );
        }// end getComponentState()

    public final void preCleanup()
		{
		// Only sets the flag; threads and tasks test it and stop on their own, while cleanup does
		// the releasing.
		m_isClosing = true;
		}// end preCleanup();

    public final void cleanup()
        {
        // The renewal thread is stopped and timer tasks are disarmed first. The trace mask must be
        // read before m_component is nulled.
        if ( m_notificationSubscriptionRenewalThread != null )
            m_notificationSubscriptionRenewalThread.interrupt();

        // Keys are copied to an array because cancelTask removes entries from the table being
        // walked.
        Object[] tasks = m_scheduledTasks.keySet().toArray();
        for ( int i = 0; i < tasks.length; i++ )
        	cancelTask( (Runnable)tasks[i] );

        m_traceMaskOnCleanup = m_component.getTraceMask();

        // Prepare for GC
        m_component = null;
        m_componentContext = null;
        m_componentClassLoader = null;
        m_metricsManager = null;
        m_elementIdentity = null;
        }// end cleanup()
        
    protected void buildInfo()
        {
        // Runs after the constructor has placed the defaults in the lists. The component's entries
        // are appended by kind, and an entry of none of the three kinds is dropped.
        IManagementInfo[] info = m_component.getManagementInfo();
        // If not a Framework Component then need to transfer to transform result into the type
        // expected in the container's classloader.  This must be done whenever data is transferred
        // from component to container
        if ( !m_isFrameworkComponent )
            {
            info = (IManagementInfo[])ContainerUtil.transferObject( info, m_containerClassLoader );
            }// endif
    
        // Place component info into correct buckets
        for ( int i = 0; i < info.length; i++ )
        	{
        	if ( info[i] instanceof IAttributeInfo )
        		m_attributes.add( info[i] );
        	else if ( info[i] instanceof IOperationInfo )
        		m_operations.add( info[i] );
        	else if ( info[i] instanceof INotificationInfo )
        		m_notifications.add( info[i] );
        	}// endfor
        }// end buildInfo()

    protected Object getAttribute( String name )
	    throws
		Exception
		{
		// Fixed names are answered from delegate state. Any other name, e.g. TraceMask, is read by
		// calling the component's public no-argument getTraceMask.
		if ( name.equals( "ConfigID" ) )
            return m_configID;
		else if ( name.equals( "Classname" ) )
			return m_componentClass.getName();
		else if ( name.equals( "ReleaseVersion" ) )
            return m_releaseVersion;
		else if ( name.equals( "LastError" ) )
            return m_lastErrorDescription;
        else if ( name.equals( "LastErrorLevel" ) )
            return new Integer( m_lastErrorLevel );
        else if ( name.equals( "LastErrorLevelString" ) )
            return Level.LEVEL_TEXT[m_lastErrorLevel];
        else if ( name.equals( "SharedNamespace" ) )
            return m_namespace;
        else if ( name.equals( "Classpath" ) )
            {
            // Framework components, and loaders whose name starts with ':', return the classpath
            // captured at construction; others rebuild it from the loader's current URLs.
            if ( m_isFrameworkComponent )
                return m_classpath;

            String loaderName = ContainerUtil.getApplicationLoaderName( m_componentClassLoader );
            if ( loaderName != null && loaderName.charAt( 0 ) == ':' )
                return m_classpath;

            URL[] urls = ( (URLClassLoader)m_componentClassLoader ).getURLs();
            StringBuffer buf = new StringBuffer();
            for ( int i = 0; i < urls.length; i++ )
                {
                if ( i > 0 )
                    buf.append( File.pathSeparatorChar );
                buf.append( urls[i].toExternalForm() );
                }// endfor
            return buf.toString();
            }// endif

		// A missing getter raises NoSuchMethodException; a getter that throws surfaces as
		// InvocationTargetException.
		Method method = m_componentClass.getMethod( new StringBuffer().append( "get" ).append( name ).toString(), EMPTY_CLASS_ARRAY );
		return method.invoke( m_component );
		}// end getAttribute()

    public Object[] getAttributeValues(String[] attributeNames)
        {
        // An attribute that fails to read leaves null at its index, e.g. [ConfigID, Unknown] gives
        // [the config ID, null].
        Object[] attributeValues = new Object[attributeNames.length];
        for (int i = 0; i < attributeNames.length; i++)
            {
            try 
                { 
                attributeValues[i] = getAttribute(attributeNames[i]); 
                }
            catch(Exception ignore) {}
            }
        return attributeValues;
        }

    protected void setAttribute( String name, Object value ) throws Exception
	    {
		// The old value is read when trace bit 1 or 2 is set; the log line needs bit 2, and the
		// values need bit 1 as well.
		int traceMask = m_component.getTraceMask();
		Object oldValue = null;
		if ( ( traceMask & 3 ) > 0 )
			oldValue = getAttribute( name );
		
		// The setter is looked up by the value's runtime class, so an Integer value needs a public
		// set<Name>(Integer), not set<Name>(int); a null value throws NullPointerException here.
		Method method = m_componentClass.getMethod( new StringBuffer().append( "set" ).append( name ).toString(), new Class[] { value.getClass() } );
		try
			{
	        if ( !m_isFrameworkComponent )
	            {
	            Thread.currentThread().setContextClassLoader( m_componentClassLoader );
		    	// The value is rebuilt in the component's loader so the setter receives types it
		    	// can cast; the logged New value is this transferred copy.
		    	value = ContainerUtil.transferObject( value, m_componentClassLoader );
	            }// endif
		    
			method.invoke( m_component, new Object[]{ value } );
			}
		finally 
			{
	        if ( !m_isFrameworkComponent )
	            Thread.currentThread().setContextClassLoader( m_containerClassLoader );
			}//endfinally
		if ( ( traceMask & 2 ) > 0 )
			{
			StringBuffer buf = new StringBuffer( new StringBuffer().append( "Set attribute [" ).append( name ).append( "]" ).toString() );
			if ( ( traceMask & 1 ) > 0 )
				{
				buf.append( ", values..." );
				buf.append( "\n\tOriginal value = " ).append( oldValue );
				buf.append( "\n\tNew value      = " ).append( value );
				}// endif
			logMessage( buf.toString(), 7 );
			}// endif			
	    }// end setAttribute()

    /**
     * Routing is by name plus exact string signature. A matching fixed name goes to this delegate
     * or the metrics manager; anything else is resolved on the component class from the
     * signature's class names, loaded through the component's loader.
     */
    public Object internalInvoke( 
		String operationName, 
		Object[] params, 
		String[] signature 
		)
		throws
		Exception
        {
        Object result = null;
		try
			{
	        Method method = null;
        	Object invocationTarget = null;
			int traceMask = m_component.getTraceMask();
	
			if ( operationName.equals( "clearError" ) && signature.length == 0 )
	        	{
				invocationTarget = this;
	        	method = CLEAR_ERROR_METHOD;
	            }
	        else if ( operationName.equals( "reload" ) && signature.length == 0 )
	        	{
	        	invocationTarget = this;
	            method = RELOAD_METHOD;
	            }
	        else if ( operationName.equals( "getMetricsInfo" ) && signature.length == 0 )
				{
	        	invocationTarget = m_metricsManager;
	        	method = GET_METRICS_INFO_METHOD;
				}
	        else if ( operationName.equals( "enableMetrics" ) && signature.length == 1 && signature[0].equals( METRIC_IDENTITY_ARRAY_CLASSNAME ) )
				{
				// Saved to runtime configuration first, then the manager is called.
				// invocationTarget stays null, so the lookup below also calls the component's
				// enableMetrics, with the manager's returned array in params[0].
				storeMetricsRuntimeConfig((IMetricIdentity[]) params[0], true);
				params[0] = (IMetricIdentity[]) internalInvoke(m_metricsManager, ENABLE_METRICS_METHOD, params);
				}
	        else if ( operationName.equals( "disableMetrics" ) && signature.length == 1 && signature[0].equals( METRIC_IDENTITY_ARRAY_CLASSNAME ) )
				{
				// Same two-step path as enableMetrics, ending in the component's disableMetrics.
				storeMetricsRuntimeConfig((IMetricIdentity[]) params[0], false);
				params[0] = (IMetricIdentity[]) internalInvoke(m_metricsManager, DISABLE_METRICS_METHOD, params);
				}
	        else if ( operationName.equals( "getActiveMetrics" ) && signature.length == 1 && signature[0].equals( METRIC_IDENTITY_ARRAY_CLASSNAME ) )
				{
	        	invocationTarget = m_metricsManager;
	        	method = GET_ACTIVE_METRICS_METHOD;
				}
	        else if ( operationName.equals( "getEnabledMetrics" ) && signature.length == 1 && signature[0].equals( METRIC_IDENTITY_ARRAY_CLASSNAME ) )
				{
	        	invocationTarget = m_metricsManager;
	        	method = GET_ENABLED_METRICS_METHOD;
				}
	        else if ( operationName.equals( "getMetricsData" ) && signature.length == 2 && signature[0].equals( METRIC_IDENTITY_ARRAY_CLASSNAME ) && signature[1].equals( Boolean.class.getName() ) )
				{
	        	invocationTarget = m_metricsManager;
	        	method = GET_METRICS_DATA_METHOD;
				}
	        else if ( operationName.equals( "resetMetrics" ) && signature.length == 0 )
				{
	        	invocationTarget = m_metricsManager;
	        	method = RESET_METRICS_METHOD;
				}
	        else if ( operationName.equals( "getEnabledAlerts" ) && signature.length == 1 && signature[0].equals( METRIC_IDENTITY_ARRAY_CLASSNAME ) )
				{
	        	invocationTarget = m_metricsManager;
	        	method = GET_ENABLED_ALERTS_METHOD;
				}
	        else if ( operationName.equals( "enableAlerts" ) && signature.length == 1 && signature[0].equals( ALERT_ARRAY_CLASSNAME ) )
				{
				// The alerts are persisted before the manager is called, so they stay stored even
				// if that call fails.
				storeAlertsRuntimeConfig((IAlert[]) params[0], true);
	        	invocationTarget = m_metricsManager;
	        	method = ENABLE_ALERTS_METHOD;
				}
	        else if ( operationName.equals( "disableAlerts" ) && signature.length == 1 && signature[0].equals( ALERT_ARRAY_CLASSNAME ) )
				{
				storeAlertsRuntimeConfig((IAlert[]) params[0], false);
	        	invocationTarget = m_metricsManager;
	        	method = DISABLE_ALERTS_METHOD;
				}
	    	else if ( operationName.equals( "handleNotificationSubscription" ) && signature.length == 2 && signature[0].equals( HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE[0] ) && signature[1].equals( HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE[1] ) )
	        	{
				invocationTarget = this;
	        	method = HANDLE_NOTIFICATION_SUBSCRIPTION_METHOD;
	            }
	        else if ( operationName.equals( "setAttributes" ) && signature.length == 2 && signature[0].equals( SET_ATTRIBUTES_SIGNATURE[0] ) && signature[1].equals( SET_ATTRIBUTES_SIGNATURE[1] ) )
	        	{
				invocationTarget = this;
	        	method = SET_ATTRIBUTES_METHOD;
	            }
	        else if ( operationName.equals( "getAttributeValues" ) && signature.length == 1 && signature[0].equals( GET_ATTRIBUTE_VALUES_SIGNATURE[0] ) )
	        	{
				invocationTarget = this;
	        	method = GET_ATTRIBUTE_VALUES_METHOD;
	            }

	        // Example: operation foo with signature [java.lang.String] resolves to the component's
	        // public foo(String); an unknown class name throws ClassNotFoundException, which is
	        // rethrown below.
	        if ( invocationTarget == null )
	        	{        
	        	Class[] parmTypes = new Class[signature.length];
		
	            for (int i = 0; i < signature.length; i++)
	                parmTypes[i] = Class.forName(signature[i], false, m_componentClassLoader);
				
				invocationTarget = m_component;
	        	method = m_componentClass.getMethod( operationName,	parmTypes );
				}// endif

			result = internalInvoke(invocationTarget, method, params);

			// Trace bit 4 logs each invocation; with bit 1 as well, parameters and a non-void
			// return value are listed.
			if ( ( traceMask & 4 ) > 0 )
				{
				StringBuffer buf = new StringBuffer( new StringBuffer().append( "Operation invoked [" ).append( operationName ).append( "]" ).toString() );
				if ( ( traceMask & 1 ) > 0 && ( params.length > 0 || !method.getReturnType().equals( void.class ) ) )
					{
					buf.append( ", details..." );
					if ( params.length > 0 )
						{
						for ( int i = 0; i < params.length; i++ )
							buf.append( "\n\tparams[" ).append( i ).append( "] = " ).append( params[i] );
						}// endif
					if ( !method.getReturnType().equals( void.class ) )
						buf.append( "\n\treturn = " ).append( result );
					}// endif
				logMessage( buf.toString(), 7 );
				}// endif		
			}
		catch ( MFException e )
			{
			// throwWrappedExceptionOnUnload always throws. In the branches below, a java.*
			// exception therefore leaves at its first call, and only other types reach the
			// wrapping: unchecked ones in MFRuntimeException, checked ones in MFException.
			throwWrappedExceptionOnUnload(e);
			}
		catch ( MFRuntimeException e )
			{
			throwWrappedExceptionOnUnload(e);
			}
		catch ( RuntimeException e )
			{
			if ( e.getClass().getName().startsWith( "java." ) )
				throwWrappedExceptionOnUnload(e);
			MFRuntimeException wrapper = new MFRuntimeException();
			wrapper.setLinkedException( e );
			throwWrappedExceptionOnUnload( wrapper );
			}
		catch ( Exception e )
			{
			if ( e.getClass().getName().startsWith( "java." ) )
				throwWrappedExceptionOnUnload(e);
			MFException wrapper = new MFException();
			wrapper.setLinkedException( e );
			throwWrappedExceptionOnUnload( wrapper );
			}
		catch ( Error err )
			{
			// Errors are logged with the operation name and rethrown unchanged, even during
			// unload.
			logMessage( new StringBuffer().append( "Failed operation [" ).append( operationName ).append( "], trace follows..." ).toString(), err, 1 );
			throw err;
			}// endcatch
        return result;
        }// end internalInvoke()

	/**
	 * While closing, every failure is wrapped in one MFRuntimeException that names the unload;
	 * otherwise the exception is rethrown as given.
	 */
	private void throwWrappedExceptionOnUnload(Exception e) 
		throws Exception
		{
		if (m_isClosing)
			{
			MFRuntimeException wrapper = new MFRuntimeException("Request failure occured while unloading/reloading");
			wrapper.setLinkedException( e );
			throw wrapper;
			}// endif
		else
			{
			throw e;
			}// endelse
		}// end throwWrappedExceptionOnUnload

	/**
	 * Makes one reflective call. For non-framework components it switches the context loader,
	 * rebuilds the parameters in the component's loader and the result in the container's loader;
	 * the finally restores the context loader even on failure.
	 */
	private Object internalInvoke(Object invocationTarget, Method method, Object[] params) throws Exception
		{
        Object result = null;
		try
			{
	        // Transfer parameters and return types across class loaders if target is not a framework
	        // component
	        if ( !m_isFrameworkComponent )
	            {
				Thread.currentThread().setContextClassLoader( m_componentClassLoader );		
	            params = (Object[])ContainerUtil.transferObject( params, m_componentClassLoader );
	            }

            result = method.invoke(invocationTarget, params);

			if ( !m_isFrameworkComponent )
		        result = ContainerUtil.transferObject( result, m_containerClassLoader );
			}// endtry
        catch (InvocationTargetException e)
            {
            // The target's own exception or error is rethrown unwrapped; any other Throwable is
            // logged and replaced by an MFRuntimeException naming the operation and component.
            Throwable target = e.getTargetException();
            if (target instanceof Exception)
                throw (Exception)target;
            if (target instanceof Error)
                throw (Error)target;

            String msg = new StringBuffer().append("Operation [").append(method.getName()).append("] failure on: ")
            	.append(m_componentName.getCanonicalName()).toString();
            logMessage(new StringBuffer().append(msg).append(",trace follows...").toString(), target, 2);

            throw new MFRuntimeException(msg);
            }// endcatch
		finally
            {
			if ( !m_isFrameworkComponent )
				Thread.currentThread().setContextClassLoader( m_containerClassLoader );
            }// endfinally
		return result;
		}// end internalInvoke()

	public abstract INotification createNotification(short category, String subcategory, String type, int level);

    /**
     * Exactly four operations with fixed signatures count as exported; any other name or signature
     * gives false.
     */
    public boolean isOperationExported(String methodName, String[] parms)
        {
        if (methodName.equals("handleNotification") && 
            parms.length == 1 && 
            parms[0].equals(HANDLE_NOTIFICATION_SIGNATURE[0]))
            {
            return true;
            }

        if (methodName.equals("handleNotificationSubscription") &&
            parms.length == 2 &&
            parms[0].equals(HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE[0]) &&
            parms[1].equals(HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE[1]))
            {
            return true;
            }

        if (methodName.equals("setAttributes") &&
            parms.length == 2 &&
            parms[0].equals(SET_ATTRIBUTES_SIGNATURE[0]) &&
            parms[1].equals(SET_ATTRIBUTES_SIGNATURE[1]))
            {
            return true;
            }

        if (methodName.equals("getAttributeValues") &&
            parms.length == 1 &&
            parms[0].equals(GET_ATTRIBUTE_VALUES_SIGNATURE[0]))
            {
            return true;
            }                        
        return false;
        }
        
    public abstract String[] setAttributes(String[] names, Object[] values);

	public void logMessage( String message, int level )
		{
		// Every log line is tagged with this component's short name, and each logMessage overload
		// ends up in the container.
		m_container.logMessage( m_componentName.getComponentName(), message, level );
		}// end logMessage()

	public void logMessage( String message, Throwable t, int level )
		{
		m_container.logMessage( m_componentName.getComponentName(), message, t, level );
		}// end logMessage()

	public void logMessage( Throwable t, int level )
		{
        logMessage( "Trace follows...", t, level );
        }// end logMessage()

    /**
     * Called by another component to set the notification types it wants from here. A non-empty
     * list lasts 60000 ms from this call, which is why renewals run every 30000 ms.
     */
    public void handleNotificationSubscription( String subscriberID, String[] types )
        {
        // Made once, by whichever request comes first
        synchronized ( this )
            {
            if ( m_notificationSubscriptions == null )
                {
                m_notificationSubscriptions = new HashMap();
                m_notificationSubscriptionExpirations = new HashMap();
                }// endif
            }// endsync
        synchronized ( m_notificationSubscriptions )
            {
            // Example: subscriber S sends [A, B], then [B]. The second call drops S from A, keeps
            // it under B and pushes its expiry back by 60000 ms.
            if ( types.length != 0 )
                {
                // The list replaces the subscriber's earlier one, so it leaves the types not listed
                Iterator subscribed = m_notificationSubscriptions.values().iterator();
                while ( subscribed.hasNext() )
                    ( (HashSet) subscribed.next() ).remove( subscriberID );
                for ( int i = 0; i < types.length; i++ )
                    {
                    HashSet subscribers = (HashSet) m_notificationSubscriptions.get( types[i] );
                    if ( subscribers == null )
                        {
                        subscribers = new HashSet();
                        m_notificationSubscriptions.put( types[i], subscribers );
                        }// endif
                    subscribers.add( subscriberID );
                    }// endfor
                long[] expiration = (long[]) m_notificationSubscriptionExpirations.get( subscriberID );
                if ( expiration == null )
                    {
                    expiration = new long[1];
                    m_notificationSubscriptionExpirations.put( subscriberID, expiration );
                    }
                expiration[0] = System.currentTimeMillis() + 60000L;
                }
            else
                {
                // An empty list only drops the expiry; S stays in the type sets until
                // sendInternalNotification finds no expiry and removes it.
                m_notificationSubscriptionExpirations.remove( subscriberID );
                }// endif
            }// endsync
        }// end handleNotificationSubscription()

    public abstract void sendDirectedNotification(INotification notification);

    /**
     * System notifications (category 0) go to the agent manager first. Then the type's subscribers
     * are served, and those whose expiry is missing or past are pruned.
     */
    private void sendInternalNotification(final INotification notification)
        {
        if ( notification.getCategory() == 0 )
			{
			// Need to send system notifications to agent as well as managers.

			if (m_container.isBooted())
				{
				// Once the container is booted, the agent manager is called directly; before that
				// a daemon thread does it so the sender is not held up.
				invokeHandleNotification(m_agentManagerID, notification);
				}// endif
			else 
				{
				// To avoid being delayed by start up time (when the container may not be able to process
				// the message), need to handle in a separate thread
				Thread notifier = new Thread(new StringBuffer().append(m_componentName.getComponentName()).append(" - Delayed Notification Notifier").toString())
					{

					public void run()
						{
						invokeHandleNotification(m_agentManagerID, notification);
						}

					};
				notifier.setDaemon(true);
				notifier.start();
				}// endif	
			}// endif

        // No subscription has ever been made, so there is no one to serve.
        if ( m_notificationSubscriptions == null )
            return;

        String type = notification.getType();

        synchronized ( m_notificationSubscriptions )
            {
            HashSet targets = (HashSet) m_notificationSubscriptions.get( type );
            if ( targets != null )
                {
                // The set is copied because expired subscribers are removed from it during the
                // loop.
                String[] tmp = (String[]) targets.toArray( EMPTY_STRING_ARRAY );
                for ( int i = 0; i < tmp.length; i++ )
                    {
                    long[] expiration = (long[]) m_notificationSubscriptionExpirations.get( tmp[i] );
                    // Example: an expiry of 10000 checked at time 10001 is expired; equal times
                    // still count as live.
                    if ( expiration == null || expiration[0] < System.currentTimeMillis() )
                        {
                        // Expired subscription, remove
                        targets.remove( tmp[i] );
                        if ( expiration != null )
                            m_notificationSubscriptionExpirations.remove( tmp[i] );
                        }// endif
                    else
                        {
                        // Delivery is asynchronous unless the target shares this container and the
                        // container is closing.
                        invokeHandleNotification(tmp[i], notification);
                        }// endif
                    }// endfor
                }// endif
            }// endsync
        }// end sendInternalNotification()

	/**
	 * Sends through invoke with timeout 0. In the asynchronous case the invoker logs failures
	 * itself; in the synchronous case they are dropped here.
	 */
	final void invokeHandleNotification(String target, INotification notification)
		{
		boolean synch = false;
		if (isSameContainer(target) && m_container.isClosing())
			{
			// While the container is closing, local components are notified synchronously
			synch = true;
			}// endif
		
		try
			{
			invoke(target, 
				"handleNotification",
				new Object[] { notification },
				HANDLE_NOTIFICATION_SIGNATURE,
				synch, 
				0);
			}// endtry
		catch (Exception ex)
			{
			}// endcatch
		}// end invokeHandleNotification()

    /**
     * Records a handler's interest in types from one source, and renews this component's
     * subscription at that source unless every requested type was already covered.
     */
    private void addNotificationHandler( String source, INotificationHandler handler, String[] types )
        {
		// An empty types array throws IllegalArgumentException; at the source an empty list would
		// only clear the subscription's expiry.
		if (types.length == 0)
			{
			throw new IllegalArgumentException();
			}// endif

		String[] oldSubscriptions = null;
        if ( m_notificationSources == null )
            m_notificationSources = new HashMap();
            
        synchronized ( m_notificationSources )
            {
            HashMap handlers = (HashMap) m_notificationSources.get( source );
            if ( handlers == null )
                {
                handlers = new HashMap();
                m_notificationSources.put( source, handlers );
                }// endif
            else 
				{
				// Read before the put, so it reflects the types of every handler, including any
				// earlier entry of this same handler.
				oldSubscriptions = getSubscriptionNotifications(source);
				}// endif
            handlers.put( handler, types );

			if (oldSubscriptions != null)
				{
				// Check whether every requested type is already subscribed at this source
				boolean containsAll = false;
				// Example: with old subscriptions [A, B], new [A] ends with containsAll true and
				// returns, while new [A, C] stops at C with false and renews.
				for (int newIdx = 0; newIdx < types.length; newIdx++)
					{
					containsAll = false;
					for (int oldIdx = 0; oldIdx < oldSubscriptions.length; oldIdx++)
						{
						if (types[newIdx].equals(oldSubscriptions[oldIdx]))
							{
							containsAll = true;
							break;
							}// endif
						}// endfor
					
					if (!containsAll)
						{
						break;
						}// endif
					}// endfor
				
				if (containsAll)
					{
					// No further action
					return;
					}// endif
				}// endif
            }// endsync

        // Adjust on any change in subscription notifications
        renewNotificationSubscriptions(source);

        // Started by the first handler that changes a subscription while none runs. It wakes every
        // 30000 ms and resends the subscriptions for every known source.
        if ( m_notificationSubscriptionRenewalThread == null )
            {
            m_notificationSubscriptionRenewalThread = 
                new Thread( new StringBuffer().append( m_componentName.getComponentName() ).append( " - Notification Subsciption Renewer" ).toString() )
				{

				public void run()
					{
                    while ( true )
                        {
                        try
                            { 
                            // Renew well before the subscriptions expire
                            sleep( 30000L ); 
                            }
                        catch ( InterruptedException e )
                            { 
                            break;
                            }

                        // Stops when the container or this delegate is closing, or when
                        // removeNotificationHandler has nulled the sources map.
                        if ( m_container.isClosing() || m_isClosing )
                            break;

                        HashMap sources = m_notificationSources;
                        if ( sources == null )
                            break;

                        String[] systems;
                        synchronized ( sources )
                            {
                            // Names are copied under the lock so that renewing, which makes
                            // invocations, happens outside it.
                            systems = (String[]) sources.keySet().toArray( EMPTY_STRING_ARRAY );
                            }// endsync

                        for ( int i = 0; i < systems.length; i++ )
                            renewNotificationSubscriptions( systems[i] );
                        }// endwhile
					}
				};
            // A daemon thread, so it does not keep the JVM running on its own.
            m_notificationSubscriptionRenewalThread.setDaemon( true );
            m_notificationSubscriptionRenewalThread.start();
            }// endif
        }// end addNotificationHandler()

	/**
	 * Sends this component's full current type list to the target asynchronously; every failure is
	 * swallowed.
	 */
	final void renewNotificationSubscriptions(String target)
		{
		// The closing flag is rechecked between steps because each step can take time and
		// preCleanup may run meanwhile.
		if (m_isClosing)
			{
			return;
			}

		String[] notifications = getSubscriptionNotifications( target );
		try
			{
			if (m_container.isClosing())
				{
				return;
				}

			if (m_isClosing)
				{
				return;
				}

			// Not renew subscriptions if recipient no longer exists
			CanonicalName recipient = new CanonicalName(target);
			// A local recipient that is no longer hosted gets no renewal; remote recipients are
			// not checked this way.
			if (isSameContainer(target))
				{				
				if (!m_container.isHostingComponent(recipient.getComponentName()))
					{
					return;
					}// endif
				}// endif

			if (m_isClosing)
				{
				return;
				}

			invoke(target, 
				"handleNotificationSubscription", 
				new Object[] { m_componentName.getCanonicalName(), notifications }, 
				HANDLE_NOTIFICATION_SUBSCRIPTION_SIGNATURE, 
				false, 
				0);
			}// endtry
		catch (Exception ex)
			{
			}// endcatch
		}// end renewNotificationSubscriptions()

    /**
     * Union of the types of all handlers for the source, e.g. handlers wanting [A, B] and [B, C]
     * give A, B and C in no set order; an unknown source gives an empty array.
     */
    private String[] getSubscriptionNotifications( String source )
        {
        HashSet set = new HashSet();
        HashMap handlers = (HashMap) m_notificationSources.get( source );
        if ( handlers != null )
            {
            String[][] notifications = (String[][]) handlers.values().toArray( EMPTY_STRING_ARRAY_ARRAY );
            for ( int i = 0; i < notifications.length; i++ )
                {
                for ( int j = 0; j < notifications[i].length; j++ )
                    set.add( notifications[i][j] );
                }// endfor
            }// endif
        return (String[]) set.toArray( EMPTY_STRING_ARRAY );
        }// end getSubscriptionNotifications()

    /**
     * Renews at the source, with the reduced list, only when some previously subscribed type is no
     * longer wanted; the source entry is removed with its last handler.
     */
    private synchronized void removeNotificationHandler( String source, INotificationHandler handler )
        {
        synchronized ( m_notificationSources )
            {
            HashMap handlers = (HashMap) m_notificationSources.get( source );
            if ( handlers != null )
                {
                String[] oldSubscriptions = getSubscriptionNotifications( source );

                handlers.remove( handler );
                
                // Determine if every notification we had subscribed to is still subscribed
                // If not, renew subscription with description of remaining subscriptions
                String[] newSubscriptions = getSubscriptionNotifications( source );

                boolean foundAll;
                outer:
                    for ( int i = 0; i < oldSubscriptions.length; i++ )
                    {
                    foundAll = false;
                    inner: 
                        for ( int j = 0; j < newSubscriptions.length; j++ )
                        {
                        if ( oldSubscriptions[i].equals( newSubscriptions[j] ) )
                            {
                            foundAll = true;
                            break inner;
                            }// endif
                        }// endfor
                    if ( !foundAll )
                        {
                        renewNotificationSubscriptions( source );
                        break outer;
                        }// endif
                    }// endfor

                if ( handlers.size() == 0 )
                    m_notificationSources.remove( source );
                }// endif
                
            // With no sources left the field is nulled and the renewal thread interrupted, which
            // ends its loop; its field is cleared too, so the next handler starts a new one.
            if ( m_notificationSources.size() == 0 )
                {
                m_notificationSources = null;
                if ( m_notificationSubscriptionRenewalThread != null )
                    m_notificationSubscriptionRenewalThread.interrupt();
                m_notificationSubscriptionRenewalThread = null;
                }// endif
            }// endsync
        }// end removeNotificationHandler()

	/**
	 * One call packaged as a Runnable, so it can run on the caller's thread when synchronous or on
	 * the task scheduler otherwise; run stores the result or the exception for a synchronous
	 * caller.
	 */
	private abstract class Invoker implements Runnable 
		{
		String target;
		String operationName;
		Object[] params;
		String[] signature;
		boolean synchronous;

		Object returnValue;
		Exception exception;

		Invoker(String target, String operationName, Object[] params, String[] signature, boolean synchronous)
			{
			this.target = target;
			this.operationName = operationName;
			this.params = params;
			this.signature = signature;
			this.synchronous = synchronous;
			}
		}// end Invoker

	/**
	 * Sends the call through the container's connector server with the given timeout. When
	 * asynchronous, failures are logged, and timeouts get a shorter message without a trace.
	 */
	private class RemoteInvoker extends Invoker 
		{
		long timeout;

		private RemoteInvoker(String target, String operationName, Object[] params, String[] signature, boolean synchronous, long timeout)
			{
			super(target, operationName, params, signature, synchronous);
			this.timeout = timeout;
			}// end constructor

		public void run()
			{
			try
				{
				// Returns quietly while closing, leaving returnValue and exception null, so a
				// synchronous caller gets null.
				if (m_isClosing) 
					{
					return;
					}// endif
				
				IConnectorServer server = ((AbstractContainer) m_container).getConnectorServer();

				if (m_isClosing) 
					{
					return;
					}// endif
				
				if (synchronous)
					{
					returnValue = server.invoke(
						AbstractContainer.INTERNAL_COMMS_TYPE,
						target,
						operationName,
						params,
						signature,
						timeout
						);
					}// endif
				else
					{
					server.invokeOneway(
						AbstractContainer.INTERNAL_COMMS_TYPE,
						target,
						operationName,
						params,
						signature,
						timeout
						);
					}// endif
				}// endtry
			catch (Exception ex)
				{
				if (m_isClosing)
					{
					return;
					}// endif
				
				if (synchronous)
					{
					exception = ex;
					}// endif
				else 
					{
					// Timeout types are matched by class name, so a same-named class from another
					// class loader matches too, whether thrown directly or wrapped in
					// InvocationTargetException.
					if (ex.getClass().getName().equals(InvokeTimeoutException.class.getName()) ||
						(ex instanceof InvocationTargetException && 
						((InvocationTargetException) ex).getTargetException().getClass().getName().equals(InvokeTimeoutException.class.getName())))
						{
						logMessage(new StringBuffer().append("Timeout while invoking [").append(operationName).append("] on ").append(target).toString(), 2);
						}// endif
					else if (ex.getClass().getName().equals(InvokeTimeoutCommsException.class.getName()) ||
						(ex instanceof InvocationTargetException && 
						((InvocationTargetException) ex).getTargetException().getClass().getName().equals(InvokeTimeoutCommsException.class.getName())))
						{
						logMessage(new StringBuffer().append("Existing connection failure caused: timeout while invoking [").append(operationName).append("] on ").append(target).toString(), 2);
						}// endif
					else 
						{
						logMessage(new StringBuffer().append("Failed to invoke [").append(operationName).append("] on ").append(target).append(", trace follows...").toString(), ex, 2);
						}// endelse
					}// endelse
				}// endcatch
			}// end run()

		}// end RemoteInvoker

	/**
	 * Calls a component in this container through invokeLocalOperation. For non-framework
	 * components, parameters are transferred into the container's loader and the result back into
	 * the component's loader.
	 */
	private class LocalInvoker extends Invoker 
		{

		private LocalInvoker(String target, String operationName, Object[] params, String[] signature, boolean synchronous)
			{
			super(target, operationName, params, signature, synchronous);
			}// end constructor

		public void run()
			{
			try
				{
				if (m_isClosing)
					{
					return;
					}// endif
				
		        // Transfer parameters and return types across class loaders if target is not a framework
		        // component
		        if ( !m_isFrameworkComponent )
		            {
		            params = (Object[])ContainerUtil.transferObject( params, m_containerClassLoader );
		            }// endif

				if (m_isClosing)
					{
					return;
					}// endif

				// Treat as if a remote invocation			
				returnValue = m_container.invokeLocalOperation(target, operationName, params, signature);
				
				if (m_isClosing)
					{
					return;
					}// endif

		        if ( !m_isFrameworkComponent )
		            returnValue = ContainerUtil.transferObject( returnValue, m_componentClassLoader );
				}// endtry
			catch (Exception ex)
				{
				if (m_isClosing)
					{
					return;
					}// endif
				
				if (synchronous)
					{
					exception = ex;
					}// endif
				else 
					{
					String msg = new StringBuffer().append("Failed to invoke [").append(operationName).append("] on ").append(target).append(", trace follows...").toString();
					logMessage(msg, ex, 2);
					}// endelse
				}// endcatch
			}// end run()

		}// end LocalInvoker

    /**
     * isSameContainer chooses local or remote delivery. Synchronous calls run on this thread and
     * rethrow the stored exception; asynchronous ones go to the task scheduler and return null.
     */
    private Object invoke(
		String target, 
		String operationName, 
		Object[] params, 
		String[] signature, 
		boolean synchronous, 
		long timeout
		)
	    throws
	    Exception
        {
        Object result = null;
        Invoker invoker;
        if (isSameContainer(target))
			{
			invoker = new LocalInvoker(target, operationName, params, signature, synchronous);
			}
		else
			{
			invoker = new RemoteInvoker(target, operationName, params, signature, synchronous, timeout);
			}// endelse

		if (synchronous)
			{
			invoker.run();
			
			if (invoker.exception != null)
				{
				throw invoker.exception;
				}// endif

			result = invoker.returnValue;
			}// endif
		else 
			{
			scheduleTask(invoker, null, true);
			}// endelse

		return result;
        }// end invoke()
        
    /**
     * In synchronous mode every target's call runs as its own scheduler task, and the caller waits
     * up to timeout ms for all of them, fills any gaps with timeouts and returns one result per
     * distinct target. Asynchronous mode only schedules the calls and returns null.
     */
    private ICollectiveOpStatus invoke(
		final String[] targets, 
		final String operationName, 
		final Object[] params, 
		final String[] signature, 
		final boolean synchronous,
		final long timeout
		)
	    throws
	    Exception
        {
		final Hashtable results = synchronous ? new Hashtable(targets.length) : null;
		// Results are keyed by target name, so a target listed twice counts once
		final int count = new HashSet(Arrays.asList(targets)).size();
		for (int i = 0; i < targets.length; i++)
			{
			final String target = targets[i];
			if (synchronous)
				{
				Runnable r = new Runnable()
					{

					public void run()
						{
						try
							{
							Object result = invoke(target, operationName, params, signature, synchronous, timeout);
							// Each task stores a pair of result and exception, keyed by target.
							results.put(target, new Object[] { result, null });
							}// endtry
						catch (Exception ex)
							{
							results.put(target, new Object[] { null, ex });
							}// endcatch

						synchronized (results)
							{
							// The task that completes the count wakes the waiting caller.
							if (results.size() == count)
								{
								results.notify();
								}// endif
							}// endsync
						}// end run

					};// end r
				m_container.getTaskScheduler().scheduleTask(r, false);
				}// endif
			else 
				{
				invoke(target, operationName, params, signature, synchronous, timeout);
				}// endelse
			}// endfor

		if (!synchronous)
			{
			return null;
			}// endif

		synchronized (results)
			{
			// Checked under the lock, so if every result is already in, no wait happens; wait(0)
			// waits with no time limit.
			if (results.size() < count)
				{
				try
					{
					results.wait(timeout);
					}// endtry
				catch (InterruptedException ignore) {}
				}// endif
			}// endsync

		for (int i = 0; i < targets.length; i++) 
			{
			synchronized (results)
				{
				// Example: with targets A and B where only A answers in time, B gets an
				// InvokeTimeoutException entry and the status holds two results.
				if (results.get(targets[i]) == null) 
					{
					results.put(targets[i], new Object[] { null, new InvokeTimeoutException("Request timeout.") });
					}// endif
				}// endsync
			}// endfor

		Object[] set = results.entrySet().toArray();
		CollectiveOpStatus status = new CollectiveOpStatus(set.length);
		for (int i = 0; i < set.length; i++) 
			{
			Map.Entry entry = (Map.Entry) set[i];
			Object[] result = (Object[]) entry.getValue();
			status.addResult((String) entry.getKey(), result[0], (Throwable) result[1]);
			}// endfor
		
		return status;
        }// end invoke()

    /**
     * A time in the future goes on the container's timer through a TimerTaskDelegate. A null or
     * past time runs at once, on the common task scheduler or on a new thread named
     * m_taskThreadName.
     */
    private void scheduleTask( Runnable task, Date time, boolean useCommonThread )
		{
        if ( time != null && time.getTime() > System.currentTimeMillis() )
            {
            if ( m_commonTimer == null )
                {
                m_commonTimer = m_container.getTimer();
                }// endif
            TimerTaskDelegate delegate = new TimerTaskDelegate( this, task, useCommonThread );
            m_scheduledTasks.put(task, delegate );
            m_commonTimer.schedule( delegate, time );
            }// endif
        else
            {
            if ( useCommonThread )
                {// Reuse common thread
                m_container.getTaskScheduler().scheduleTask( task, false );
                }// endif
            else
				{// or start new thread
            	Thread t = new Thread( task, m_taskThreadName );
                t.start();
				}// endelse
            }// endif
		}// end scheduleTask()

	private void cancelTask(Runnable task)
		{
		// Only timer-scheduled tasks are tracked, so without a timer there is nothing to cancel;
		// tasks started at once cannot be cancelled.
		if (m_commonTimer == null)
			{
			return;
			}// endif
		
		TimerTaskDelegate delegate = (TimerTaskDelegate) m_scheduledTasks.remove(task);
		if (delegate == null)
			{
			return;
			}// endif
			
		// The timer task stays scheduled; clearing its task makes it do nothing when it fires.
		delegate.task = null;
		}// end cancelTask() 
	
    /**
     * Example with this component in domain D and container C: a target in another domain is
     * remote; one in D with container C is local; one in D whose container and component names
     * match is local only when this container hosts that component.
     */
    private boolean isSameContainer( String otherTarget )
        {
        CanonicalName other = new CanonicalName( otherTarget );

        // If other canonical name specifies domain and indicates is not this domain, then not same container
        if ( !other.getDomainName().equals( m_componentName.getDomainName() ) )
            return false;

        // If other canonical name specifies container same as component's, then is same container
        if ( other.getContainerName().equals( m_componentName.getContainerName() ) )
            return true;

        // If other canonical name's component is named as its container and is hosted here, then is same container
        if ( other.getContainerName().equals( 
                 other.getComponentName() ) && m_container.isHostingComponent( other.getComponentName() ) )
            return true;

        return false;
        }// end isSameContainer()

    /**
     * Records enabled metrics as empty attribute sets keyed by storage name. The configuration is
     * saved only if something changed, and failures are logged, not thrown; only the null check
     * throws.
     */
    private void storeMetricsRuntimeConfig( IMetricIdentity[] metricIds, boolean enable )
        {
        if ( metricIds == null )
            {
            throw new IllegalArgumentException( "Metric ids cannot be null" );
            }// endif

        try
            {
            synchronized ( m_metricsRuntimeConfigLock )
                {
                IAttributeSet metricAttrs = m_metricsRuntimeConfig.getAttributes();
                boolean modified = false;
                for ( int i = 0; i < metricIds.length; i++ )
                    {
                    // Example: enabling a metric that is not yet stored creates its set and saves;
                    // enabling it again finds the set and saves nothing.
                    String storageName = metricNameToStorageName( metricIds[i].getAbsoluteName() );
                    if ( enable && metricAttrs.getAttribute( storageName ) == null )
                        {
                        metricAttrs.createAttributeSet( storageName );
                        modified = true;
                        }// endif
                    if ( !enable && metricAttrs.getAttribute( storageName ) != null )
                        {
                        metricAttrs.deleteAttribute( storageName );
                        modified = true;
                        }// endif
                    }// endfor

                // The element returned by setRuntimeConfiguration becomes the held one, so later
                // edits work on what the container returned.
                if ( modified )
                    m_metricsRuntimeConfig = m_container.setRuntimeConfiguration( m_metricsRuntimeConfig );
                }// endsync
            }// endtry
        catch ( Exception ex )
            {
            logMessage( "Failed to save enabled metrics settings, trace follows...", ex, 2 );
            }// endcatch
        }// end storeMetricsRuntimeConfig()

    // Stored attribute names carry a control character in place of each backslash
    private String metricNameToStorageName( String metricName )
        {
        return metricName.replace( '\\', '\u0013' );
        }// end metricNameToStorageName()

    private String storageNameToMetricName( String storageName )
        {
        // Inverse of metricNameToStorageName, used when stored names are replayed.
        return storageName.replace( '\u0013', '\\' );
        }// end storageNameToMetricName()

    private ArrayList getAlertThresholds( IAttributeSet alertAttrs, String attrName )
        {
        IAttributeList thresholds = (IAttributeList) alertAttrs.getAttribute( attrName );
        if ( thresholds == null )
            return EMPTY_ARRAYLIST;
        return thresholds.getItems();
        }// end getAlertThresholds()

    /**
     * Groups the alerts by metric identity, using IMetricIdentity equality, and updates each
     * metric's high and low threshold lists, saving after each metric that changed.
     */
    private void storeAlertsRuntimeConfig( IAlert[] alerts, boolean enable )
        {
        if ( alerts == null )
            {
            throw new IllegalArgumentException( "Alerts cannot be null" );
            }// endif

        try
            {
            HashSet metricIds = new HashSet();
            for ( int i = 0; i < alerts.length; i++ )
                metricIds.add( alerts[i].getMetricIdentity() );

            Iterator iter = metricIds.iterator();
            synchronized ( m_alertsRuntimeConfigLock )
                {
                IAttributeSet alertsAttrs = m_alertsRuntimeConfig.getAttributes();
                while ( iter.hasNext() )
                    {
                    IMetricIdentity metricId = (IMetricIdentity) iter.next();
                    String storageName = metricNameToStorageName( metricId.getAbsoluteName() );
                    IAttributeSet metricAttrs = (IAttributeSet) alertsAttrs.getAttribute( storageName );
                    ArrayList highThresholds = new ArrayList();
                    ArrayList lowThresholds = new ArrayList();
                    // Example: alerts (m, high, 100) and (m, low, 5) give high [100] and low [5]
                    // for metric m.
                    for ( int i = 0; i < alerts.length; i++ )
                        {
                        if ( alerts[i].getMetricIdentity().equals( metricId ) )
                            {
                            if ( alerts[i].isHighThreshold() )
                                highThresholds.add( new Long( alerts[i].getThresholdValue() ) );
                            else
                                lowThresholds.add( new Long( alerts[i].getThresholdValue() ) );
                            }// endif
                        }// endfor

                    boolean created = false;
                    if ( metricAttrs == null )
                        {
                        // Nothing stored for this metric, so nothing to disable
                        if ( !enable )
                            continue;
                        metricAttrs = alertsAttrs.createAttributeSet( storageName );
                        created = true;
                        }// endif

                    boolean highChanged = updateAlertsAttrs( metricAttrs, HIGH_THRESHOLDS_ATTR, highThresholds, enable );
                    boolean lowChanged = updateAlertsAttrs( metricAttrs, LOW_THRESHOLDS_ATTR, lowThresholds, enable );
                    if ( created || highChanged || lowChanged )
                        m_alertsRuntimeConfig = m_container.setRuntimeConfiguration( m_alertsRuntimeConfig );
                    }// endwhile
                }// endsync
            }// endtry
        catch ( Exception ex )
            {
            logMessage( "Failed to save enabled alerts settings, trace follows...", ex, 2 );
            }// endcatch
        }// end storeAlertsRuntimeConfig()

    /**
     * Enabling creates the list if needed and appends missing thresholds; disabling removes
     * matches from a copy and rebuilds the list. Example: stored [10, 20] with [20] disabled
     * leaves [10]; with [10, 20] disabled the list is deleted. A missing list on disable changes
     * nothing and returns false.
     */
    private boolean updateAlertsAttrs( IAttributeSet metricAttrs, String attrName, ArrayList thresholds, boolean enable )
        throws Exception
        {
        boolean modified = false;
        HashSet existing = null;
        IAttributeList thresholdList = (IAttributeList) metricAttrs.getAttribute( attrName );
        if ( thresholdList == null && enable )
            thresholdList = metricAttrs.createAttributeList( attrName );
        if ( thresholdList != null )
            existing = new HashSet( thresholdList.getItems() );

        if ( existing != null )
            {
            Iterator iter = thresholds.iterator();
            while ( iter.hasNext() )
                {
                Long threshold = (Long) iter.next();
                if ( enable )
                    {
                    if ( !existing.contains( threshold ) )
                        {
                        thresholdList.addLongItem( threshold );
                        modified = true;
                        }// endif
                    }
                else if ( existing.contains( threshold ) )
                    {
                    existing.remove( threshold );
                    modified = true;
                    }// endif
                }// endwhile

            // On removal rebuild the list from the remaining thresholds
            if ( !enable && modified )
                {
                metricAttrs.deleteAttribute( attrName );
                if ( existing.size() > 0 )
                    {
                    IAttributeList newList = metricAttrs.createAttributeList( attrName );
                    Iterator remaining = existing.iterator();
                    while ( remaining.hasNext() )
                        newList.addLongItem( (Long) remaining.next() );
                    }// endif
                }// endif
            }// endif
        return modified;
        }// end updateAlertsAttrs()

    /**
     * The component's view of its delegate: configuration reads that record which IDs accept
     * changes, notification creation and sending, logging, error conditions, task scheduling,
     * metrics setup and attribute change handlers.
     */
    private class ComponentContext implements IComponentContext, IChangeRegistration
        {
		/**
		 * Keys are config IDs requested with acceptChanges true; each key's value is the same ID.
		 */
		private Hashtable acceptChangesList;
		private ChangeRegistration m_changeRegistration;

        private ComponentContext()
            {
            super();
			acceptChangesList = new Hashtable();
			m_changeRegistration = new ChangeRegistration();
            }// end constructor

        /**
         * The order follows the table's key enumeration, which is unspecified.
         */
        String[] getAllAcceptedChanges()
			{
        	String[] result = new String[acceptChangesList.size()];
        	Enumeration iter = acceptChangesList.keys();
	        for ( int i = 0; i < result.length; i++ )
			    result[i] = (String)iter.nextElement();
            return result;
			}// end getAllAcceptedChanges()

     	boolean acceptChanges( String configID )
        	{
            return acceptChangesList.containsKey( configID );
        	}// end acceptChanges()

       	public ICanonicalName getComponentName()
            {
            return m_componentName;
            }// end getComponentName()

        public IElement getConfiguration( boolean acceptChanges )
            {
            // Reading its own configuration also records the element identity used in component
            // state and as the notification source.
            IElement element = getConfiguration( m_configID, acceptChanges );
            m_elementIdentity = element.getIdentity();
            return element;
            }// end getConfiguration()

        public IElement getConfiguration( String configID, boolean acceptChanges )
            {
            if ( acceptChanges )
                {
                acceptChangesList.put( configID, configID );
                }// endif
            return m_container.getConfiguration( configID );
            }// end getConfiguration()

        public IElement[] getConfigurations( String[] configIDs, boolean[] acceptChanges )
            {
            if ( configIDs == null || acceptChanges == null )
                {
                throw new IllegalArgumentException( "The parameters must not be 'null'.'" );
                }// endif
            if ( configIDs.length != acceptChanges.length )
                {
                throw new IllegalArgumentException( "'acceptChanges' must have the same number of array elements as 'configIDs'." );
                }// endif
            for ( int i = 0; i < configIDs.length; i++ )
                {
                if ( acceptChanges[i] )
                    acceptChangesList.put( configIDs[i], configIDs[i] );
                }// endfor

            return m_container.getConfigurations( configIDs );
            }// end getConfigurations()    

        public IElement[] getConfigurations( String configID, boolean acceptChanges )
            {
            if ( acceptChanges )
                acceptChangesList.put( configID, configID );

            return m_container.getConfigurations( configID, new Boolean( acceptChanges ) );
            }// end getConfigurations()    

        public INotification createNotification( short category, String subCategory, String type, int level )
            {
            boolean isIllegal = false;
            // Non-framework components may create category 0 notifications only with the first
            // subcategory and type STATE_TEXT[3] or STATE_TEXT[1]; other categories are not
            // restricted here.
            if ( !m_isFrameworkComponent && category == 0 )
                {
                if ( subCategory.equals( INotification.SUBCATEGORY_TEXT[0] ) )
                    {
                    if ( !( type.equals( IComponentState.STATE_TEXT[3] ) || type.equals(
                        IComponentState.STATE_TEXT[1] ) ) )
                        isIllegal = true;
                    }// endif
                else
                    isIllegal = true;
                }// endif
            if ( isIllegal )
                {
                throw new IllegalArgumentException( "Illegal to create system notifications" );
                }// endif
            // The subclass builds the notification; its source identity is then stamped with this
            // component's names.
            INotification notification = AbstractDelegate.this.createNotification( category, subCategory, type, level );
            notification.setSourceIdentity( new ComponentIdentity( m_componentName, m_elementIdentity ) );
            return notification;
            }// end createNotification()


        /**
         * Delivery has two legs. sendInternalNotification serves the agent manager and subscribers
         * now, and sendDirectedNotification runs on the common task thread, or at once while the
         * container is closing.
         */
        public void sendNotification( final INotification notification )
            {
            // Fall back to the trace mask saved on cleanup since the component may have
            // shut down by the time the notification is sent.

			int traceMask = m_traceMaskOnCleanup;
			try
				{
				traceMask = m_component.getTraceMask();
				}// endtry
			catch (NullPointerException ignore) {}// component may already be removed.
			
            // Send notifications to Framework consumers:
            // Append any error condition for all system notifications
            if ( notification.getCategory() == 0 )
                {
                // The error state is copied in as strings, e.g. level 1 becomes the text 1.
                if ( notification.getSubCategory().equals( INotification.SUBCATEGORY_TEXT[0] ) )
                    {
                    notification.setAttribute( 
                        "LastError", m_lastErrorDescription );
                    notification.setAttribute( 
                        "LastErrorLevel", new StringBuffer().append( "" ).append( m_lastErrorLevel ).toString() );
                    }// endif
                }// endif
                
            sendInternalNotification( notification );

            // Send to external consumers as well
            Runnable runnable = new Runnable()
                {

                public void run()
                    {
                    sendDirectedNotification( notification );
                    }

                };
            if ( m_container.isClosing() )
            	{
            	// Container is closing, so send directly
            	runnable.run();
            	}
			else 
				{
				AbstractDelegate.this.scheduleTask( runnable, new Date(), true );
				}// endelse

			// Trace bit 8 logs the send; with bit 1 as well, every attribute is listed.
			if ( ( traceMask & 8 ) > 0 )
				{
				StringBuffer buf = new StringBuffer( new StringBuffer().append( "Sending notification [" ).append( notification.getType() ).append( "]" ).toString() );
				if ( ( traceMask & 1 ) > 0 )
					{
					HashMap attrs = notification.getAttributes();
					if ( attrs == null )
						buf.append( ", containing 0 attributes" );
					else
						{
						if ( attrs.size() > 0 )
							{
							buf.append( ", containing attributes..." );
							Object[] enums = attrs.entrySet().toArray();
							for ( int i = 0; i < enums.length; i++ )
								buf.append( "\n\t" ).append( ( (Map.Entry)enums[i] ).getKey() ).append( '=' ).append( ( (Map.Entry)enums[i] ).getValue() );
							}// endif
						}//endelse
                	}// endif
                logMessage( buf.toString(), 7 );
				}// endif			
            }// end sendNotification()

        public void logMessage( String message, int level )
            {
			AbstractDelegate.this.logMessage( message, level );
			}// end logMessage()

		public void logMessage( String message, Throwable t, int level )
			{
			AbstractDelegate.this.logMessage( message, t, level );
			}// end logMessage()

		public void logMessage( Throwable t, int level )
			{
            AbstractDelegate.this.logMessage( t, level );
            }// end logMessage()

        public synchronized boolean registerErrorCondition( 
            String description, 
            int level )
            {
            // Only levels 0 to 2 are accepted. Example: with level 1 stored, level 2 is ignored
            // and returns false, while level 1 or 0 replaces it; with nothing stored (level 0),
            // any level is taken.
            if ( level < 0 || level > 2 )
                {
                throw new IllegalArgumentException( 
                	new StringBuffer().append( "Illegal error level: " ).append( level ).toString() );
                }// endif

			// If condition is less severe (higher numeric level) than current condition, ignore it
            if ( m_lastErrorLevel != 0 &&  level > m_lastErrorLevel )
                return false;

            // Otherwise replace the current condition
            m_lastErrorLevel = level;
            // A null description is stored as an empty string.
            m_lastErrorDescription = ( description == null ? "" : description );
            return true;
            }// end registerErrorCondition()

        public synchronized void clearErrorCondition()
            {
            AbstractDelegate.this.clearError();
            }// end clearErrorCondition()

        /**
         * For non-framework components, an immediate task gets a new thread each time;
         * FrameworkComponentContext overrides this to use the common thread.
         */
        public void scheduleTask( Runnable task, Date time )
            {
            AbstractDelegate.this.scheduleTask( task, time, false );
            }// end scheduleTask()

		public void cancelTask(Runnable task)
			{
			AbstractDelegate.this.cancelTask(task);
			}// end cancelTask() 

        /**
         * Allowed once per delegate. The manager class is loaded through the component's loader,
         * so its types are the ones the component sees; any failure is wrapped in
         * MFRuntimeException.
         */
        public IMetricsRegistrar initMetricsManagement(IMetricInfo[] metricInfos) 
			{
            if (m_metricsManager != null)
                {
                throw new IllegalStateException("Metrics management already initialized");
                }// endif
			
            try
                {
				Class metricsManagerClass = m_componentClassLoader.loadClass(MetricsManager.class.getName());
	            Constructor constructor = metricsManagerClass.getConstructor(new Class[] { IMetricInfo[].class });
	            m_metricsManager = (IMetricsManager) constructor.newInstance(new Object[] { metricInfos });
                }// endtry
            catch (Exception ex)
                {
                MFRuntimeException wrapper = new MFRuntimeException("Failed to initialize metrics management");
                wrapper.setLinkedException(ex);
                throw wrapper;
                }// endcatch

            // Initialized with this context before being returned as the registrar the component
            // registers metrics with.
            m_metricsManager.init(this);
            return (IMetricsRegistrar) m_metricsManager;
			}// end initMetricsManagement()
			
        void setDelta( IDeltaElement delta )
        		{
        		// Used by handleElementChange to feed the change registration before the component
        		// handles a change; adjustHandlers runs after it has.
        		m_changeRegistration.setDelta( delta );
        		}// end setDelta()

		void setDeletedElementName(String deletedElementName)
				{
				m_changeRegistration.setDeletedElementName(deletedElementName);
				}// end setDeletedElementName()

        void adjustHandlers()
				{
				m_changeRegistration.adjustHandlers();
				}// end adjustHandlers()

		public void fireAttributeChangeHandlers() 
				{
				m_changeRegistration.fireAttributeChangeHandlers(true);
				}// end fireAttributeChangeHandlers()

		public void registerAttributeChangeHandler(AttributeName attribute, IAttributeChangeHandler handler)
			{
			m_changeRegistration.registerAttributeChangeHandler(attribute, handler);
			}// end registerAttributeChangeHandler()

		public void unregisterAttributeChangeHandler(AttributeName attribute)
			{
			m_changeRegistration.unregisterAttributeChangeHandler(attribute);
			}// end unregisterAttributeChangeHandler()

        }// ComponentContext

	/**
	 * Adds container-level powers for framework components: loading and unloading components,
	 * invoking other components, forwarding notifications and managing notification handlers.
	 */
	private final class FrameworkComponentContext extends ComponentContext implements IFrameworkComponentContext
		{

		private FrameworkComponentContext()
			{
			super();
			}// end constructor

		public AbstractContainer getContainer()
			{
			return (AbstractContainer) m_container;
			}// end getContainer()

		public void loadComponent(String alias, String component, String configID, boolean start, int restartDelay)
			throws
			Exception
			{
			// An empty config ID is passed on as null.
			if (configID != null && configID.length() == 0)
				{
				configID = null;
				}// endif
			
			((AbstractContainer) m_container).loadComponent(alias, component, configID, start, restartDelay, false);
			}// end loadComponent()

		public void unloadComponent(String alias)
			throws Exception
			{
			((AbstractContainer) m_container).unloadComponent(alias);
			}// end unloadComponent()

		public Object invoke(
			String target, 
			String operationName, 
			Object[] params, 
			String[] signature,
			boolean synchronous
		    )
			throws
			Exception
			{
			// Passes timeout 0; only the remote path uses a timeout, since LocalInvoker takes
			// none.
			return AbstractDelegate.this.invoke(target, operationName, params, signature, synchronous, 0);
			}// end invoke()

		public Object invoke( 
			String target, 
			String operationName, 
			Object[] params, 
			String[] signature,
			boolean synchronous,
			long timeoutInMilliseconds )
			throws
			Exception
			{
			return AbstractDelegate.this.invoke(target, operationName, params, signature, synchronous, timeoutInMilliseconds);
			}// end invoke()

		public ICollectiveOpStatus invoke(
			String[] targets, 
			String operationName, 
			Object[] params, 
			String[] signature,
			boolean synchronous,
			long timeoutInMilliseconds
		    )
			throws
			Exception
			{
			return AbstractDelegate.this.invoke(targets, operationName, params, signature, synchronous, timeoutInMilliseconds);
			}// end invoke()

		public String[] setAttributes(String target, String[] name, Object[] value, boolean synchronous)
			throws
			Exception
			{
			// Goes through the target's exported setAttributes operation, so it works for local
			// and remote targets alike.
			return (String[]) this.invoke(target, "setAttributes", new Object[] { name, value }, SET_ATTRIBUTES_SIGNATURE, synchronous);
			}// end setAttributes()

		public Object[] getAttributeValues(String target, String[] name)
			throws
			Exception
			{
			// Always synchronous, since the caller needs the values.
			return (Object[]) this.invoke(target, "getAttributeValues", new Object[] { name }, GET_ATTRIBUTE_VALUES_SIGNATURE, true);
			}// end getAttributeValues()
		
		public void forwardNotification(INotification notification)
			{
			// Only the external leg is used: forwarded notifications skip the agent manager and
			// subscriber delivery.
			notification.setAttribute( 
				"ForwardedBy", m_componentName.getCanonicalName() );
			sendDirectedNotification(notification);
			}// end forwardNotification

		public void scheduleTask( Runnable task, Date time )
			{
			// Framework tasks run on the common thread rather than a new one.
			AbstractDelegate.this.scheduleTask( task, time, true );
			}// end scheduleTask()

		public void addNotificationHandler( String source, INotificationHandler handler, String[] types )
		    {
	    	AbstractDelegate.this.addNotificationHandler( source, handler, types );
		    }// end addNotificationHandler()
		  
		public void removeNotificationHandler( String source, INotificationHandler handler )
		    {
	    	AbstractDelegate.this.removeNotificationHandler( source, handler );
		    }// end removeNotificationHandler();

		}// end FrameworkComponentContext

    /**
     * Static, and holds its owner explicitly. When it fires, it hands the task to the scheduler or
     * a new thread, unless it was cancelled or the owner is closing, and then forgets the task.
     */
    private static class TimerTaskDelegate extends TimerTask
        {
        Runnable task;
        private boolean usePooledThread;
		private final AbstractDelegate owner;

        private TimerTaskDelegate(AbstractDelegate owner, Runnable task, boolean usePooledThread)
            {
            super();
            this.owner = owner;
            this.task = task;
            this.usePooledThread = usePooledThread;
            }// end constructor

        public void run()
            {
            // A null task means cancelTask disarmed this delegate.
            if (task == null) 
                {
                return;
                }// endif
            
            // A closing owner drops the task; the map entry then stays until cleanup cancels it.
            if (owner.m_isClosing)
				{
				return;
				}// endif
				
            if (usePooledThread)
                {// Reuse thread
                owner.m_container.getTaskScheduler().scheduleTask(task, false);
                }// endif
            else
				{// or start new thread
				(new Thread(task, owner.m_timerTaskThreadName)).start();
				}// endelse

			// Removed after dispatch so cancelTask no longer finds it; nulling the task makes any
			// later run do nothing.
			owner.m_scheduledTasks.remove(task);
			task = null;
            }// end run()

        }// end TimerTaskDelegate

}// end AbstractDelegate
