package com.bradetec.mf.framework;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.runtime.ICollectiveOpStatus;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.container.AbstractContainer;

import java.util.Date;

/**
 * 
 * This interface allows for increased level of capabilities over 
 * the <code>IComponentContext</code> interface. Specifically, it allows 
 * <code>Components</code> to access the container that contains them and
 * to load and unload components, invoke operations and get/set attributes on
 * named components. It also supplies capabilities
 * to forward notifications without changing their source.
 *
 */
public interface IFrameworkComponentContext extends IComponentContext
{
    /**
     * Gives the <code>Component</code> the container in which it is running. This
     * will be returned as the internal representation of the
     * <code>AbstractContainer</code> and not as the <code>IContainer</code> interface.
     *
     * @return <code>AbstractContainer</code> the container that is running
     *   the <code>Component</code>.
     */
    public abstract AbstractContainer getContainer();
 
    /**
     * Allows a part of the Management Framework to operate on the container that it is
     * operating in and to load components onto that container.
     *
     * @param identity the identity of the component to be loaded.
     *
     * @param className the name of the class that represents the component to be started.
     *
     * @param configId the configuration ID that is used to specify the configuration 
     *   of this instance of the indicated class.
     *
     * @param startComponent Boolean that indicates whether or not to start the 
     *   <code>Component</code> after it is loaded.
     *
     * @param startLevel integer indicating what order that this component's load
     *   request will be processed.
     *
     * @exception java.lang.Exception if the load fails.
     */       
    public abstract void loadComponent(String identity, String className, String configId, boolean startComponent, int startLevel) throws Exception;

    /**
     * Allows a part of the Management Framework to operate on the container that it is
     * operating in and to unload components from that container.
     *
     * @param identity <code>String</code> representing the canonical name of 
     *   the component.
     *
     * @exception java.lang.Exception if the unload fails.
     */       
    public abstract void unloadComponent(String identity) throws Exception;

   /**
     * Facilitates the invocation of an arbitrary operation on an arbitrary <code>Component</code>.
     *
     * @param componentName <code>String</code> identifying the <code>Component</code> to be invoked.
     *
     * @param operationName <code>String</code> of the operation, exported 
     *   by the <code>Component</code> or <code>Delegate</code>.
     *
     * @param parameters <code>Object[]</code> as the input to the operation.
     *
     * @param signature a <code>String[]</code> as 
     *   the signature of the indicated operation.
     *
     * @param oneWay whether the invocation is one-way.
     *
     * @param timeout <code>long</code> value giving the length of time in milliseconds to wait for the 
     *   operation to return.
     *
     * @return the <code>Object</code> returned by the invocation of the operation.
     *
     * @exception java.lang.Exception if the invocation fails.
     */
    public abstract Object invoke(String componentName, String operationName, Object[] parameters, String[] signature, boolean oneWay, long timeout) throws Exception;
       
   /**
     * Facilitates the invocation of an arbitrary operation on a set of <code>Components</code>.
     *
     * @param componentNames <code>String[]</code> identifying the <code>Components</code> to be invoked.
     *
     * @param operationName <code>String</code> of the operation, exported by the 
     *   <code>Component</code>.
     *
     * @param parameters <code>Object[]</code> identifying the input to the operation.
     *
     * @param signature <code>String[]</code> identifying the signature of the 
     *   indicated operation.
     *
     * @param oneWay whether the invocation is one-way.
     *
     * @param timeout <code>long</code> value giving the length of time in milliseconds to wait for the 
     *   operation to return.
     *
     * @return the <code>ICollectiveOpStatus</code> describing the operation on the array 
     *   of <code>Components</code> indicated.
     *
     * @exception java.lang.Exception if the invocation fails.
     *
     * @see com.bradetec.mf.common.runtime.ICollectiveOpStatus
     */
    public abstract ICollectiveOpStatus invoke(String[] componentNames, String operationName, Object[] parameters, String[] signature, boolean oneWay, long timeout) throws Exception;
        
    /**
     * Facilitates the targeted setting of attributes on a <code>Component</code>. 
     * 
     * @param componentName the <code>Component</code>'s identity.
     *
     * @param attributeNames the array of attribute names to be set.
     *
     * @param attributeValues the array of new values for the attributes.
     *
     * @param restart Boolean value indicating whether a restart is requested.
     *
     * @return the status of the attributes set.
     *
     * @exception java.lang.Exception if the an invalid component is referenced, or 
     *   there are others problems associated with setting the <code>Component</code>
     *   attributes.
     */
    public abstract String[] setAttributes(String componentName, String attributeNames[], Object attributeValues[], boolean restart)
        throws Exception;
    /**
     * Facilitates the targeted obtaining of attributes on a <code>Component</code>.
     *
     * @param componentName the name of the <code>Component</code>.
     *
     * @param attributeNames String[] of attribute names whose values are requested.
     *
     * @return the Object[] containing the attribute values.
     *
     * @exception java.lang.Exception if the <code>Component</code> throws an exception during given operation.
     */
    public abstract Object[] getAttributeValues(String componentName, String attributeNames[])
        throws Exception;

   /**
     * Allow a notification to be forwarded from the context. Unlike 
     * sendNotification, forwardNotification does not change the 
     * source for the notification
     *
     * @param notification the notification that is being forwarded.
     */	
    public abstract void forwardNotification(INotification notification);

   /**
     * A part of the context's <code>TaskScheduler</code> functionality that allows a
     * <code>Component</code> to schedule a task to execution.
     *
     * @param task the task that is being scheduled for execution.
     *
     * @param date the date for which the task will execute.
     */	
    public abstract void scheduleTask(Runnable task, Date date);
    
    /**
     * Registers a handler for notifications from the named component. NotificationForwarder is one
     * such handler. Its handleNotification only schedules the forward and returns, so delivery to
     * it never waits on forwardNotification.
     */
    public abstract void addNotificationHandler(String componentName, INotificationHandler handler, String[] filters);
    /**
     * Counterpart of addNotificationHandler. It takes the component name and the handler but no
     * filters.
     */
    public abstract void removeNotificationHandler(String componentName, INotificationHandler handler);
}
