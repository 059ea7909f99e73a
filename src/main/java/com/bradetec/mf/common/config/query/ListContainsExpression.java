package com.bradetec.mf.common.config.query;

/**
 * True for an element whose attribute list (named by the attribute name) has an item equal to the
 * value.
 */
public class ListContainsExpression extends BooleanExpression
{
    private static final long serialVersionUID = 1L;

    private AttributeName m_attributeName;
    private String m_value;

    public ListContainsExpression(AttributeName attributeName, String value)
    {
        m_attributeName = attributeName;
        m_value = value;
    }

    public AttributeName getAttributeName()
    {
        return m_attributeName;
    }

    public String getValue()
    {
        return m_value;
    }
}
