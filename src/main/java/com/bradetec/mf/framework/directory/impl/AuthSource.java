/*
 * Wraps one authentication plug-in and is driven from three kinds of thread: callers fetching
 * users or groups through a short-lived fetcher thread, the plug-in delivering events into
 * handleEvent, and at most one reconnector thread. They share m_isConnected and m_isClosed, which
 * are volatile so each thread sees the others' changes without locking. m_reconnectThread is read
 * and cleared under the object's monitor, which connect also holds. registerListener must run
 * before any event is translated, and disconnect sets m_isClosed before anything else, so late
 * events and the reconnect loop stop.
 */
package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.security.pass.client.IPasswordUser;
import com.bradetec.security.pass.mf.ConnectionException;
import com.bradetec.security.pass.mf.IEvent;
import com.bradetec.security.pass.mf.IEventDisconnected;
import com.bradetec.security.pass.mf.IEventGroupsAdded;
import com.bradetec.security.pass.mf.IEventGroupsDeleted;
import com.bradetec.security.pass.mf.IEventGroupsModified;
import com.bradetec.security.pass.mf.IEventUsersAdded;
import com.bradetec.security.pass.mf.IEventUsersDeleted;
import com.bradetec.security.pass.mf.IEventUsersModified;
import com.bradetec.security.pass.mf.IGroup;
import com.bradetec.security.pass.mf.IManagement;
import com.bradetec.security.pass.mf.INotificationListener;

import java.util.HashMap;

/**
 * The external user and group source of one authentication domain: an adapter over its
 * IManagement plug-in. Users and groups are fetched on a worker thread, so a source that does not
 * answer costs the caller no more than the timeout. The plug-in's events are translated into
 * IAuthListener calls; a lost connection is retried every RECONNECT_INTERVAL ms until it is back,
 * and then the listener is told through connectionRecovered.
 */
final class AuthSource
{
	/**
	 * Each reconnect attempt sleeps first, so the first retry comes one interval after the
	 * disconnect event.
	 */
	private static final long	RECONNECT_INTERVAL	= 5000;	// 5 seconds

	private IManagement			m_management;
	private String				m_domainName;
	private HashMap				m_connectionParameters;
	private ILogger				m_logger;
	/**
	 * Stays null when the plug-in refuses a listener, and handleEvent is then never reached.
	 */
	private IAuthListener		m_listener;

	/**
	 * Set only after connect returns normally. Cleared by a disconnect event, by a
	 * ConnectionException seen in fetch, and by disconnect.
	 */
	private volatile boolean	m_isConnected		= false;
	private volatile boolean	m_isClosed			= false;
	/**
	 * Non-null only while a reconnector thread runs; guarded by this object's monitor.
	 */
	private Thread				m_reconnectThread;



	AuthSource(final IManagement management, final String domainName, final HashMap connectionParameters, final ILogger logger)
	{
		m_management = management;
		m_domainName = domainName;
		m_connectionParameters = connectionParameters;
		m_logger = logger;
	}



	/**
	 * Returns false when the plug-in does not deliver events; the caller must then poll.
	 */
	boolean registerListener(final IAuthListener listener)
	{
		INotificationListener spiListener = new INotificationListener()
		{
			public void onEvent(final IEvent event)
			{
				handleEvent(event);
			}
		};

		// Set before the plug-in gets the listener, so an event delivered during that call already
		// finds it.
		m_listener = listener;

		// A plug-in that refuses listeners leaves m_listener null, and this method then returns
		// false.
		if (!m_management.setNotificationListener(spiListener))
		{
			m_listener = null;
		}

		return m_listener != null;
	}



	/**
	 * Synchronized so a fetcher and the reconnector never connect at the same time. A failed
	 * connect leaves m_isConnected unchanged.
	 */
	synchronized void connect()
		throws ConnectionException
	{
		m_management.connect(m_connectionParameters);
		m_isConnected = true;
	}



	void disconnect()
	{
		// Set first, so events arriving during the shutdown are dropped and the reconnect loop
		// stops at its next check.
		m_isClosed = true;

		// Interrupting wakes the reconnector from its sleep. It then exits without calling
		// connectionRecovered.
		if (m_reconnectThread != null)
		{
			m_reconnectThread.interrupt();
		}

		// The plug-in's listener is removed only if registerListener had installed one.
		if (m_listener != null)
		{
			m_management.deleteNotificationListener();
		}

		m_management.disconnect();
		m_isConnected = false;
	}



	boolean isConnected()
	{
		return m_isConnected;
	}



	IPasswordUser[] getUsers(final long timeout)
		throws TimeoutException
	{
		return (IPasswordUser[]) fetch(true, timeout);
	}



	IGroup[] getGroups(final long timeout)
		throws TimeoutException
	{
		return (IGroup[]) fetch(false, timeout);
	}



