package com.bradetec.mf.framework.monitor.storage.fs;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.metrics.IMetric;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.monitor.storage.IHistoryStorage;
import com.bradetec.mf.framework.monitor.storage.StorageException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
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

/**
 * <code>IHistoryStorage</code> based on the Cloudscape embedded database.
 * <p>
 * The storage is created in the directory specified during construction. The
 * default expiration time for notifications and metrics is 48 hours.
 * Expired data is deleted as a subsequent task. Expiration checks occur once
 * every 30 seconds.
 * 
 * @see IHistoryStorage
 */
public final class FSStorage implements IHistoryStorage {

	/**
	 * 48 h × 3,600,000 ms = 172,800,000 ms.
	 */
	public static final long DEFAULT_EXPIRE_AFTER = 172800000L; // 48 hours
	/**
	 * Lower bound enforced by setExpireAfter.
	 */
	public static final long MIN_EXPIRE_AFTER = 3600000L; // 1 hour

	private static final String JDBC_DRIVER = "com.ibm.db2j.jdbc.DB2jDriver";
	private static final String JDBC_URL_PREFIX = "jdbc:db2j:";
	private long m_expireAfter = DEFAULT_EXPIRE_AFTER;
	private String m_jdbcURL;
	private boolean m_isNewStore = false;
	private Connection m_notificationConnection;
	private Connection m_metricConnection;
	private IComponentContext m_context;
	private Runnable m_expirationTask;
	private boolean isClosing = false;



	/**
	 * Create a Cloudscape storage.
	 * 
	 * @param storageDir
	 *            directory for database.
	 * @param storageName
	 *            database name.
	 * @param context
	 *            the component context.
	 * @exception StorageException
	 *                thrown when the storage cannot be initialized.
	 */
	public FSStorage(String storageDir, String storageName, IComponentContext context)
			throws StorageException {
		m_context = context;
		File storageDirFile = new File(storageDir + File.separatorChar
				+ storageName);

		// For example, storageDir "/var/mf" and storageName "hist" give "jdbc:db2j:/var/mf/hist"
		// on Unix.
		m_jdbcURL = JDBC_URL_PREFIX + storageDirFile;

		// An existing directory is taken to hold a database already, and no schema is written for
		// it.
		if (storageDirFile.exists()) {
			if (!storageDirFile.isDirectory()) {
				throw new StorageException(
						"Failed storage initialization: bad storage directory ["
								+ storageDirFile.getPath() + ']');
			}
		} else {
			try {
				Class.forName(JDBC_DRIVER);
				// ";create=true" makes the driver create the database. The connection is closed at
				// once, and m_isNewStore tells open() to write the schema.
				Connection c = DriverManager.getConnection(m_jdbcURL
						+ ";create=true");
				c.close();
				m_isNewStore = true;
			} catch (Exception ex) {
				throw new StorageException("Failed storage initialization", ex);
			}
		}
	}

