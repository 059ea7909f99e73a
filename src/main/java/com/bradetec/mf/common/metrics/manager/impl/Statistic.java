package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.IStatistic;

/**
 * Accumulates updates according to the mode and publishes them on refresh as the last value. Modes
 * are 0 straight, 1 difference, 2 sum, 3 maximum and 4 minimum. Any other mode ignores updates
 * except for counting them, and refreshes like sum.
 */
public class Statistic implements IStatistic
{

    protected short m_mode;
    protected boolean m_isReinitialized;
    private boolean DEBUG = false;
    
    // from updateValue
    protected long m_currentValue;
    protected long m_updateValue;
    protected long m_compareValue;
    protected long m_lastValue;
    protected long m_lastUpdateCount;

    protected long m_currencyTimestamp = -1;
    protected long m_lastCurrencyTimestamp = -1;

    protected long m_numUpdates;
    protected boolean m_isVirgin = true;
    protected long m_initialValue;

    protected static final long INVALID_TIME = -1L;
    
    String m_name;
    
    public Statistic(short mode, boolean reinitialized)
    {
        m_mode = mode;
		m_isReinitialized = reinitialized;

        // statistics that are not reinitialized measure from creation time
        if (!m_isReinitialized)
            m_lastCurrencyTimestamp = System.currentTimeMillis();
    }

    /*-==================================================================
    / Handling of the incoming values
    /===================================================================*/

    /**
     * Returns the most recent statistic output.
    */
    public synchronized long getCurrentValue() {
        return m_currentValue;
    }

    public synchronized long getLastValue() {
        return m_lastValue;
    }

    public long getLastUpdateCount() {
        return m_lastUpdateCount;
    }

    public synchronized long getCurrencyTimestamp()
    {
        return m_currencyTimestamp; 
    }

	public synchronized long getLastRefreshCycleDuration()
	{
		if (m_lastCurrencyTimestamp == INVALID_TIME || m_currencyTimestamp == INVALID_TIME)
			return -1L;
		// Example: timestamps 6000 and 1000 give 5000.
		return m_currencyTimestamp - m_lastCurrencyTimestamp;
	}

    public synchronized void updateValue(long value)
    {
        ++m_numUpdates;

        m_updateValue = value;

        switch (m_mode)
        {

        case 0: // straight
        case 1: // difference
            /* if this is the 1st update after a refresh
            * save current value to compare on refresh 
            */
            if (m_mode == 1 && m_numUpdates == 1)
                m_compareValue = value;

            m_currentValue = value;
            break;

        case 2: // sum
            m_currentValue += value;
            break;

        case 3: // maximum
            // Compares against the running value, so within a cycle the maximum is at least the
            // value held when the cycle began.
            if (value > m_currentValue)
                m_currentValue = value;
            break;

        case 4: // minimum
            // Likewise, within a cycle the minimum is at most the value held when the cycle began.
            if (value < m_currentValue)
                m_currentValue = value;
            break;
        }
    }

    public synchronized void refresh()
    {
        // A reinitialized statistic's cycle starts at the previous refresh. Others keep measuring
        // from creation or reset.
        if (m_isReinitialized)
            m_lastCurrencyTimestamp = m_currencyTimestamp;
        
        m_currencyTimestamp = System.currentTimeMillis();

        switch (m_mode)
        {
        case 0: // straight
            m_lastValue = m_currentValue;
            break;

        case 1: // difference
        	if (DEBUG)
        	{
        		System.out.println(System.currentTimeMillis() + " Statistic.refresh DIFF_MODE: compare = " + m_compareValue + " current = "  + m_currentValue + " last = " + m_lastValue);
        	}
        		
            m_lastValue = m_currentValue - m_compareValue;

            /* Now save the current value so we can 
            compare it to the NEXT refresh values */
            m_compareValue = m_currentValue;

            break;

       case 3: // maximum
       case 4: // minimum
            m_lastValue = m_currentValue;
            // a history starts the next cycle from the last update value
            if (this instanceof IHistoricalStatistic)
                m_currentValue = m_updateValue;
            break;

       case 2: // sum
       default:
           m_lastValue = m_currentValue;
            break;
        }

        // Captured before the per-cycle reset below.
        m_lastUpdateCount = m_numUpdates;

        if (m_isReinitialized)
        {
            // data is not carried over to the next cycle
            m_currentValue = m_initialValue;
            m_numUpdates = 0;
        }
    }

    /**
     * Resets the chart, or table, value to 0, or it's 
     * initial value (the latter will not be applied for
     * counts, max, or min values).
    */
    public synchronized void reset()
    {
        m_lastUpdateCount = m_numUpdates = 0;
        m_currentValue = m_updateValue =
            m_compareValue = m_initialValue;

        // this is normally set by refresh
        m_lastValue = (m_mode == 1) ? 0 : m_initialValue;
        
        m_currencyTimestamp = INVALID_TIME;
        // Non-reinitialized statistics start measuring again from the reset time.
        m_lastCurrencyTimestamp = (m_isReinitialized)
            ? INVALID_TIME : System.currentTimeMillis();

        // re-apply the initial value (not allowed for maximum/minimum)
        if (m_mode != 3 && m_mode != 4)
        {
            // Clearing the flag lets setInitialValue run again. Modes 3 and 4 skip this because
            // setInitialValue throws for them.
            m_isVirgin = true;
            setInitialValue(m_initialValue);
        }
    }

    public synchronized void setInitialValue(long value)
    {
        // Nothing else clears m_isVirgin, so the initial value can be set once per construction or
        // reset.
        if (!m_isVirgin)
            throw new IllegalStateException("Cannot reset initial value after usage.");
        if (m_mode == 3 || m_mode == 4)
            throw new IllegalStateException("Cannot set initial value for maximum or minimum mode statistics.");

        // Starting the compare value here makes the first difference-mode refresh measure from
        // this value.
        m_compareValue = m_currentValue = m_updateValue = m_initialValue = value;

        // this is normally set by refresh
        m_lastValue = (m_mode == 1) ? 0 : value;

        m_isVirgin = false;
    }
}
