package com.bradetec.mf.common.config.query;

/**
 * True for an element whose attribute list (named by the attribute name) has a String item that
 * starts with the prefix.
 */
public class ListItemStartsWithExpression extends BooleanExpression
{
    private static final long serialVersionUID = 1L;

    private AttributeName m_attributeName;
    private String m_prefix;

    public ListItemStartsWithExpression(AttributeName attributeName, String prefix)
    {
        m_attributeName = attributeName;
        m_prefix = prefix;
    }

    public AttributeName getAttributeName()
    {
        return m_attributeName;
    }

    public String getPrefix()
    {
        return m_prefix;
    }
}
