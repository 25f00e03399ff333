/*
 * Holds a request URL and its parameter string, both fixed when the object is built.
 */
package nl.jalvimex.http;

public class HTTPRequest
{
	private String url;
	private String params;

	public HTTPRequest(String url, String params)
	{
		this.url = url;
		this.params = params;
	}

	public String getUrl()
	{
		return url;
	}

	public String getParams()
	{
		return params;
	}
}
