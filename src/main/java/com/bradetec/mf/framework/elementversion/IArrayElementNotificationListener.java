package com.bradetec.mf.framework.elementversion;

import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * Receives the changes of the Directory Service in batches.
 */
public interface IArrayElementNotificationListener
{
    /**
     * Changed elements of one directory: new or updated elements as they are now, deleted ones as
     * deleted elements.
     */
    public void elementsChanged( IDirElement[] changes );
}
