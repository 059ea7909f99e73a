package com.bradetec.mf.framework.comm;

import com.bradetec.mf.common.runtime.ICanonicalName;

/**
 * Provide support for a specific communications type, e.g. RPC
 * request/reply.
 */
public interface IRequestHandler
{
    String getHandlerCommsType();
	
    /**
     * Handle a communications request from another management framework entity.
     * @param target - the target component 
     * @param method - the requested operation
     * @param arguments - the operation arguments
     * @param argumentTypes - the operation argument types
     * @exception Exception - if the invoke failed 
     */
    Object invoke(ICanonicalName target, String method, Object[] arguments,
		  String[] argumentTypes) throws Exception;
}
