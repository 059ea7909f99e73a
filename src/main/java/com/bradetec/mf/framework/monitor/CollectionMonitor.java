/*
 * Watches one configured collection of components. It keeps the collection's member names, the
 * notification types forwarded from them, a map of named notification monitors, and a set of
 * metric identities to poll. The constructor reads the collection's configuration, registers
 * notification handlers with the parent's notification manager, builds the monitors and schedules
 * the first metrics poll. Each run() calls getMetricsData on every member, stores the results
 * through the parent's store, asks components to enable any requested metric they did not return,
 * and then schedules itself again. handleElementChange applies configuration deltas by comparing
 * them with this state and renewing subscriptions, and cleanup() sets a closing flag that stops
 * every pending task from rescheduling.
 */
package com.bradetec.mf.framework.monitor;

import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeList;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.runtime.ICollectiveOpStatus;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.INotificationHandler;
import com.bradetec.mf.framework.container.AbstractContainer;
import com.bradetec.mf.framework.monitor.storage.StorageException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the scheduled metrics-poll task for one collection. It relies on the parent
 * CollectionsMonitor for the notification manager, the notification forwarder, the store, the
 * trace mask and the save flags.
 */
final class CollectionMonitor implements Runnable
{

    /**
     * Name of the collection's configuration element; handleElementChange ignores changes to any
     * element whose identity name differs from it.
     */
    private String m_collectionConfigID;

    private IFrameworkComponentContext m_frameworkContext;

    /**
     * Shared owner whose m_notificationManager, m_notificationForwarder, m_store, m_traceMask and
     * save flags are used by both this class and NotificationMonitor.
     */
    private CollectionsMonitor m_parent;

    /**
     * A set, so a name listed twice in configuration is held once; every member gets the forwarder
     * for each forwarded type and each monitor's handler for each of that monitor's types.
     */
    private HashSet m_components = new HashSet(); //  String:componentNameParam

    /**
     * The forwarder is registered once per pair of member component and type held here.
     */
    private HashSet m_forwardNotifications = new HashSet(); //  String: the type

    /**
     * Keyed by the attribute names inside the NOTIFICATION_MONITORS set, so delta names from
     * configuration can be looked up directly.
     */
    private HashMap m_notificationMonitors = new HashMap();  // monitor name string -> notification monitor class

    /**
     * Held in milliseconds; setMetricsRefreshInterval multiplies the configured seconds by 1000.
     */
    private long m_metricsRefreshInterval;   //  interval at which metrics are pulled from collection
    /**
     * Zero means no poll has been requested yet, which makes scheduleMetricsPoll start at the
     * current time instead of advancing from a previous slot.
     */
    private long m_lastRequestedPollTime;    //  when was the last metrics poll requested
    /**
     * Holds IMetricIdentity objects built from MONITOR_METRICS names.
     * handleChangeMonitorMetricsAttr replaces the whole set rather than editing it, and an empty
     * set stops polling because scheduleMetricsPoll then returns without scheduling.
     */
    private HashSet m_monitorMetrics = new HashSet(); // identities

// Collection attribute constants start

    public static final String COMPONENTS_ATTR = "COMPONENTS";
    public static final String FORWARD_NOTIFICATIONS_ATTR = "FORWARD_NOTIFICATIONS";
    public static final String NOTIFICATION_MONITORS_ATTR = "NOTIFICATION_MONITORS";
        /**
         * These four attributes are read from each monitor's own attribute set inside
         * NOTIFICATION_MONITORS, not from the collection's top level.
         */
        public static final String HIGH_THRESHOLD_ATTR = "HIGH_THRESHOLD";
        public static final String LOW_THRESHOLD_ATTR = "LOW_THRESHOLD";
        public static final String INTERVAL_SECONDS_ATTR = "INTERVAL_SECONDS";    // = DEFAULT_MONITOR_INTERVAL_SECS
        public static final String MONITOR_NOTIFICATIONS_ATTR = "MONITOR_NOTIFICATIONS";
    public static final String MONITOR_METRICS_ATTR = "MONITOR_METRICS";    // metric names
    public static final String METRICS_REFRESH_INTERVAL_SECONDS_ATTR = "METRICS_REFRESH_INTERVAL_SECONDS";

// Collection atribute constants end

    public static final Integer DEFAULT_MONITOR_INTERVAL_SECS = new Integer(60);
    /**
     * Type given to the notifications that NotificationMonitor.run creates when a count crosses a
     * threshold.
     */
    public static final String THRESHOLD_NOTIFICATION_TYPE = "Threshold";
    /**
     * Milliseconds passed to the collective getMetricsData invoke in run().
     */
    public static final long GET_METRICS_TIMEOUT = 30000;
    
    /**
     * Any configured refresh interval below this many seconds is logged and replaced by
     * DEFAULT_METRICS_REFRESH_INTERVAL.
     */
    public static final int MIN_METRICS_REFRESH_INTERVAL = 60;            //< in seconds
    public static final Integer DEFAULT_METRICS_REFRESH_INTERVAL = new Integer(60);        //< in seconds
    /**
     * Set by cleanup(); both run() methods check it so that a task already firing does not
     * schedule itself again.
     */
    private boolean m_isClosing = false;

// class methods - start

