package com.bradetec.mx.util;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts strings in the collation order of the default locale.
 */
public final class Sorter
{
    private Sorter()
    {
    }

    /**
     * Sorts the strings in place and returns the same array.
     */
    public static Object[] sort(Object[] items)
    {
        final Collator collator = Collator.getInstance();
        Arrays.sort(items, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                return collator.compare((String)o1, (String)o2);
            }
        });
        return items;
    }
}
