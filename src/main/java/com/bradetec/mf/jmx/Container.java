/*
 * Runs a container whose components are exposed as JMX MBeans in an MBean server created per
 * container, with the container's canonical name as default domain. loadDelegate wraps each
 * component in a Delegate and registers it under the Delegate's ObjectName, and unloadDelegate
 * unregisters it. Remote requests arrive through invoke, which reflects the method name and types
 * onto the MBeanServer interface and calls the method on the local server. Listener add and remove
 * calls are intercepted so each remote listener gets one local proxy that forwards notifications
 * and expires unless re-added within a minute. The two-argument constructor blocks until shutdown
 * calls notifyAll.
 */
package com.bradetec.mf.jmx;

import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.runtime.ICanonicalName;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IDelegate;
import com.bradetec.mf.framework.comm.IRequestHandler;
import com.bradetec.mf.framework.container.AbstractContainer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.DynamicMBean;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.OperationsException;

public class Container extends AbstractContainer implements IRequestHandler
{
	// connector
	private MBeanServer m_mbeanServer;
	/**
	 * Interface class used for the reflective lookup in invoke; getMethod on it needs the exact
	 * declared parameter types.
	 */
	private Class m_mbeanServerClass;
	/**
	 * Handback returned when this container registers itself as a request handler; closed and
	 * cleared on shutdown.
	 */
	private IConsumer m_connectorHandback;

	// notifications tracking
	HashMap m_notificationListeners = new HashMap();
	/**
	 * Single expirer thread shared by all notification proxies; created lazily in the proxy
	 * constructor and reset to null when interrupted, so a later proxy starts a new one.
	 */
	Thread m_notificationListenerExpirationThread;

	// class-loaded param types
	private static final ClassLoader m_thisClassLoader = Container.class.getClassLoader();
	/**
	 * Compared by class name in invoke, so an ObjectName parameter is recognised by its name
	 * rather than by instanceof.
	 */
	private static final String OBJECTNAME_CLASSNAME = ObjectName.class.getName();

	// how often the expirer thread checks for expired subscriptions
	private static final long EXPIRATION_CHECK_INTERVAL = 90000L;

   public Container(String argv[]) throws Exception
	{
		super(argv);
	}

   /**
    * Blocks the constructing thread in wait on this instance after boot; shutdown synchronizes on
    * the same object and calls notifyAll to let it return.
    */
   public Container(String[] argv, String configSpec) throws Exception
	{
		super(argv, configSpec);

		// wait here forever until we are shutdown
      synchronized (this)
      {
         wait();
      }
	}

	/**
	 * Creates the server that loadDelegate, unloadDelegate and invoke all use, so it must be
	 * non-null before any of them runs.
	 */
	protected void preBootInitialize()
	{
		// get the jmx mbeanserver
		m_mbeanServer = MBeanServerFactory.createMBeanServer( super.getContainerIdentity().getCanonicalName() );
		// the JDK's server class is not exported from java.management; reflect on the interface
		m_mbeanServerClass = MBeanServer.class;
	}

	/**
	 * The HTML adaptor starts only when the system property htmlAdaptor is exactly "true".
	 */
	protected void postBootInitialize()
	{
		// load html-adaptor server if requested
		if (System.getProperty("htmlAdaptor", "false").equals("true"))
		{
			try
			{
				// Port comes from htmlAdaptor.port, default 8082; a non-numeric value throws
				// inside the try and is logged like any other failure.
				int port = Integer.parseInt(System.getProperty("htmlAdaptor.port", "8082"));

				// first load
				Class clas = m_thisClassLoader.loadClass("com.sun.jdmk.comm.HtmlAdaptorServer");

				// now construct one
				Constructor ctor = clas.getConstructor(new Class[] {Integer.TYPE});
				DynamicMBean mbean = (DynamicMBean) ctor.newInstance(new Object[] {new Integer(port)});

				// register and start
				m_mbeanServer.registerMBean(mbean,
					new ObjectName("Adaptor:name=html,port=" + port));
				// With the default port the adaptor is registered as Adaptor:name=html,port=8082
				// and started through its DynamicMBean interface.
				mbean.invoke("start", new Object[0], new String[0]);
			}
			catch (Throwable thr)
			{
				// Any failure, including the adaptor class not being found, is logged and boot
				// continues without the adaptor.
				super.logMessage(null, thr, 1);
			}
		}

		// create container-level dispatcher
		m_connectorHandback = super.addRequestHandler( this );
	}

	// AbstractContainer method
	protected IDelegate loadDelegate(IContainer container, IComponent component, String type, String name, String jarLocation)
			throws Exception
	{
		// The container canonical name is the JMX domain; Delegate builds its ObjectName as that
		// domain plus ID=name.
		String container_domain = super.getContainerIdentity().getCanonicalName();

		// create jmapi mbean and register it with the server
		Delegate delegate = new Delegate(container, container_domain, component, type, name, jarLocation);
		// A registration failure propagates to the caller, so the delegate is not returned
		// unregistered.
		m_mbeanServer.registerMBean(delegate, delegate.getObjectName());

		return delegate;
	}

