package nl.jalvimex;

import android.support.v4.app.DialogFragment;

public class EditContactDialog extends DialogFragment {

	/**
	 * Lets the activity show a contact's new name.
	 */
	public interface OnFragmentInteractionListener {
		void onEditContact(String name);
	}
}
