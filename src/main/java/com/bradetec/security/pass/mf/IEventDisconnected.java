package com.bradetec.security.pass.mf;

/**
 * The connection to the management system was lost. No more events arrive until it is connected again.
 */
public interface IEventDisconnected extends IEvent
{
}
