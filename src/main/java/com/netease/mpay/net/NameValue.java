package com.netease.mpay.net;

/**
 * Supplies one name/value pair for encoding into a query or form body.
 */
public interface NameValue
{
    public String getName();
    public String getValue();
}
