package com.bradetec.mf.framework;

/**
 * Runs tasks on the container's pool of task threads.
 */
public interface ITaskScheduler
{
    /**
     * Queues the task. A task with higher priority goes ahead of those already waiting.
     */
    public void scheduleTask(Runnable task, boolean higherPriority);
}
