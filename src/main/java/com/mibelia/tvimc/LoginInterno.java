/*
 * Login screen with four ways out. The FacebookAPI login-with-register flow closes this screen
 * when its callback fires. Two buttons open Registro or IniciarSesion with a "salir" extra set to
 * true. A close icon finishes the screen, and a terms link opens in whichever app handles the URL.
 * On destroy it clears the drawables under the root view and requests garbage collection.
 */
package com.mibelia.tvimc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibelia.tvimc.Customs.ActivityChat;
import com.mibelia.tvimc.Utilities.FacebookAPI;
import com.mibelia.tvimc.Utilities.Utils;

public class LoginInterno extends ActivityChat
{

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Runs after super.onDestroy(); it drops drawable references under RootView so their
		// bitmaps can be reclaimed, then hints a collection.
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		System.gc();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_interno);

		final SharedPreferences settings = getSharedPreferences("preferences", Activity.MODE_PRIVATE);
		settings.edit();

		LinearLayout bt1 = (LinearLayout) findViewById(R.id.iv_facebook);
		bt1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FacebookAPI.sharedSession(LoginInterno.this).loginWithRegister(LoginInterno.this, new FacebookAPI.FacebookAPIInterface()
				{
					@Override
					public void onComplete(String error, Object result)
					{
						// Finishes on every completion, whether or not error is set, so a failed
						// login also closes this screen.
						LoginInterno.this.finish();
					}
				});
			}
		});

		LinearLayout bt2 = (LinearLayout) findViewById(R.id.registrarse);
		bt2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This screen is not finished, so it stays on the back stack under the
				// registration screen.
				startActivity(new Intent(LoginInterno.this, Registro.class).putExtra("salir", true));
			}
		});

		LinearLayout bt3 = (LinearLayout) findViewById(R.id.iniciarSesion);
		bt3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(LoginInterno.this, IniciarSesion.class).putExtra("salir", true));
			}
		});

		ImageView bt4 = (ImageView) findViewById(R.id.salir);
		bt4.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		TextView condiciones = (TextView) findViewById(R.id.condiciones);
		condiciones.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// ACTION_VIEW with the terms URL lets whichever installed app handles that URL
				// show it.
				intent.setData(Uri.parse(Utils.urlCondiciones));
				startActivity(intent);
			}
		});
	}
}
