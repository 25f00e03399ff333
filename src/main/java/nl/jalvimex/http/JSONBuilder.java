/*
 * Collects keys with strings, or with lists of strings or integers, into one JSONObject and
 * renders it as a URL-encoded "r=" form field. Every adder returns this builder, so calls can be
 * chained.
 */
package nl.jalvimex.http;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Builds the POST body "r=" + a JSON object, the form that JSONUtilities.mapToString gives.
 */
public class JSONBuilder
{
	private JSONObject json = new JSONObject();

	public JSONBuilder()
	{
	}

	public JSONBuilder(String key, String value)
	{
		addKeyValue(key, value);
	}

	public JSONBuilder addKeyValue(String key, String value)
	{
		return put(key, value);
	}

	public JSONBuilder addArray(String key, List<String> values)
	{
		return put(key, new JSONArray(values));
	}

	public JSONBuilder addIntArray(String key, List<Integer> values)
	{
		return put(key, new JSONArray(values));
	}

	private JSONBuilder put(String key, Object value)
	{
		try
		{
			json.put(key, value);
		}
		catch (JSONException e)
		{
			// The checked JSONException is turned into an unchecked one, so the chained adders
			// need no throws clause.
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	public String toString()
	{
		// Uri.encode escapes braces, quotes and colons, so {"a":"b"} is sent as
		// r=%7B%22a%22%3A%22b%22%7D.
		return "r=" + Uri.encode(json.toString());
	}
}