	// AbstractContainer method
	protected void unloadDelegate(IDelegate delegate) throws Exception
	{
		// The cast requires that the delegate came from loadDelegate and is therefore a Delegate.
		m_mbeanServer.unregisterMBean( ((Delegate)delegate).getObjectName() );
	}

	// AbstractContainer method
	public void shutdown()
	{
      // Releases the thread blocked in the two-argument constructor.
      synchronized (this)
      {
         notifyAll();
      }

		if (m_connectorHandback != null)
		{
			m_connectorHandback.close();
			m_connectorHandback = null;
		}
	}

	/*
	 * IRequestHandler implementation
	 */

	// IRequestHandler method
	public String getHandlerCommsType()
	{
		return "jmx";
	}

	private static final long MINUTE = 60L*1000L;
	/**
	 * Lifetime of a subscription after each add; with the 90 s sweep, a lapsed subscription can
	 * stay registered up to about 150 s unless a notification arrives first.
	 */
	private static final long SUBSCRIPTION_DELAY = MINUTE;

	// IRequestHandler method
	// Invocation from the connector server.
	// The return object of this method will be sent back to the connector client
	public Object invoke(ICanonicalName fullname, String methodName, Object[] params, String[] types) throws Exception
	{
		// If issuing a request to the whole container, need to set objectname to it
		if (params.length > 0 && params[0] != null && params[0].getClass().getName().equals(OBJECTNAME_CLASSNAME))
		{
			// An empty component name means the request targets the whole container, so the
			// caller's ObjectName is rebuilt locally from its string; otherwise it is replaced by
			// the component's canonical name, so the target is always that component's MBean.
			if (fullname.getComponentName().length() == 0)
			{
				params[0] = new ObjectName(params[0].toString());
			}
			else
			{
				params[0] = new ObjectName(fullname.getCanonicalName());
			}
		}


		// True only for an add that refreshes an existing subscription; new adds and removes still
		// reach the MBean server with the proxy substituted.
		if (interceptNotificationRegistrationOperations(methodName, params))
		{
			return null;
		}

		// invoke method on the mbeanserver using reflection
		Class mtypes[] = new Class[types.length];
		// Class.forName throws ClassNotFoundException for primitive type names such as int, so
		// those entries fall back to the runtime class of the matching argument.
		for (int i = 0; i < types.length; i++)
		{
			try {mtypes[i] = Class.forName(types[i]);}
			catch (ClassNotFoundException cnfex)
			{
				mtypes[i] = params[i].getClass();
			}
		}
		Object result = null;
      try
      {
	      Method mth = m_mbeanServerClass.getMethod(methodName, mtypes);
	      result = mth.invoke(m_mbeanServer, params);
      }
      catch (Throwable thr)
      {
      	// Every failure goes through ExceptionMapper, including an exception thrown by the MBean
      	// server method itself, which arrives wrapped in InvocationTargetException.
      	ExceptionMapper.throwMappedException(thr);
      }
		return result;
	}


	/**
	 * Keys subscriptions by remote destination, listener hash and ObjectName string, for example
	 * dest:42:dom:ID=a. An add for a known key updates its handback-to-filter entry and expiry and
	 * returns true, skipping the server. A new add stores a proxy and rewrites params so the
	 * server sees the proxy with a null filter and handback, which leaves per-handback filtering
	 * to the proxy. A remove drops the key and substitutes the stored proxy before the call
	 * proceeds.
	 */
	private boolean interceptNotificationRegistrationOperations(String methodName, Object[] params)
	{
		boolean isAdd = methodName.equals("addNotificationListener");
		boolean isRemove = methodName.equals("removeNotificationListener");
		if (isAdd || isRemove)
		{
			// Parameter order follows the MBeanServer listener signatures: ObjectName, listener,
			// filter, handback.
			com.bradetec.mf.jmx.client.NotificationListenerDelegate remoteListener = (com.bradetec.mf.jmx.client.NotificationListenerDelegate) params[1];

			// Unique listener signature: destination, listenerHash, objectName
			String remoteKey = remoteListener.m_destination + ':' + remoteListener.m_listenerHash + ':' + params[0].toString();

		NotificationListenerDelegate nld = null;
		// Lookup and insert happen under one lock, so two concurrent adds for the same key cannot
		// create two proxies.
		synchronized (m_notificationListeners)
		{
			nld = (NotificationListenerDelegate) m_notificationListeners.get(remoteKey);
			if (isAdd)
			{
				if (nld != null)
				{
					nld.setHandbackFilterPair(params[3], (NotificationFilter)params[2]);
					nld.resetExpirationTime();

					// return handled on ADD
					return true;
				}
				else
				{
					nld = new NotificationListenerDelegate((ObjectName)params[0], remoteListener);
					m_notificationListeners.put(remoteKey, nld);
					nld.setHandbackFilterPair(params[3], (NotificationFilter)params[2]);
					nld.resetExpirationTime();
				}
			}
			else
			{
				m_notificationListeners.remove(remoteKey);
			}
		}


			// now set this proxy
			params[1] = nld;

			if (isAdd)
			{
				params[2] = null; // NotificationFilter
				params[3] = null; // nondistinguishing handback
			}
		}
		return false;
	}




