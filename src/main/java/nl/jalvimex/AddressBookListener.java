package nl.jalvimex;

//Address book completed listener
public interface AddressBookListener {
	/**
	 * Called when the address book work ends; succeeded is false if it failed.
	 */
	public void onAddressBookComplete(boolean succeeded);
}
