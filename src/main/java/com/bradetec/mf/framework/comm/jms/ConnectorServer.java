/*
 * Serves management-framework requests that arrive over JMS, on top of the client connector it
 * extends. Incoming messages with content type 1 are matched by comms type against registered
 * request handlers and queued on the container's task scheduler; other content types go to the
 * inherited client handling. On a scheduler thread the matching RequestHandlerDelegate reads the
 * request properties and serialized arguments, calls its IRequestHandler and, unless the request
 * is one-way, publishes the serialized result or exception to the reply subject. The server can
 * also send one-way requests and directed notifications, subscribe to component types across a
 * domain, and shut the container or agent down after a permanent connection failure.
 */
package com.bradetec.mf.framework.comm.jms;

import com.bradetec.mf.comm.jms.ConnectorClient;
import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.framework.IDelegate;
import com.bradetec.mf.framework.IFrameworkComponent;
import com.bradetec.mf.framework.comm.IRequestHandler;
import com.bradetec.mf.framework.container.AbstractContainer;
import com.bradetec.mf.framework.container.TaskScheduler;

import java.util.HashMap;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.MessageListener;

/**
 * The class is its own exception listener, so a permanent connection failure reported through the
 * inherited client reaches onException; the constructor does this registration.
 */
public final class ConnectorServer extends ConnectorClient implements
  com.bradetec.mf.framework.comm.IConnectorServer,
  javax.jms.MessageListener, com.bradetec.mf.comm.IExceptionListener
{
  public static final String MF_SUBJECT_ROOT = "SonicMQ.mf.";
  /**
   * onMessage strips this many characters from a topic name so that the requestor's role is the
   * first remaining segment.
   */
  private static final int MF_SUBJECT_ROOT_LENGTH = 
    MF_SUBJECT_ROOT.length();

  /**
   * Holds RequestHandlerDelegate wrappers in registration order, and is shared between registering
   * callers and the message thread. onMessage dispatches to the first wrapper whose comms type
   * matches, so a later wrapper for the same type is not reached while the earlier one stays
   * registered.
   */
  private Vector m_requestHandlers;
  /**
   * Maps each component type to the subscription made for it, so that removeGlobalComponentSupport
   * can close that subscription.
   */
  private HashMap m_globalSubscriptions;

  private AbstractContainer m_container;
  private TaskScheduler m_taskScheduler;
  /**
   * Set by any request that carries a mgmt node property and never cleared here; it is written
   * from scheduler threads and read through gotCallsFromContainersWithMgmtNode.
   */
  private boolean m_gotCallFromContainerWithMgmtNode;

  public ConnectorServer(AbstractContainer container)
  {
    super(container.getContainerIdentity());

    m_requestHandlers = new Vector();
    m_globalSubscriptions = new HashMap();
    m_container = container;
    m_taskScheduler = (TaskScheduler)m_container.getTaskScheduler();
    m_gotCallFromContainerWithMgmtNode = false;
	
    super.setExceptionListener(this);
  }
	
  public void onException(Exception e)
  {
    // Bit 0x20 of the inherited trace mask selects a full stack trace at level 7; without it only
    // a short message at level 1 is logged.
    if ((m_traceMask & 0x20) > 0)
    {
      logMessage("Permanent communications failure, trace follows...", e, 7);
    }
    else
    {
      logMessage("Permanent communications failure", 1);
    }

    // After boot the failure goes through the agent's shutdown; before boot the container shuts
    // itself down directly. Both paths use code 9.
    if (m_container.isBooted())
    {
      m_container.m_agent.shutdown(9);
    }
    else
    {
      m_container.internalShutdown(9);
    }
  }

  public void close()
  {
    super.close();
    // Clearing the handlers after the connection is closed leaves no delegate for a message that
    // arrives late.
    m_requestHandlers.removeAllElements();
  }

  public void onReconnect(String connAddr)
  {
    m_container.onReconnect(connAddr);
  }

  public void closePending()
  {
    // No cleanup is attempted when the inherited connector field is null.
    if (null != m_connector)
    {
      m_connector.cleanupPending();
    }
  }
	
  public com.bradetec.mf.common.IConsumer addRequestHandler(
    IRequestHandler handler)
  {
    // The wrapper reads the handler's comms type once, at construction, and matching always uses
    // that cached value. The wrapper is returned as the IConsumer, so closing it removes exactly
    // this registration.
    RequestHandlerDelegate result = new RequestHandlerDelegate(handler);
    m_requestHandlers.addElement(result);
    return result;
  }

  private void removeRequestHandler(RequestHandlerDelegate delegate)
  {
    m_requestHandlers.removeElement(delegate);
  }

  public void addGlobalComponentSupport(String componentType)
  {
    IConsumer subscription = null;

    try
    {
      // Subscribe for this component type in this domain, from any role.
      subscription = m_connector.subscribe(
        MF_SUBJECT_ROOT + "*." + m_domainName + '.' + componentType,  // DIRECTED
  	  	m_domainName + '/' + componentType, // NAMED
        this);
    }
    catch (javax.jms.JMSException e)
    {
      logMessage("Failed communications initialization for " + componentType + ", trace follows...", e, 1);

      // A failed subscription is fatal for the agent, and null is still stored for the type, so a
      // later remove finds nothing to close.
      m_container.m_agent.shutdown(9);
    }

    m_globalSubscriptions.put(componentType, subscription);
  }

  public void removeGlobalComponentSupport(String componentType)
  {
    IConsumer subscription = 
      (IConsumer)m_globalSubscriptions.remove(componentType);
    if (null != subscription)
    {
      subscription.close();
    }
  }

  public void invokeOneway(
    String commsType, 
    String component, 
    String method, 
    Object[] arguments,
    String[] argumentTypes,
    long timeout)
    throws com.bradetec.mf.comm.InvokeTimeoutException, Exception
  {
    javax.jms.BytesMessage msg = null;
    CanonicalName target = new CanonicalName(component);
		
    // A timeout of zero selects the inherited default request timeout.
    if (timeout == 0)
    {
      timeout = m_requestTimeout;
    }

    try
    {
      msg = buildInvokeRequest(commsType,
				 target.getCanonicalName(), 
				 method, 
				 arguments, 
				 argumentTypes);
			
      // The receiving delegate reads this property and, when it is true, sends no reply.
      msg.setBooleanProperty("JMS_SonicMQ_mf_oneway_request", true);
    }
    catch (Throwable e)
    {
      if ((m_traceMask & 0x20) > 0)
      {
        logMessage("Failed to marshal (oneway) request, trace follows...", e, 7);
      }

      // Any marshalling failure is rethrown as a plain Exception without its cause; the trace is
      // logged only when bit 0x20 is set.
      throw new Exception("Failed to marshal (oneway) request.");
    }

    try
    {
      // The subject is built from the target's node prefix, the root, the domain and the container
      // name, so the request is addressed to the target's container rather than to the component.
      m_connector.publish(getNodePrefix(target) + 
			    MF_SUBJECT_ROOT + 
			    '.' + target.getDomainName() + '.' + target.getContainerName(),
			  msg,
			  timeout);
    }
    catch (com.bradetec.mf.comm.InvokeTimeoutCommsException e)
    {
      // Timeouts are rethrown as the same type with a message naming the target and method. The
      // comms-specific timeout is caught first, so it keeps its own type.
      throw new com.bradetec.mf.comm.InvokeTimeoutCommsException(target + " : " + method + "()");
    }
    catch (com.bradetec.mf.comm.InvokeTimeoutException e)
    {
      throw new com.bradetec.mf.comm.InvokeTimeoutException(target + " : " + method + "()");
    }
    catch (Throwable e)
    {
      if ((m_traceMask & 0x20) > 0)
      {
        logMessage("Failed to publish (oneway) request, trace follows...", e, 7);
      }

      throw new Exception("Failed to publish (oneway) request.");
    }
  }

  public void sendDirectedNotification(
    String commsType,
    String target,
    int listenerId,
    INotification nt,
    Object handback)
  {
    javax.jms.BytesMessage msg = null;
    java.io.ByteArrayOutputStream out = null;

    try
    {
      // The body is an int length followed by that many bytes, which hold the serialized
      // notification and then the handback, so a reader must deserialize them in that order.
      // Content type 0 sets this message apart from requests (1) and replies (2).
      msg = new progress.message.jimpl.BytesMessage();

      msg.setStringProperty("JMS_SonicMQ_mf_comms_type", commsType);    
      msg.setIntProperty("JMS_SonicMQ_mf_listener_ID", 
			   listenerId);
      msg.setShortProperty("JMS_SonicMQ_mf_content_type", 
			     (short)0);	

      out = new java.io.ByteArrayOutputStream();
      java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(out);
			
      oos.writeObject(nt);
      oos.writeObject(handback);
      oos.flush();

      msg.writeInt(out.size());
      msg.writeBytes(out.toByteArray());
    
      // The target string is used unchanged as the subject, unlike invokeOneway, which builds its
      // subject from a canonical name.
      m_connector.publish(target, msg, m_requestTimeout);
    }
    catch (Throwable e)
    {
      // Failures are swallowed, so the caller gets no sign of a lost notification; a trace is
      // logged only when bit 0x20 is set.
      if ((m_traceMask & 0x20) > 0)
      {
        logMessage("Failed to send directed notification, trace follows...", e, 2);
      }
    }
  }
	
  protected void logMessage(String message, int level)
  {
    // All of this connector's messages are logged through the container under the AGENT category.
    m_container.logMessage("AGENT", message, level);
  }

  protected void logMessage(String message, Throwable ex, int level)
  {
    m_container.logMessage("AGENT", message, ex, level);
  }

  public boolean gotCallsFromContainersWithMgmtNode()
  {
    return m_gotCallFromContainerWithMgmtNode;
  }

  public final class RequestHandlerDelegate
    implements MessageListener, IConsumer
  {
    /**
     * These fields have package access so that the outer onMessage can read commsType when
     * matching handlers.
     */
    IRequestHandler handler;
    String commsType;

    private RequestHandlerDelegate(IRequestHandler handler)
    {  
      this.handler = handler;
      this.commsType = handler.getHandlerCommsType();
    }

    /**
     * Runs in four phases: read header properties, resolve the target component, deserialize the
     * arguments, then invoke and reply. A failure in either unmarshalling phase drops the request,
     * and the requestor gets no reply.
     */
    public void onMessage(javax.jms.Message msg)
    {
      boolean oneway = false;
      byte[] data = null;
      java.io.ByteArrayOutputStream out = null;
      java.io.ByteArrayInputStream in = null;
      CanonicalName target = null;
      Object result = null;
      String methodName = null;
      Object[] arguments = null;
      String[] argumentTypes = null;
      BytesMessage reply = null;
      String replySubject = null;
      BytesMessage request = (BytesMessage)msg;
			
      try
      {
        replySubject = request.getStringProperty("JMS_SonicMQ_mf_reply_subject");
				
        // Is the sender of this request calling from a Container with a mgmt node?
        if (null != request.getStringProperty("JMS_SonicMQ_mf_my_mgmt_node"))
        {
          m_gotCallFromContainerWithMgmtNode = true;
        }

        try
        {
          // If reading this property throws NullPointerException, the request is handled as
          // two-way.
          oneway = request.getBooleanProperty("JMS_SonicMQ_mf_oneway_request");
        }
        catch (java.lang.NullPointerException e)
        {
          // treat as a two-way request
        }
				
        target = 
	  new CanonicalName(request.getStringProperty("JMS_SonicMQ_mf_target"));
				
        // REQUESTS FOR THE DIRECTORY SERVICE AND AGENT MGR ARE MAPPED
        // ONTO THIS CONTAINER'S IDENTITY.
        String containerName = target.getContainerName();
        // For example, a target in domain D with container name AGENT MANAGER and component c
        // becomes domain D, this container's own name, component c.
        if (containerName.equals("DIRECTORY SERVICE") ||
					containerName.equals("AGENT MANAGER"))
        {
          target = 
	    new CanonicalName(target.getDomainName(), 
	      m_container.getContainerIdentity().getContainerName(), 
	      target.getComponentName());
        }
			
        methodName = request.getStringProperty("JMS_SonicMQ_mf_operation");

        // Bit 0x10 logs each request received, and bit 1 adds the target and the method.
        if ((m_traceMask & 0x10) > 0)
        {
          StringBuffer sb = new StringBuffer("Request received from " + replySubject);

          if ((m_traceMask & 1) > 0)
          {
            sb.append(", details...");

            sb.append("\n\ttarget = " + target);
            sb.append("\n\trequest = " + methodName);
          }

          logMessage(sb.toString(), 7);
        }
      }
      catch (Throwable e)
      {
        // LOG THE FAILURE AND, FOR A REFLECTION FAILURE,
        // ITS TARGET EXCEPTION...

        if ((m_traceMask & 0x20) > 0)
        {
          logMessage("Failed to unmarshal request, trace follows...", e, 7);

          if (e instanceof java.lang.reflect.InvocationTargetException)
          {
            logMessage("Target exception follows...", ((java.lang.reflect.InvocationTargetException)e).getTargetException(), 7);
          }
        }
				else
				{
					logMessage("Failed to unmarshal MF request.", 1);
				}

        return;
      }
			
      IComponent delegate = null;
      String id = target.getComponentName();
      // The loop repeats while a delegate exists but has no managed component yet. It returns if
      // the container is closing, and it leaves delegate null when no delegate exists for the id;
      // processing continues either way.
      while (delegate == null)
      {
        IDelegate managedDelegate = m_container.getDelegate(id);

        if (m_container.isClosing())
        {
          return;
        }
		
        if (managedDelegate == null)
        {
          break; //do no processing if there is no delegate
        }

        delegate = managedDelegate.getManagedComponent();
      }

      try
      {
        // The argument layout is a boolean that is true when there are no arguments; otherwise an
        // int length follows, then that many bytes holding the serialized type names and then the
        // argument values.
        if (request.readBoolean()) // NO ARGS?
        {
          argumentTypes = com.bradetec.mx.util.IEmptyArray.EMPTY_STRING_ARRAY;
          arguments = com.bradetec.mx.util.IEmptyArray.EMPTY_OBJECT_ARRAY;
        }
        else
        {
          data = new byte[request.readInt()];
          request.readBytes(data);
						
          in = new java.io.ByteArrayInputStream(data);
          java.io.ObjectInputStream loaderInputStream = null;
          // Only an invoke request for a managed component that is not a framework component is
          // deserialized with that component's class loader, so that classes known only to that
          // component resolve. Every other request uses a plain ObjectInputStream.
          if (delegate == null
            || delegate instanceof IFrameworkComponent 
            || !methodName.equals("invoke"))
          {
            loaderInputStream = new java.io.ObjectInputStream(in);
          }
          else
          {
            loaderInputStream = 
              com.bradetec.mf.framework.container.ContainerUtil.getLoaderInputStream(in, delegate.getClass().getClassLoader());
          }
						
          argumentTypes = (String[])loaderInputStream.readObject();
          arguments = (Object[])loaderInputStream.readObject();
        }              
      }
      catch (Throwable e)
      {
        // LOG THE FAILURE AND, FOR A REFLECTION FAILURE,
        // ITS TARGET EXCEPTION...
        if ((m_traceMask & 0x20) > 0)
        {
          logMessage("Failed to unmarshal request, trace follows...", e, 7);

          if (e instanceof java.lang.reflect.InvocationTargetException)
          {
            logMessage("Target exception follows...", ((java.lang.reflect.InvocationTargetException)e).getTargetException(), 7);
          }
        }
				else
				{
					logMessage("Failed to unmarshal MF request.", 1);
				}

        return;
      }

      String activity = methodName;
			
      // For invoke, the second argument names the real operation, which is used in the reply's
      // operation property and in logs.
      if (methodName.equals("invoke")) 
      {
        activity = (String)arguments[1];
      }
			
      try
      {
        // The reply is built before the handler runs, so its received timestamp comes before the
        // invocation and its replied timestamp comes after it.
        if (!oneway)
        {
          reply = new progress.message.jimpl.BytesMessage();
		    
          reply.setJMSCorrelationID(request.getJMSCorrelationID());
          reply.setStringProperty("JMS_SonicMQ_mf_comms_type", 
				    request.getStringProperty("JMS_SonicMQ_mf_comms_type"));
          reply.setShortProperty("JMS_SonicMQ_mf_content_type", 
				   (short)2);			

          reply.setStringProperty("JMS_SonicMQ_mf_target", 
				    target.getCanonicalName());
          reply.setStringProperty("JMS_SonicMQ_mf_operation", 
				    activity);	    
          reply.setLongProperty("JMS_SonicMQ_mf_received", 
				  System.currentTimeMillis());
        }

        result = handler.invoke(target, methodName, arguments, argumentTypes);
				
        if (oneway)
        {
          // DON'T REPLY FOR ONE-WAY...
          return;
        }
      }
      catch (Throwable e)
      {
        // Once the container is closing, invocation failures are dropped without a log or a reply.
        if (m_container.isClosing())
          return;

        if ((m_traceMask & 0x20) > 0)
        {
          logMessage("Failed \"" + activity + "\" on ID=" + 
		     target.getComponentName() + ", trace follows...", 
		     e, 7);
        }

        // The exception becomes the reply payload. Nested InvocationTargetExceptions are unwrapped
        // down to the innermost non-null target, so
        // InvocationTargetException(InvocationTargetException(IOException)) is replied as the
        // IOException.
        result = e;

        while (result != null)
        {
          if (!(result instanceof java.lang.reflect.InvocationTargetException))
          {
            break;
          }
		  
          if (null == ((java.lang.reflect.InvocationTargetException)result).getTargetException())
          {
            break;
          }
		  
          result = ((java.lang.reflect.InvocationTargetException)result).getTargetException();
        }						

        if (oneway)
        {
          // DON'T REPLY FOR ONE-WAY...
          return;
        }
      }

      try
      {
        reply.setLongProperty("JMS_SonicMQ_mf_replied", 
			    System.currentTimeMillis());
	    
        // WRITE OUT THE RESULT OBJECT IF ANY
        boolean nullResult = (result == null);
        // The reply body mirrors the request layout: true for a null result; otherwise false, then
        // an int length and the serialized result bytes.
        reply.writeBoolean(nullResult);

        if (!nullResult)
        {
          out = new java.io.ByteArrayOutputStream();
          java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(out);
          oos.writeObject(result);
          oos.flush();

          reply.writeInt(out.size());
          reply.writeBytes(out.toByteArray());
        }
				
        if ((m_traceMask & 0x10) > 0)
        {
          logMessage("Reply sent to " + replySubject, 7);
        }
		
        // The reply goes to the subject taken from the request's reply subject property, with the
        // default timeout.
        m_connector.publish(replySubject, reply, m_requestTimeout);
      }
      catch (Throwable e)
      {
        if (m_container.isClosing())
          return;

        logMessage("Failed to publish a reply message: " + e.toString(), 1);  
 	
        if (e instanceof javax.jms.JMSException)
        {
          // A JMSException may carry a linked exception, which holds the underlying cause and is
          // logged separately.
          Exception ex = ((javax.jms.JMSException)e).getLinkedException();
          if (ex != null)
          {
            logMessage("Caused by (trace follows): ", ex, 1);
          }		  
        }

        if ((m_traceMask & 0x20) > 0)
        {
          logMessage("Failed to marshal reply to \"" + activity + "\" on ID=" + 
		     target.getComponentName() + ", trace follows...", e, 7);
        }
	else
	{
	  logMessage("Failed to marshal reply to \"" + activity + "\" on ID=" + 
		     target.getComponentName() + ", trace follows...", e, 1);
        }

        return;
      }
    }

    public void close()
    {
      // Only this wrapper is removed from the shared list; dispatch tasks already scheduled with
      // it still run.
      removeRequestHandler(this);
    }
  }
	
  public void onMessage(final javax.jms.Message msg)
  {
    // Redelivered messages are ignored completely.
    if (isRedelivered(msg))
       return;
		
    short contentType;

    try
    {
      contentType = msg.getShortProperty("JMS_SonicMQ_mf_content_type");
    }
    catch (javax.jms.JMSException e)
    {
      logMessage("Bad MF JMS message content type received .. dropping message, trace follows...", e, 2);
      return;
    }

    // Only content type 1 is handled as a request here; every other type goes to the inherited
    // onMessage.
    if (contentType != 1)
    {
      super.onMessage(msg);
      return;
    }

    RequestHandlerDelegate[] handlers = null;

    // The list is copied under the Vector's lock, so handlers added or closed concurrently do not
    // disturb the loop below.
    synchronized (m_requestHandlers)
    {
      handlers = new RequestHandlerDelegate[m_requestHandlers.size()];
      if (handlers.length > 0)
      {
        m_requestHandlers.copyInto(handlers);
      }
    }

    String type;

    try
    {
      type = msg.getStringProperty("JMS_SonicMQ_mf_comms_type");
    }
    catch (javax.jms.JMSException e)
    {
      logMessage("Bad MF JMS message comms type received .. dropping message, trace follows...", e, 2);
      return;
    }

    final String requestorRole;
    int i = 0;

    try
    {
      // For example, topic SonicMQ.mf.R.D.C becomes R.D.C after the root is stripped, and its role
      // is R.
      String replySubject = ((javax.jms.Topic)msg.getJMSDestination()).getTopicName();

      // Example replySubject is SonicMQ.mf.<role>.<domain>.<cname>
      replySubject = replySubject.substring(MF_SUBJECT_ROOT_LENGTH);

      final int index = replySubject.indexOf('.');

      requestorRole = replySubject.substring(0, index);

    }
    catch (javax.jms.JMSException e)
    {
      logMessage("Bad MF JMS message destination received .. dropping message, trace follows...", e, 2);
      return;
    }

    // Only the first matching handler receives the message; with no match the request is dropped
    // without a reply.
    for (; i < handlers.length; i++)
    {
      if (handlers[i].commsType.equals(type))
      {
        final RequestHandlerDelegate handler = handlers[i];

        Runnable task = new Runnable() 
        {         
          public void run()
          {
            // The cast requires the scheduler to run tasks on ExecutionThread instances, so that
            // the requestor's role can be set on the thread before the handler runs.
            TaskScheduler.ExecutionThread thread = 
              (TaskScheduler.ExecutionThread)Thread.currentThread();
            
            thread.setRole(requestorRole);
            handler.onMessage(msg);
          }
        };
        
        m_taskScheduler.scheduleTask(task, true);
        return;
      }
    }
  }
}
