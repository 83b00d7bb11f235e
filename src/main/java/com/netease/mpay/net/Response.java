/*
 * Filled field by field by each Requester; body stays null when no response stream was available.
 */
package com.netease.mpay.net;

import java.util.HashMap;

import org.apache.http.Header;

/**
 * Represents the complete HTTP response
 */
public final class Response
{
    public int statusCode;

    public byte[] body;

    public HashMap<String, String> headers;

    public Header[] rawHeaders;
}
