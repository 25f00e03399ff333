package nl.jalvimex.http;

import java.util.Iterator;
import java.util.Map;

public class JSONUtilities
{
	public static String mapToString(Map<String, String> map)
	{
		StringBuilder res = new StringBuilder();

		Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
		// An empty map gives r={}; otherwise entries are "key":"value" joined by commas.
		res.append("r={");

		while (iterator.hasNext())
		{
			Map.Entry<String, String> param = iterator.next();
			res.append('"').append(param.getKey()).append("\":\"").append(param.getValue()).append('"');

			if (iterator.hasNext())
			{
				res.append(',');
			}
		}
		res.append('}');
		return res.toString();
	}
}