    CollectionMonitor(String collectionConfigID, IFrameworkComponentContext context,
            CollectionsMonitor collectionsMonitor)
    {
        // The fields are set first because the add methods called below go through m_parent and
        // m_frameworkContext.
        m_collectionConfigID = collectionConfigID;
        m_frameworkContext = context;
        m_parent = collectionsMonitor;
        
        IAttributeSet attrSet = context.getConfiguration(collectionConfigID, true).getAttributes();
        IAttributeList forwardNotifications = (IAttributeList)attrSet.getAttribute(FORWARD_NOTIFICATIONS_ATTR);
        if (forwardNotifications != null)
        {
            // Forwarded types are loaded while m_components is still empty, so
            // addForwardNotification registers nothing here. addComponent below then registers the
            // forwarder for each type once per component, and the same pair is never registered
            // twice.
            for (int i =forwardNotifications.getCount()-1; i >= 0; i--)
                addForwardNotification((String)forwardNotifications.getItem(i));
        }
        IAttributeList components = (IAttributeList)attrSet.getAttribute(COMPONENTS_ATTR);
        if (components != null)
        {
            for (int i = components.getCount() -1; i >= 0; i--)
                addComponent((String)components.getItem(i));
        }
        // Monitors are built after the components, so each NotificationMonitor constructor can
        // register its handlers on every member that is already present.
        IAttributeSet notificationMonitors = (IAttributeSet)attrSet.getAttribute(NOTIFICATION_MONITORS_ATTR);
        if (notificationMonitors != null)
        {
            HashMap attrs = notificationMonitors.getAttributes();
            Iterator monitorsI = attrs.keySet().iterator();
            while (monitorsI.hasNext())
            {
                String name = (String)monitorsI.next();
                addNotificationMonitor(name, (IAttributeSet)attrs.get(name));
            }
        }

        // A missing attribute gives null, which becomes the 60-second default, or 60000 ms.
        setMetricsRefreshInterval((Integer)attrSet.getAttribute(METRICS_REFRESH_INTERVAL_SECONDS_ATTR));
        // m_monitorMetrics is still empty here, so when MONITOR_METRICS names exist this call
        // resets the poll time and requests a poll at the current time.
        handleChangeMonitorMetricsAttr();
        scheduleMetricsPoll();
        
    }

    /**
     * Converts seconds to milliseconds after applying the default and the minimum. For example,
     * null becomes 60000, 30 is logged at level 3 and becomes 60000, and 120 becomes 120000.
     */
    private synchronized void setMetricsRefreshInterval(Integer interval)
    {
        if (interval == null)
            interval = DEFAULT_METRICS_REFRESH_INTERVAL;
        if (interval.intValue() < MIN_METRICS_REFRESH_INTERVAL)
        {
            m_frameworkContext.logMessage("Invalid metrics refresh interval ["
                    + interval + "] for collection [" + m_collectionConfigID 
                    + "], defaulting to " + DEFAULT_METRICS_REFRESH_INTERVAL + " seconds",
                    3);
            interval  = DEFAULT_METRICS_REFRESH_INTERVAL;                    
        }
        
        m_metricsRefreshInterval = interval.intValue() * 1000;
    }
    
    
    /**
     * Keeps polls on a fixed grid that starts at the first poll time, skipping any slots that have
     * already passed. For example, with a last request at 1000, an interval of 60000 and the time
     * now at 130000, the candidates 61000 and 121000 have passed, so the poll is scheduled at
     * 181000.
     */
    private void scheduleMetricsPoll()
    {
        if (m_monitorMetrics.size() == 0)
            return;

        long newPollTime = System.currentTimeMillis();
        if (m_lastRequestedPollTime > 0)
        {
            // advance to the next poll slot that lies in the future
            newPollTime = m_lastRequestedPollTime + m_metricsRefreshInterval;
            while (newPollTime <= System.currentTimeMillis())
                newPollTime += m_metricsRefreshInterval;
        }
        m_lastRequestedPollTime = newPollTime;

        m_frameworkContext.scheduleTask(this, new Date(m_lastRequestedPollTime));
    }

    /**
     * The closing flag is set before the task is cancelled, so a run() already in progress sees it
     * and does not reschedule. The forwarder registrations are removed for every pair of component
     * and type, then each monitor cleans up its own handlers and task, and only then are the
     * collections emptied.
     */
    synchronized void cleanup()
    {
        m_isClosing = true;
        m_frameworkContext.cancelTask(this);

        // Arrays are snapshots, so the handler loops below do not iterate the live sets.
        String [] components = (String [])m_components.toArray(new String[0]);
        String [] types = (String [])m_forwardNotifications.toArray(new String[0]);

        for (int i = 0; i < components.length; i++)
            {
            for (int j = 0; j < types.length; j++)
            {
                m_parent.m_notificationManager.removeNotificationHandler(components[i], types[j], m_parent.m_notificationForwarder);
            }
        }

        // iterate over a copy, removeNotificationMonitor() modifies the map
        Iterator monitorsI = new ArrayList(m_notificationMonitors.keySet()).iterator();
        while (monitorsI.hasNext())
        {
            String name = (String)monitorsI.next();
            removeNotificationMonitor(name);
        }

        m_components.clear();
        m_forwardNotifications.clear();
        m_notificationMonitors.clear();
    }

    /**
     * Returns a new array sized to the set, because Collection.toArray allocates a new array when
     * the one passed in is too small.
     */
    String[] getCollectionComponents()
    {        
        return (String[])m_components.toArray(EMPTY_STRING_ARRAY);
    }    

