/*
 * Sends a form-encoded POST and wraps the status and body, or an error text, in an HTTPResult.
 * doAsyncPostRequest runs doPostRequest on an AsyncTask and blocks the caller for at most three
 * seconds, so every failure there comes back as a code-0 result rather than an exception.
 * doPostRequest itself reports a malformed URL as a code-0 result but lets I/O errors propagate as
 * IOException.
 */
package nl.jalvimex.http;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class HTTPUtilities
{
	public static HTTPResult doAsyncPostRequest(final String urlStr, final String parameters)
	{
		// Start task
		AsyncTask<HTTPRequest, Void, HTTPResult> tsk = new AsyncTask<HTTPRequest, Void, HTTPResult>()
		{
			@Override
			protected HTTPResult doInBackground(HTTPRequest... params)
			{
				try
				{
					return HTTPUtilities.doPostRequest(params[0]);
				}
				catch (IOException e)
				{
					return new HTTPResult(0, "Error: " + e.getMessage(), "");
				}
			}

		}.execute(new HTTPRequest(urlStr, parameters));

		// Wait for completion
		HTTPResult result;
		try
		{
			// The wait is shorter than the 10-second connect and read timeouts, and on timeout get
			// does not cancel the task, which keeps running.
			result = tsk.get(3, TimeUnit.SECONDS);
		}
		catch (InterruptedException e1)
		{
			result = new HTTPResult(0, "Error: InterruptedException", "");
		}
		catch (ExecutionException e1)
		{
			result = new HTTPResult(0, "Error: ExcecutionException", "");
		}
		catch (TimeoutException e1)
		{
			result = new HTTPResult(0, "Error: Timeout", "");
		}
		
		return result;
	}

	public static HTTPResult doPostRequest(HTTPRequest request) throws IOException
	{
		StringBuffer response = new StringBuffer();

		URL url;
		try
		{
			url = new URL(request.getUrl());
		}
		catch (MalformedURLException e)
		{
			// Reported as a result rather than thrown, so callers need no extra catch for this
			// case.
			return new HTTPResult(0, "Invalid url: " + request.getUrl(), "");
		}

		byte[] bytes = request.getParams().getBytes();
		HttpURLConnection conn = null;

		try
		{			
			// Prepare connection
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			// A stalled server fails the request instead of holding the serial AsyncTask queue
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Streams the body without buffering, so exactly bytes.length bytes must then be
			// written, which the single write below does.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",  "application/x-www-form-urlencoded; charset=UTF-8");
			
			// Write POST data
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			
			int status = conn.getResponseCode();
			if (status != 200)
			{
				Log.i("HTTPUtilities", "NON 200: " + status);
				Log.i("HTTPUtilities", "URL: " + request.getUrl() + ", POST: " + request.getParams());
			}

			// Read response
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String inputLine;
			// readLine strips line terminators, so a body "a\nb" is returned as "ab".
			while ((inputLine = in.readLine()) != null)
			{
				response.append(inputLine);
			}
			in.close();

			// Return result
			return new HTTPResult(status, "", response.toString());
		}
		finally
		{
			// Runs on every exit, including a thrown IOException, so the connection is always
			// released.
			if (conn != null) conn.disconnect();
		}
	}
}
