/*
 * Runs submitted Runnable tasks on a bounded pool of reusable daemon worker threads, fed by one
 * daemon dispatcher thread. scheduleTask appends to one of two FIFO lists and wakes the
 * dispatcher. On each pick the dispatcher takes from the higher-priority list before the normal
 * one, then hands the task to an idle worker from the cache stack. If the cache is empty it starts
 * a new worker while the pool is below its maximum, and otherwise waits for a worker to return.
 * Workers run one task, push themselves back onto the cache, and may retire after five idle
 * seconds. The dispatcher and the workers share the task lists, the cache stack and the pool
 * count.
 */
package com.bradetec.mf.framework.container;

import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.MetricsFactory;
import com.bradetec.mf.common.metrics.manager.IMetricsRegistrar;
import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;
import com.bradetec.mf.framework.ITaskScheduler;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

public final class TaskScheduler extends Thread implements ITaskScheduler
{
    // INSTANCE DATA MEMBERS
    
    private AbstractContainer m_container;
    
    // scheduler thread information
    private short m_maxThreads = 50;
    /**
     * Floor below which idle workers are not retired; workers are only ever started on demand by
     * run, so this does not pre-start any.
     */
    private short m_minThreads = 0;
    /**
     * Count of live workers, including one just reserved and not yet started; the dispatcher
     * raises it and a retiring worker lowers it, both while holding the cache's monitor.
     */
    private short m_poolSize = 0;

    // task queues
    private ArrayList m_higherPriorityTasks = new ArrayList();
    /**
     * Both lists are FIFO: scheduleTask appends and run removes index 0, both under this object's
     * monitor.
     */
    private ArrayList m_normalPriorityTasks = new ArrayList();

    /**
     * Idle workers, with the most recently returned one popped first; its monitor is also where
     * the dispatcher waits when the pool is full.
     */
    private Stack m_executionThreadCache = new Stack();

    /**
     * Idle timeout for a worker in milliseconds (5000 ms); after it the worker checks whether it
     * may retire.
     */
    private static final long MAX_IDLE_DURATION = 5 * 1000;

    // METRICS
    private IMetricsRegistrar m_metricsRegistrar;

    public static final IMetricIdentity SYSTEM_THREADS_CURRENTPOOLSIZE_METRIC =
        MetricsFactory.createMetricIdentity(
            new String[] { "system", "threads", "CurrentPoolSize" });

    public static final IMetricIdentity SYSTEM_THREADS_MAXPOOLSIZE_METRIC =
        MetricsFactory.createMetricIdentity(
            new String[] { "system", "threads", "MaxPoolSize" });

    public static final IMetricIdentity SYSTEM_THREADS_POOLWAITS_METRIC =
        MetricsFactory.createMetricIdentity(
            new String[] { "system", "threads", "PoolWaits" });

    /**
     * Set by initMetrics; run also updates m_poolWaitsStatistic, so initMetrics must be called
     * before the pool can run out of workers.
     */
    private IStatistic m_poolSizeStatistic;
    private IStatistic m_maxPoolSizeStatistic;
    private IStatistic m_poolWaitsStatistic;

    // END METRICS


    // CONSTANTS
    public static final String TASK_THREAD_NAME = "Task Runner";


    // CONSTRUCTOR

    TaskScheduler(AbstractContainer container)
    {
        super("Task Scheduler");
        // As a daemon, the dispatcher does not keep the JVM from exiting.
        setDaemon(true);
    
        m_container = container;
	}


	// SCHEDULING TASK THREAD

