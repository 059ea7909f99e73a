/*
 * Checks that a ServiceMaintainer marks the service inaccessible while doMaintenance returns an
 * exception and accessible once it returns null. It calls onAccessibilityChange once per change,
 * and close ends its thread.
 */
package com.bradetec.mx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ServiceMaintainerTest
{
    @Test
    public void reportsEachChangeOfAccessibility() throws Exception
    {
        // The one-element array lets the test switch the maintenance result after the anonymous
        // class has captured it.
        final Exception[] result = { new Exception("down") };
        final List changes = new ArrayList();
        ServiceMaintainer m = new ServiceMaintainer("test", new ServiceMaintenance()
        {
            public Exception doMaintenance() { return result[0]; }
            public void onAccessibilityChange(boolean accessible) { changes.add(Boolean.valueOf(accessible)); }
        }, 20, true);
        Thread.sleep(100);
        assertFalse(m.isAccessible());
        result[0] = null;
        Thread.sleep(100);
        assertTrue(m.isAccessible());
        assertEquals("[false, true]", changes.toString());
        // the caller learns the state held before, so it can act only when it was down
        assertTrue(m.setAccessibility(true));
        // Setting the state already held triggers no callback.
        assertEquals(2, changes.size());
        m.close();
        m.join(1000);
        assertFalse(m.isAlive());
    }
}
