package com.bradetec.mf.common.view;

import java.io.Serializable;

/**
 * The changes of a view that go with a write to the directory service.
 */
public interface IDeltaView extends Serializable
{
}
