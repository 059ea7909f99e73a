/*
 * Manages child containers listed in the CONTAINERS attribute set of this component's
 * configuration, with one ChildContainer per attribute key in m_childContainers. init builds the
 * children and registers for changes to that set. start queues immediate activation of auto-start
 * children and starts a Scheduler thread that shares the same table. stop interrupts the scheduler
 * and closes each child. Configuration changes add, reconfigure or close children while running,
 * and the management operations find children by runtime canonical name rather than by
 * configuration key.
 */
package com.bradetec.mf.framework.daemon;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.info.IManagementInfo;
import com.bradetec.mf.common.info.InfoFactory;
import com.bradetec.mf.common.runtime.IChildContainerState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.AbstractFrameworkComponent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public final class ActivationDaemon extends AbstractFrameworkComponent
{
    private String m_configID;
    /**
     * Static, so every instance shares the schema text set by the latest init.
     */
    static String m_mfXSD;

    private static final String DAEMON_TRACE_MASK_VALUES = "16=child container exec,32=child container stdout,64=child container stderr";
    public static final int TRACE_CHILDPROCESS_EXEC = 16;
    public static final int TRACE_CHILDPROCESS_STDOUT = 32;
    public static final int TRACE_CHILDPROCESS_STDERR = 64;

    /**
     * Keyed by attribute name in the CONTAINERS set (the child's configuration ID). The same table
     * is handed to the Scheduler, so it is also read from that thread.
     */
    private Hashtable m_childContainers = new Hashtable(0);
    private Scheduler m_adScheduler;
    private IAttributeSet m_containersAttributeSet;

    public static final String FAILURE_NOTIFICATION_TYPE = "Failure";
    public static final String ACTIVATE_NOTIFICATION_TYPE = "Activate";
    public static final String DEACTIVATE_NOTIFICATION_TYPE = "Deactivate";

    static final String CONTAINERS_ATTR = "CONTAINERS";
    public static final IChildContainerState[] EMPTY_CHILD_CONTAINER_STATE_ARRAY = new IChildContainerState[0];

    /**
     * Sized for exactly what the static block fills: four operations followed by three
     * notifications.
     */
    private static final IManagementInfo[] MANAGEMENT_INFO = new IManagementInfo[7];

    /**
     * Each operation description is bound by reflection to the public method of the same name and
     * signature.
     */
    static
    {
        int index = 0;
        Method m = null;
        try {
            m = ActivationDaemon.class.getMethod("activate", new Class [] { String.class });
        } catch (Exception e) {}
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo("(Re)Activates a child container according to the schedule and activation rules defined for the container.", m);
        try {
            m = ActivationDaemon.class.getMethod("deactivate", new Class [] { String.class });
        } catch (Exception e) {}
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo("Shuts down an active child container and disables the child from being re-launched due to the activation schedule and rules defined for the container.", m);
        try {
            m = ActivationDaemon.class.getMethod("launch", new Class [] { String.class });
        } catch (Exception e) {}
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo("Dynamically launches the specified child container", m);
        try {
            m = ActivationDaemon.class.getMethod("getChildStates", new Class [] {});
        } catch (Exception e) {}
        MANAGEMENT_INFO[index++] = InfoFactory.createOperationInfo("Gets the runtime state for all of the child containers managemed by this daemon", m);
        MANAGEMENT_INFO[index++] = InfoFactory.createNotificationInfo((short) 0, INotification.SUBCATEGORY_TEXT[0], ACTIVATE_NOTIFICATION_TYPE, "Child container (re)launch complete.");
        MANAGEMENT_INFO[index++] = InfoFactory.createNotificationInfo((short) 0, INotification.SUBCATEGORY_TEXT[0], DEACTIVATE_NOTIFICATION_TYPE, "Child container shutdown complete.");
        MANAGEMENT_INFO[index++] = InfoFactory.createNotificationInfo((short) 0, INotification.SUBCATEGORY_TEXT[0], FAILURE_NOTIFICATION_TYPE, "Child container process has died.");
    }

    public IManagementInfo[] getManagementInfo() {
        return MANAGEMENT_INFO;
    }

      /**
       * Must run before start, because it fills the child table that start iterates and registers
       * the handler that keeps the table in step with configuration.
       */
      public void init(IComponentContext context) {
            super.init(context);
            IElement currentConfiguration = context.getConfiguration(true);
            m_configID = currentConfiguration.getIdentity().getName();
        m_mfXSD = (String) m_context.getConfiguration("/_MFSchemaDefinition", false).getAttributes().getAttribute("SCHEMA_DEFINITION");
            // Drops any text before the first '<', so the stored schema begins at its first tag.
            m_mfXSD = m_mfXSD.substring(m_mfXSD.indexOf("<"));
        m_containersAttributeSet = (IAttributeSet) currentConfiguration.getAttributes().getAttribute(CONTAINERS_ATTR);
            HashMap attrs = m_containersAttributeSet.getAttributes();
            // A null attribute map means no children are configured.
            if (attrs != null) {
                    for (Iterator i = attrs.keySet().iterator(); i.hasNext();)
                    {
                        String id = (String) i.next();
                        addChildContainer(id, (IAttributeSet) attrs.get(id));
                    }
            }
            // Only modifications are acted on; deletion of the whole set is ignored.
            IAttributeChangeHandler handler = new IAttributeChangeHandler()
            {
                public void itemDeleted() {}

                public void itemModified(Object param) {
                    handleContainersAttributeSetChange((IDeltaAttributeSet) param);
                }
            };
        m_containersAttributeSet.registerAttributeChangeHandler(m_context, handler);
      }




      /**
       * Returns at once when m_state is already 3, so a second start neither queues activations
       * again nor creates a second scheduler.
       */
      public synchronized void start() {
            if (m_state == 3)
                return;
            Object[] children = m_childContainers.values().toArray();
            for (int childIndex = 0; childIndex < children.length; childIndex++)
            {
                    final ChildContainer child = (ChildContainer) children[childIndex];
                    if (child.isAutoStart())
                    {
                        Runnable task = new Runnable()
                        {
                            public void run() {
                                child.activate(true);
                            }
                        };
                    // Scheduled for the current time on the context, so activation runs as a task
                    // instead of inside this synchronized method.
                    m_context.scheduleTask(task, new Date(System.currentTimeMillis()));
                    }
            }
        // The scheduler is created after the auto-start tasks are queued and works over the same
        // child table.
        m_adScheduler = new Scheduler(m_frameworkContext, m_childContainers);
        m_adScheduler.start();
        super.start();
      }


    /**
     * m_state is set to 4 before the scheduler is interrupted. Children are closed from a snapshot
     * array, so concurrent table changes do not disturb the loop.
     */
    public synchronized void stop() {
            if (m_state == 1)
                return;
        m_state = 4;
        m_adScheduler.interrupt();
            m_adScheduler = null;
            Object[] children = m_childContainers.values().toArray();
            for (int childIndex = 0; childIndex < children.length; childIndex++)
            {
                ChildContainer child = (ChildContainer) children[childIndex];
                child.close();
            }
        super.stop();
    }

      /**
       * Unregistering first stops later configuration changes from reaching a component whose
       * child table is being cleared.
       */
      public void destroy() {
        m_containersAttributeSet.unregisterAttributeChangeHandler(m_context);
            m_childContainers.clear();
            super.destroy();
      }

    /**
     * The argument is matched against each child's runtime canonical name, not its configuration
     * key; an unknown name raises MFException.
     */
    public void activate(String canonicalName) throws MFException
    {
        ChildContainer child = getChildContainer(canonicalName);
            if (child == null)
                throw new MFException("Unknown container: " + canonicalName);
            child.activate(false);
    }

    public void deactivate(String canonicalName) throws MFException
    {
        ChildContainer child = getChildContainer(canonicalName);
            if (child == null)
                throw new MFException("Unknown container: " + canonicalName);
            child.deactivate((short) 2);
    }

    /**
     * Adds the child with no attribute set. If the ID already exists the existing child is kept,
     * and it is that child that the scheduled task activates.
     */
    public void launch(final String childConfigID) throws MFException
    {
        addChildContainer(childConfigID, null);

        Runnable task = new Runnable()
            {
                public void run() {
                    ((ChildContainer) m_childContainers.get(childConfigID)).activate(true);
                }
            };
        m_context.scheduleTask(task, new Date(System.currentTimeMillis()));
    }

      /**
       * Works from a snapshot of the table; with no children the shared zero-length constant array
       * is returned.
       */
      public IChildContainerState[] getChildStates() {
            ArrayList csList = new ArrayList();
            Object[] children = m_childContainers.values().toArray();
            for (int childIndex = 0; childIndex < children.length; childIndex++)
            {
                ChildContainer child = (ChildContainer) children[childIndex];
                csList.add(child.getContainerState());
            }
            return (IChildContainerState[]) csList.toArray(EMPTY_CHILD_CONTAINER_STATE_ARRAY);
      }




      /**
       * Any element change fires every attribute change handler registered with the context, which
       * is how CONTAINERS changes reach handleContainersAttributeSetChange.
       */
      public synchronized void handleElementChange(IElementChange change) {
        m_context.fireAttributeChangeHandlers();
      }





      /**
       * Appends the daemon's child-process bits (16, 32, 64) to the base component's list.
       */
      public String getTraceMaskValues() {
            return super.getTraceMaskValues() + "," + DAEMON_TRACE_MASK_VALUES;
      }

      public Integer getTraceMask() {
            return super.getTraceMask();
      }

      /**
       * notifyAll needs the scheduler's monitor, hence the synchronized block; it wakes a
       * scheduler waiting on itself.
       */
      void notifyScheduler() {
            synchronized (m_adScheduler)
            {
                m_adScheduler.notifyAll();
            }
      }

      /**
       * Linear scan over a snapshot: the first child whose canonical name compares equal is
       * returned, otherwise null.
       */
      private ChildContainer getChildContainer(String canonicalName) {
            Object[] children = m_childContainers.values().toArray();
            for (int childIndex = 0; childIndex < children.length; childIndex++)
            {
                ChildContainer child = (ChildContainer) children[childIndex];
                if (child.getContainerState().getRuntimeIdentity().getCanonicalName().compareTo(canonicalName) == 0)
                    return child;
            }
            return null;
      }

    /**
     * A duplicate ID is ignored, so the first ChildContainer for an ID is kept.
     */
    private synchronized void addChildContainer(String childID, IAttributeSet as)
    {
            if (m_childContainers.containsKey(childID))
                return;
        ChildContainer child = new ChildContainer(this, m_frameworkContext, childID, as);
            m_childContainers.put(childID, child);
      }

      /**
       * Deleted attribute names are handled first: the child is closed and then removed. Each new
       * name then either updates an existing child's activation settings or adds a new child. When
       * m_state is 3, a new auto-start child is activated at once, while a new child without
       * auto-start sets a flag, so the scheduler is woken only once after the loop.
       */
      private synchronized void handleContainersAttributeSetChange(IDeltaAttributeSet deltaAttributeSet) {
            String[] deletedAttrs = deltaAttributeSet.getDeletedAttributesNames();
            for (int i = 0; i < deletedAttrs.length; i++)
            {
                ChildContainer container = (ChildContainer) m_childContainers.get(deletedAttrs[i]);
                if (container != null)
                {
                    container.close();
                    m_childContainers.remove(deletedAttrs[i]);
                }
            }
            String[] newAttrNames = deltaAttributeSet.getNewAttributesNames();
            boolean setNotifications = false;
            for (int i = 0; i < newAttrNames.length; i++)
                try
                {
                    // A NotModifiedAttException from getNewValue skips only that name; the
                    // remaining names are still processed.
                    final IAttributeSet newAttr = (IAttributeSet) deltaAttributeSet.getNewValue(newAttrNames[i]);
                    ChildContainer childContainer = (ChildContainer) m_childContainers.get(newAttrNames[i]);
                    if (childContainer != null)
                    {
                        childContainer.setActivationSettings(newAttr);
                    }
                    else
                    {
                        addChildContainer(newAttrNames[i], newAttr);
                        if (m_state == 3)
                        {
                            final ChildContainer newChild = (ChildContainer) m_childContainers.get(newAttrNames[i]);
                            if (newChild.isAutoStart())
                            {
                                Runnable launchTask = new Runnable()
                                {
                                    public void run() {
                                        newChild.activate(true);
                                    }
                                };
                            m_context.scheduleTask(launchTask, new Date(System.currentTimeMillis()));
                            }
                            else
                            {
                                setNotifications = true;
                            }
                        }
                    }
                }
                catch (NotModifiedAttException nmaEx)
                {}
            if (setNotifications)
            {
                notifyScheduler();
            }
      }
}
