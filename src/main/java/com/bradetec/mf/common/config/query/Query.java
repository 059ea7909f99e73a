package com.bradetec.mf.common.config.query;

import java.io.Serializable;

/**
 * A query for elements of the directory service: where from and, optionally, which ones.
 */
public class Query implements Serializable
{
    private static final long serialVersionUID = 1L;

    private From m_from;
    private Where m_where;

    public Query()
    {
    }

    public Query setFrom(From from)
    {
        m_from = from;
        return this;
    }

    public From getFrom()
    {
        return m_from;
    }

    /**
     * Without a Where every element of the From is selected.
     */
    public Query setWhere(Where where)
    {
        m_where = where;
        return this;
    }

    public Where getWhere()
    {
        return m_where;
    }
}
