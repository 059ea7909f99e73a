package com.bradetec.mf.common;

/**
 * Product name and version shown in the container's start banner.
 */
public final class Version
{
    private Version()
    {
    }

    public static String getProductName()
    {
        return "Management Framework";
    }

    public static String getVersionText()
    {
        return "Version 2.0";
    }
}
