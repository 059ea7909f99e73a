/*
 * Names the elements a query reads by an explicit list; the array is stored and returned as given.
 */
package com.bradetec.mf.common.config.query;

/**
 * The elements named in a list.
 */
public class FromElementList extends From
{
    private static final long serialVersionUID = 1L;

    private String[] m_elementNames;

    public FromElementList(String[] elementNames)
    {
        m_elementNames = elementNames;
    }

    public String[] getElementNames()
    {
        return m_elementNames;
    }
}
