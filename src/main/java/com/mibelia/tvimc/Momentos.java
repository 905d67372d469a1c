/*
 * Reuses ProgramasCompletos for moments: the list URL is the momentos path plus the URI-encoded
 * stored userID, and detail screens get the moment title.
 */
package com.mibelia.tvimc;

import android.net.Uri;
import android.app.Activity;
import android.content.SharedPreferences;

import com.mibelia.tvimc.Utilities.Utils;

public class Momentos extends ProgramasCompletos
{
	@Override
	protected String getUrlDef()
	{
		final SharedPreferences settings = getActivity().getSharedPreferences("preferences", Activity.MODE_PRIVATE);

		return Utils.url+"masterchef_portugal/vendor/List/momentos/"+Uri.encode(settings.getString("userID", "Unknown user"));
	}

	@Override
	protected int getDetailTitle()
	{
		return R.string.detalle_momento;
	}
}
