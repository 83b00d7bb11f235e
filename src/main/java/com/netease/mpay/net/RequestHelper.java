/*
 * Turns a method code and name-value pairs into a request and sends it through a Requester chosen
 * by platform version. For POST the pairs become a UTF-8 form body; for GET they are appended to
 * the URL as a query string. The URL, headers, body and timeouts then go to ApacheRequester on
 * Gingerbread and older, or to UrlConnectionRequester on later versions.
 */
package com.netease.mpay.net;

import android.os.Build;

import org.apache.http.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RequestHelper
{
    // method: 0 = GET, 1 = POST
    public static Response execute(int method, String url, HashMap<String, String> headers, ArrayList<NameValuePair> data, int connectionTimeout, int socketTimeout) throws RequestException
    {
        byte[] body = null;
        // A POST with null or empty data sends no body.
        if (method == 1)
        {
            if (data != null && data.size() != 0)
            {
                try
                {
                    body = encodeBody(data, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    throw new RequestException(1, e.getMessage());
                }
            }
        }
        else if (method == 0)
        {
            if (data != null && data.size() != 0)
            {
                // A GET URL that already carries a query string cannot also take data; this fails
                // with code 4 instead of joining the two.
                if (url.contains("?"))
                    throw new RequestException(4, "data and query string are exclusive in GET method");
                String query = buildQueryString(data);
                // For example, a path p with [("a","1")] becomes "p?a=1".
                url = url + "?" + query;
            }
        }
        else
        {
            // Other method codes fail here with code 5, before any Requester is created.
            throw new RequestException(5, method + " is not a valid request method");
        }

        return send(method, url, headers, body, connectionTimeout, socketTimeout);
    }

    private static Response send(int method, String url, HashMap<String, String> headers, byte[] data, int connectionTimeout, int socketTimeout) throws RequestException
    {
        return createRequester().execute(method, url, headers, data, connectionTimeout, socketTimeout);
    }

    private static Requester createRequester()
    {
        // A new Requester per call: API level 9 and below use the Apache client, anything newer
        // uses HttpURLConnection.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD)
            return new ApacheRequester();
        else
            return new UrlConnectionRequester();
    }

    /**
     * Builds an "&"-joined form string, with names and values encoded as UTF-8. For example,
     * [("a","1"),("b","x y")] gives "a=1&b=x+y", because URLEncoder writes a space as "+". A null
     * value is sent empty, as "a=".
     */
    public static String buildQueryString(List<? extends NameValuePair> data)
    {
        StringBuilder buffer = new StringBuilder();

        for (int idx = 0; idx < data.size(); idx++)
        {
            NameValuePair nvp = data.get(idx);
            if (idx != 0)
                buffer.append("&");
            try
            {
                buffer.append(URLEncoder.encode(nvp.getName(), "UTF-8")).append("=")
                        .append(nvp.getValue() == null ? "" : URLEncoder.encode(nvp.getValue(), "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                // Returning null drops the whole string, not just the failing pair.
                return null;
            }
        }

        return buffer.toString();
    }

    private static byte[] encodeBody(ArrayList<NameValuePair> data, String charset) throws UnsupportedEncodingException
    {
        // The form string is encoded with the given charset, which is UTF-8 when called from
        // execute.
        String body = buildQueryString(data);
        return body.getBytes(charset);
    }

}
