package com.bradetec.mf.framework.monitor.storage;

import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.runtime.INotification;

import java.util.Iterator;

/**
 * A store for the notification and metric history kept by the collections monitor.
 * <p>
 * Time bounds are inclusive; the first is the later (upper) bound and the second the earlier
 * (lower) one. Results come back newest first.
 */
public interface IHistoryStorage
{
    /**
     * Connects the store, writes its schema when it is new and starts the expiration task.
     */
    public void open() throws StorageException;

    /**
     * Stops the expiration task and releases the connections.
     */
    public void close() throws StorageException;

    /**
     * Sets the age in milliseconds after which stored data is deleted.
     *
     * @exception IllegalArgumentException if below the store's minimum (one hour)
     */
    public void setExpireAfter(long expireAfter);

    public long getExpireAfter();

    /**
     * Deletes all stored notifications and metrics.
     */
    public void clear() throws StorageException;

    /**
     * Stores a notification under its time stamp, type and source.
     */
    public void storeNotification(INotification notification) throws StorageException;

    /**
     * Stores a metric under its currency time stamp, identity name and the given source.
     */
    public void storeMetric(IMetric metric, String source) throws StorageException;

    /**
     * @return the stored notifications (INotification) of the given types and sources
     */
    public Iterator getNotifications(String[] types, String[] sources, long stime, long etime)
        throws StorageException;

    /**
     * @return the stored metrics (IHistoricalMetric) of the given identities and sources
     */
    public Iterator getMetrics(IMetricIdentity[] metricIds, String[] sources, long stime, long etime)
        throws StorageException;
}
