package com.bradetec.mf.framework.directory.impl;

/**
 * An external authentication source did not answer within the given time.
 */
final class TimeoutException extends Exception
{
	TimeoutException(final String msg)
	{
		super(msg);
	}
}
