/*
 * Holds a request outcome as status code, error text and body; only status 200 counts as success.
 */
package nl.jalvimex.http;

public class HTTPResult
{
	private int code;
	private String err;
	private String result;

	public HTTPResult(int code, String msg, String result)
	{
		this.code = code;
		this.err = msg;
		this.result = result;
	}

	public boolean isSuccess()
	{
		return code == 200;
	}
	
	public String getResponse()
	{
		return result;
	}
		
	public String getError()
	{
		return err;
	}
	
	public String toString()
	{
		return err;
	}
}
