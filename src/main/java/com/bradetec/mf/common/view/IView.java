package com.bradetec.mf.common.view;

import java.io.Serializable;

/**
 * A view of the directory service's content.
 */
public interface IView extends Serializable
{
}
