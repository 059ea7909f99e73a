/*
 * Builds a threshold notification and checks that its dotted type matches the name and first type
 * of the notification info built from the same category, subcategory and name. It then round-trips
 * the notification through Java serialization and checks that the type, source identity and an
 * attribute survive.
 */
package com.bradetec.mf.jmx.client;

import static org.junit.Assert.assertEquals;

import com.bradetec.mf.common.info.InfoFactory;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.runtime.impl.ComponentIdentity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.management.MBeanNotificationInfo;
import javax.management.ObjectName;

import org.junit.Test;

public class MFNotificationTest
{
    @Test
    public void notificationTypeIsTheDottedTypeItsInfoNamesAndSurvivesTransfer() throws Exception
    {
        String name = "Domain1.C1:ID=MONITOR";
        // Category 0 with SUBCATEGORY_TEXT[2] and "Threshold" composes system.alert.Threshold.
        MFNotification sent = new MFNotification(new ObjectName(name), (short) 0, INotification.SUBCATEGORY_TEXT[2], "Threshold", 2);
        sent.setSourceIdentity(new ComponentIdentity(new CanonicalName(name), null));
        sent.setAttribute("ActualCount", "11");

        MBeanNotificationInfo info = (MBeanNotificationInfo) InfoFactory.createNotificationInfo((short) 0, INotification.SUBCATEGORY_TEXT[2], "Threshold", "d");
        assertEquals("system.alert.Threshold", sent.getType());
        assertEquals(sent.getType(), info.getName());
        assertEquals(sent.getType(), info.getNotifTypes()[0]);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Serializing to bytes and reading them back follows the same path as sending the
        // notification between processes.
        new ObjectOutputStream(bytes).writeObject(sent);
        INotification received = (INotification) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(sent.getType(), received.getType());
        assertEquals(name, received.getSourceIdentity().getCanonicalName());
        assertEquals("11", received.getAttributes().get("ActualCount"));
    }
}
