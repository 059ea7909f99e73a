package com.bradetec.mf.framework;

import com.bradetec.mf.common.IComponent;

/**
 * Marks a component that is part of the framework itself. The container loads such components
 * through its own class loader and gives them an <code>IFrameworkComponentContext</code>. The
 * container matches this interface by name among the interfaces a class declares directly.
 */
public interface IFrameworkComponent extends IComponent
{
}
