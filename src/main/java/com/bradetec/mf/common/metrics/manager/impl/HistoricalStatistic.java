package com.bradetec.mf.common.metrics.manager.impl;

import com.bradetec.mf.common.metrics.manager.IHistoricalStatistic;
import com.bradetec.mf.common.metrics.manager.StatisticsFactory;

/**
 * Keeps the last N refreshed values in a ring array filled from the last slot towards index 0.
 * m_beginIndex is the newest entry and m_endIndex the oldest. setNumValues must be called before
 * refresh or getLastValues.
 */
public class HistoricalStatistic extends Statistic 
										implements IHistoricalStatistic
{
    /*-==================================================================
    / Fields
    /===================================================================*/

    protected long[] m_historyValues;
    // index of the most recent value; <0 if no values
    protected int m_beginIndex;
    // index of the oldest value
    protected int m_endIndex;

    // if != null, track the number of Updates using this statistic
    protected IHistoricalStatistic m_updateCountsStatistic;
    
    private boolean DEBUG = false;


    /*-==================================================================
    / Constructor(s)
    /===================================================================*/

    public HistoricalStatistic(short mode, boolean reinitialized, boolean trackUpdateCounts)
    {
        super(mode, reinitialized);
        // -1 means empty, so getLastValues returns null until the first refresh.
        m_beginIndex = -1;
	
        if (trackUpdateCounts)
        {
            // This companion history stores each cycle's update count. setNumValues keeps it the
            // same length as this one.
            m_updateCountsStatistic = (IHistoricalStatistic)StatisticsFactory.createStatistic((short) 0, reinitialized, null, (short) 1);
        }
    }


    /*-==================================================================
    / Methods for IHistoricalStatistic interface
    /===================================================================*/

    public synchronized long[] getLastValues()
    {
    	
    	// num of values (size)
        if (m_historyValues == null)
            throw new IllegalStateException("Number of values not yet set.");

        // nothing set   
        if (m_beginIndex < 0)
            return null;

        long[] values = null;

        if (m_beginIndex > m_endIndex)
        {
        	// wrapping
        	
            // copy [begin, length) then [0, end]
            int part1Length = m_historyValues.length - m_beginIndex;
            // Example: with length 4, begin 2 and end 1, this copies slots 2, 3 and then 0, 1,
            // newest first.
            int part2Length = m_endIndex + 1;
            int valuesLength = part1Length + part2Length;
            values = new long[valuesLength];
            System.arraycopy(m_historyValues, m_beginIndex, values, 0, part1Length);
            System.arraycopy(m_historyValues, 0, values, part1Length, part2Length);
        }
        else if (m_beginIndex < m_endIndex)
        {
        	// no wrapping
            int valuesLength = m_endIndex - m_beginIndex + 1;
            values = new long[valuesLength];
            System.arraycopy(m_historyValues, m_beginIndex, values, 0, valuesLength);
        }
        else
        { // 1 value
            values = new long[1];
            values[0] = m_historyValues[m_beginIndex];
        }
        return values;
    }


    public long[] getLastUpdateCounts()
    {
        // not tracked
        if (m_updateCountsStatistic == null)
            return null;

        return m_updateCountsStatistic.getLastValues();
    }

    public void setNumValues(int numberOfValues)
    {
        // The ring stepping needs at least two slots. With one slot, the third refresh would index
        // -1.
        if (numberOfValues < 2)
            throw new IllegalArgumentException("Number of values must be > 1.");

        if (DEBUG)
            System.out.println(System.currentTimeMillis() + " HistoricalStatistic: setNumValues for " + m_name + " = " + numberOfValues);

        synchronized (this)
        {
            // Resizing discards all history.
            m_endIndex = m_beginIndex = -1;

            m_historyValues = new long[numberOfValues];

            // make like a refresh and update is never called...
            m_lastUpdateCount = m_lastValue = 0;
            // With both timestamps at -1, getLastRefreshCycleDuration returns -1 right after this
            // call.
            m_lastCurrencyTimestamp = m_currencyTimestamp = -1;

            if (m_updateCountsStatistic != null)
                m_updateCountsStatistic.setNumValues(numberOfValues);
        }
    }

    /*-==================================================================
    / Method of Statistic
    /===================================================================*/
   
    public void refresh()
    {
        if (m_historyValues == null)
            throw new IllegalStateException("Number of values not yet set.");

        synchronized (this)
        {
            // sets m_lastValue
            super.refresh();

                // if this statistic should track updateCounts
                if (m_updateCountsStatistic != null)
                {
                    // This must follow super.refresh so the count belongs to this cycle. The
                    // companion gets exactly one entry per cycle.
                    m_updateCountsStatistic.updateValue(super.getLastUpdateCount());
                    m_updateCountsStatistic.refresh();
                }
                
                // add the latest value to the history buffer

			if (m_beginIndex > m_endIndex)
			{
				// buffer already wrapped; shift the begin/end counters
				m_beginIndex--;
				// The buffer is full, so both markers step towards 0 together. The oldest slot is
				// the one overwritten next.
				m_endIndex--;

				// end marker moves back to the end of the array
				if (m_endIndex < 0)
					m_endIndex = m_historyValues.length - 1;
			}
			else
			{
				// 1st time; last slot of the array
				if (m_beginIndex == -1)
					m_beginIndex = m_endIndex = m_historyValues.length - 1;
				else
				{
				    boolean intervalComplete = false;
					// move begin marker towards the start of the array
					m_beginIndex--;
					if (m_beginIndex < 0)
					{
					    // wrapped: collection interval complete
					    intervalComplete = true;
						// return begin marker to end of array;
						// move the end marker
						m_beginIndex = m_historyValues.length - 1;
						
						// Begin has passed index 0, so the buffer is full. Begin returns to the
						// last slot, over the oldest value, and end steps back. Example with
						// length 3: slots 2, 1 and 0 fill, then the 4th refresh overwrites slot 2.
						m_endIndex--;
					}
					
					if (DEBUG && intervalComplete)
					{
					    System.out.println(" HistoricalStatistic.refresh *** Collection interval complete!! " + m_name);
					    printValues();			    
					}
				}
			}
          // m_lastValue was set by super.refresh above.
          m_historyValues[m_beginIndex] = super.getLastValue();
        }
    }

    /**
     * Resets the chart, or table, value to 0, or it's 
     * initial value (the latter will not be applied for
     * counts, max, or min values).
    */
    public synchronized void reset()
    {
        // Clears the counters. setNumValues then clears the history at its current length. If no
        // length has been set yet, the history stays unset.
        super.reset();

        if (m_historyValues != null)
            setNumValues(m_historyValues.length);
    }
    
    synchronized void printValues()
    {
        // Prints the slots in array order, not newest first.
        System.out.println(System.currentTimeMillis() + " history values for " + m_name + " begin = " + m_beginIndex + " end = " + m_endIndex);
        for (int i = 0; i < m_historyValues.length; i++)
        {
            System.out.println (" - " + m_historyValues[i]);
        }
    }
}
