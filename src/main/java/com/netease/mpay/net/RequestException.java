/*
 * Request failure carrying an integer code; getMessage yields only "Error Code: " plus that code.
 */
package com.netease.mpay.net;

public class RequestException extends Exception
{
    private int code;
    private String message;

    public RequestException(int code, String message)
    {
        super("Error Code: " + code);
        this.code = code;
        this.message = message;
    }

    public int getCode()
    {
        return code;
    }
}
