/*
 * Adapts a framework component to JMX as a DynamicMBean and notification broadcaster. The
 * constructor names it domain:ID=name and builds its MBeanInfo once, from the attribute, operation
 * and notification lists the superclass fills in buildInfo. Attribute reads, writes and operation
 * calls are checked against that MBeanInfo before being passed to the superclass, and their
 * failures become JMX exception types. Listeners are kept as maps from listener to handback to
 * filter, and sendDirectedNotification hands a notification to every accepted pair.
 */
package com.bradetec.mf.jmx;

import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.container.AbstractDelegate;
import com.bradetec.mf.jmx.client.MFNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcaster;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;

public class Delegate extends AbstractDelegate implements DynamicMBean, NotificationBroadcaster
{
	// debug constant
	private static final boolean DEBUG = false;

	// members
	private MBeanInfo m_mbeanInfo;
	/**
	 * Source ObjectName for notifications and the name Container registers this MBean under.
	 */
	private ObjectName m_objectName;

	// notification support
	private HashMap m_notificationListeners = new HashMap();
	/**
	 * One-element array, so the counter can also serve as the lock for incrementing it; created on
	 * the first notification.
	 */
	private long[] m_notificationSequenceNumber;

	/**
	 * Every call fails; only the full constructor yields a usable delegate.
	 */
	public Delegate() throws Exception
	{
		super(null, null, null, null, null);
		throw new Exception("NOT SUPPORTED");
	}

	public Delegate(IContainer container, String container_domain, IComponent component, String type, String name, String jarLocation)
			throws Exception
	{
		super(container, component, type, name, jarLocation);

		// Example: domain c1 and name comp give c1:ID=comp; a name that ObjectName rejects makes
		// construction fail with MalformedObjectNameException.
		m_objectName = new ObjectName(container_domain + ':' +
			"ID=" + name);

		// build mbean info
		buildMBeanInfo();
	}

	/**
	 * Operations described in the MBeanInfo are always exported; whether any others are is left to
	 * the superclass.
	 */
	public boolean isOperationExported(String opName, String[] params)
	{
		if ( getOperationInfo(opName, params) == null)
		{
			return super.isOperationExported(opName, params);
		}

		return true;
	}

	public boolean isAttributeExported(String attrName)
	{
		return getAttributeInfo(attrName) != null;
	}

	public INotification createNotification(short category, String subCategory, String type, int level)
	{
		// Falls back to the component canonical name when no ObjectName is set; a malformed name
		// leaves the field null.
		if (m_objectName == null)
		{
			try {m_objectName = new ObjectName(m_componentName.getCanonicalName());}
			catch (MalformedObjectNameException ignored) { /* should not happen */}
		}

		MFNotification mfn = new MFNotification(m_objectName, category, subCategory, type, level);
		// The class-wide lock keeps two threads from each creating an array, which would give
		// duplicate sequence numbers.
		synchronized (Delegate.class)
		{
			if (m_notificationSequenceNumber == null) m_notificationSequenceNumber = new long[] { 0L };
		}
		synchronized (m_notificationSequenceNumber)
		{
			// Post-increment: the first notification gets 0, the next gets 1.
			mfn.setSequenceNumber(m_notificationSequenceNumber[0]++);
		}

		return mfn;
	}

	public void sendDirectedNotification(INotification notif)
	{
		Notification jmxNotif = (Notification) notif;

		// get ready to send the notification
		ArrayList listeners = new ArrayList();
		ArrayList handbacks = new ArrayList();

		// collect the listener/handback pairs whose filter accepts the notification
		synchronized (m_notificationListeners)
		{
			Map.Entry entry1;
			Map.Entry entry2;
			NotificationListener listener;
			HashMap handbackMap;
			Object handback;
			NotificationFilter filter;
			for (Iterator iter1 = m_notificationListeners.entrySet().iterator(); iter1.hasNext(); )
			{
				entry1 = (Map.Entry) iter1.next();
				listener = (NotificationListener) entry1.getKey();
				handbackMap = (HashMap) entry1.getValue();
				for (Iterator iter2 = handbackMap.entrySet().iterator(); iter2.hasNext(); )
				{
					entry2 = (Map.Entry) iter2.next();
					handback = entry2.getKey();
					filter = (NotificationFilter) entry2.getValue();

					// A null filter accepts every notification.
					if (filter == null || filter.isNotificationEnabled(jmxNotif))
					{
						listeners.add(listener);
						handbacks.add(handback);
					}
				}
			}
		}

		// send notification
		for (int i = listeners.size() - 1; i >= 0; i--)
		{
			((NotificationListener)listeners.get(i)).handleNotification(jmxNotif, handbacks.get(i));
		}
	}