    /**
     * Runs as the scheduled poll. A failure of the whole call is logged and skips processing, but
     * the next poll is still scheduled unless cleanup has started.
     */
    public void run()
    {
        if (m_isClosing)
            return;

        String[] componentNames = getCollectionComponents();                    
        // The identities are captured once, so a concurrent replacement of m_monitorMetrics does
        // not change the set that this poll requests.
        IMetricIdentity[] monitoredMetrics = (IMetricIdentity[])m_monitorMetrics.toArray(EMPTY_METRIC_IDENTITY_ARRAY);

        ICollectiveOpStatus status = null;
        try
        {
            // A single collective call to every member. The returned status holds one entry per
            // component, each with either a return value or a throwable.
            status = m_frameworkContext.invoke(componentNames, "getMetricsData", new Object [] {monitoredMetrics, Boolean.FALSE},
                GET_METRICS_DATA_SIGNATURE, true, GET_METRICS_TIMEOUT);
        }
        catch (Exception e)
        {
                // When this path is taken, status stays null, so no per-component handling happens
                // for this poll.
                m_frameworkContext.logMessage("Failed to poll for metrics on collection [" + m_collectionConfigID + ']', 2);
        }

        if (status != null)
        {
            for (int i = status.getCount()-1; i >= 0; i--)
            {
                String componentName = status.getComponentName(i);
                if (status.operationIsSuccessful(i))
                {
                    IMetricsData data = (IMetricsData)status.getReturnValue(i);
                    // Returns the requested identities that this component did not report; only a
                    // non-empty set leads to an enableMetrics call.
                    HashSet missingMetricIdentities = storeMetrics(componentName, data);
                    if (missingMetricIdentities.size() > 0)
                        enableMetrics(componentName, missingMetricIdentities);
                }
                else
                {
                    // A per-component failure affects only that entry; the loop goes on to the
                    // remaining components.
                    Throwable t = status.getThrowable(i);
                    // Timeouts are logged only when their trace bit is set. Any other failure is
                    // always logged with its trace.
                    if (t instanceof InvokeTimeoutException)
                    {
                        if ((m_parent.m_traceMask & CollectionsMonitor.TRACE_METRIC_POLL_TIMEOUTS) > 0)
                            m_frameworkContext.logMessage("Timeout of poll for metrics on component ["
                                    + componentName + ']', 7);
                    }
                    else
                        m_frameworkContext.logMessage("Failed to poll for metrics on component ["
                                + componentName + "], trace follows...", t, 2);
                }
            }
        }

        // Checked again because cleanup may have run while the invoke was waiting, for up to
        // GET_METRICS_TIMEOUT.
        if (!m_isClosing)
            scheduleMetricsPoll();
    }
    // postcondition: if a metric Identity was not found it's still in the list the same on for triggering
    //                   enabling the metrics
    private HashSet storeMetrics(String componentName, IMetricsData metricsData)
    {
        HashSet resultMetricIdents = (HashSet)m_monitorMetrics.clone();
        IMetric[] metrics = metricsData.getMetrics();
        for (int i = 0; i < metrics.length; i++)
        {
            resultMetricIdents.remove(metrics[i].getMetricIdentity());
            try
            {
                m_parent.m_store.storeMetric(metrics[i], componentName);
            }
            catch (StorageException e)
            {
                // Storage failures carry their trace only with their trace bit set. Otherwise a short
                // message is logged at level 2.
                if ((m_parent.m_traceMask & CollectionsMonitor.TRACE_STORAGE_FAILURES) > 0)
                    m_frameworkContext.logMessage("Failed to store metrics, trace follows...", e, 7);
                else
                    m_frameworkContext.logMessage("Failed to store metrics", 2);
            }
        }            
        return resultMetricIdents;    // what remains in monitored metrics are those that were not found on this component
    }

    /**
     * Sends a single-component invoke with the missing identities and a timeout argument of 0L.
     * Any exception is logged here and not rethrown, so run() goes on to the next component.
     */
    private void enableMetrics(String componentName, HashSet metricIdents)
    {
        try
        {
            IMetricIdentity[] metricIdentities = (IMetricIdentity[])metricIdents.toArray(EMPTY_METRIC_IDENTITY_ARRAY);
            // The list of metrics being enabled is only built when its trace bit is set.
            if ((m_parent.m_traceMask & CollectionsMonitor.TRACE_METRIC_ENABLING) > 0)
            {
                // The trace output lists one metric name per line, each indented with a tab after
                // the header.
                StringBuffer buf = new StringBuffer();
                buf.append("Enabling metrics on component ["+componentName+"], metrics:");
                for (int i = 0; i < metricIdentities.length; i++)
                    buf.append(AbstractContainer.NEWLINE+'\t'+metricIdentities[i].getName());
                m_frameworkContext.logMessage(buf.toString(), 7);
            }
            m_frameworkContext.invoke(componentName,
                "enableMetrics",
                new Object [] {metricIdentities},
                ENABLE_METRICS_SIGNATURE,
                true,
                0L);
        }
        catch (Exception e)
        {
            if ((m_parent.m_traceMask & CollectionsMonitor.TRACE_METRIC_ENABLING) > 0)
                m_frameworkContext.logMessage("Failed to enable metrics on component ["+componentName
                        + ", trace follows...", e, 2);
            else
                m_frameworkContext.logMessage("Failed to enable metrics on component ["+componentName
                        + ']', 2);

        }
    }

