package com.bradetec.mf.comm;

import java.util.Map;

/**
 * A management framework entity's connection to the message bus, through which it
 * invokes operations on components anywhere in its domain.
 */
public interface IConnectorClient
{
    /**
     * Connects to the broker.
     * @param attributes - the CONNECTION attributes: ConnectionURLs (a comma separated
     * list of broker URLs), DefaultUser, DefaultPassword
     * @param reconnectTimeout - how long (ms) a lost connection is retried before it
     * counts as a permanent failure; 0 means the request timeout
     * @exception Exception - if no broker could be reached
     */
    void connect(Map attributes, long reconnectTimeout) throws Exception;

    boolean isConnected();

    /**
     * @return the name of the broker (routing node) this connector is connected to
     */
    String getLocalRoutingNodeName();

    /**
     * @param timeout - the default request timeout in milliseconds
     */
    void setRequestTimeout(long timeout);

    void setManagementNode(String managementNode);

    /**
     * @param traceMask - 0x10 traces requests and replies (0x1 adds their details), 0x20
     * communications failures
     */
    void setTraceMask(int traceMask);

    /**
     * Invokes an operation on a component and waits for its result, at most the
     * request timeout.
     * @param commsType - the request format, which selects the target's request handler
     * @param target - the target's canonical name
     * @exception InvokeTimeoutException - if no reply arrived in time
     * @exception Exception - the exception the target threw
     */
    Object invoke(String commsType,
                  String target,
                  String method,
                  Object[] arguments,
                  String[] argumentTypes)
    throws Exception;

    /**
     * As above, waiting at most timeout milliseconds (0 means the request timeout).
     */
    Object invoke(String commsType,
                  String target,
                  String method,
                  Object[] arguments,
                  String[] argumentTypes,
                  long timeout)
    throws Exception;

    void close();
}
