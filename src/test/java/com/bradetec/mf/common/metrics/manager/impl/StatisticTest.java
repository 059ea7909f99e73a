/*
 * Checks what refresh publishes from the updates of a cycle: a history of the last values kept
 * newest first, the change between cycles, and the per-cycle maximum and minimum.
 */
package com.bradetec.mf.common.metrics.manager.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatisticTest
{
    @Test
    public void historyHoldsEveryValueWhileFillingAndAfterWrapping()
    {
        HistoricalStatistic stat = new HistoricalStatistic((short) 0, false, false);
        // With room for 3 values, the fourth refresh drops the oldest value, 10; while the history
        // fills, only the values held so far come back.
        stat.setNumValues(3);
        long[][] expected = { { 10 }, { 20, 10 }, { 30, 20, 10 }, { 40, 30, 20 }, { 50, 40, 30 }, { 60, 50, 40 } };
        for (int i = 0; i < expected.length; i++)
        {
            stat.updateValue(10 * (i + 1));
            stat.refresh();
            assertArrayEquals(expected[i], stat.getLastValues());
        }
    }

    @Test
    public void differencePublishesTheChangeOverTheCycle()
    {
        Statistic diff = new Statistic((short) 1, false);
        diff.updateValue(110);
        diff.refresh();
        diff.updateValue(120);
        diff.updateValue(125);
        diff.updateValue(130);
        // Only the last value of each cycle counts: 130 minus 110 is 20, and 120 and 125 make no
        // difference.
        diff.refresh();
        assertEquals(20, diff.getLastValue());
    }

    @Test
    public void historicalMaximumAndMinimumPublishTheCycleExtreme()
    {
        HistoricalStatistic max = new HistoricalStatistic((short) 3, false, false);
        HistoricalStatistic min = new HistoricalStatistic((short) 4, false, false);
        max.setNumValues(2);
        min.setNumValues(2);
        long[][] cycles = { { 5, 9, 3 }, { 8, 1, 4 } };
        for (int i = 0; i < cycles.length; i++)
        {
            for (int j = 0; j < cycles[i].length; j++)
            {
                max.updateValue(cycles[i][j]);
                min.updateValue(cycles[i][j]);
            }
            max.refresh();
            min.refresh();
        }
        // The cycle maxima are 9 and then 8, listed newest first; the minimum of the last cycle is
        // 1.
        assertArrayEquals(new long[] { 8, 9 }, max.getLastValues());
        assertEquals(1, min.getLastValue());
    }
}
