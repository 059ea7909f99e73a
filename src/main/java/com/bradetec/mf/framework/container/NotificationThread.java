package com.bradetec.mf.framework.container;

import com.bradetec.mf.common.runtime.INotification;

class NotificationThread extends Thread
{
	private final INotification notification;
	private final AbstractDelegate delegate;
	
	NotificationThread( final AbstractDelegate delegate, final INotification notification, final String name )
	{
		super( name );
		this.delegate = delegate;
		this.notification = notification;
	}
	
	public void run()
	{
		synchronized( delegate.m_container )
		{
			// Interrupts are swallowed, so the loop exits only once the container reports booted
			// or closing after a wakeup on its monitor.
			while( !delegate.m_container.isBooted() &&
					!delegate.m_container.isClosing() )
				try
				{
					delegate.m_container.wait();
				}
				catch( InterruptedException ie )
				{
					//caught in case thread is interrupted during shutdown
				}
		}
		
		// Closing wins even when the container is also booted, and the notification is then
		// dropped.
		if( delegate.m_container.isClosing() )
			return;
        	
    	//since the container is booted, it's now safe to use as a parameter
        delegate.invokeHandleNotification( delegate.m_agentManagerID, notification );
	}
}
