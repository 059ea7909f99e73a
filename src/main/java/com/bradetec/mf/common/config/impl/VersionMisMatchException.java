package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.ConfigException;

/**
 * A delta was made against another version of the element than the one it is applied to.
 */
public class VersionMisMatchException extends ConfigException
{
    private boolean m_oldDelta;

    /**
     * @param oldDelta true when the delta was made against an older version than the element's
     */
    public VersionMisMatchException(String message, boolean oldDelta)
    {
        super(message);
        m_oldDelta = oldDelta;
    }

    public boolean isOldDelta()
    {
        return m_oldDelta;
    }
}
