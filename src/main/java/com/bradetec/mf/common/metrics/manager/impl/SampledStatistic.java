/*
 * Statistic whose providers push a fresh sample into it at each refresh and may reseed it after a
 * reset.
 */
package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.ISampledStatistic;
import com.bradetec.mf.common.metrics.manager.IStatisticProvider;

/**
 * A statistic that asks its providers for a sample just before every refresh.
 */
public class SampledStatistic extends Statistic implements ISampledStatistic
{
    protected IStatisticProvider[] m_providers;

    public SampledStatistic(short mode, boolean reinitialized, IStatisticProvider[] providers)
    {
        super(mode, reinitialized);
        m_providers = providers;
    }

    public synchronized void refresh()
    {
        // Providers run first, so their samples count in the cycle this refresh publishes; they
        // run holding this statistic's lock, and the manager's too during a manager refresh.
        for (int i = 0; i < m_providers.length; i++)
            m_providers[i].updateStatistic(this);
        super.refresh();
    }

    public synchronized void reset()
    {
        // Clears first, so the providers act on the reset state.
        super.reset();
        for (int i = 0; i < m_providers.length; i++)
            m_providers[i].resetStatistic(this);
    }
}