    /**
     * Changes to other configuration elements are ignored, and only updates are acted on.
     * Anything thrown, including from a missing list attribute, is logged here and does not reach
     * the caller.
     */
    synchronized void handleElementChange(IElementChange change)
    {
        // Runs under this object's lock, so a configuration change is not applied at the same time
        // as cleanup or another change.
        if (!change.getElement().getIdentity().getName().equals(m_collectionConfigID))
            return;

        try
        {
            // Only updates carry a delta attribute set; other change types are ignored.
            if (change.getChangeType() == IElementChange.ELEMENT_UPDATED)
            {
                IDeltaAttributeSet deltaSet = ((IDeltaElement)change.getElement()).getDeltaAttributes();

                // Attributes are applied in the order new, then modified, then deleted.
                handleNewCollectionAttrs(deltaSet.getNewAttributesNames(), deltaSet);
                handleModifiedCollectionAttrs(deltaSet.getModifiedAttributesNames(), deltaSet);
                handleDeletedCollectionAttrs(deltaSet.getDeletedAttributesNames());
            }            
        }
        catch(Throwable t)
        {
            m_frameworkContext.logMessage("Error handling configuration change, trace follows...", t, 2);
        }
    }
    /**
     * Each name is compared with every constant and matches at most one. COMPONENTS and
     * FORWARD_NOTIFICATIONS are re-read from the full configuration, while a new
     * NOTIFICATION_MONITORS value arrives as a complete attribute set.
     */
    private void handleNewCollectionAttrs(String[] attrNames, IDeltaAttributeSet deltaSet) throws Exception
    {
        for (int i = 0; i < attrNames.length; i++)
        {
            if (attrNames[i].equals(METRICS_REFRESH_INTERVAL_SECONDS_ATTR))
                setMetricsRefreshInterval((Integer)deltaSet.getNewValue(METRICS_REFRESH_INTERVAL_SECONDS_ATTR));

            if (attrNames[i].equals(COMPONENTS_ATTR))
                handleChangeComponentsAttr();

            if (attrNames[i].equals(FORWARD_NOTIFICATIONS_ATTR))
                handleChangeForwardNotificationsAttr();

            if (attrNames[i].equals(NOTIFICATION_MONITORS_ATTR))
                addNotificationMonitors((IAttributeSet)deltaSet.getNewValue(NOTIFICATION_MONITORS_ATTR));

            if (attrNames[i].equals(MONITOR_METRICS_ATTR))
                handleChangeMonitorMetricsAttr();
        }    
    }
    /**
     * Same dispatch as for new attributes, except that a modified NOTIFICATION_MONITORS value is
     * itself a delta set holding per-monitor changes.
     */
    private void handleModifiedCollectionAttrs(String[] attrNames, IDeltaAttributeSet deltaSet) throws Exception
    {
        for (int i = 0; i < attrNames.length; i++)
        {
            if (attrNames[i].equals(METRICS_REFRESH_INTERVAL_SECONDS_ATTR))
                setMetricsRefreshInterval((Integer)deltaSet.getNewValue(METRICS_REFRESH_INTERVAL_SECONDS_ATTR));

            if (attrNames[i].equals(COMPONENTS_ATTR))
                handleChangeComponentsAttr();

            if (attrNames[i].equals(FORWARD_NOTIFICATIONS_ATTR))
                handleChangeForwardNotificationsAttr();

            if (attrNames[i].equals(NOTIFICATION_MONITORS_ATTR))
                handleChangeNotificationMonitorsAttrs((IDeltaAttributeSet)deltaSet.getNewValue(NOTIFICATION_MONITORS_ATTR));

            if (attrNames[i].equals(MONITOR_METRICS_ATTR))
                handleChangeMonitorMetricsAttr();
        }    
    }
    /**
     * Only a deleted refresh interval has an effect here, resetting it to the default; deleting
     * any other top-level attribute changes nothing.
     */
    private void handleDeletedCollectionAttrs(String[] attrNames)
    {
        for (int i = 0; i < attrNames.length; i++)
        {
            if (attrNames[i].equals(METRICS_REFRESH_INTERVAL_SECONDS_ATTR))
                setMetricsRefreshInterval(null);
        }
    }

    /**
     * Compares the configured list with the current set using nested loops. For example, with
     * current {a,b} and configured [b,c], a is removed and c is added, while b keeps its handlers.
     */
    private void handleChangeComponentsAttr()
    {
        IAttributeList componentNamesList = (IAttributeList)m_frameworkContext.getConfiguration(m_collectionConfigID, true).getAttributes().getAttribute(COMPONENTS_ATTR);    

        List newComponents = componentNamesList.getItems();
        String[] newComponentsArr = (String[])newComponents.toArray(EMPTY_STRING_ARRAY);
        String[] oldComponentsArr = (String[])m_components.toArray(EMPTY_STRING_ARRAY);

        // components to remove
        List removeComponents = new ArrayList();
        for (int i = 0; i < oldComponentsArr.length; i++)
        {
            boolean remove = true;
            for (int j = 0; j < newComponentsArr.length; j++)
            {
                if (newComponentsArr[j].equals(oldComponentsArr[i]))
                {
                    remove = false;
                    break;
                }
            }
            if (remove)
                removeComponents.add(oldComponentsArr[i]);
        }

        // new components
        List addComponents = new ArrayList();
        for (int i = 0; i < newComponentsArr.length; i++)
        {
            boolean add = true;
            for (int j = 0; j < oldComponentsArr.length; j++)
            {
                if (newComponentsArr[i].equals(oldComponentsArr[j]))
                {
                    add = false;
                    break;
                }
            }
            if (add)
                addComponents.add(newComponentsArr[i]);
        }

        //  unsubscribe removed components, subscribe added ones (in backward order)
        String[] aSingleName = new String[1];
        for (int i = removeComponents.size() -1; i >=0; i--)
        {
            aSingleName[0] = (String)removeComponents.get(i);
            // The forwarder and monitor handlers are detached before the subscription is renewed,
            // so it keeps only the types other collections still watch on that component.
            removeComponent(aSingleName[0]);
            m_parent.m_notificationManager.subscribe(aSingleName);
        }
        
        for (int i = addComponents.size() -1; i >=0; i--)
        {
            aSingleName[0] = (String)addComponents.get(i);
            addComponent(aSingleName[0]);
            m_parent.m_notificationManager.subscribe(aSingleName);
        }
    }

    /**
     * Registers the new member for the forwarder and for every monitor's types; it is used both at
     * construction and when the COMPONENTS list changes.
     */
    private synchronized void addComponent(String component)
    {

        m_components.add(component);

        String[] types = (String[])m_forwardNotifications.toArray(new String[0]);
        for (int j = 0; j < types.length; j++)
        {
            m_parent.m_notificationManager.addNotificationHandler(component, types[j], m_parent.m_notificationForwarder);
        }

        Iterator monitorsI = m_notificationMonitors.values().iterator();
        while (monitorsI.hasNext())
        {
            NotificationMonitor monitor = (NotificationMonitor)monitorsI.next();
            monitor.addComponent(component);
        }
    }
    /**
     * Mirrors addComponent, removing the member from the set and from the forwarder and monitor
     * handlers.
     */
    private synchronized void removeComponent(String component)
    {

        m_components.remove(component);

        String[] types = (String[])m_forwardNotifications.toArray(new String[0]);
        for (int j = 0; j < types.length; j++)
        {
            m_parent.m_notificationManager.removeNotificationHandler(component, types[j], m_parent.m_notificationForwarder);
        }

        Iterator monitorsI = m_notificationMonitors.values().iterator();
        while (monitorsI.hasNext())
        {
            NotificationMonitor monitor = (NotificationMonitor)monitorsI.next();
            monitor.removeComponent(component);
        }
    }

