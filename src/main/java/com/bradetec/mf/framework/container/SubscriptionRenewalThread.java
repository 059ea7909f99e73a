/*
 * Every 30 seconds, renews the notification subscriptions for each source key in the delegate's
 * m_notificationSources, iterating a key snapshot while holding that map's lock. Interruption or
 * the delegate's closing flag ends the loop.
 */
package com.bradetec.mf.framework.container;

class SubscriptionRenewalThread extends Thread
{
	private final AbstractDelegate delegate;
	
	SubscriptionRenewalThread( final AbstractDelegate delegate, final String name )
	{
		super( name );
		this.delegate = delegate;
	}

	public void run()
	{
		try
		{
			while( !isInterrupted() && !delegate.m_isClosing )
			{
				Thread.sleep( 30000L );
	
				synchronized( delegate.m_notificationSources )
				{
					String[] sources = (String[])delegate.m_notificationSources.keySet().toArray(
							AbstractDelegate.EMPTY_STRING_ARRAY );
		
					for( int i = 0; i < sources.length && !isInterrupted() && !delegate.m_isClosing; i++ )
					{
						final String source = sources[i];
						delegate.renewNotificationSubscriptions( source );
					}
				}
			}
		}
		catch( InterruptedException ie )
		{
			//someone killed thread, just end
		}
		finally
		{
			// Runs on every exit, so the delegate never keeps a reference to a finished renewal
			// thread.
			delegate.m_notificationSubscriptionRenewalThread = null;
		}
	}
}
