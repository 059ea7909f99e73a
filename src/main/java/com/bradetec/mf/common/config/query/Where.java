package com.bradetec.mf.common.config.query;

import java.io.Serializable;

/**
 * The condition of a query: an element is selected when all the expressions are true.
 */
public class Where implements Serializable
{
    private static final long serialVersionUID = 1L;

    private BooleanExpression[] m_expressions;

    public Where(BooleanExpression[] expressions)
    {
        m_expressions = expressions;
    }

    public BooleanExpression[] getExpressions()
    {
        return m_expressions;
    }
}