    public void run()
    {
        while (true)
        {
            Runnable task = null;

            // scheduleTask adds and notifies under this same monitor, so a task added between the
            // emptiness checks and wait() cannot be missed.
            synchronized (this)
            {
                if (m_higherPriorityTasks.size() > 0)
                {
                    task = (Runnable) m_higherPriorityTasks.remove(0);
                }
                else if (m_normalPriorityTasks.size() > 0)
                {
                    task = (Runnable) m_normalPriorityTasks.remove(0);
                }
                else
                {
                    try
                    {
                        wait();
                        // After waking, the lists are checked again from the top, so a spurious
                        // wakeup simply waits again.
                        continue;
                    }
                    catch (InterruptedException interruptException)
                    {
                        // Interrupting the idle dispatcher ends its thread, and tasks scheduled
                        // afterwards are not dispatched.
                        break;
                    }
                }
            }

            ExecutionThread thread = null;
            // Repeats until a worker is obtained: popped from the cache, newly created after
            // reserving a slot, or popped after waiting for one to return.
            while (true)                    
            {
                if (thread == null)
                {
                    synchronized (m_executionThreadCache)
                    {
                        try
                        {
                           thread = (ExecutionThread) m_executionThreadCache.pop();
                        }
                        catch (EmptyStackException stackException)
                        {
                            // if allowed, allocate additional thread if necessary
                            if (m_poolSize < m_maxThreads)
                            {
                                // The slot is reserved under the cache lock, which retiring
                                // workers also hold when they lower the count; thread stays null,
                                // so a new worker is created below.
                                m_poolSize++;
                            }
                            else
                            {
                                // One pool wait is counted per wait; with m_maxThreads at 50 and
                                // all 50 workers busy, the next task adds 1 here.
                                m_poolWaitsStatistic.updateValue(1);
                                try
                                {
                                    // wait until a thread in the cache becomes available
                                    m_executionThreadCache.wait();
                                }
                                catch (InterruptedException interruptException)
                                {
                                    // An interrupt here ends the dispatcher, and the task already
                                    // removed from its list is not run.
                                    return;
                                }
                                // A returning worker notifies this monitor, so the pop is retried.
                                continue;
                            }
                        }
                    }
                }

                if (thread == null)
                {
                    // allocate additional thread
                    thread = new ExecutionThread(this);
                    thread.setDaemon(true);
                    // The worker may start before its task is set; its run loop then waits on its
                    // own monitor until the notify below.
                    thread.start();
                }

                // assign task to thread
                thread.task = task;
                // The notify must hold the worker's monitor, which is the one its run loop waits
                // on.
                synchronized (thread)
                {
                    thread.notify();
                }

                break;
            }
        }
    }


    // RUNTIME PROPERTY GET/SET METHODS
    
	public int getMaxThreads()
	{
		return m_maxThreads;
	}


	/**
	 * Accepts 21 to 1000 when that is also above m_minThreads; for example 20 is rejected and 21
	 * accepted. The upper bound keeps the short cast in range.
	 */
	public synchronized void setMaxThreads(int maxThreads)
	{
		if (maxThreads > 1000)
		{
			throw new IllegalArgumentException("Maximum scheduler threads cannot exceed 1000.");
		}
		
		if (maxThreads <= m_minThreads)
		{
			throw new IllegalArgumentException("Maximum scheduler threads cannot be less than the minimum scheduler threads.");
		}
		
		if (maxThreads <= 20)
		{
			throw new IllegalArgumentException("Maximum scheduler threads cannot be less than 20.");
		}
		
		m_maxThreads = (short) maxThreads;
	}

	public int getMinThreads()
	{
		return m_minThreads;
	}

	
	/**
	 * Accepts 0 up to m_maxThreads - 1. Raising the value only stops idle workers from retiring;
	 * it starts no workers.
	 */
	public synchronized void setMinThreads(int minThreads)
	{
		if (minThreads < 0)
		{
			throw new IllegalArgumentException("Minimum scheduler threads cannot be less than 0.");
		}
		
		if (minThreads >= m_maxThreads)
		{
			throw new IllegalArgumentException("Minimum scheduler threads must be less than the maximum scheduler threads.");
		}
		
		m_minThreads = (short) minThreads;
	}

    
    // ITaskScheduler implementation
    
	public synchronized void scheduleTask(Runnable runnable, boolean higherPriority)
	{
        (higherPriority ? m_higherPriorityTasks : m_normalPriorityTasks).add(runnable);
        // Wakes the dispatcher if it is waiting in run for work.
        notify();
		
	}

