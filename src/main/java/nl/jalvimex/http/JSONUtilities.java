/*
 * Serializes a string map as a JSON object and URL-encodes it into one form parameter named r.
 */
package nl.jalvimex.http;

import android.net.Uri;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

public class JSONUtilities
{
	public static String mapToString(Map<String, String> map)
	{
		StringBuilder res = new StringBuilder();

		Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
		res.append("r={");

		while (iterator.hasNext())
		{
			Map.Entry<String, String> param = iterator.next();
			res.append(JSONObject.quote(param.getKey())).append(':').append(JSONObject.quote(param.getValue()));

			if (iterator.hasNext())
			{
				res.append(',');
			}
		}
		res.append('}');
		// The server URL-decodes r, so quotes, '&' and '+' in a value arrive as written
		return "r=" + Uri.encode(res.substring(2));
	}
}
