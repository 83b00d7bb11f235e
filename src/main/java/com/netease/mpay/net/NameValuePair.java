package com.netease.mpay.net;

import java.io.Serializable;

/**
 * Name/value pair used for query and form encoding. The name is required, but the value may be
 * null here.
 */
public class NameValuePair implements NameValue, Serializable
{
    private final String name;
    private final String value;

    public NameValuePair(String name, String value)
    {
        if (name == null)
        {
            throw new IllegalArgumentException("Name may not be null");
        }
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    @Override
    public String getValue()
    {
        return this.value;
    }
}
