/*
 * Runs one scenario, exercise, against both IHistoryStorage implementations: store, read, drop a
 * duplicate, expire, reopen and clear. It then builds a second store object on the same location
 * and checks it opens and keeps one new notification. The context proxy records every task the
 * store schedules in m_tasks, so exercise can run the expiration synchronously instead of waiting
 * for it.
 */
package com.bradetec.mf.framework.monitor.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.metrics.IHistoricalMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.ComponentIdentity;
import com.bradetec.mf.framework.monitor.storage.fs.FSStorage;
import com.bradetec.mf.framework.monitor.storage.jdbc.JDBCStorage;
import com.bradetec.mf.jmx.client.MFNotification;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;

import javax.management.ObjectName;

import org.junit.Test;

/**
 * Both history stores keep notifications and metrics newest first, drop duplicates, expire old
 * entries and clear; each opens again on the database it made.
 */
public class HistoryStorageTest
{
    private static final String SOURCE = "D.C1:ID=X";
    private static final String[] TYPES = { "application.log.Info" };
    /**
     * Fixed once per class load; every timestamp in the scenario is an offset from it.
     */
    private static final long NOW = System.currentTimeMillis();
    private final ArrayList m_tasks = new ArrayList();

    /** A context that keeps the scheduled tasks, so a test runs the expiration itself. */
    private IComponentContext context()
    {
        // Every method of the proxy returns null; scheduleTask also records its first argument,
        // the task.
        return (IComponentContext)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IComponentContext.class },
            (proxy, method, args) -> {
                if (method.getName().equals("scheduleTask"))
                    m_tasks.add(args[0]);
                return null;
            });
    }

    private static INotification notification(long time) throws Exception
    {
        // Category 1 with "log" and "Info" gives the type application.log.Info, the only entry in
        // TYPES.
        MFNotification n = new MFNotification(new ObjectName("D:ID=X"), (short)1, "log", "Info", 3);
        n.setSourceIdentity(new ComponentIdentity(new CanonicalName(SOURCE), null));
        n.setTimeStamp(time);
        return n;
    }

    private static ArrayList list(Iterator i)
    {
        ArrayList l = new ArrayList();
        while (i.hasNext())
            l.add(i.next());
        return l;
    }

    /** Stores, reads, drops a duplicate, expires and clears. */
    private void exercise(IHistoryStorage store) throws Exception
    {
        // One hour, set before open. It makes the entry stored two hours back expire.
        store.setExpireAfter(3600000L);
        store.open();
        store.storeNotification(notification(NOW - 2 * 3600000L));
        store.storeNotification(notification(NOW - 1000));
        store.storeNotification(notification(NOW));
        store.storeNotification(notification(NOW)); // same key: ignored
        IMetricIdentity id = MetricsFactory.createMetricIdentity("a.b");
        store.storeMetric(MetricsFactory.createMetric(id, 7, NOW - 1000), SOURCE);
        store.storeMetric(MetricsFactory.createMetric(id, 9, NOW), SOURCE);

        // The window NOW-1000 to NOW leaves out the two-hour-old entry, and the duplicate was
        // dropped, so two remain, newest first.
        ArrayList n = list(store.getNotifications(TYPES, new String[] { SOURCE }, NOW, NOW - 1000));
        assertEquals(2, n.size());
        assertEquals(NOW, ((INotification)n.get(0)).getTimeStamp());
        // From time 0 both metrics come back newest first: value 9, then value 7, both from
        // SOURCE.
        ArrayList m = list(store.getMetrics(new IMetricIdentity[] { id }, new String[] { SOURCE }, NOW, 0));
        assertEquals(9, ((IHistoricalMetric)m.get(0)).getValue());
        assertEquals(SOURCE, ((IHistoricalMetric)m.get(1)).getSource());
        // A source that was never stored yields nothing.
        assertEquals(0, list(store.getNotifications(TYPES, new String[] { "D.C1:ID=Y" }, NOW, 0)).size());

        ((Runnable)m_tasks.get(m_tasks.size() - 1)).run(); // the expiration task
        // The expiration removed the two-hour-old entry, leaving the ones at NOW-1000 and NOW.
        assertEquals(2, list(store.getNotifications(TYPES, new String[] { SOURCE }, NOW, 0)).size());

        store.close();
        store.open(); // the second start on the same database
        // Both metrics are still there after close and open, so they were read from what the store
        // wrote.
        assertEquals(2, list(store.getMetrics(new IMetricIdentity[] { id }, new String[] { SOURCE }, NOW, 0)).size());
        store.clear();
        assertFalse(store.getNotifications(TYPES, new String[] { SOURCE }, NOW, 0).hasNext());
        store.close();
    }

    @Test
    public void fsStorage() throws Exception
    {
        File dir = Files.createTempDirectory("fshist").toFile();
        exercise(new FSStorage(dir.getPath(), "CM", context()));
        // an existing store directory opens without writing the schema again
        IHistoryStorage again = new FSStorage(dir.getPath(), "CM", context());
        // exercise ended with clear, so this store's only notification is the one stored next.
        again.open();
        again.storeNotification(notification(NOW));
        assertEquals(1, list(again.getNotifications(TYPES, new String[] { SOURCE }, NOW, 0)).size());
        again.close();
    }

    @Test
    public void jdbcStorageOnH2StartedTwice() throws Exception
    {
        String url = "jdbc:h2:file:" + Files.createTempDirectory("jdbchist").toFile().getAbsolutePath() + "/db";
        // Driver class, H2 file URL, user and empty password, then store settings passed as given,
        // and the name CM.
        exercise(new JDBCStorage("org.h2.Driver", url, "sa", "", "BLOB", "42S04", "23505", "CM", context()));
        // a new store object on the same database, as after a container restart
        IHistoryStorage again = new JDBCStorage("org.h2.Driver", url, "sa", "", "BLOB", "42S04", "23505", "CM", context());
        // Opens on the database exercise cleared, so only the notification stored next is found.
        again.open();
        again.storeNotification(notification(NOW));
        assertEquals(1, list(again.getNotifications(TYPES, new String[] { SOURCE }, NOW, 0)).size());
        again.close();
    }
}
