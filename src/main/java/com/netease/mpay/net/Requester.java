/*
 * Single-method contract that both HTTP back ends implement; callers pass 0 for GET and 1 for
 * POST.
 */
package com.netease.mpay.net;

import java.util.HashMap;

public interface Requester
{
    public Response execute(int method, String url, HashMap<String, String> headers, byte[] data, int connectionTimeout, int socketTimeout) throws RequestException;
}
