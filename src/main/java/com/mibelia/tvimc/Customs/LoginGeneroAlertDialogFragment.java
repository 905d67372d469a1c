/*
 * Shows the two gender strings as a single-choice list, titled by the argument newInstance stores.
 * It preselects the entry that matches the host field's current text and, on a pick, writes that
 * string back into the field and closes.
 */
package com.mibelia.tvimc.Customs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.mibelia.tvimc.R;

/**
 * Gender choice of the sign-up form. The chosen text goes into the host's R.id.eGenero; Registro
 * sends gender 0 only for the exact text "Chico".
 */
public class LoginGeneroAlertDialogFragment extends DialogFragment {

	public static LoginGeneroAlertDialogFragment newInstance(String title) {
		LoginGeneroAlertDialogFragment frag = new LoginGeneroAlertDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String[] generos = new String[] {
				getResources().getString(R.string.genero_chico),
				getResources().getString(R.string.genero_chica) };
		final EditText genero = (EditText) getActivity().findViewById(R.id.eGenero);
		// -1 leaves no row checked when the field is empty or holds some other text.
		int marcado = -1;
		if (genero != null) {
			for (int i = 0; i < generos.length; i++)
				if (generos[i].equals(genero.getText().toString())) marcado = i;
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setSingleChoiceItems(generos, marcado, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no such field in the host layout, the choice is simply dropped, and
						// the dialog still closes.
						if (genero != null) genero.setText(generos[which]);
						dialog.dismiss();
					}
				}).create();
	}
}