    /**
     * Applies the same comparison as handleChangeComponentsAttr to the forwarded types, then
     * renews the subscription of all members after each type is removed or added.
     */
    private void handleChangeForwardNotificationsAttr()
    {
        IAttributeList forwardNotificationsList = (IAttributeList)m_frameworkContext.getConfiguration(m_collectionConfigID, true).getAttributes().getAttribute(FORWARD_NOTIFICATIONS_ATTR);    

        List newForwardNotifications = forwardNotificationsList.getItems();
        String[] newForwardNotificationsArr = (String[])newForwardNotifications.toArray(EMPTY_STRING_ARRAY);
        String[] oldForwardNotificationsArr = (String[])m_forwardNotifications.toArray(EMPTY_STRING_ARRAY);

        // notification types to remove
        List removeForwardNotifications = new ArrayList();
        for (int i = 0; i < oldForwardNotificationsArr.length; i++)
        {
            boolean remove = true;
            for (int j = 0; j < newForwardNotificationsArr.length; j++)
            {
                if (newForwardNotificationsArr[j].equals(oldForwardNotificationsArr[i]))
                {
                    remove = false;
                    break;
                }
            }
            if (remove)
                removeForwardNotifications.add(oldForwardNotificationsArr[i]);
        }

        // new notification types
        List addForwardNotifications = new ArrayList();
        for (int i = 0; i < newForwardNotificationsArr.length; i++)
        {
            boolean add = true;
            for (int j = 0; j < oldForwardNotificationsArr.length; j++)
            {
                if (newForwardNotificationsArr[i].equals(oldForwardNotificationsArr[j]))
                {
                    add = false;
                    break;
                }
            }
            if (add)
                addForwardNotifications.add(newForwardNotificationsArr[i]);
        }

        // A single snapshot of the members serves every subscribe call below, because
        // forwarded-type changes do not alter the member set.
        String[] collectionComponentsArr = getCollectionComponents();
        
        for (int i = removeForwardNotifications.size() - 1; i >= 0; i--)
        {
            removeForwardNotification((String)removeForwardNotifications.get(i));
            m_parent.m_notificationManager.subscribe(collectionComponentsArr);
        }
        
        for (int i = addForwardNotifications.size() - 1; i >= 0; i--)
        {
            addForwardNotification((String)addForwardNotifications.get(i));
            m_parent.m_notificationManager.subscribe(collectionComponentsArr);
        }
    }

    /**
     * The forwarder is registered for the new type on every current member; the set keeps the type
     * for components added later.
     */
    private synchronized void addForwardNotification(String notificationType)
    {
        m_forwardNotifications.add(notificationType);

        String[] components = (String[])m_components.toArray(new String[0]);
        for (int i = 0 ; i < components.length; i++)
        {
            m_parent.m_notificationManager.addNotificationHandler(components[i], notificationType, m_parent.m_notificationForwarder);
        }
    }
    /**
     * Removes the forwarder for this type from every current member, matching
     * addForwardNotification.
     */
    private synchronized void removeForwardNotification(String notificationType)
    {
        m_forwardNotifications.remove(notificationType);

        String[] components = (String[])m_components.toArray(new String[0]);
        for (int i = 0 ; i < components.length; i++)
        {
            m_parent.m_notificationManager.removeNotificationHandler(components[i], notificationType, m_parent.m_notificationForwarder);
        }
    }

    /**
     * Inside NOTIFICATION_MONITORS, new names create monitors, modified names pass their delta to
     * the existing monitor, and deleted names clean the monitor up. A single subscribe at the end
     * covers all of these changes.
     */
    private void handleChangeNotificationMonitorsAttrs(IDeltaAttributeSet deltaSet) throws Exception
    {
        handleNewNotificationMonitorsAttrs(deltaSet.getNewAttributesNames(), deltaSet);
        handleModifiedNotificationMonitorsAttrs(deltaSet.getModifiedAttributesNames(), deltaSet);
        handleDeletedNotificationMonitorsAttrs(deltaSet.getDeletedAttributesNames());
        // the subscriptions follow the types the monitors now watch
        m_parent.m_notificationManager.subscribe(getCollectionComponents());
    }
    /**
     * A NOTIFICATION_MONITORS attribute new to the collection comes as a whole attribute set.
     */
    private void addNotificationMonitors(IAttributeSet notificationMonitors)
    {
        // Builds one monitor per entry, exactly as the constructor does.
        HashMap attrs = notificationMonitors.getAttributes();
        Iterator monitorsI = attrs.keySet().iterator();
        while (monitorsI.hasNext())
        {
            String name = (String)monitorsI.next();
            addNotificationMonitor(name, (IAttributeSet)attrs.get(name));
        }
        // Each new monitor has already registered its handlers, so the members are subscribed
        // again to include the monitor's types.
        m_parent.m_notificationManager.subscribe(getCollectionComponents());
    }
    /**
     * Each new name's value is that monitor's complete attribute set.
     */
    private void handleNewNotificationMonitorsAttrs(String[] attrNames, IDeltaAttributeSet deltaSet) throws Exception
    {
        for (int i = 0; i < attrNames.length; i++)
            addNotificationMonitor(attrNames[i], (IAttributeSet)deltaSet.getNewValue(attrNames[i]));
    }
    /**
     * Each modified name is looked up in m_notificationMonitors and its delta passed to that
     * monitor.
     */
    private void handleModifiedNotificationMonitorsAttrs(String[] attrNames, IDeltaAttributeSet deltaSet) throws Exception
    {
        for (int i = 0; i < attrNames.length; i++)
        {
            NotificationMonitor monitor = (NotificationMonitor)m_notificationMonitors.get(attrNames[i]);
            monitor.handleElementChange((IDeltaAttributeSet)deltaSet.getNewValue(attrNames[i]));
        }
    }
    private void handleDeletedNotificationMonitorsAttrs(String[] attrNames)
    {
        for (int i = 0; i < attrNames.length; i++)
            removeNotificationMonitor(attrNames[i]);
    }

