/*
 * Runs the collections monitor end to end in a live domain. boot imports the example files, starts
 * Container1 with the DS, then Watched1 and Monitor1. It subscribes a listener to the monitor and
 * reloads the agent manager twice. Every notification the monitor pushes lands in the shared
 * s_notifications vector, which awaitNotification polls, while history and thresholdHistory query
 * the monitor's stores through the client. Tests run in name order, so job4 counts and clears the
 * history before job6 and job7 stop, start and reload the agent manager again.
 */
package com.bradetec.mf.framework.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.metrics.IAggregateMetric;
import com.bradetec.mf.common.metrics.IHistoricalMetric;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.ComponentIdentity;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.framework.INotificationHandler;
import com.bradetec.mf.jmx.client.MFNotification;
import com.bradetec.mf.jmx.client.NotificationListenerDelegate;
import com.bradetec.mf.test.Domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.management.Attribute;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The example collections monitor (examples/monitor) on container processes: Monitor1 runs it
 * over the collection of the AGENTs of Monitor1 and Watched1, with its history in the file
 * system (a subclass runs the same jobs on H2). Reloading the agent manager makes Monitor1's
 * AGENT send an Unload and a Load notification.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CollectionsMonitorJobsTest
{
    /**
     * Used as the invoke target, as the ObjectName the listener is registered on, and as the
     * expected ForwardedBy value and threshold source.
     */
    static final String MONITOR = "Domain1.Monitor1:ID=MONITOR";
    /**
     * Path of the collection element; the history queries filter on it, and job7 reads and
     * rewrites it in the DS.
     */
    static final String AGENTS = "/collections/Agents";
    static final String LONG = Long.class.getName();
    /**
     * The two types each reload produces, Unload before Load. They are also the type filter of
     * every notification history query.
     */
    static final String[] RELOADS = { "system.state.Unload", "system.state.Load" };
    /**
     * Holds exactly one identity, so job3 can read its aggregate as aggregated[0].
     */
    static final IMetricIdentity[] METRICS = { MetricsFactory.createMetricIdentity("system.threads.CurrentPoolSize") };
    static final String METRIC_IDS = IMetricIdentity[].class.getName();

    /**
     * Created once for the class and used as the domain's host folder for the DS store, boot files
     * and container working directory.
     */
    @ClassRule
    public static TemporaryFolder s_tmp = new TemporaryFolder();

    static Domain s_domain;
    /**
     * A Vector because the listener adds from the delivery thread while test threads copy it. It
     * is never cleared, so a notification received during one test still satisfies
     * awaitNotification in a later one.
     */
    static final List s_notifications = new Vector();
    static final NotificationListener s_listener = new NotificationListener()
    {
        public void handleNotification(Notification notification, Object handback)
        {
            s_notifications.add(notification);
        }
    };

    @BeforeClass
    public static void boot() throws Exception
    {
        boot("monitor/components.xml");
    }

    /**
     * The monitor files are relative to the examples folder and are imported after the four fixed
     * files, in the given order. A request timeout of 0 leaves REQUEST_TIMEOUT unset in the
     * containers.
     */
    static void boot(String... monitor) throws Exception
    {
        String examples = "src/main/resources/examples/";
        List imports = new ArrayList(Arrays.asList(new String[] { examples + "domain1/containers.xml", examples + "domain1/directory.xml",
                                                                  examples + "monitor/monitor1.xml", examples + "monitor/watched1.xml" }));
        for (int i = 0; i < monitor.length; i++)
            imports.add(examples + monitor[i]);
        s_domain = new Domain(s_tmp.newFolder(), 0, (String[])imports.toArray(new String[0]));
        // start waits for "Startup complete", so the containers come up one at a time in this
        // order.
        s_domain.start("Container1.xml", "ds.xml");
        s_domain.start("Watched1.xml");
        s_domain.start("Monitor1.xml");
        // Subscribing before the reloads lets the listener catch their forwarded notifications.
        subscribe();
        // two reloads: four notifications, so one 10-second threshold interval holds at least two
        s_domain.invoke("mf", "Domain1.AGENT MANAGER:ID=AGENT MANAGER", "reload");
        s_domain.invoke("mf", "Domain1.AGENT MANAGER:ID=AGENT MANAGER", "reload");
    }

    /**
     * (Re)subscribes to the monitor's notifications; the subscription lasts a minute.
     */
    @Before
    public void renew() throws Exception
    {
        subscribe();
    }

    static void subscribe() throws Exception
    {
        NotificationListenerDelegate remote = new NotificationListenerDelegate(s_domain.m_client.getSubject(), s_listener);
        s_domain.m_client.addNotificationListener(remote.m_listenerHash, s_listener);
        s_domain.invoke("jmx", MONITOR, "addNotificationListener", ObjectName.class.getName(), new ObjectName(MONITOR),
                        NotificationListener.class.getName(), remote, "javax.management.NotificationFilter", null, "java.lang.Object", null);
    }

    @AfterClass
    public static void shutdown() throws Exception
    {
        s_domain.close();
    }

    /**
     * Polls every 200 ms for up to 30 s. It checks a toArray snapshot so the listener can keep
     * adding, and returns the first received notification of the type. The assertion fails the
     * test once the deadline has passed.
     */
    static INotification awaitNotification(String type) throws Exception
    {
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(200))
        {
            Object[] received = s_notifications.toArray();
            for (int i = 0; i < received.length; i++)
                if (((Notification)received[i]).getType().equals(type))
                    return (INotification)received[i];
            assertTrue(type + " not received", System.currentTimeMillis() < end);
        }
    }

    static INotification[] history() throws Exception
    {
        // Asks for the AGENTS collection's Unload and Load notifications between time 0 and now,
        // which is the whole kept history.
        return (INotification[])s_domain.invoke("mf", MONITOR, "getNotificationHistory", String.class.getName(), AGENTS,
                                                String[].class.getName(), RELOADS, LONG, System.currentTimeMillis(), LONG, 0L);
    }

    static INotification[] thresholdHistory() throws Exception
    {
        // Same window as history: every threshold notification kept so far.
        return (INotification[])s_domain.invoke("mf", MONITOR, "getThresholdNotificationHistory", LONG, System.currentTimeMillis(), LONG, 0L);
    }

    @Test
    public void job1MembersNotificationsAreForwarded() throws Exception
    {
        for (int i = 0; i < RELOADS.length; i++)
        {
            INotification forwarded = awaitNotification(RELOADS[i]);
            // The forwarded notification keeps the original AGENT as its source; only the
            // ForwardedBy attribute shows it passed through the monitor.
            assertEquals("Domain1.Monitor1:ID=AGENT", forwarded.getSourceIdentity().getCanonicalName());
            assertEquals(MONITOR, forwarded.getAttributes().get("ForwardedBy"));
        }
    }

    @Test
    public void job1NotificationsAreDeliveredWhileHandlersChange() throws Exception
    {
        // the notification manager alone, the same on either store
        Assume.assumeTrue(getClass() == CollectionsMonitorJobsTest.class);
        // Built with null and exercised directly, without the domain.
        final NotificationManager manager = new NotificationManager(null);
        final String source = "Domain1.Watched1:ID=AGENT";
        MFNotification notification = new MFNotification(new ObjectName(source), (short)0, "state", "Load", 3);
        notification.setSourceIdentity(new ComponentIdentity(new CanonicalName(source), null));
        final String type = notification.getType();
        // This handler stays registered, so the source and type keep at least one handler while
        // the writer adds and removes others.
        manager.addNotificationHandler(source, type, n -> {});
        // For 2 s the writer adds and removes a fresh handler in a tight loop, while the test
        // thread keeps delivering. An exception thrown by handleNotification on this thread fails
        // the test.
        Thread writer = new Thread(() -> {
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; )
            {
                INotificationHandler handler = n -> {};
                manager.addNotificationHandler(source, type, handler);
                manager.removeNotificationHandler(source, type, handler);
            }
        });
        writer.start();
        // Delivery stops as soon as the writer thread ends.
        while (writer.isAlive())
            manager.handleNotification(notification);
    }

    @Test
    public void job2ThresholdIsRaised() throws Exception
    {
        INotification threshold = awaitNotification("system.alert.Threshold");
        assertEquals(MONITOR, threshold.getSourceIdentity().getCanonicalName());
        assertEquals("Reloads", threshold.getAttributes().get("NotificationMonitor"));
        // ActualCount arrives as a String attribute.
        assertTrue(Integer.parseInt((String)threshold.getAttributes().get("ActualCount")) > 1);
    }

    @Test
    public void job3MetricsArePolledKeptAndAggregated() throws Exception
    {
        // the newest value of each member up to now, as the aggregation takes them
        HashMap newest = new HashMap();
        // Keeps the time of the last query, so the aggregation below is asked for exactly that
        // instant.
        long now = 0;
        // Polls every 2 s for up to 150 s until the kept history holds a value from both AGENTs.
        for (long end = System.currentTimeMillis() + 150000; newest.size() < 2; Thread.sleep(2000))
        {
            assertTrue("no metrics of both members kept: " + newest, System.currentTimeMillis() < end);
            now = System.currentTimeMillis();
            IMetric[] history = ((IMetricsData)s_domain.invoke("mf", MONITOR, "getMetricHistory", String.class.getName(), AGENTS,
                                                                METRIC_IDS, METRICS, LONG, now, LONG, 0L)).getMetrics();
            newest.clear();
            // History is newest first. Walking it backwards lets each put overwrite older values,
            // leaving each source's newest. For example, [M:5, W:4, M:3] gives M=3, W=4, then M=5.
            for (int i = history.length - 1; i >= 0; i--)
                newest.put(((IHistoricalMetric)history[i]).getSource(), new Long(history[i].getValue()));
        }
        long a = ((Long)newest.get("Domain1.Monitor1:ID=AGENT")).longValue(), b = ((Long)newest.get("Domain1.Watched1:ID=AGENT")).longValue();
        // Indexed by aggregation code: sum, average rounded, maximum, minimum. With a=3 and b=4 it
        // is {7, 4, 4, 3}, since 3.5 rounds to 4.
        long[] expected = { a + b, Math.round((a + b) / 2.0), Math.max(a, b), Math.min(a, b) };
        for (short aggregation = 0; aggregation < 4; aggregation++)
        {
            // Start and end are both now, so only the values the loop last read are aggregated.
            IMetric[] aggregated = ((IMetricsData)s_domain.invoke("mf", MONITOR, "getAggregatedMetrics", String.class.getName(), AGENTS,
                METRIC_IDS, METRICS, Short.class.getName(), new Short(aggregation), LONG, now, LONG, now)).getMetrics();
            assertEquals(expected[aggregation], aggregated[0].getValue());
            assertEquals(2, ((IAggregateMetric)aggregated[0]).getSources().length);
        }
    }

    @Test
    public void job4HistoryIsKeptNewestFirstAcrossARestartAndCleared() throws Exception
    {
        // Makes sure a threshold was raised, so thresholdHistory is non-empty when checked after
        // the restart.
        awaitNotification("system.alert.Threshold");
        INotification[] kept = history();
        // Two reloads, each with an Unload and a Load.
        assertEquals(4, kept.length);
        for (int i = 1; i < kept.length; i++)
            assertTrue(kept[i - 1].getTimeStamp() >= kept[i].getTimeStamp());
        // Newest first, so the head is the second reload's Load.
        assertEquals("system.state.Load", kept[0].getType());

        // the monitor starts again on the store it made, now keeping a month of history
        s_domain.invoke("jmx", MONITOR, "setAttribute", ObjectName.class.getName(), new ObjectName(MONITOR),
                        Attribute.class.getName(), new Attribute("HistoryDurationHours", new Integer(720)));
        s_domain.invoke("mf", MONITOR, "stop");
        s_domain.invoke("mf", MONITOR, "start");
        // The same four entries after stop and start show the monitor read its history back from
        // the store it wrote.
        assertEquals(4, history().length);
        assertTrue(thresholdHistory().length > 0);

        // clearHistory empties both the notification and the threshold history.
        s_domain.invoke("mf", MONITOR, "clearHistory");
        assertEquals(0, history().length);
        assertEquals(0, thresholdHistory().length);
    }

    @Test
    public void job6ACollectionAddedAtRunTimeIsSubscribed() throws Exception
    {
        String ds = "Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE", set = "setElement", element = IBasicElement.class.getName();
        // A new collection element whose only component is Monitor1's AGENT MANAGER and which
        // forwards its Offline notifications.
        IDirElement collection = ElementFactory.createElement("/collections/Manager", "MF_COLLECTION", "2.0");
        collection.getAttributes().createAttributeList("COMPONENTS").addStringItem("Domain1.Monitor1:ID=AGENT MANAGER");
        collection.getAttributes().createAttributeList("FORWARD_NOTIFICATIONS").addStringItem("system.state.Offline");
        s_domain.invoke("mf", ds, set, element, collection, IDeltaView.class.getName(), null);
        // getElement with FALSE returns an element that is only read from; createWritableClone
        // gives one to edit, and doneUpdate turns the edits into what setElement stores.
        IElement monitor = ((IElement)s_domain.invoke("mf", ds, "getElement", String.class.getName(), "/components/CollectionsMonitor",
                                                       Boolean.class.getName(), Boolean.FALSE)).createWritableClone();
        ((IAttributeList)monitor.getAttributes().getAttribute("COLLECTIONS")).addReferenceItem(new Reference("/collections/Manager"));
        s_domain.invoke("mf", ds, set, element, monitor.doneUpdate(), IDeltaView.class.getName(), null);

        // The test can't tell when the monitor picks up the new collection. So every second, for
        // up to 30 s, it stops and starts the AGENT MANAGER to produce notifications, until one
        // whose source component is the AGENT MANAGER reaches the listener.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(1000))
        {
            s_domain.invoke("mf", "Domain1.AGENT MANAGER:ID=AGENT MANAGER", "stop");
            s_domain.invoke("mf", "Domain1.AGENT MANAGER:ID=AGENT MANAGER", "start");
            Object[] received = s_notifications.toArray();
            for (int i = 0; i < received.length; i++)
                if (((INotification)received[i]).getSourceIdentity().getComponentName().equals("AGENT MANAGER"))
                    return;
            assertTrue("the new collection's notification is not forwarded", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void job7ATypeDeletedFromAMonitorAfterAnAddedOneIsNoLongerCounted() throws Exception
    {
        String ds = "Domain1.DIRECTORY SERVICE:ID=DIRECTORY SERVICE";
        // Two separate DS updates, 2 s apart: first Online is added after Load and Unload, then
        // item 0, Load, is deleted.
        for (int change = 0; change < 2; change++)
        {
            IElement agents = ((IElement)s_domain.invoke("mf", ds, "getElement", String.class.getName(), AGENTS,
                                                         Boolean.class.getName(), Boolean.FALSE)).createWritableClone();
            // The Reloads monitor under NOTIFICATION_MONITORS, whose MONITOR_NOTIFICATIONS list
            // holds the types it counts.
            IAttributeSet reloads = (IAttributeSet)((IAttributeSet)agents.getAttributes().getAttribute("NOTIFICATION_MONITORS")).getAttribute("Reloads");
            IAttributeList types = (IAttributeList)reloads.getAttribute("MONITOR_NOTIFICATIONS");
            if (change == 0)
                types.addStringItem("system.state.Online"); // Load, Unload, Online
            else
                types.deleteAttributeItem(0); // Unload, Online
            s_domain.invoke("mf", ds, "setElement", IBasicElement.class.getName(), agents.doneUpdate(), IDeltaView.class.getName(), null);
            Thread.sleep(2000);
        }

        // once the change is in, a reload's Unload is kept and its Load no more
        for (long end = System.currentTimeMillis() + 30000; ; )
        {
            // Used as the query's earliest time, so only notifications from this reload onward are
            // looked at.
            long start = System.currentTimeMillis();
            s_domain.invoke("mf", "Domain1.AGENT MANAGER:ID=AGENT MANAGER", "reload");
            Thread.sleep(2000);
            INotification[] kept = (INotification[])s_domain.invoke("mf", MONITOR, "getNotificationHistory", String.class.getName(), AGENTS,
                                                                     String[].class.getName(), RELOADS, LONG, System.currentTimeMillis(), LONG, start);
            List keptTypes = new ArrayList();
            for (int i = 0; i < kept.length; i++)
                keptTypes.add(kept[i].getType());
            // Success needs this reload's Unload kept and its Load absent. Otherwise it reloads
            // again until the 30 s run out.
            if (keptTypes.contains("system.state.Unload") && !keptTypes.contains("system.state.Load"))
                return;
            assertTrue("the monitor still counts the deleted type: " + keptTypes, System.currentTimeMillis() < end);
        }
    }
}
