/*
 * Pairs the version a view was read at with a copy of its changed names, made by View.doneUpdate
 * through the package-private constructor.
 */
package com.bradetec.mf.common.view.impl;

import com.bradetec.mf.common.view.IDeltaView;

import java.util.HashMap;

/**
 * The changes made to a view of a version.
 */
public class DeltaView implements IDeltaView
{
    private static final long serialVersionUID = 1L;

    private long m_version;
    private HashMap m_changes;

    DeltaView(long version, HashMap changes)
    {
        m_version = version;
        // Copied, so later setStorageName calls on the view do not change a delta already taken.
        m_changes = new HashMap(changes);
    }

    public long getVersion()
    {
        return m_version;
    }

    public HashMap getChanges()
    {
        return m_changes;
    }
}
