package com.bradetec.mf.framework;

import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.runtime.IComponentState;

/**
 * A <code>Delegate</code> is an 'in-core' delegate that is contained only within the same
 * process as a <code>Container</code>. Components are either <i>wrappers</i> (meaning they are
 * managed components and a <code>Delegate</code> lives in the same JVM context as the 
 * <code>Container</code>) or are <i>MBeans</i> (meaning they are managed components and will
 * communicate with a <code>Container</code> via an <li><code>MBeanServer</code>) or special
 * <i>framework components</i> that use <code>MBeanServer</code> to communicate to other 
 * components internal to their own per container implementation (or an implementation 
 * class loaded by <code>Container</code> during startup via the scripted client).
 *
 */
public interface IDelegate
{
    /**
     * Callback method used by the <code>MBeanServer</code> (via the Wrapper Interceptor) to 
     * satisfy requests for the <code>getAttributes</code> operation. The typical scenario
     * is that this will be a <code>Delegate</code> and part of the <code>Container</code> 
     * that is managing the component and it is running in the same <code>Container</code> 
     * JVM context as the component in question. The <code>Delegate</code> essentially 
     * acting as a proxy on behalf of that component.
     *
     * @param attributeNames an array of attribute names to be returned.
     *
     * @return an array of objects representing the attribute values. 
     *
     * @exception java.lang.Exception if an attribute is not available for retrieval.
     */ 
    public abstract Object[] getAttributeValues(String attributeNames[]) throws Exception;
    
    /**
     * This callback operation is used to give the new configuration to the 
     * <code>Delegate</code>. During this method call, the 
     * <code>Delegate</code> is responsible to apply the new configuration and have it
     * be in place prior to returning control.
     *
     * @param elementChanges a configuration element change that contains all information
     *          that the MFW cares about for this particular <code>Delegate</code>.
     */
    public abstract void handleElementChange(IElementChange elementChanges);

    /**
     * Callback method used by the <code>Container</code> to satisfy requests to set 
     * attributes. This set of attributes could result in multiple calls, one for the 
     * <code>Delegate</code> itself, one for the <code>MBeanServer</code> and 
     * potentially one for the managed Component itself. Keep in mind that there may
     * be multiple implementations of <code>IDelegate</code> and various requirements for
     * securely setting the attributes.
     *
     * @param attributeNames an array a string specifying the attributes names to set. These
     *          are the names of the attributes not the name plus the get/set prefix.
     *
     * @param attributeValues array a string the attribute values to set.
     *
     * @return an array of Strings plus an entry in that array indicating whether or not a <code>Component</code> 
     *          restart is necessary.
     */
    public abstract String[] setAttributes(String attributeNames[],
                              Object attributeValues[]);
  
   /**
     * A callback operation that allows the <code>Container</code> to ask the <code>Delegate</code> 
     * to accept an attribute change. This is
     * critical to keeping the diverse <code>Components</code> and 
     * the <code>Container</code> states coherent.
     *
     * @param attributeName the name of the attribute to be modified.
     *
     * @param attributeValue the value indicated for the attribute.
     *
     * @return true means the attribute set was accepted, false means the state is out of sync.
     *
     * @see com.bradetec.mf.common.IComponent
     */
    public abstract Boolean acceptChanges(String attributeName, String attributeValue);
   
    /**
     * A callback operation that allows the <code>Container</code> to determine the full set of 
     * accepted attributes in this <code>Delegate</code>. This assumes the values are Strings.
     *
     * @return an array of Strings being the string representation of each attribute and value set
     *          in the <code>Delegate</code>.
     */
    public abstract String[] getAllAcceptedChanges();
 
    /**
     * Gets a reference to the Component that is being managed by this Delegate;
     *
     * @return the Component being managed
     */	    
    public abstract IComponent getManagedComponent();
    
    /**
     * If the <code>Delegate</code> has an <code>IComponentState</code> object, it will
     * be returned by this call.
     *
     * @return the <code>IComponentState</code> object as managed by this 
     *   <code>Delegate</code>.
     *
     * @see com.bradetec.mf.common.runtime.IComponentState
     */
    public abstract IComponentState getComponentState(); 
    /**
     * This is a callback method used by the <code>Container</code> to determine 
     * if a particular operation/signature pair is exported by the <code>Component</code>
     * that this <code>Delegate</code> is managing.
     *
     * @param operationName the name of the operation of consequence.
     *
     * @param signature the signature, as a String array, for the indicated operation.
     *
     * @return <code>true</code> if the operation is exported, <code>false</code> 
     *   otherwise.
     */	
    public abstract boolean isOperationExported(String operationName, String[] signature);
   
    /**
     * The callback operation to ask the <code>Delegate</code> to cleanup before the 
     * unload/destruction of the <code>Delegate</code>
     */
    public abstract void preCleanup();
   
    /**
     * The callback operation to ask the <code>Delegate</code> to cleanup.
     */
    public abstract void cleanup();
    
   /**
     * This is the callback that is necessary for the <code>Container</code> to perform 
     * the internal invocations to its <code>Component</code>s.
     *
     * @param operationName the name of the operation to be invoked in the managed
     *          <code>Component</code>.
     *
     * @param parameters the parameters, as an array of Objects, for the indicated operation.
     *
     * @param signature the signature, as a String array, for the indicated operation.
     *
     * @return the result of the invocation of the indicated operation.
     *
     * @exception java.lang.Exception if the invocation fails.
     */	
    public abstract Object internalInvoke(String operationName, Object[] parameters, String[] signature)
        throws Exception;    
}
