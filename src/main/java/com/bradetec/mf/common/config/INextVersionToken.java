package com.bradetec.mf.common.config;

/**
 * Returned by the directory service for a stored update; gives the versions the stored elements
 * now have (see IDirElement.getNextVersion).
 */
public interface INextVersionToken
{
}