    /**
     * Thresholds may be absent and stay null, which turns off that check in run(). The constructor
     * calls intValue on the interval and the list count is taken directly, so a monitor's set
     * needs both INTERVAL_SECONDS and MONITOR_NOTIFICATIONS.
     */
    private synchronized void addNotificationMonitor(String name, IAttributeSet monitorSet)
    {
        Integer highThreshold = (Integer)monitorSet.getAttribute(HIGH_THRESHOLD_ATTR);
        Integer lowThreshold = (Integer)monitorSet.getAttribute(LOW_THRESHOLD_ATTR);
        Integer monitorIntervalSeconds = (Integer)monitorSet.getAttribute(INTERVAL_SECONDS_ATTR);
        IAttributeList monitorNotificationAttr = (IAttributeList)monitorSet.getAttribute(MONITOR_NOTIFICATIONS_ATTR);
        String[] monitorNotificationsArr = new String[monitorNotificationAttr.getCount()];
        for (int i = 0; i < monitorNotificationsArr.length; i++)
            monitorNotificationsArr[i] = (String)monitorNotificationAttr.getItem(i);

        NotificationMonitor monitor = new NotificationMonitor(name, highThreshold,
                lowThreshold,
                monitorIntervalSeconds,
                monitorNotificationsArr);
        m_notificationMonitors.put(name, monitor);
    }
    /**
     * Removes the monitor from the map and then calls its cleanup, which cancels its task and
     * detaches its handlers.
     */
    private synchronized void removeNotificationMonitor(String name)
    {
        NotificationMonitor monitor = (NotificationMonitor)m_notificationMonitors.remove(name);
        monitor.cleanup();
    }

    /**
     * Builds a new identity set from the full configuration; a missing MONITOR_METRICS gives an
     * empty set, and once that is installed the next run stops rescheduling. The set is swapped
     * under the lock. If the old set was empty, no poll was pending, so the poll time is reset to
     * zero and a poll is requested now.
     */
    private void handleChangeMonitorMetricsAttr()
    {
        HashSet newMetricIdents = new HashSet();

        IAttributeList metricNamesAttr = (IAttributeList)m_frameworkContext.getConfiguration(m_collectionConfigID, true).getAttributes().getAttribute(MONITOR_METRICS_ATTR);
        if (metricNamesAttr != null)
        {
            for (int i = metricNamesAttr.getCount() - 1; i >= 0; i--)
            {
                String metricName = (String)metricNamesAttr.getItem(i);
                newMetricIdents.add(MetricsFactory.createMetricIdentity(metricName));
            }
        }
        synchronized (this)
        {
            boolean needToRescheduleTheMetricsPoll = m_monitorMetrics.size() == 0;
            m_monitorMetrics = newMetricIdents;
            if (needToRescheduleTheMetricsPoll)
            {
                m_lastRequestedPollTime = 0;
                scheduleMetricsPoll();
            }
        }
    }
// class methods - end

// class NotificationMonitor
    private class NotificationMonitor implements Runnable, INotificationHandler
    {
        /**
         * Counts notifications of its types from all members over each interval and raises a
         * Threshold notification when the count is above the high threshold or below the low one.
         */
        String monitorName;
        Integer highThreshold;
        Integer lowThreshold;
        Integer intervalSeconds;
        String[] types = {};
        boolean isClosing = false;
        /**
         * The number of notifications since the last run, guarded by this monitor's lock, and
         * reset to zero by each run.
         */
        int count;
        /**
         * The absolute time of the next run in milliseconds; it advances from the previous slot
         * rather than from the time the run actually happened.
         */
        long scheduledTime;

        /**
         * Registers the handlers through updateHandledTypes, starting from the empty types array,
         * then schedules the first run one interval ahead. For example, an interval of 60
         * schedules it at the current time plus 60000.
         */
        private NotificationMonitor(String name, Integer highThreshold,
                Integer lowThreshold,
                Integer intervalSeconds, String[] types)
        {
            this.monitorName = name;
            this.highThreshold = highThreshold;
            this.lowThreshold = lowThreshold;
            this.intervalSeconds = intervalSeconds;
            updateHandledTypes(types);

            scheduledTime = System.currentTimeMillis() + intervalSeconds.intValue() * 1000;
            m_frameworkContext.scheduleTask(this, new Date(scheduledTime));
        }

        /**
         * Passing an empty array makes updateHandledTypes detach this handler from every type on
         * every member.
         */
        private void cleanup()
        {
            isClosing = true;

            m_frameworkContext.cancelTask(this);
            updateHandledTypes(EMPTY_STRING_ARRAY);
        }

