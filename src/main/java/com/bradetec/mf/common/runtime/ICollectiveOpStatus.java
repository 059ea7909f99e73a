package com.bradetec.mf.common.runtime;

/**
 * The outcome of one operation invoked on several components: one entry per target, each with
 * the target name exactly as it was given, and either a return value or a throwable.
 */
public interface ICollectiveOpStatus
{
    public int getCount();

    public String getComponentName(int index);

    public boolean operationIsSuccessful(int index);

    public Object getReturnValue(int index);

    public Throwable getThrowable(int index);
}