	public ObjectName getObjectName()
	{
		return m_objectName;
	}

	/*
	 * utility methods
	 */

	private void buildMBeanInfo()
	{
		// Each list element must be the matching javax.management info type, or the casts below
		// throw ClassCastException.
		super.buildInfo();
		MBeanAttributeInfo[] attributes = new MBeanAttributeInfo[m_attributes.size()];
		for (int i = 0; i < attributes.length; i++)
		{
			attributes[i] = (MBeanAttributeInfo) m_attributes.get(i);
		}

		MBeanOperationInfo[] operations = new MBeanOperationInfo[m_operations.size()];
		for (int i = 0; i < operations.length; i++)
		{
			operations[i] = (MBeanOperationInfo) m_operations.get(i);
		}

		MBeanNotificationInfo[] notifs = new MBeanNotificationInfo[m_notifications.size()];
		for (int i = 0; i < notifs.length; i++)
		{
			notifs[i] = (MBeanNotificationInfo) m_notifications.get(i);
		}

		// No constructors are advertised.
		m_mbeanInfo = new MBeanInfo(Delegate.class.getName(), "MF JMX Delegate", attributes, new MBeanConstructorInfo[0], operations, notifs);
	}

	/*
	 * DynamicMBean implementation
	 */

	public Object getAttribute(String attributeName) throws AttributeNotFoundException, MBeanException, ReflectionException
	{
		// Unknown attributes and unreadable attributes both raise AttributeNotFoundException
		// before the superclass is called.
		MBeanAttributeInfo mai = getAttributeInfo(attributeName);
		if (mai == null)
		{
			throw new AttributeNotFoundException(attributeName + " is not a valid attribute.");
		}

		if (!mai.isReadable())
		{
			throw new AttributeNotFoundException(attributeName + " is not a readable attribute.");
		}

		Object retval = null;
		try
		{
			retval = super.getAttribute(attributeName);
		}
		catch (Exception ex)
		{
			// A missing accessor becomes ReflectionException; any other failure is wrapped in
			// MBeanException.
			if (ex instanceof NoSuchMethodException)
				throw new ReflectionException(ex);
			throw new MBeanException(ex);
		}

		return retval;
	}

	public AttributeList getAttributes(String[] attributeNames)
	{
		// Attributes that fail to read are silently left out, so the list can be shorter than the
		// names given.
		AttributeList alst = new AttributeList();
		for (int i = 0; i < attributeNames.length; i++)
		{
			try {alst.add(new Attribute(attributeNames[i], getAttribute(attributeNames[i])));}
			catch (Throwable ignored) {}
		}
		return alst;
	}

	public void setAttribute(Attribute attr) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException
	{
		String attrName = attr.getName();

		MBeanAttributeInfo mai = getAttributeInfo(attrName);
		if (mai == null)
		{
			throw new AttributeNotFoundException(attrName + " is not a valid attribute.");
		}

		if (!mai.isWritable())
		{
			throw new AttributeNotFoundException(attrName + " is not a writeable attribute.");
		}

		Object value = attr.getValue();
		// The value's class name must equal the declared type string exactly, so a subclass
		// instance is rejected; null skips the check and is passed on.
		if (value != null && !value.getClass().getName().equals(mai.getType()))
		{
			throw new InvalidAttributeValueException();
		}

		try
		{
			super.setAttribute(attrName, value);
		}
		catch (Exception ex)
		{
			if (ex instanceof NoSuchMethodException)
				throw new ReflectionException(ex);
			throw new MBeanException(ex);
		}
	}

	/**
	 * Returns the names that were set, in input order, which can be fewer than the names given.
	 * Mismatched array lengths throw, and empty input returns an empty array.
	 */
	public String[] setAttributes(String[] names, Object[] vals)
	{
		if (names.length != vals.length)
		{
			throw new RuntimeException("The number of attribute names does not match the number of values.");
		}

		if (vals.length == 0)
			return new String[0];

		AttributeList alst = new AttributeList();
		for (int i = 0; i < names.length; i++)
		{
			alst.add(new Attribute(names[i], vals[i]));
		}

		// The AttributeList overload drops any attribute whose setAttribute throws.
		alst = setAttributes(alst);

		// copy out required names
		names = new String[alst.size()];
		for (int i = 0; i < alst.size(); i++)
		{
			names[i] = ((Attribute) alst.get(i)).getName();
		}

		return names;
	}