	/**
	 * This method performs initialization work in all cases but only writes
	 * schema in the event that the provided storage directory does not exist.
	 * <p>
	 * This method must be called after construction otherwise the storage will
	 * be unavailable to agents.
	 * 
	 * @exception StorageException
	 *                thrown when the storage cannot be opened.
	 */
	public void open() throws StorageException {
		try {
			Class.forName(JDBC_DRIVER);

			// Notifications and metrics each get their own connection, locked separately, so
			// writes of one kind do not wait on the other. With autocommit, each insert and delete
			// commits on its own.
			m_notificationConnection = DriverManager.getConnection(m_jdbcURL);
			m_notificationConnection
					.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			m_notificationConnection.setAutoCommit(true);

			m_metricConnection = DriverManager.getConnection(m_jdbcURL);
			m_metricConnection
					.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			m_metricConnection.setAutoCommit(true);

			if (m_isNewStore) {
				m_context.logMessage(
						"Existing history storage not found, creating new store",
						3);
				setupNewStore();
			}

			// The task reschedules itself after every run until the storage is closed. If
			// expireData throws, the failure is logged and the next run tries again.
			isClosing = false;
			m_expirationTask = new Runnable() {
				public void run() {
					try {
						// The cutoff is now minus the expiry. With the default and now =
						// 200,000,000, rows stamped below 27,200,000 are deleted.
						expireData(System.currentTimeMillis()
								- m_expireAfter);
					} catch (Exception ex) {
						m_context.logMessage(
								"Failed to delete expired history", ex,
								2);
					}
					if (!isClosing)
						m_context.scheduleTask(m_expirationTask, new Date(System.currentTimeMillis()
								+ 30000));
				}
			};

			m_context.scheduleTask(m_expirationTask, new Date(System.currentTimeMillis()
					+ 30000));

		} catch (Exception ex) {
			// Releases the task and any connections opened so far before rethrowing.
			cleanup();
			throw new StorageException("Failed to open storage.", ex);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized void close() throws StorageException {
		cleanup();
	}

	/**
	 * Set the expiration time for notifications and metrics.
	 * 
	 * @param expireAfter
	 *            expiration time in milliseconds. Must be greater or equal to
	 *            the minimum expiration time.
	 * 
	 * @see #getExpireAfter
	 */
	public synchronized void setExpireAfter(long expireAfter) {
		// Values under one hour are rejected and the current setting is kept.
		if (expireAfter < MIN_EXPIRE_AFTER) {
			throw new IllegalArgumentException(
					"Can use expiration > 3600000 milliseconds");
		}
		m_expireAfter = expireAfter;
	}

	/**
	 * Returns expiration time for notifications and metrics.
	 * 
	 * @return expiration time in milliseconds.
	 * 
	 * @see #setExpireAfter
	 */
	public synchronized long getExpireAfter() {
		return m_expireAfter;
	}

	/**
	 * Clear all stored data.
	 * 
	 * @exception StorageException
	 *                thrown when the storage cannot be cleared.
	 */
	public void clear() throws StorageException {
		try {
			// Long.MAX_VALUE as the cutoff removes every row stamped below it.
			expireData(Long.MAX_VALUE);
		} catch (Exception ex) {
			throw new StorageException("Storage clear failure.", ex);
		}
	}

	public void finalize() {
		cleanup();
	}

	/**
	 * {@inheritDoc}
	 */
	public void storeNotification(INotification notification)
			throws StorageException {
		// Statements on a connection are serialized by locking that connection.
		synchronized (m_notificationConnection) {
			PreparedStatement ps = null;
			try {
				ps = m_notificationConnection
						.prepareStatement("INSERT INTO _notifications VALUES (?, ?, ?, ?)");
				ps.setLong(1, notification.getTimeStamp());
				ps.setString(2, notification.getType());
				ps.setString(3, notification.getSourceIdentity().getCanonicalName());
				ps.setBytes(4, toBytes(notification));
				ps.executeUpdate();
			} catch (Exception ex) {
				// The primary key is (timestamp, type, source). A second notification with the
				// same three values is dropped without error.
				if ((ex instanceof SQLException)
						&& isUniqueConstraintException((SQLException) ex)) {
					// An event occurred for the record being inserted at the
					// same time.
					// Assume it was an identical record and ignore this
					// failure.
				} else {
					throw new StorageException("Storage insertion failure.", ex);
				}
			} finally {
				try {
					ps.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void storeMetric(IMetric metric, String source)
			throws StorageException {
		synchronized (m_metricConnection) {
			PreparedStatement ps = null;
			try {
				ps = m_metricConnection
						.prepareStatement("INSERT INTO _metrics VALUES (?, ?, ?, ?)");
				ps.setLong(1, metric.getCurrencyTimestamp());
				ps.setString(2, metric.getMetricIdentity().getName());
				ps.setString(3, source);
				// The stored object is the metric rebuilt together with its source. The _name
				// column holds the metric identity name.
				ps.setBytes(4, toBytes(MetricsFactory.createMetric(source, metric)));
				ps.executeUpdate();
			} catch (Exception ex) {
				if ((ex instanceof SQLException)
						&& isUniqueConstraintException((SQLException) ex)) {
					// An event occurred for the record being inserted at the
					// same time.
					// Assume it was an identical record and ignore this
					// failure.
				} else {
					throw new StorageException("Storage insertion failure.", ex);
				}
			} finally {
				try {
					ps.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Iterator getNotifications(String[] types, String[] sources,
			long stime, long etime) throws StorageException {
		StringBuffer sqlQuery = new StringBuffer();
		sqlQuery
				.append("SELECT _notification, _timestamp FROM _notifications");
		sqlQuery.append(" WHERE");
		// stime is used as the inclusive upper bound and etime as the inclusive lower bound. The
		// numbers are concatenated into the SQL, while types and sources go through placeholders.
		sqlQuery.append(" _timestamp <= " + stime + " AND");
		sqlQuery.append(" _timestamp >= " + etime + " AND");
		sqlQuery.append(" (");
		// One "_type = ?" per entry, joined by OR. For example, two types give "(_type = ? OR
		// _type = ?)".
		for (int n = types.length - 1; n >= 0; n--) {
			sqlQuery.append("_type = ?");
			if (n > 0) {
				sqlQuery.append(" OR ");
			}
		}
		sqlQuery.append(")");
		sqlQuery.append(" AND");
		sqlQuery.append(" (");
		for (int n = sources.length - 1; n >= 0; n--) {
			sqlQuery.append("_source = ?");
			if (n > 0) {
				sqlQuery.append(" OR ");
			}
		}
		sqlQuery.append(")");
		sqlQuery.append(" ORDER BY _timestamp DESC");

		PreparedStatement s = null;
		try {
			synchronized (m_notificationConnection) {
				s = m_notificationConnection.prepareStatement(sqlQuery.toString());
				// Bind in the same order as the placeholders were appended.
				int param = 1;
				for (int n = types.length - 1; n >= 0; n--) {
					s.setString(param++, types[n]);
				}
				for (int n = sources.length - 1; n >= 0; n--) {
					s.setString(param++, sources[n]);
				}
				ResultSet rs = s.executeQuery();
				ArrayList result = new ArrayList();

				// Rows arrive newest first. One row that fails to deserialize aborts the whole
				// retrieval.
				while (rs.next()) {
					byte[] nfBytes = rs.getBytes(1);
					try {
						result.add(fromBytes(nfBytes));
					} catch (Exception ex) {
						throw new StorageException(
								"Storage retrieval failure.", ex);
					}
				}
				rs.close();
				// Results are fully read into memory, so the iterator does not depend on the
				// statement closed below.
				return result.iterator();
			}
		} catch (SQLException sqlex) {
			throw new StorageException("Storage retrieval failure.", sqlex);
		} finally {
			try {
				s.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Iterator getMetrics(IMetricIdentity[] metricIds, String[] sources, long stime,
			long etime) throws StorageException {
		StringBuffer sqlQuery = new StringBuffer();
		sqlQuery.append("SELECT _metric, _timestamp FROM _metrics");
		sqlQuery.append(" WHERE");
		sqlQuery.append(" _timestamp <= " + stime + " AND");
		sqlQuery.append(" _timestamp >= " + etime + " AND");
		sqlQuery.append(" (");
		// Only the identity name is matched, one "_name = ?" per entry.
		for (int n = metricIds.length - 1; n >= 0; n--) {
			sqlQuery.append("_name = ?");
			if (n > 0) {
				sqlQuery.append(" OR ");
			}
		}
		sqlQuery.append(")");
		sqlQuery.append(" AND");
		sqlQuery.append(" (");
		for (int n = sources.length - 1; n >= 0; n--) {
			sqlQuery.append("_source = ?");
			if (n > 0) {
				sqlQuery.append(" OR ");
			}
		}
		sqlQuery.append(")");
		sqlQuery.append(" ORDER BY _timestamp DESC");

		PreparedStatement s = null;
		try {
			synchronized (m_metricConnection) {
				s = m_metricConnection.prepareStatement(sqlQuery.toString());
				// Bind in the same order as the placeholders were appended.
				int param = 1;
				for (int n = metricIds.length - 1; n >= 0; n--) {
					s.setString(param++, metricIds[n].getName());
				}
				for (int n = sources.length - 1; n >= 0; n--) {
					s.setString(param++, sources[n]);
				}
				ResultSet rs = s.executeQuery();
				ArrayList result = new ArrayList();

				while (rs.next()) {
					byte[] metricBytes = rs.getBytes(1);
					try {
						result.add(fromBytes(metricBytes));
					} catch (Exception ex) {
						throw new StorageException(
								"Storage retrieval failure.", ex);
					}
				}
				rs.close();
				return result.iterator();
			}
		} catch (SQLException sqlex) {
			throw new StorageException("Storage retrieval failure.", sqlex);
		} finally {
			try {
				s.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Inspects a {@link SQLException} and the error state is that of an insert
	 * uniqueness violation.
	 * 
	 * @param sqlex
	 * @return <code>true</code> if the error state is that of an insert
	 *         uniqueness violation, <code>false</code> otherwise.
	 */
	public boolean isUniqueConstraintException(SQLException sqlex) {
		// SQL-standard class 23 is an integrity constraint violation. These two states are the
		// ones treated as a duplicate key.
		return (sqlex.getSQLState().equals("23500") || sqlex.getSQLState()
				.equals("23L01"));
	}

	/**
	 * Inspects a {@link SQLException} and the error state is that of an query's
	 * table not existing.
	 * 
	 * @param sqlex
	 * @return <code>true</code> if the error state is that of an query's table
	 *         not existing, <code>false</code> otherwise.
	 */
	public boolean isTableNotFoundException(SQLException sqlex) {
		return sqlex.getSQLState().equals("42X05");
	}

	private synchronized void cleanup()
	{
		isClosing = true;
		if (m_expirationTask != null) {
			// The task is cancelled first so that it does not run against closed connections.
			m_context.cancelTask(m_expirationTask);
		}
		if (m_notificationConnection != null) {
			try {
				// Close errors are swallowed so that the second connection is still closed.
				m_notificationConnection.close();
			} catch (Throwable thr) {
			}
		}
		if (m_metricConnection != null) {
			try {
				m_metricConnection.close();
			} catch (Throwable thr) {
			}
		}
	}

	private void setupNewStore() throws Exception {
		Statement s = null;
		try {
			s = m_notificationConnection.createStatement();
			// This primary key is the duplicate rule that storeNotification relies on. The
			// descending timestamp index serves the newest-first queries and the cutoff deletes.
			s
					.executeUpdate("CREATE TABLE _notifications (_timestamp"
							+ " BIGINT NOT NULL,"
							+ " _type VARCHAR(256) NOT NULL,"
							+ " _source VARCHAR(256) NOT NULL,"
							+ " _notification LONG BINARY NOT NULL,"
							+ " PRIMARY KEY (_timestamp, _type, _source))");
			s
					.executeUpdate("CREATE INDEX _notificationsIdx ON _notifications "
							+ "(_timestamp DESC, _type, _source)");
			s.close();
			s = m_metricConnection.createStatement();
			s
					.executeUpdate("CREATE TABLE _metrics (_timestamp"
							+ " BIGINT NOT NULL,"
							+ " _name VARCHAR(256) NOT NULL,"
							+ " _source VARCHAR(256) NOT NULL,"
							+ " _metric LONG BINARY NOT NULL,"
							+ " PRIMARY KEY (_timestamp, _name, _source))");
			s
					.executeUpdate("CREATE INDEX _metricsIdx ON _metrics "
							+ "(_timestamp DESC, _name, _source)");
			// Cleared only after all four statements succeed. Otherwise the exception reaches
			// open(), which cleans up.
			m_isNewStore = false;
		} finally {
			try {
				s.close();
			} catch (Exception ignore) {
			}
		}
	}
	
	private void expireData(long etime) throws Exception {		
		Statement s = null;
		try {
			synchronized (m_notificationConnection) {
				s = m_notificationConnection.createStatement();
				// Strict less-than keeps rows stamped exactly at the cutoff. Both tables share the
				// cutoff, and a failure here leaves metrics undeleted.
				s.executeUpdate("DELETE FROM _notifications WHERE _timestamp < "
						+ etime);
			}
			s.close();
			synchronized (m_metricConnection) {
				s = m_metricConnection.createStatement();
				s.executeUpdate("DELETE FROM _metrics WHERE _timestamp < "
						+ etime);
			}
		} finally {
			try {
				s.close();
			} catch (Exception ignore) {
			}
		}
	}
	
	/**
	 * Java serialization. The stored classes must still be deserializable when read back.
	 */
	private byte[] toBytes(Serializable obj) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(obj);
		return bos.toByteArray();
	}
	
	private Object fromBytes(byte[] bytes) throws Exception {
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		ObjectInputStream ois = new ObjectInputStream(bis);
		return ois.readObject();
	}
}
