package com.bradetec.mf.framework.container;

class ShutdownThread extends Thread
{
	private final AbstractContainer container;
	
	ShutdownThread(final AbstractContainer container)
	{
		this.container = container;
	}


	public void run()
	{
		if( container.m_isBooted )
			container.m_agent.shutdown( 1 );
		else
			//container not booted yet, so shut it down directly
			container.internalShutdown( 1 );
		
		//hang so that the shutdown thread can be interrupted.
		synchronized( this )
		{
			try
			{
				// No notify is issued here, so only an interrupt, which is swallowed, or a
				// spurious wakeup ends this wait and the thread.
				wait();
			}
			catch(InterruptedException ie)
			{
				//avoid infinity wait.
			}
		}
	}
	
}
