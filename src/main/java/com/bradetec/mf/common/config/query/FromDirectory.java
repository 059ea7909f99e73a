package com.bradetec.mf.common.config.query;

/**
 * The elements of one directory (not of its subdirectories).
 */
public class FromDirectory extends From
{
    private static final long serialVersionUID = 1L;

    private String m_directoryName;

    public FromDirectory(String directoryName)
    {
        m_directoryName = directoryName;
    }

    public String getDirectoryName()
    {
        return m_directoryName;
    }
}
