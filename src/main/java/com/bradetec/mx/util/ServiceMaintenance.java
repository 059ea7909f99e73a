package com.bradetec.mx.util;

/**
 * The work a ServiceMaintainer runs every period. doMaintenance reports a service that cannot be
 * reached by returning the exception (it does not throw it); null means the service is
 * accessible. onAccessibilityChange is called when that state flips.
 */
public abstract class ServiceMaintenance
{
    public abstract Exception doMaintenance();

    /**
     * Called instead of doMaintenance() by a maintainer that was given an argument.
     */
    public Exception doMaintenance(String arg)
    {
        return doMaintenance();
    }

    public abstract void onAccessibilityChange(boolean accessible);
}