	public AttributeList setAttributes(AttributeList alst)
	{
		AttributeList results = new AttributeList();
		int size = alst.size();
		Attribute attr;
		for (int i = 0; i < size; i++)
		{
			attr = (Attribute) alst.get(i);
			try
			{
				setAttribute(attr);
				results.add(attr);
			}
			catch (Exception ignored) {} // attributes that fail to set are left out of the result
		}
		return results;
	}

	public Object invoke(String opName, Object[] params, String[] signature) throws MBeanException, ReflectionException
	{
		// Overloads are told apart by the exact signature type strings.
		MBeanOperationInfo mboi = getOperationInfo(opName, signature);
		if (mboi == null)
		{
			throw new ReflectionException(new NoSuchMethodException(),
				"Unknown operation: " + opName);
		}

		Object retval = null;
		try
		{
			retval = super.internalInvoke(opName, params, signature);
		}
		catch (Throwable ex)
		{
			// ExceptionMapper is asked to rethrow the failure. MBean, reflection and runtime
			// exceptions pass to the caller, while any other checked exception, or a return
			// without throwing, falls through to logging.
			try
			{
				ExceptionMapper.throwMappedException(ex, false, false);
			}
			catch (MBeanException mapped)
			{
				throw mapped;
			}
			catch (ReflectionException mapped)
			{
				throw mapped;
			}
			catch (Exception mapped)
			{
				if (mapped instanceof RuntimeException)
					throw (RuntimeException) mapped;
			}

			// The full trace goes only to the log; the caller sees a generic
			// RuntimeErrorException.
			super.logMessage("Please report to Sonic the following trace...", ex, 2);
			throw new RuntimeErrorException(new Error("Runtime error: check agent for details"));
		}

		return retval;
	}

	public MBeanInfo getMBeanInfo()
	{
		return m_mbeanInfo;
	}

	/*
	 * NotificationBroadcaster implementation
	 */

	public void addNotificationListener(NotificationListener lsnr, NotificationFilter filter, Object handback)
	{
		// Each listener gets its own handback map; re-adding with the same handback replaces its
		// filter, and a null handback is a valid key.
		synchronized (m_notificationListeners)
		{
			HashMap handbackMap = (HashMap) m_notificationListeners.get(lsnr);
			if (handbackMap == null)
			{
				// first add of this listener
				handbackMap = new HashMap();
				m_notificationListeners.put(lsnr, handbackMap);
			}

			// now add handback
			handbackMap.put(handback, filter);
		}
	}

	/**
	 * Removes every handback registration of the listener; an unknown listener is ignored.
	 */
	public void removeNotificationListener(NotificationListener lsnr)
	{
		synchronized (m_notificationListeners)
		{
			HashMap handbackMap = (HashMap) m_notificationListeners.remove(lsnr);
			if (handbackMap != null)
			{
				handbackMap.clear();
			}
		}
	}

	/**
	 * Returns the notification info from the MBeanInfo built at construction.
	 */
	public MBeanNotificationInfo[] getNotificationInfo()
	{
		return m_mbeanInfo.getNotifications();
	}

	/*
	 * private utility methods
	 */

	private MBeanAttributeInfo getAttributeInfo(String attrName)
	{
		// Linear search that returns the first name match, or null.
		MBeanAttributeInfo[] infos = m_mbeanInfo.getAttributes();
		for (int i = 0; i < infos.length; i++)
		{
			if (infos[i].getName().equals(attrName))
			{
				return infos[i];
			}
		}

		return null;
	}

	/**
	 * Matches the name, the parameter count and each type string; a mismatch jumps to the next
	 * operation through the labelled continue. Example: an info for reset(java.lang.String) does
	 * not match the signature [int].
	 */
	private MBeanOperationInfo getOperationInfo(String opName, String[] sig)
	{
		MBeanOperationInfo[] infos = m_mbeanInfo.getOperations();
		MBeanParameterInfo[] param;
		operations:
		for (int i = 0; i < infos.length; i++)
		{
			if (infos[i].getName().equals(opName))
			{
				param = infos[i].getSignature();
				if (param.length == sig.length)
				{
					for (int p = 0; p < param.length; p++)
					{
						if ( !param[p].getType().equals( sig[p]))
						{
							continue operations;
						}
					}

					return infos[i];
				}
			} // end opName match
		} // end loop through operations

		return null;
	}

}
