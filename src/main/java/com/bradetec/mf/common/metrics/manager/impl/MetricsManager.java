/*
 * Tracks which metrics of a component are enabled, holds the statistics and analyzers of the
 * metrics the component registers, and turns them into values. init schedules run on the component
 * context; each run refreshes every registered statistic, counts the cycle and schedules the next
 * one. getMetricsData pairs each active statistic with its analyzer, and the time-based analyzers
 * call back into getRefreshInterval and getElapsedCollectionTime. Enabling only records a flag: a
 * metric becomes active when the component registers a statistic, and disabling does not
 * unregister it.
 */
package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IMetricAnalyzer;
import com.bradetec.mf.common.metrics.manager.IMetricsManager;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.IStatistic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The metrics manager of one component. It keeps the enabled metrics and alerts, refreshes the
 * statistics the component registers for its active metrics every REFRESH_INTERVAL, and
 * evaluates their values with the analyzer named by each metric's value type. Historical
 * statistics keep COLLECTION_WINDOW worth of refresh cycles.
 * Lock order: this manager first, then a statistic (as Rate and PeakRate do).
 */
public class MetricsManager implements IMetricsManager, IMetricsRegistrar, Runnable
{
    private static final long REFRESH_INTERVAL = 30 * 1000;
    private static final long COLLECTION_WINDOW = 30 * 60 * 1000;
    /**
     * 1800000 / 30000 = 60 cycles, the history length given to every historical statistic and the
     * cap on getElapsedCollectionTime.
     */
    private static final int NUM_VALUES = (int)(COLLECTION_WINDOW / REFRESH_INTERVAL);

    /**
     * Typed seeds for toArray so results come back as IMetricIdentity[] and IAlert[]; an empty
     * result returns this shared empty array itself.
     */
    private static final IMetricIdentity[] EMPTY_METRIC_IDENTITY_ARRAY = new IMetricIdentity[0];
    private static final IAlert[] EMPTY_ALERT_ARRAY = new IAlert[0];

    private IMetricInfo[] m_metricInfos;
    private HashMap m_infos = new HashMap();            // IMetricIdentity -> IMetricInfo
    private HashSet m_enabledMetrics = new HashSet();   // IMetricIdentity
    private HashMap m_statistics = new HashMap();       // IMetricIdentity -> IStatistic, the active metrics
    private HashMap m_analyzers = new HashMap();        // IMetricIdentity -> IMetricAnalyzer
    private HashSet m_enabledAlerts = new HashSet();    // IAlert

    private IComponentContext m_context;
    private long m_nextRefreshTime;
    // refresh cycles since creation or the last reset
    private long m_refreshCount;

    /**
     * With duplicate identities among the infos, the later info wins in the lookup map, while
     * getMetricsInfo still returns the array as given.
     */
    public MetricsManager(IMetricInfo[] metricInfos)
    {
        m_metricInfos = metricInfos;
        for (int i = 0; i < metricInfos.length; i++)
        {
            m_infos.put(metricInfos[i].getMetricIdentity(), metricInfos[i]);
            // metrics that are not dynamic are always on
            if (!metricInfos[i].isDynamic())
                m_enabledMetrics.add(metricInfos[i].getMetricIdentity());
        }
    }

    /*-==================================================================
    / Refreshing
    /===================================================================*/

    public void init(IComponentContext context)
    {
        m_context = context;
        // Starts the grid at the current time, so the first run is REFRESH_INTERVAL from now; this
        // must come before the first scheduleRefresh.
        m_nextRefreshTime = System.currentTimeMillis();
        scheduleRefresh();
    }

    public void run()
    {
        // Refreshes before scheduling, so the next task is scheduled only after this cycle
        // finishes, yet its time still comes from the grid: started at 0, a run finishing at 31000
        // schedules 60000.
        refresh();
        scheduleRefresh();
    }

    private void scheduleRefresh()
    {
        // on a fixed grid, so slow runs do not make the cycles drift
        m_nextRefreshTime += REFRESH_INTERVAL;
        m_context.scheduleTask(this, new Date(m_nextRefreshTime));
    }

    /**
     * Runs under the manager lock, so registration, resets and value reads wait for the whole
     * cycle; each statistic's refresh then takes its own lock inside it.
     */
    synchronized void refresh()
    {
        Iterator iter = m_statistics.values().iterator();
        while (iter.hasNext())
            ((IStatistic)iter.next()).refresh();
        m_refreshCount++;
    }

    public long getRefreshInterval()
    {
        return REFRESH_INTERVAL;
    }

    /**
     * The time the history window covers so far: the refresh cycles held, up to the window.
     */
    public synchronized long getElapsedCollectionTime()
    {
        // E.g. after 10 cycles 10 * 30000 = 300000 ms; after 100 cycles min(100, 60) * 30000 =
        // 1800000 ms, the full window; resetMetrics drops it back to 0.
        return Math.min(m_refreshCount, NUM_VALUES) * REFRESH_INTERVAL;
    }

    /*-==================================================================
    / IMetricsRegistrar
    /===================================================================*/

    public synchronized void registerMetric(IMetricIdentity id, IStatistic statistic)
    {
        // Sizing a historical statistic also clears its history, so re-registering one starts its
        // window again.
        if (statistic instanceof IHistoricalStatistic)
            ((IHistoricalStatistic)statistic).setNumValues(NUM_VALUES);

        // An identity without an info gets value type 0 and so the Total analyzer; registering the
        // same identity again replaces both statistic and analyzer.
        IMetricInfo info = (IMetricInfo)m_infos.get(id);
        m_analyzers.put(id, createAnalyzer(info == null ? 0 : info.getValueType()));
        m_statistics.put(id, statistic);
    }

