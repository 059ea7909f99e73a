package com.bradetec.mf.framework.comm;

import com.bradetec.mf.common.IConsumer;
import com.bradetec.mf.common.runtime.INotification;

public interface IConnectorServer extends com.bradetec.mf.comm.IConnectorClient
{
    /*
     * Called when the container is closing so that pending communications
     * can be cleaned up.
     */
    void closePending();
    
    /**
     * Registers a handler for a communications request format (comms type).
     * The handler's invoke() method is called with each matching request,
     * and its result is returned to the remote requestor as a reply.
     *
     * Closing the returned consumer removes the handler again.
     */
    IConsumer addRequestHandler(IRequestHandler handler);
    
    void addGlobalComponentSupport(String componentType);
    void removeGlobalComponentSupport(String componentType);

    void invokeOneway(String commsType,
                      String target,
                      String method,
                      Object[] arguments,
                      String[] argumentTypes,
                      long timeout)
    throws com.bradetec.mf.comm.InvokeTimeoutException, Exception;
				  
    void sendDirectedNotification(String commsType,
                                  String target,
                                  int listenerId,
                                  INotification nt,
                                  Object handback);
                                 
    /**
     * This method returns true if this Agent has had a call from a Container
     * that reported a management node.
     * @return true if this Agent has had a call from a Container that
     * reported a management node
     */
    boolean gotCallsFromContainersWithMgmtNode();
}