	/**
	 * A source found disconnected is connected again before the fetch. Any failure other than the
	 * timeout is thrown as an MFRuntimeException.
	 */
	private Object fetch(final boolean users, final long timeout)
		throws TimeoutException
	{
		// [0] the result, [1] the failure, [2] set when the fetcher is done
		final Object[] result = new Object[3];

		// A new thread per call. The caller waits on the result array, not on the thread.
		Thread fetcher = new Thread("Authentication Source Fetcher - " + m_domainName)
		{
			public void run()
			{
				Object value = null;
				Throwable failure = null;

				try
				{
					// A source found disconnected (for example after a failed fetch) is connected
					// again first. A ConnectionException from connect is reported like any other
					// failure.
					if (!m_isConnected)
					{
						connect();
					}
					value = users ? m_management.getUsers() : m_management.getGroups();
				}
				catch (Throwable e)
				{
					// Every Throwable, including errors, is caught and handed to the waiting
					// caller.
					failure = e;
				}

				synchronized (result)
				{
					result[0] = value;
					result[1] = failure;
					// The done flag tells "finished with a null result" apart from "not finished
					// yet".
					result[2] = Boolean.TRUE;
					result.notifyAll();
				}
			}
		};
		// A daemon thread, so a plug-in that never answers cannot keep the JVM alive. After a
		// timeout the thread runs on and its result is dropped.
		fetcher.setDaemon(true);
		fetcher.start();

		long end = System.currentTimeMillis() + timeout;

		synchronized (result)
		{
			while (result[2] == null)
			{
				// Recomputed on each wake-up because wait may return early. Example: with a 3000
				// ms timeout and an early wake-up after 1000 ms, the next wait is for 2000 ms.
				long left = end - System.currentTimeMillis();

				// A timeout of zero or less fails at once, even though the fetcher has already
				// started.
				if (left <= 0)
				{
					throw new TimeoutException("The external source of domain \"" + m_domainName + "\" did not answer within " + timeout + " ms.");
				}

				try
				{
					result.wait(left);
				}
				catch (InterruptedException e)
				{
					// An interrupt of the caller is reported as a timeout.
					throw new TimeoutException("Interrupted while waiting for the external source of domain \"" + m_domainName + "\".");
				}
			}
		}

		if (result[1] != null)
		{
			if (result[1] instanceof ConnectionException)
			{
				// Marks the source disconnected, so the next fetch reconnects before asking again.
				m_isConnected = false;
			}

			MFRuntimeException e = new MFRuntimeException(result[1].toString());
			// The plug-in's own exception stays reachable as the linked exception.
			e.setLinkedException((Throwable) result[1]);
			throw e;
		}

		return result[0];
	}



	private void handleEvent(final IEvent event)
	{
		// Events that arrive after disconnect are ignored.
		if (m_isClosed)
		{
			return;
		}

		if (event instanceof IEventUsersAdded)
		{
			m_listener.updateUsers(((IEventUsersAdded) event).getUsers());
		}
		else if (event instanceof IEventUsersModified)
		{
			m_listener.updateUsers(((IEventUsersModified) event).getUsers());
		}
		else if (event instanceof IEventUsersDeleted)
		{
			// The flag tells deletePrincipals which kind of principal is meant: true for users
			// here, false for groups below.
			m_listener.deletePrincipals(((IEventUsersDeleted) event).getUserNames(), true);
		}
		else if (event instanceof IEventGroupsAdded)
		{
			m_listener.updateGroups(((IEventGroupsAdded) event).getGroups());
		}
		else if (event instanceof IEventGroupsModified)
		{
			m_listener.updateGroups(((IEventGroupsModified) event).getGroups());
		}
		else if (event instanceof IEventGroupsDeleted)
		{
			m_listener.deletePrincipals(((IEventGroupsDeleted) event).getGroupNames(), false);
		}
		else if (event instanceof IEventDisconnected)
		{
			// Cleared before the reconnector starts, so its loop condition holds.
			m_isConnected = false;
			m_logger.logInformativeMessage("Lost the connection to the external source of the \"" + m_domainName + "\" domain.");
			startReconnect();
		}
	}



	private synchronized void startReconnect()
	{
		// Only one reconnector runs at a time, and none starts after close.
		if (m_reconnectThread != null || m_isClosed)
		{
			return;
		}

		m_reconnectThread = new Thread("Authentication Source Reconnector - " + m_domainName)
		{
			public void run()
			{
				try
				{
					// Retries until a connect succeeds or the source is closed.
					while (!m_isClosed && !m_isConnected)
					{
						Thread.sleep(RECONNECT_INTERVAL);

						try
						{
							connect();
						}
						catch (Throwable e)
						{
							// A failed attempt is only debug-logged; the loop tries again after
							// the next sleep.
							m_logger.logDebugMessage(64, "Reconnect to the external source of domain \"" + m_domainName + "\" failed: " + e.toString());
						}
					}
				}
				catch (InterruptedException e)
				{
					// closed
				}

				synchronized (AuthSource.this)
				{
					// Cleared under the same monitor startReconnect checks, so a later disconnect
					// event can start a new reconnector.
					m_reconnectThread = null;
				}

				// The listener hears of recovery only when the loop ended by connecting, not when
				// disconnect ended it.
				if (!m_isClosed && m_isConnected)
				{
					m_logger.logInformativeMessage("Reconnected to the external source of the \"" + m_domainName + "\" domain.");
					m_listener.connectionRecovered();
				}
			}
		};
		m_reconnectThread.setDaemon(true);
		m_reconnectThread.start();
	}
}
