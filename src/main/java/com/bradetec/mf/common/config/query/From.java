package com.bradetec.mf.common.config.query;

import java.io.Serializable;

/**
 * Where a query takes its elements from.
 */
public abstract class From implements Serializable
{
    private static final long serialVersionUID = 1L;
}
