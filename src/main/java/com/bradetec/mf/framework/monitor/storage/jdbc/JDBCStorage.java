/*
 * Keeps a history of notifications and metrics in two database tables over JDBC, each row holding
 * a Java-serialized object in a binary column keyed by a currency timestamp, a type or name, and a
 * source. The constructor only records settings and loads the driver class. open must run before
 * any store or query, because it creates the two connections that those methods lock on, creates
 * the tables when a probe reports the configured table-not-found SQL state, and schedules the
 * periodic expiration task. Notification storing, querying and deleting go through one connection
 * and metric work through the other, each under a lock on its own connection. expireData deletes
 * rows older than a cutoff, and close cancels the task and closes both connections.
 */
package com.bradetec.mf.framework.monitor.storage.jdbc;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.monitor.storage.IHistoryStorage;
import com.bradetec.mf.framework.monitor.storage.StorageException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class JDBCStorage implements IHistoryStorage {

    /**
     * Retention used until setExpireAfter changes it: 48 * 60 * 60 * 1000 = 172,800,000 ms, which
     * still fits in the int arithmetic of the literal.
     */
    public final static long DEFAULT_EXPIRE_AFTER = 48 * 60 * 60 * 1000; // 48 hours

    /**
     * Lower bound enforced by setExpireAfter, 60 * 60 * 1000 = 3,600,000 ms.
     */
    public final static long MIN_EXPIRE_AFTER = 60 * 60 * 1000; // 1 hour

    private final static String JDBC_DRIVER = "com.borland.datastore.jdbc.DataStoreDriver";

    private final static String JDBC_URL_PREFIX = "jdbc:borland:dslocal:";
    
    private String m_url;

    private String m_user;

    private String m_password;
    
    /**
     * Column type text spliced into both CREATE TABLE statements for the serialized payload
     * columns.
     */
    private String m_blobSQLDatatype;
    
    /**
     * Compared with the SQL state of the probe failure in isNewStore; a match means the tables
     * must be created.
     */
    private String m_tableNotFound;
    
    /**
     * SQL state that both store methods treat as a repeated primary key and drop without error.
     */
    private String m_uniqueConstraint;
    
    /**
     * Upper-cased once in the constructor and prepended to every table name, so a prefix of "mf_"
     * gives MF_notifications and MF_metrics.
     */
    private String m_tablePrefix;
    
    /**
     * Retention window in milliseconds; the expiration task reads it on every run, so a change
     * takes effect on the next run.
     */
    private long m_expireAfter = DEFAULT_EXPIRE_AFTER;

    /**
     * Null until open; besides running notification SQL it is the lock object for notification
     * work.
     */
    private Connection m_notificationConnection;
    
    /**
     * Null until open; the lock object for metric work, separate so metric writers do not wait on
     * notification writers.
     */
    private Connection m_metricConnection;

    private IComponentContext m_context;

    /**
     * Kept so that cleanup can cancel it through the context.
     */
    private Runnable m_expirationTask;

    /**
     * Creates new instance of JDBC storage.
     * @param driverClassName JDBC driver class name.
     * @param url JDBC URL.
     * @param user JDBC user.
     * @param password JDBC password.
     * @param blobSQLDatatype JDBC BLOB SQL type
     * @param tableNotFound SQL state that indicates non-existent table. 
     * @param uniqueConstraint SQL state that indicates unique constraint violation.
     * @param tablePrefix the table name prefix.
     * @param context metrics component context.
     * @throws StorageException
     */
    public JDBCStorage(String driverClassName, String url, String user, String password, String blobSQLDatatype,
                       String tableNotFound, String uniqueConstraint, String tablePrefix, IComponentContext context)
            throws StorageException {
        m_context = context;
        m_url = url;
        m_user = user;
        m_password = password;
        m_blobSQLDatatype = blobSQLDatatype;
        m_tableNotFound = tableNotFound;
        m_uniqueConstraint = uniqueConstraint;
        // A null prefix fails here with NullPointerException before the driver is loaded.
        m_tablePrefix = tablePrefix.toUpperCase();
        try {
            // Loading the class lets the driver register itself, so that DriverManager can resolve
            // the URL later in open.
            Class.forName(driverClassName);
        }
        catch (Exception e) {
            cleanup();
            throw new StorageException("Failed stoarge initialization", e);
        }
    }

    public void open() throws StorageException {
        // make sure connections that may have been left open are closed
        cleanup();

        try {
            // Each kind of record gets its own connection, which is what lets the two synchronized
            // paths run in parallel.
            m_notificationConnection = DriverManager.getConnection(m_url, m_user, m_password);
            m_notificationConnection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            // With auto-commit on, each insert or delete is its own committed transaction, with no
            // explicit commit anywhere in the class.
            m_notificationConnection.setAutoCommit(true); // be sure

            m_metricConnection = DriverManager.getConnection(m_url, m_user, m_password);
            m_metricConnection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            m_metricConnection.setAutoCommit(true); // be sure

            // check if we have a fresh datastore 
            if (isNewStore()) {
                m_context.logMessage("Existing history storage not found, creating new tables",
                        3);
                setupNewStore();
            }
            // The task runs 30 seconds after open and then reschedules itself every 30 seconds,
            // but only while the notification connection is open. Closing the storage ends the
            // chain; an exception is logged and the next run tries again.
            m_expirationTask = new Runnable() {
                public void run() {
                    try {
                        if (!m_notificationConnection.isClosed()) {
                            try {
                                // Cutoff is now minus retention: with now = 200,000,000 and the
                                // default 172,800,000 the cutoff is 27,200,000, and rows with a
                                // lower currency are deleted.
                                expireData(System.currentTimeMillis() - m_expireAfter);
                            }
                            finally {
                                // Rescheduling in finally means a failed delete still queues the
                                // next run.
                                m_context.scheduleTask(m_expirationTask,
                                        new Date(System.currentTimeMillis() + 30 * 1000));
                            }
                        }
                    }
                    catch (Exception e) {
                        m_context.logMessage("Failed to delete expired history", e,
                                2);
                    }
                }
            };
            // First run comes 30,000 ms after open; each run then queues its own successor.
            m_context.scheduleTask(m_expirationTask, new Date(System.currentTimeMillis() + 30 * 1000));
        }
        catch (Exception e) {
            // Closes whatever connections were already opened and cancels the task if it was
            // created, then reports the cause.
            cleanup();
            throw new StorageException("Failed to open storage.", e);
        }
    }

    /**
     * Locks on the storage object, not on the connections, so it does not wait for a store or
     * query in progress.
     */
    public synchronized void close() throws StorageException {
        // close connections
        cleanup();
    }

    public synchronized void setExpireAfter(long expireAfter) {
        // For example 1,800,000 is rejected with IllegalArgumentException, while 3,600,000 is
        // accepted.
        if (expireAfter < MIN_EXPIRE_AFTER) {
            throw new IllegalArgumentException("Can use expiration > " + MIN_EXPIRE_AFTER + " milliseconds");
        }
        m_expireAfter = expireAfter;
    }

    public synchronized long getExpireAfter() {
        return m_expireAfter;
    }

    public void clear() throws StorageException {
        try {
            // A cutoff of Long.MAX_VALUE makes every currency compare below it, so all rows go but
            // the tables and connections stay.
            expireData(Long.MAX_VALUE);
        }
        catch (Exception e) {
            throw new StorageException("Storage clear failure.", e);
        }
    }

    public void finalize() {
        // Releases the connections and the scheduled task if the object is collected without close
        // having been called.
        cleanup();
    }

    
    public void storeNotification(INotification notification) throws StorageException {
        // Locking on the connection requires open to have run; before that the field is null and
        // the synchronized block throws NullPointerException.
        synchronized (m_notificationConnection) {
            PreparedStatement pStmt = null;
            try {
                StringBuffer insert = new StringBuffer();
                insert.append("INSERT INTO ").append(m_tablePrefix).append("notifications VALUES ");
                // The timestamp is written into the SQL text as a number, while type, source and
                // payload are bound as parameters.
                insert.append("(").append(notification.getTimeStamp()).append(',');
                insert.append(" ?, ");
                insert.append(" ?,");
                insert.append(" ?)");
                pStmt = m_notificationConnection.prepareStatement(insert.toString());
                pStmt.setString(1, String.valueOf(notification.getType()));
                pStmt.setString(2, String.valueOf(notification.getSourceIdentity().getCanonicalName()));
                // The whole notification object is serialized as the payload, and getNotifications
                // returns it as deserialized.
                pStmt.setBytes(3, toBytes(notification));
                pStmt.executeUpdate();
            }
            catch (Exception e) {
                // A second row with the same currency, type and source hits the primary key; that
                // state is ignored and the call returns normally, while any other failure,
                // including serialization, becomes a StorageException.
                if (e instanceof SQLException && ((SQLException)e).getSQLState().equals(m_uniqueConstraint)) {
                    // ignore duplicate records
                }
                else {
                    throw new StorageException("Storage insertion failure.", e);
                }
            }
            finally {
                // Exceptions from closing the statement are swallowed so they do not mask the
                // outcome of the insert.
                try {pStmt.close();} catch (Exception e) {};
            }
        }
    }

    public void storeMetric(IMetric metric, String source)
            throws StorageException {
        // Same locking rule as notifications, on the metric connection.
        synchronized (m_metricConnection) {
            PreparedStatement pStmt = null;
            try {
                StringBuffer insert = new StringBuffer();
                insert.append("INSERT INTO ").append(m_tablePrefix).append("metrics VALUES ");
                // The timestamp is written into the SQL text as a number. Only name, source and
                // payload are bound as parameters.
                insert.append("(").append(metric.getCurrencyTimestamp()).append(',');
                insert.append(" ?, ");
                insert.append(" ?,");
                insert.append(" ?)");
                pStmt = m_metricConnection.prepareStatement(insert.toString());
                pStmt.setString(1, String.valueOf(metric.getMetricIdentity().getName()));
                // String.valueOf turns a null source into the text "null", which becomes the source
                // column.
                pStmt.setString(2, String.valueOf(source));
                // The object serialized here is the one returned by MetricsFactory.createMetric
                // for this source, not the metric argument.
                pStmt.setBytes(3, toBytes(MetricsFactory.createMetric(source, metric)));
                pStmt.executeUpdate();
            }
            catch (Exception e) {
                // A repeated currency, name and source is dropped the same way as a duplicate
                // notification.
                if (e instanceof SQLException && ((SQLException)e).getSQLState().equals(m_uniqueConstraint)) {
                    // ignore duplicate records
                }
                else {
                    throw new StorageException("Storage insertion failure.", e);
                }
            }
            finally {
                try {pStmt.close();} catch (Exception e) {};
            }
        }
    }

    /**
     * Builds one SELECT whose currency bounds are inclusive and written as literals, with one OR
     * group of type placeholders and one of source placeholders; for types {"A","B"} and sources
     * {"S"} the text ends with (type = ? OR type = ?) AND (source = ?) ORDER BY currency DESC and
     * binds B, A, S.
     */
    public Iterator getNotifications(String[] types, String[] sources,
                             long endCurrency, long startCurrency) throws StorageException {
        StringBuffer query = new StringBuffer();
        query.append("SELECT notification FROM ").append(m_tablePrefix).append("notifications");
        
        query.append(" WHERE");
        query.append(" currency <= ").append(endCurrency).append(" AND");
        query.append(" currency >= ").append(startCurrency).append(" AND");

        query.append(" (");
        // Iterates from the last index down; the binding loops below walk the same way, so each
        // value lands on its own placeholder.
        for (int i = types.length - 1; i >= 0; i--) {
            query.append("type = ?");
            if (i > 0) {
                query.append(" OR ");
            }
        }
        query.append(")");
        
        query.append(" AND");
        
        query.append(" (");
        for (int i = sources.length - 1; i >= 0; i--) {
            query.append("source = ?");
            if (i > 0) {
                query.append(" OR ");
            }
        }
        query.append(")");
        // Newest records come first.
        query.append(" ORDER BY currency DESC");
        PreparedStatement sql = null;
        try {
            synchronized (m_notificationConnection) {
                sql = m_notificationConnection.prepareStatement(query.toString());
                // bind values in the same order the placeholders were appended
                int param = 1;
                for (int i = types.length - 1; i >= 0; i--) {
                    sql.setString(param++, String.valueOf(types[i]));
                }
                for (int i = sources.length - 1; i >= 0; i--) {
                    sql.setString(param++, String.valueOf(sources[i]));
                }
                ResultSet rs = sql.executeQuery();
                // All rows are read into a list before returning, so the iterator stays usable
                // after finally closes the statement.
                List notifications = new ArrayList();
                while (rs.next()) {
                    byte [] notification = rs.getBytes(1);
                    try {
                        notifications.add(fromBytes(notification));
                    }
                    catch (Exception e) {
                        // One row that cannot be deserialized aborts the whole call rather than
                        // being skipped.
                        throw new StorageException("Storage retrieval failure.", e);
                    }
                }
                rs.close();
                return notifications.iterator();
            }
        }
        catch (SQLException se) {
            throw new StorageException("Storage retrieval failure.", se);
        }
        finally {
            try {sql.close();} catch (Exception e) {};
        }
    }

    /**
     * Same query shape as getNotifications against the metrics table, matching identities by name
     * and sources by the stored source string.
     */
    public Iterator getMetrics(IMetricIdentity[] identities,
                               String[] sources, long endCurrency, long startCurrency)
            throws StorageException {
        StringBuffer query = new StringBuffer();
        query.append("SELECT metric FROM ").append(m_tablePrefix).append("metrics");
        
        query.append(" WHERE");
        query.append(" currency <= ").append(endCurrency).append(" AND");
        query.append(" currency >= ").append(startCurrency).append(" AND");

        query.append(" (");
        for (int i = identities.length - 1; i >= 0; i--) {
            query.append("name = ?");
            if (i > 0) {
                query.append(" OR ");
            }
        }
        query.append(")");
        
        query.append(" AND");
        
        query.append(" (");
        for (int i = sources.length - 1; i >= 0; i--) {
            query.append("source = ?");
            if (i > 0) {
                query.append(" OR ");
            }
        }
        query.append(")");

        query.append(" ORDER BY currency DESC");

        PreparedStatement sql = null;
        try {
            synchronized (m_metricConnection) {
                sql = m_metricConnection.prepareStatement(query.toString());
                // bind values in the same order the placeholders were appended
                int param = 1;
                for (int i = identities.length - 1; i >= 0; i--) {
                    // Only the identity's name takes part in the match, so identities sharing a
                    // name select the same rows.
                    sql.setString(param++, String.valueOf(identities[i].getName()));
                }
                for (int i = sources.length - 1; i >= 0; i--) {
                    sql.setString(param++, String.valueOf(sources[i]));
                }
                ResultSet rs = sql.executeQuery();
                List metrics = new ArrayList();
                while (rs.next()) {
                    byte [] metric = rs.getBytes(1);
                    try {
                        metrics.add(fromBytes(metric));
                    }
                    catch (Exception e) {
                        throw new StorageException("Storage retrieval failure.", e);
                    }
                }
                rs.close();
                // The iterator yields the objects built by MetricsFactory when the rows were
                // stored.
                return metrics.iterator();
            }
        }
        catch (SQLException se) {
            throw new StorageException("Storage retrieval failure.", se);
        }
        finally {
            try {sql.close();} catch (Exception e) {};
        }
    }

    /**
     * Called from open before connecting, on open failure, from close and from finalize; each
     * close error is swallowed so a failure on one connection still lets the other be closed.
     */
    private void cleanup() {
        if (m_expirationTask != null) {
            // Cancelling stops future runs; a run already under way stops rescheduling once it
            // sees the notification connection closed.
            m_context.cancelTask(m_expirationTask);
        }
        if (m_notificationConnection != null) {
            try {
                m_notificationConnection.close();
            }
            catch (Throwable e) {
            }
        }
        if (m_metricConnection != null) {
            try {
                m_metricConnection.close();
            }
            catch (Throwable e) {
            }
        }
    }

    private boolean isNewStore() throws Exception {
        Statement sql = null;
        try {
            sql = m_notificationConnection.createStatement();
            // No row can have a currency above Long.MAX_VALUE, so the query only tests that the
            // notifications table exists.
            sql.executeQuery("SELECT currency FROM " + m_tablePrefix + "notifications WHERE currency > " + Long.MAX_VALUE);
            return false;
        }
        catch (SQLException se) {
            // Any other SQL state returns false, so open carries on as if the tables exist; only
            // the notifications table is probed.
            return se.getSQLState().equals(m_tableNotFound);
        }
        finally {
            try {sql.close();} catch (Exception e) {};
        }
    }

    private void setupNewStore() throws Exception {
        Statement sql = null;
        try {
            sql = m_notificationConnection.createStatement();
            StringBuffer ddl = new StringBuffer();
            ddl.append("CREATE TABLE ").append(m_tablePrefix).append("notifications ");
            // A long written as text takes at most 20 characters, sign included, within the 24
            // allowed.
            ddl.append("(currency VARCHAR(24) NOT NULL,");
            ddl.append(" type VARCHAR(128) NOT NULL,");
            ddl.append(" source VARCHAR(128) NOT NULL,");
            ddl.append(" notification ").append(m_blobSQLDatatype).append(" NOT NULL,");
            // This key is what makes a repeated currency, type and source raise the
            // unique-constraint state handled in storeNotification.
            ddl.append(" PRIMARY KEY (currency, type, source))");
            sql.executeUpdate(ddl.toString());
            ddl = new StringBuffer();
            ddl.append("CREATE INDEX notificationsIdx ON ").append(m_tablePrefix).append("notifications ");
            ddl.append("(currency DESC,");
            ddl.append(" type,");
            ddl.append(" source)");
            sql.executeUpdate(ddl.toString());
            sql.close();

            // The metrics table and index are created through the metric connection, after the
            // notification statement is closed.
            sql = m_metricConnection.createStatement();
            ddl = new StringBuffer();
            ddl.append("CREATE TABLE ").append(m_tablePrefix).append("metrics ");
            ddl.append("(currency VARCHAR(24) NOT NULL,");
            ddl.append(" name VARCHAR(256) NOT NULL,");
            ddl.append(" source VARCHAR(128) NOT NULL,");
            ddl.append(" metric ").append(m_blobSQLDatatype).append(" NOT NULL,");
            // Key matching the duplicate check in storeMetric: currency, name and source.
            ddl.append(" PRIMARY KEY (currency, name, source))");
            sql.executeUpdate(ddl.toString());
            ddl = new StringBuffer();
            ddl.append("CREATE INDEX metricsIdx ON ").append(m_tablePrefix).append("metrics ");
            ddl.append("(currency DESC,");
            ddl.append(" name,");
            ddl.append(" source)");
            sql.executeUpdate(ddl.toString());
        }
        finally {
            try {sql.close();} catch (Exception e) {};
        }
    }
    
    /**
     * Runs the two deletes one after the other, each under its own connection lock, so the two
     * locks are never held at once.
     */
    private void expireData(long cutoff) throws Exception {
        Statement sql = null;
        try {
            synchronized (m_notificationConnection) {
                sql = m_notificationConnection.createStatement();
                // The cutoff is spliced into the SQL as a literal; every row whose currency
                // compares below it is removed.
                sql.executeUpdate("DELETE FROM " + m_tablePrefix + "notifications WHERE currency < " + cutoff);
            }
            // The first statement is closed before the variable is reused, so finally only has the
            // second one to close.
            sql.close();
            synchronized (m_metricConnection) {
                sql = m_metricConnection.createStatement();
                sql.executeUpdate("DELETE FROM " + m_tablePrefix + "metrics WHERE currency < " + cutoff);
            }
        }
        finally {
            try {sql.close();} catch (Exception e) {};
        }
    }

    /**
     * Standard Java serialization into memory; the result is what goes into the binary column.
     */
    private byte [] toBytes(Serializable object) throws Exception {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bao);
        oos.writeObject(object);
        return bao.toByteArray();
    }

    /**
     * Reads back a single object written by toBytes; its classes must be loadable here or the read
     * fails and the caller reports a retrieval failure.
     */
    private Object fromBytes(byte [] object) throws Exception {
        ByteArrayInputStream bis = new ByteArrayInputStream(object);
        ObjectInputStream ois = new ObjectInputStream(bis);
        return ois.readObject();
    }
    
}
