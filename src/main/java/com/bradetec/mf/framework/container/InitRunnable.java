/*
 * Adapts delegate.initFromRuntimeConfiguration to Runnable, so initialization can be handed to a
 * thread or executor.
 */
package com.bradetec.mf.framework.container;

import com.bradetec.mf.common.metrics.IAlert;

class InitRunnable implements Runnable
{
	private final AbstractDelegate delegate;

	InitRunnable( final AbstractDelegate delegate )
	{
		this.delegate = delegate;
	}

	public void run()
	{
		delegate.initFromRuntimeConfiguration();
	}
	
	
	/**
	 * Non-static inner class keeping its own delegate; subclasses supply enabling and disabling of
	 * alerts.
	 */
	abstract class AlertSignatures
	{
		private final AbstractDelegate delegate;
		
		
		
		AlertSignatures( final AbstractDelegate delegate )
		{
			this.delegate = delegate;
		}
		
		public abstract void enableAlerts( IAlert[] alerts );
		
		public abstract void disableAlerts( IAlert[] alerts );
	}
}
