/*
 * Performs one HTTP request with a fresh DefaultHttpClient built from the given connection and
 * socket timeouts. Method 1 sends a POST with the bytes as body, 0 sends a GET, and any other
 * value fails with code 5. The whole response body is read into memory and returned with the
 * status code and headers in a Response. Failures come out as RequestException, its code chosen by
 * the caught exception type.
 */
package com.netease.mpay.net;

import com.netease.mpay.widget.CryptoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class ApacheRequester implements Requester
{
    @Override
    public Response execute(int method, String url, HashMap<String, String> headers, byte[] data, int connectionTimeout, int socketTimeout) throws RequestException
    {
        // A new client per call, so nothing is pooled between requests.
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
        HttpConnectionParams.setSoTimeout(params, socketTimeout);
        HttpClient client = new DefaultHttpClient(params);

        HttpUriRequest request;
        try
        {
            if (method == 1)
            {
                HttpPost post = new HttpPost(url);
                // A null or empty array leaves the POST without an entity.
                if (data != null && data.length != 0)
                    post.setEntity(new ByteArrayEntity(data));
                request = post;
            }
            else if (method == 0)
            {
                request = new HttpGet(url);
            }
            else
            {
                throw new RequestException(5, method + " is not a valid request method");
            }
        }
        catch (IllegalArgumentException e)
        {
            // The request constructors reject a malformed URL with IllegalArgumentException,
            // reported as code 7.
            throw new RequestException(7, "Illegal character in url address: " + url);
        }

        // setHeader keeps one value per name, so a repeated name replaces the earlier one.
        if (headers != null && headers.size() > 0)
        {
            for (Map.Entry<String, String> entry: headers.entrySet())
            {
                request.setHeader(entry.getKey(), entry.getValue());
            }
        }

        try
        {
            HttpResponse response = client.execute(request);

            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // The body is read fully into memory before the Response is built; a response with no
            // entity has no body.
            InputStream content = entity == null ? null : entity.getContent();

            byte[] body = null;
            if (content != null)
                body = CryptoUtil.readBytes(content);

            Response responseInfo = new Response();
            responseInfo.statusCode = statusCode;
            responseInfo.body = body;
            responseInfo.headers = new HashMap<String, String>();
            responseInfo.rawHeaders = response.getAllHeaders();
            // headers keeps the last value when a name repeats, while rawHeaders keeps every
            // header.
            for (Header header: response.getAllHeaders())
            {
                responseInfo.headers.put(header.getName(), header.getValue());
            }

            return responseInfo;
        }
        catch (ClientProtocolException e)
        {
            throw new RequestException(4, e.getMessage());
        }
        catch (SSLPeerUnverifiedException e)
        {
            // A certificate failure becomes code 6 when ClockChecker finds the device clock within
            // six hours of the server's or cannot check, and 8 otherwise; the check makes its own
            // network call, so this branch blocks longer.
            int code= 8;
            if (ClockChecker.isClockSynced())
                code = 6;
            else
                code = 8;
            throw new RequestException(code, e.getMessage());
        }
        catch (IOException e)
        {
            // Any other I/O failure, including timeouts, is code 3.
            throw new RequestException(3, e.getMessage());
        }

    }
}