    public synchronized void unregisterMetric(IMetricIdentity id)
    {
        m_statistics.remove(id);
        m_analyzers.remove(id);
    }

    private IMetricAnalyzer createAnalyzer(short valueType)
    {
        switch (valueType)
        {
        case 1: return new Value();
        case 2: return new Average();
        case 3: return new Count();
        case 4: return new Maximum();
        case 5: return new Minimum();
        // The manager is passed so these analyzers can read the refresh interval and the elapsed
        // collection time.
        case 6: return new Rate(this, 1000);      // per second
        case 7: return new PeakRate(this, 1000);  // per second
        default: return new Total();
        }
    }

    /*-==================================================================
    / IMetricsManager
    /===================================================================*/

    public IMetricInfo[] getMetricsInfo()
    {
        return m_metricInfos;
    }

    public synchronized IMetricIdentity[] enableMetrics(IMetricIdentity[] ids)
    {
        ArrayList enabled = new ArrayList();
        // Only identities with an info are enabled and unknown ones are skipped; a repeated id
        // appears in the result once per occurrence, while the set holds it once.
        for (int i = 0; i < ids.length; i++)
        {
            if (m_infos.containsKey(ids[i]))
            {
                m_enabledMetrics.add(ids[i]);
                enabled.add(ids[i]);
            }
        }
        return (IMetricIdentity[])enabled.toArray(EMPTY_METRIC_IDENTITY_ARRAY);
    }

    public synchronized IMetricIdentity[] disableMetrics(IMetricIdentity[] ids)
    {
        ArrayList disabled = new ArrayList();
        for (int i = 0; i < ids.length; i++)
        {
            // Removal is true only for a currently enabled id, so unknown or repeated ids are left
            // out of the result.
            if (m_enabledMetrics.remove(ids[i]))
                disabled.add(ids[i]);
        }
        return (IMetricIdentity[])disabled.toArray(EMPTY_METRIC_IDENTITY_ARRAY);
    }

    public synchronized IMetricIdentity[] getActiveMetrics(IMetricIdentity[] ids)
    {
        return select(ids, m_statistics.keySet());
    }

    public synchronized IMetricIdentity[] getEnabledMetrics(IMetricIdentity[] ids)
    {
        return select(ids, m_enabledMetrics);
    }

    public synchronized IMetricsData getMetricsData(IMetricIdentity[] ids, Boolean returnTriggeredAlerts)
    {
        // Only metrics with a registered statistic get values, each evaluated under the manager
        // lock into { value, timestamp }; the set's own timestamp is the time of this call.
        IMetricIdentity[] active = select(ids, m_statistics.keySet());
        IMetric[] metrics = new IMetric[active.length];
        for (int i = 0; i < active.length; i++)
        {
            IMetricAnalyzer analyzer = (IMetricAnalyzer)m_analyzers.get(active[i]);
            long[] value = analyzer.evaluateValue((IStatistic)m_statistics.get(active[i]));
            metrics[i] = MetricsFactory.createMetric(active[i], value[0], value[1]);
        }
        return MetricsFactory.createMetricsData(metrics, System.currentTimeMillis());
    }

    public synchronized void resetMetrics()
    {
        Iterator iter = m_statistics.values().iterator();
        while (iter.hasNext())
            ((IStatistic)iter.next()).reset();
        // Zeroing the count restarts the elapsed collection time that the time-based analyzers
        // divide by.
        m_refreshCount = 0;
    }

    public synchronized IAlert[] getEnabledAlerts(IMetricIdentity[] ids)
    {
        ArrayList alerts = new ArrayList();
        // Matching uses identity equality, so alerts are picked by metric name.
        Collection selected = (ids == null) ? null : Arrays.asList(ids);
        Iterator iter = m_enabledAlerts.iterator();
        while (iter.hasNext())
        {
            IAlert alert = (IAlert)iter.next();
            if (selected == null || selected.contains(alert.getMetricIdentity()))
                alerts.add(alert);
        }
        return (IAlert[])alerts.toArray(EMPTY_ALERT_ARRAY);
    }

    public synchronized void enableAlerts(IAlert[] alerts)
    {
        // The set holds one copy per identity, kind and threshold, so enabling an equal alert
        // again changes nothing.
        for (int i = 0; i < alerts.length; i++)
            m_enabledAlerts.add(alerts[i]);
    }

    public synchronized void disableAlerts(IAlert[] alerts)
    {
        for (int i = 0; i < alerts.length; i++)
            m_enabledAlerts.remove(alerts[i]);
    }

    // the given identities found in the set, or the whole set for null
    private static IMetricIdentity[] select(IMetricIdentity[] ids, Collection set)
    {
        // Null gives the whole set in hash order; otherwise results keep the order of ids, and a
        // repeated id appears repeatedly.
        if (ids == null)
            return (IMetricIdentity[])set.toArray(EMPTY_METRIC_IDENTITY_ARRAY);

        ArrayList selected = new ArrayList();
        for (int i = 0; i < ids.length; i++)
        {
            if (set.contains(ids[i]))
                selected.add(ids[i]);
        }
        return (IMetricIdentity[])selected.toArray(EMPTY_METRIC_IDENTITY_ARRAY);
    }
}