	/**
	 * Returns null on any thread that is not a pool worker, or when the worker has no role set for
	 * its current task.
	 */
	public static String getCurrentRole()
	{
		String role = null;
	
		Thread thread = Thread.currentThread();
		if (thread instanceof ExecutionThread)
		{
			// the runtime type of the current thread gives access to the role
			role = ((ExecutionThread) thread).getRole();
		}
		
		return role;
	}

	
    // execution thread
    
	public static class ExecutionThread extends Thread
	{
        private final TaskScheduler scheduler;
		
		String role;
		Runnable task;
		
		/**
		 * Created only by the dispatcher, which passes in the scheduler whose cache and pool count
		 * this worker updates.
		 */
		private ExecutionThread(TaskScheduler scheduler)
		{
			super(TASK_THREAD_NAME);
		    this.scheduler = scheduler;
		}
	
		
		/**
		 * A role can be set once per task; run clears it after each task, so a second call within
		 * one task throws.
		 */
		public synchronized void setRole(String role)
		{
			if (this.role != null)
			{
				throw new IllegalStateException("Cannot reset execution role.");
			}
			
			this.role = role;
		}
	
		public synchronized String getRole()
		{
			return role;
		}

		public void run()
		{
			while (true)
			{
				// wait until the task is assigned
				synchronized (this)
				{
					try
					{
						// The wait is skipped when the task was already assigned before this
						// worker reached this point.
						if (task == null)
						{
							wait(MAX_IDLE_DURATION);
						}
						// Exit only while the pool is above m_minThreads, the idle workers at least
						// match the queued tasks and this worker is still cached; one that the
						// scheduler has already popped waits for its task. For example, 3 cached
						// workers and 4 queued tasks keep this worker alive.
						if (task == null)
						{
                            // can we discard the thread?
                            synchronized (scheduler.m_executionThreadCache)
                            {
                                // respect minimum threads as long as number of threads
                                // in cache exceeds number of waiting tasks
                                if (scheduler.m_poolSize > scheduler.m_minThreads &&
                                     scheduler.m_executionThreadCache.size() >=
                                        scheduler.m_higherPriorityTasks.size() + scheduler.m_normalPriorityTasks.size() &&
                                     scheduler.m_executionThreadCache.remove(this))
                                {
                                    // The worker has removed itself from the cache, so it lowers
                                    // the count and leaves run, which ends its thread.
                                    scheduler.m_poolSize--;
                                    break;
                                }
                                // Not allowed to retire, so the worker goes back to waiting for a
                                // task.
                                continue;
                            }
						}
					}
					catch (InterruptedException interruptException)
					{
						// An interrupt while idle ends this worker's thread.
						break;
					}
				}

				try
				{
					task.run();
				}
				catch (Throwable throwable)
				{
                    // Any Throwable, including an Error, is logged through the container, so the
                    // worker survives and goes back to the cache.
                    scheduler.m_container.logMessage(null, "Unhandled task failure, trace follows...", throwable,
                                        2);
				}
				finally
				{
					// clear context
					role = null;
					// Clearing task makes the next pass wait instead of rerunning this task, and
					// clearing role lets the next task call setRole.
					task = null;
				}

				// insert thread into cache for reuse
                scheduler.m_executionThreadCache.push(this);
                // Wakes one dispatcher that is waiting because the pool was full.
                synchronized (scheduler.m_executionThreadCache)
                {
                    scheduler.m_executionThreadCache.notify();
                }
			}
		}
	}
	
    // METRICS
    
