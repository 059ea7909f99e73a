package com.bradetec.mf.common;

/**
 * Product name and version shown in the container's start banner.
 */
public final class Version
{
    private static final String PRODUCT_NAME = "Management Framework";
    private static final String VERSION_TEXT = "Version 2.0";

    private Version()
    {
    }

    public static String getProductName()
    {
        return PRODUCT_NAME;
    }

    public static String getVersionText()
    {
        return VERSION_TEXT;
    }
}
