/*
 * Declares what a container offers the components it hosts: whether it has booted or is closing,
 * its identity, a task scheduler and timer, configuration lookup by ID, by list or by domain,
 * reading and writing of runtime configuration, logging at an error level with or without a cause,
 * and invoking a named operation with a signature on a hosted component.
 */
package com.bradetec.mf.framework;

import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.IContainerIdentity;

import java.util.Timer;

public interface IContainer
{
    boolean isBooted();    
    boolean isClosing();
    boolean isHostingComponent(String name);
    
    IContainerIdentity getContainerIdentity();
    ITaskScheduler getTaskScheduler();
    Timer getTimer();    
        
    IElement getConfiguration(String configId);
    IElement[] getConfigurations(String[] configIds);
    IElement[] getConfigurations(String domainName, Boolean recursive);
    IDirElement getRuntimeConfiguration(String configID, String targetIdentity);
    IDirElement setRuntimeConfiguration(IDirElement element);
                
    void logMessage(String componentName, String message, int errorLevel);        
    void logMessage(String componentName, String message, Throwable cause, int errorLevel);        
    void logMessage(String componentName, Throwable cause, int errorLevel);        
    Object invokeLocalOperation(String componentName, String operationName, Object[] parameters, String[] signature) throws Exception;
}
