package com.bradetec.mf.common.view;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The changes of a view that go with a write to the directory service (see IView.doneUpdate).
 */
public interface IDeltaView extends Serializable
{
    /**
     * The version of the view the changes were made to; the directory service refuses them for
     * another version.
     */
    public long getVersion();

    /**
     * The changed logical names and their new storage names (null for a removed name).
     */
    public HashMap getChanges();
}
