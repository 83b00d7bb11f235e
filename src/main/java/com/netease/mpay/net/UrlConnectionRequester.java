/*
 * Performs one HTTP request over HttpURLConnection with the given timeouts and caching off,
 * writing the byte array as the request body when one is given. The status code is read first; the
 * body then comes from the input stream, or from the error stream for error statuses, and one
 * value per header name is copied into a Response. Each exchange is logged through DebugLog, and
 * exceptions become RequestException codes, with SSL errors split by a clock check.
 */
package com.netease.mpay.net;

import com.netease.mpay.DebugLog;
import com.netease.mpay.widget.CryptoUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

public class UrlConnectionRequester implements Requester
{
	/**
	 * Each connection asks for UTF-8 and skips caches; input is enabled here, output only later
	 * when there is a body.
	 */
	private HttpURLConnection openConnection(String urlStr, int connectionTimeout, int socketTimeout) throws IOException
	{
		URL url = new URL(urlStr);
		HttpURLConnection connection = (HttpURLConnection) url
				.openConnection();
		connection.setRequestProperty("Accept-Charset", "UTF-8");

		connection.setConnectTimeout(connectionTimeout);
		connection.setReadTimeout(socketTimeout);
		connection.setUseCaches(false);
		connection.setDoInput(true);
		return connection;
	}

    /**
     * Same mapping as the certificate branch of ApacheRequester: code 6 when the clock check
     * passes or cannot run, 8 when the device clock is six or more hours off.
     */
    protected RequestException toRequestException(Exception e)
	{
        int code= 8;
        if (ClockChecker.isClockSynced())
            code = 6;
        else
            code = 8;
        return new RequestException(code, e.getMessage());
	}

	@Override
	public Response execute(int method, String url,
			HashMap<String, String> headers, byte[] data, int connectionTimeout,
			int socketTimeout) throws RequestException
	{
		try
		{
			HttpURLConnection con = openConnection(url, connectionTimeout, socketTimeout);
			// Any other method code keeps HttpURLConnection's default method, GET.
			if (method == 0)
				con.setRequestMethod("GET");
			else if (1 == method)
				con.setRequestMethod("POST");

            // set custom header to request
            if (headers != null && headers.size() > 0)
            {
                // Custom headers are added after the fixed Accept-Charset property.
                for (String key : headers.keySet())
                {
                    con.addRequestProperty(key, headers.get(key));
                }
            }
			String params = null;
			// A non-null array, even an empty one, turns on output and is written before the
			// response code is requested.
			if (data != null)
			{
				params = new String(data);
				con.setDoOutput(true);
				DataOutputStream stream = new DataOutputStream(
						con.getOutputStream());
				stream.write(data);
				stream.close();
			}

			Response response = new Response();

			response.statusCode = con.getResponseCode();
			// -1 means the reply could not be read as HTTP; it is turned into an IOException, so
			// it ends as code 3.
			if (response.statusCode == -1)
			{
				throw new IOException(
						"Could not retrieve response code from HttpUrlConnection.");
			}

			InputStream inputStream = null;
			try
			{
				// getInputStream throws for error statuses, so the error body is read instead;
				// getErrorStream may return null, leaving body null.
				inputStream = con.getInputStream();
			}
			catch (IOException e)
			{
				inputStream = con.getErrorStream();
			}

			if (inputStream != null)
			{
				response.body = CryptoUtil.readBytes(inputStream);
			}

			response.headers = new HashMap<String, String>();
			for (Map.Entry<String, List<String>> entry: con.getHeaderFields().entrySet())
			{
				// Stores one value per name, the one getHeaderField picks from that name's list.
				response.headers.put(entry.getKey(), con.getHeaderField(entry.getKey()));
			}

			// Logs the URL with the request body appended as if it were a query string, then the
			// status and the response body.
			StringBuilder sb = new StringBuilder();
			sb.append("\n");
			sb.append(url);
			if (params != null)
			{
				if (url.contains("?"))
					sb.append(params == null ? "" : ("&" + new String(params)));
				else
					sb.append(params == null ? "" : ("?" + new String(params)));
			}
			sb.append("\n").append(response.statusCode).append(" : ")
					.append(new String(response.body)).append("\n");
			DebugLog.debug(sb.toString());

			return response;
		}
        catch (SSLException e)
        {
            // SSL failures go through the clock check; the specific IOException subclasses are
            // caught before the general IOException so each keeps its own code.
            throw toRequestException(e);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RequestException(1, e.getMessage());
        }
        catch (ProtocolException e)
        {
            throw new RequestException(4, e.getMessage());
        }
        catch (IllegalAccessError e)
        {
            throw new RequestException(3, e.getMessage());
        }
        catch (NullPointerException e)
        {
            throw new RequestException(9, e.getMessage());
        }
        catch (IOException e)
        {
            // Any remaining I/O failure, such as a timeout or a refused connection, is code 3.
            throw new RequestException(3, e.getMessage());
        }
        catch (IllegalStateException e)
        {
            throw new RequestException(2, e.getMessage());
        }
	}
}
