package com.mibelia.tvimc.Customs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.EditText;

import com.mibelia.tvimc.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Birth date picker of the sign-up form. The chosen date goes into the host's R.id.eData as
 * dd/MM/yyyy (1-based month), the format Registro splits on "/".
 */
public class LoginDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Por defecto, hace 18 años.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -18);
		return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		EditText fecha = (EditText) getActivity().findViewById(R.id.eData);
		if (fecha != null) {
			fecha.setText(String.format(Locale.US, "%02d/%02d/%04d", day, month + 1, year));
		}
	}
}