        /**
         * Compares the new types with the current ones; each type not already present gets this
         * handler on every member, and each type no longer listed loses it. For example, going
         * from [X,Y] to [Y,Z] adds Z and removes X, while Y is left untouched.
         */
        private synchronized void updateHandledTypes(String[] newTypes)
        {
            List addedTypes = new ArrayList();
            for (int i = 0; i < newTypes.length; i++)
            {
                boolean found = false;
                for (int j = 0; !found && j < types.length; j++)
                {
                    if (newTypes[i].equals(types[j]))
                        found = true;
                }
                if (!found)
                {
                    String[] collectionComponents = (String[])m_components.toArray(EMPTY_STRING_ARRAY);
                    for (int j = 0; j < collectionComponents.length; j++)
                        m_parent.m_notificationManager.addNotificationHandler(collectionComponents[j], newTypes[i], this);
                }
            }
            for (int i = 0; i < types.length; i++)
            {
                boolean stillExist = false;
                for (int j = 0; !stillExist && j < newTypes.length; j++)
                {
                    if (types[i].equals(newTypes[j]))
                        stillExist = true;
                }
                if (!stillExist)
                {
                    String[] collectionComponents = (String[])m_components.toArray(EMPTY_STRING_ARRAY);
                    for (int j = 0; j < collectionComponents.length; j++)
                        m_parent.m_notificationManager.removeNotificationHandler(collectionComponents[j], types[i], this);
                }
            }

            types = newTypes;
        }

        /**
         * Called from the outer addComponent so a member that joins later gets this monitor's
         * current types.
         */
        void addComponent(String component)
        {
            for (int i = 0; i < types.length; i++)
                m_parent.m_notificationManager.addNotificationHandler(component, types[i], this);
        }
        /**
         * Called from the outer removeComponent to undo addComponent for the member that left.
         */
        void removeComponent(String component)
        {
            for (int i = 0; i < types.length; i++)
                m_parent.m_notificationManager.removeNotificationHandler(component, types[i], this);
        }

        /**
         * The count is read and zeroed under the lock, so notifications that arrive while the
         * thresholds are checked count toward the next interval.
         */
        public void run()
        {
            if (m_isClosing || isClosing)
                return;

            int thisCount = 0;
            synchronized (this)
            {
                thisCount = count;
                count = 0;
            }

            INotification notification = null;
            // The comparison is strict. With a high threshold of 10, a count of 11 raises a
            // notification and a count of 10 does not.
            if (highThreshold != null && thisCount > highThreshold.intValue())
            {
                notification = m_frameworkContext.createNotification(
                        (short)0,
                        INotification.SUBCATEGORY_TEXT[2],
                        THRESHOLD_NOTIFICATION_TYPE,
                        2);

                notification.setLogType((short)1);
                notification.setAttribute("CollectionConfigID", m_collectionConfigID);
                notification.setAttribute("NotificationMonitor", monitorName);
                notification.setAttribute("HighThreshold", highThreshold.toString());
                notification.setAttribute("ActualCount", "" + thisCount);

                m_frameworkContext.sendNotification(notification);
            }
            // Also strict: with a low threshold of 2, a count of 1 raises a notification and a
            // count of 2 does not.
            if (lowThreshold != null && thisCount < lowThreshold.intValue())
            {
                notification = m_frameworkContext.createNotification(
                        (short)0,
                        INotification.SUBCATEGORY_TEXT[2],
                        THRESHOLD_NOTIFICATION_TYPE,
                        2);

                notification.setLogType((short)1);
                notification.setAttribute("CollectionConfigID", m_collectionConfigID);
                notification.setAttribute("NotificationMonitor", monitorName);
                notification.setAttribute("LowThreshold", lowThreshold.toString());
                notification.setAttribute("ActualCount", "" + thisCount);

                m_frameworkContext.sendNotification(notification);
            }

            // If both checks fire, the variable holds the second notification, so that is the one
            // passed to the store.
            if (notification != null && m_parent.m_saveThresholdNotifications)
            {
                try
                {
                    m_parent.m_store.storeNotification(notification);
                }
                catch (StorageException e)
                {
                    if ((m_parent.m_traceMask & CollectionsMonitor.TRACE_STORAGE_FAILURES) > 0)
                        m_frameworkContext.logMessage("Failed to store threshold notification, trace follows...", e, 7);
                    else
                        m_frameworkContext.logMessage("Failed to store threshold notification", 2);
                }
            }        

            // Uses the interval in force now, so a changed INTERVAL_SECONDS applies from the next
            // slot onward.
            if (!m_isClosing && !isClosing)
            {
                scheduledTime += intervalSeconds.intValue() * 1000;
                m_frameworkContext.scheduleTask(this, new Date(scheduledTime));
            }
        }

        /**
         * Counts each incoming notification under the lock. Storing is handed to a separate task
         * scheduled for the current time, so this call does not wait on the store.
         */
        public void handleNotification(final INotification notification)
        {
            synchronized (this)
            {
                count++;
            }

            Runnable theRunnable = new Runnable() {
                public void run()
                {
                    // The save flag is read when the task runs, not when the notification arrived.
                    if (m_parent.m_saveMonitoredNotifications)
                    {
                        try
                        {
                            m_parent.m_store.storeNotification(notification);
                        }
                        catch (StorageException e)
                        {
                            if ((m_parent.m_traceMask & CollectionsMonitor.TRACE_STORAGE_FAILURES) > 0)
                                m_frameworkContext.logMessage("Failed to store monitored notification, trace follows...", e, 7);
                            else
                                m_frameworkContext.logMessage("Failed to store monitored notification", 2);
                        }
                    }            
                }
            };

            m_frameworkContext.scheduleTask(theRunnable, new Date());
        }

        /**
         * Applies one monitor's delta in the order new, then modified, then deleted, mirroring the
         * collection-level handling.
         */
        void handleElementChange(IDeltaAttributeSet deltaSet) throws Exception
        {
            handleNewNotificationMonitorsAttrs(deltaSet.getNewAttributesNames(), deltaSet);
            handleModifiedNotificationMonitorsAttrs(deltaSet.getModifiedAttributesNames(), deltaSet);
            handleDeletedNotificationMonitorsAttrs(deltaSet.getDeletedAttributesNames());
        }

