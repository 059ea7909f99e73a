package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.IDeltaElement;

/**
 * A delta of an element kept by the directory service.
 */
public interface IDeltaDirElement extends IDeltaElement
{
}
