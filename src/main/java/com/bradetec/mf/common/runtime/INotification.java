package com.bradetec.mf.common.runtime;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A notification sent by a component. Its type is the dotted
 * "<category text>.<subcategory>.<type>", for example "system.state.Online".
 */
public interface INotification extends Serializable
{
    /**
     * Category texts, indexed by category: 0 system, 1 application, 2 security and
     * 3 configuration.
     */
    public static final String[] CATEGORY_TEXT = { "system", "application", "security", "configuration" };

    /**
     * Common subcategories: 0 state changes, 1 log, 2 thresholds and alerts, 3 content changes.
     */
    public static final String[] SUBCATEGORY_TEXT = { "state", "log", "alert", "change" };

    /**
     * The full dotted type "<category text>.<subcategory>.<type>".
     */
    public String getType();

    public short getCategory();

    public String getSubCategory();

    public int getLevel();

    public long getTimeStamp();

    public IComponentIdentity getSourceIdentity();

    public void setSourceIdentity(IComponentIdentity identity);

    public void setAttribute(String name, Object value);

    /**
     * Attribute name to value.
     */
    public HashMap getAttributes();

    public short getLogType();

    public void setLogType(short logType);
}