        /**
         * Thresholds and the interval are replaced outright; a new MONITOR_NOTIFICATIONS value is
         * a full list, so its items become the complete type set.
         */
        private void handleNewNotificationMonitorsAttrs(String[] attrNames, IDeltaAttributeSet deltaSet) throws Exception
        {
            for (int i = 0; i < attrNames.length; i++)
            {
                if (attrNames[i].equals(HIGH_THRESHOLD_ATTR))
                    highThreshold = (Integer)deltaSet.getNewValue(HIGH_THRESHOLD_ATTR);

                if (attrNames[i].equals(LOW_THRESHOLD_ATTR))
                    lowThreshold = (Integer)deltaSet.getNewValue(LOW_THRESHOLD_ATTR);

                if (attrNames[i].equals(INTERVAL_SECONDS_ATTR))
                    intervalSeconds = (Integer)deltaSet.getNewValue(INTERVAL_SECONDS_ATTR);

                if (attrNames[i].equals(MONITOR_NOTIFICATIONS_ATTR))
                {
                    IAttributeList monitorNotificationAttr = (IAttributeList)deltaSet.getNewValue(MONITOR_NOTIFICATIONS_ATTR);
                    updateHandledTypes((String[])monitorNotificationAttr.getItems().toArray(EMPTY_STRING_ARRAY));
                }
            }
        }
        /**
         * Same as for new attributes, except that a modified MONITOR_NOTIFICATIONS value is a
         * delta list that has to be merged with the current types.
         */
        private void handleModifiedNotificationMonitorsAttrs(String[] attrNames, IDeltaAttributeSet deltaSet) throws Exception
        {
            for (int i = 0; i < attrNames.length; i++)
            {
                if (attrNames[i].equals(HIGH_THRESHOLD_ATTR))
                    highThreshold = (Integer)deltaSet.getNewValue(HIGH_THRESHOLD_ATTR);

                if (attrNames[i].equals(LOW_THRESHOLD_ATTR))
                    lowThreshold = (Integer)deltaSet.getNewValue(LOW_THRESHOLD_ATTR);

                if (attrNames[i].equals(INTERVAL_SECONDS_ATTR))
                {
                    intervalSeconds = (Integer)deltaSet.getNewValue(INTERVAL_SECONDS_ATTR);
                }

                if (attrNames[i].equals(MONITOR_NOTIFICATIONS_ATTR))
                {
                    IDeltaAttributeList newMonitorNotificationAttr = (IDeltaAttributeList)deltaSet.getNewValue(MONITOR_NOTIFICATIONS_ATTR);

                    // Rebuilds the type list in configuration order: the current types plus the
                    // list's added items, minus its deleted item numbers (from the last, so the
                    // numbers still index the current types), then applies the result through
                    // updateHandledTypes.
                    ArrayList newMonitorNotificationsSet = new ArrayList();
                    // move current to newMonitorNotificationsSet
                    for (int j = 0; j < types.length; j++)
                        newMonitorNotificationsSet.add(types[j]);

                    Object[] addedItems = newMonitorNotificationAttr.getNewItems();
                    for (int j = 0; j < addedItems.length; j++)
                        newMonitorNotificationsSet.add(addedItems[j]);

                    // For example, with types [A,B,C], added [D] and deleted numbers [0,2], the
                    // list goes from [A,B,C,D] to [A,B,D] after removing index 2, then to [B,D]
                    // after removing index 0. The int argument selects ArrayList.remove by index.
                    int[] deletedItemsNumbers = newMonitorNotificationAttr.getDeletedItemNumbers();
                    for (int j = deletedItemsNumbers.length - 1; j >= 0; j--)
                        newMonitorNotificationsSet.remove(deletedItemsNumbers[j]);

                    String[] newMonitorNotifications = (String[])newMonitorNotificationsSet.toArray(EMPTY_STRING_ARRAY);

                    updateHandledTypes(newMonitorNotifications);
                }
            }
        }
        /**
         * A deleted threshold becomes null, which turns that check off. A deleted interval falls
         * back to 60 seconds. Deleted notification types detach every handler, but the task keeps
         * running and sees a count of zero.
         */
        private void handleDeletedNotificationMonitorsAttrs(String[] attrNames) throws Exception
        {
            for (int i = 0; i < attrNames.length; i++)
            {
                if (attrNames[i].equals(HIGH_THRESHOLD_ATTR))
                    highThreshold = null;

                if (attrNames[i].equals(LOW_THRESHOLD_ATTR))
                    lowThreshold = null;

                if (attrNames[i].equals(INTERVAL_SECONDS_ATTR))
                    intervalSeconds = DEFAULT_MONITOR_INTERVAL_SECS;

                if (attrNames[i].equals(MONITOR_NOTIFICATIONS_ATTR))
                    updateHandledTypes(new String[0]);
            }

        }

    }    // end of notification monitor

// class static fields/constants - start
    private static final String [] EMPTY_STRING_ARRAY = new String[0];
    /**
     * Zero-length arrays used as type arguments to toArray, so the results come back as String[]
     * or IMetricIdentity[].
     */
    private static final IMetricIdentity[] EMPTY_METRIC_IDENTITY_ARRAY = new IMetricIdentity[0];

    /**
     * Class names in the form returned by Class.getName, passed to invoke alongside the arguments
     * to describe the getMetricsData parameter types.
     */
    private static final String[] GET_METRICS_DATA_SIGNATURE = new String [] {
                                        IMetricIdentity[].class.getName(),
                                        Boolean.class.getName()};

    /**
     * Parameter type names describing the single identity-array argument of the enableMetrics
     * invoke.
     */
    private static final String[] ENABLE_METRICS_SIGNATURE = new String [] {IMetricIdentity[].class.getName()};

// class static fields/constants - end
}    // end of CollectionMonitor