    public static IMetricInfo[] getMetricsInfo()
    {
        // Static, so the descriptors for all three metric identities are available without an
        // instance.
        IMetricInfo[] metricsInfo = new IMetricInfo[3];
        
   
        metricsInfo[0] = MetricsFactory.createMetricInfo(
                            SYSTEM_THREADS_CURRENTPOOLSIZE_METRIC,
                            (short) 0,
                            "Size of thread pool used to service transient management tasks.",
                            null,
                            false,
                            true,
                            false,
                            false,
                            "number of pool threads");

        
   
        metricsInfo[1] = MetricsFactory.createMetricInfo(
                             SYSTEM_THREADS_MAXPOOLSIZE_METRIC,
                             (short) 0,
                             "Maximum size of thread pool used to service transient management tasks since last metrics reset.",
                             null,
                             false,
                             true,
                             false,
                             false,
                             "number of pool threads");
        
        metricsInfo[2] = MetricsFactory.createMetricInfo(
                SYSTEM_THREADS_POOLWAITS_METRIC,
                (short) 0,
                "Number of times transient management tasks had to wait because " +
                "a pooled thread was not immediately available to service such tasks. " +
                "Evaluated over the last 30 minutes.",
                null,
                false,
                true);


        return metricsInfo;
    }

    public void initMetrics(IMetricsRegistrar metricsRegistrar)
   {
       m_metricsRegistrar = metricsRegistrar;
          
       // One provider serves both pool-size statistics and samples m_poolSize when asked.
       IStatisticProvider[] simpleProviders = new IStatisticProvider[] {
           new IStatisticProvider()
           {
                public void updateStatistic(ISampledStatistic statistic)
                {
                    // Reports the live workers, busy or idle.
                    statistic.updateValue(m_poolSize);
                }
                
                public void resetStatistic(ISampledStatistic statistic)
                {
                    // stats are not reset
                }
            }
       };
       
       m_poolSizeStatistic = StatisticsFactory.createStatistic(
                (short) 0, false, simpleProviders, (short) 0);

       m_maxPoolSizeStatistic = StatisticsFactory.createStatistic(
                    (short) 3, false, simpleProviders, (short) 0);

       // Created with no provider; it gets values only from run's updateValue calls when the pool
       // is full.
       m_poolWaitsStatistic = StatisticsFactory.createStatistic(
                    (short) 2, true, null, (short) 1);

   }
    

   /**
    * Registers the statistic for each recognised identity and ignores any other; the registrar and
    * the statistics come from initMetrics, which must run first.
    */
   public void enableMetrics(IMetricIdentity[] metricIdentities)
   {
       for (int i = 0; i < metricIdentities.length; i++)
       {
           if (metricIdentities[i].equals(SYSTEM_THREADS_CURRENTPOOLSIZE_METRIC))
           {
               m_metricsRegistrar.registerMetric(SYSTEM_THREADS_CURRENTPOOLSIZE_METRIC, m_poolSizeStatistic);
           }
           else if (metricIdentities[i].equals(SYSTEM_THREADS_MAXPOOLSIZE_METRIC))
           {
               m_metricsRegistrar.registerMetric(SYSTEM_THREADS_MAXPOOLSIZE_METRIC, m_maxPoolSizeStatistic);
           }
           else if (metricIdentities[i].equals(SYSTEM_THREADS_POOLWAITS_METRIC))
           {
               // The pool-wait count is reset, so it starts from the moment of enabling.
               m_poolWaitsStatistic.reset();
               m_metricsRegistrar.registerMetric(SYSTEM_THREADS_POOLWAITS_METRIC, m_poolWaitsStatistic);
           }
       }
   }
   
   /**
    * Unregisters each recognised identity and ignores any other.
    */
   public void disableMetrics(IMetricIdentity[] metricIdentities)
   {
       for (int i = 0; i < metricIdentities.length; i++)
       {
           if (metricIdentities[i].equals(SYSTEM_THREADS_CURRENTPOOLSIZE_METRIC))
           {
               m_metricsRegistrar.unregisterMetric(SYSTEM_THREADS_CURRENTPOOLSIZE_METRIC);
           }
           else if (metricIdentities[i].equals(SYSTEM_THREADS_MAXPOOLSIZE_METRIC))
           {
               m_metricsRegistrar.unregisterMetric(SYSTEM_THREADS_MAXPOOLSIZE_METRIC);
           }
           else if (metricIdentities[i].equals(SYSTEM_THREADS_POOLWAITS_METRIC))
           {
               m_metricsRegistrar.unregisterMetric(SYSTEM_THREADS_POOLWAITS_METRIC);
           }
       }   	
   }

}
