package nl.jalvimex;

/**
 * callback for the result of a login attempt
 */
public interface LoginListener {

	/**
	 * success is true when the login attempt succeeded.
	 */
	void onLoginComplete(boolean success);
}