	/*
	 * Notification request handler and expiration handling
	 */

	public final class NotificationListenerDelegate implements NotificationListener
	{
		private ObjectName objectName;
		private com.bradetec.mf.jmx.client.NotificationListenerDelegate remoteListener;
		long expirationTime;

		// support multiple notification registation with different handbacks
		private HashMap handbacks = new HashMap();

		/**
		 * Starting the expirer is guarded by the container instance lock, so concurrent proxy
		 * constructors do not both start one.
		 */
		private NotificationListenerDelegate(ObjectName objectName, com.bradetec.mf.jmx.client.NotificationListenerDelegate remoteListener)
		{
			this.objectName = objectName;
			this.remoteListener = remoteListener;

			synchronized (Container.this)
			{
				if (m_notificationListenerExpirationThread == null)
				{
					m_notificationListenerExpirationThread = new Thread("Notification Listener Expirer")
					{
						public void run()
						{
							try
							{
								while (true)
								{
									Thread.sleep(EXPIRATION_CHECK_INTERVAL);

									Object listeners[];
									synchronized (m_notificationListeners)
									{
										// Values are copied under the map lock and examined
										// outside it, because expireSubscription removes entries
										// from the same map.
										listeners = m_notificationListeners.values().toArray();
									}
									for (int i = 0; i < listeners.length; i++)
									{
										NotificationListenerDelegate nld = ((NotificationListenerDelegate) listeners[i]);
										if (System.currentTimeMillis() > nld.expirationTime)
										{
											nld.expireSubscription();
										}
									}
								}
							}
							catch (InterruptedException iex)
							{
								// Clearing the field lets the next proxy constructor start a fresh
								// expirer.
								m_notificationListenerExpirationThread = null;
							}
						}
					};
					m_notificationListenerExpirationThread.start();
				}
			}
		}

		/**
		 * A repeat add with the same handback replaces its filter; distinct handbacks accumulate.
		 */
		private void setHandbackFilterPair(Object handback, NotificationFilter filter)
		{
			synchronized (handbacks)
			{
				handbacks.put(handback, filter);
			}
		}

		/**
		 * Example: at time 1,000,000 ms the deadline becomes 1,060,000 ms.
		 */
		private void resetExpirationTime()
		{
			expirationTime = System.currentTimeMillis() + SUBSCRIPTION_DELAY;
		}

		/**
		 * Logs the expiry only when bit 0x40 of the agent trace mask is set. It then unregisters
		 * this proxy from the server and removes its map entry, using the same key format as the
		 * interceptor.
		 */
		final void expireSubscription()
		{
			if ((m_agent.getTraceMask().intValue() & 0x40) > 0)
				Container.super.logMessage("AGENT",
					"Subscription from " + this.remoteListener.m_destination + " to " + this.objectName + " expired.",
					7);

			synchronized (Container.this.m_notificationListeners)
			{
				// remove from mbean server
				try {m_mbeanServer.removeNotificationListener(objectName, this);}
				catch (OperationsException ignored)
				{}

				// remove from hash
				m_notificationListeners.remove(this.remoteListener.m_destination + ':' + this.remoteListener.m_listenerHash + ':' + this.objectName.toString());
			}
		}

		// NotificationListener method
		public void handleNotification(Notification notif, Object unused_handback)
		{
			// A notification that arrives after the deadline ends the subscription instead of
			// being forwarded. Otherwise each handback whose filter is null or accepts the
			// notification is sent to the remote destination with that handback, so one server
			// registration serves several remote handbacks. The cast requires notifications that
			// implement INotification, and any error is logged rather than thrown back to the
			// server.
			try
			{
				if (System.currentTimeMillis() > this.expirationTime)
				{
					this.expireSubscription();
					return;
				}

				Object key;
				NotificationFilter filter;

				synchronized (handbacks)
				{
					for (Iterator iter = handbacks.entrySet().iterator(); iter.hasNext(); )
					{
						Map.Entry entry = (Map.Entry) iter.next();
						key = entry.getKey();
						filter = (NotificationFilter) entry.getValue();

						if (filter != null && !filter.isNotificationEnabled(notif))
						{
							continue;
						}

						// handback sent as part of notification
						Container.super.sendDirectedNotification(
							"jmx", this.remoteListener.m_destination, this.remoteListener.m_listenerHash, (INotification) notif, key);
					}
				}
			}
			catch (Throwable thr)
			{
				Container.super.logMessage("AGENT", thr, 2);
			}
		}

	}


}
