package nl.jalvimex;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Time dialog that starts on the "hour" and "minute" arguments and reports to the call back.
 */
public class TimePickerFragment extends DialogFragment {

	private TimePickerDialog.OnTimeSetListener onTimeSet;

	public void setCallBack(TimePickerDialog.OnTimeSetListener ontime) {
		onTimeSet = ontime;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		return new TimePickerDialog(getActivity(), onTimeSet, args.getInt("hour"), args.getInt("minute"), true);
	}
}
