/*
 * Collects one result per target in three parallel arrays that addResult fills in call order at a
 * shared index m_count; each getter reads slot i of one array, and success means only that slot i
 * holds no throwable.
 */
package com.bradetec.mf.common.runtime.impl;

import com.bradetec.mf.common.runtime.ICollectiveOpStatus;

import java.io.Serializable;

/**
 * Results of one operation invoked on several targets, in the order they were added.
 */
public class CollectiveOpStatus implements ICollectiveOpStatus, Serializable
{
    private static final long serialVersionUID = 1L;

    private String[] m_componentNames;
    private Object[] m_returnValues;
    private Throwable[] m_throwables;
    private int m_count;

    /**
     * The size fixes the capacity for good: the arrays never grow, so an addResult beyond size
     * throws ArrayIndexOutOfBoundsException, and slots past getCount read as null (and so as
     * successful).
     */
    public CollectiveOpStatus(int size)
    {
        m_componentNames = new String[size];
        m_returnValues = new Object[size];
        m_throwables = new Throwable[size];
    }

    /**
     * @param throwable null when the operation succeeded on this target
     */
    public void addResult(String componentName, Object returnValue, Throwable throwable)
    {
        m_componentNames[m_count] = componentName;
        m_returnValues[m_count] = returnValue;
        m_throwables[m_count] = throwable;
        m_count++;
    }

    public int getCount()
    {
        return m_count;
    }

    public String getComponentName(int index)
    {
        return m_componentNames[index];
    }

    public boolean operationIsSuccessful(int index)
    {
        // A success may still carry a null return value, so callers test this rather than the
        // return value.
        return m_throwables[index] == null;
    }

    public Object getReturnValue(int index)
    {
        return m_returnValues[index];
    }

    public Throwable getThrowable(int index)
    {
        return m_throwables[index];
    }
}
