/*
 * Runs the sign-in carousel: a ViewPager of pages with a circle indicator that hides on the last
 * page. The guest path starts in iniciarSesion, which shows a progress dialog and runs this
 * activity as a Runnable on a new thread. run stores the guest profile through registrar and then
 * messages handler, which on the main thread shows a toast, closes this activity and opens
 * Principal. enviarDatosInv sends the device id to an analytics endpoint.
 */
package com.mibelia.tvimc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Interfaces.RefreshUI;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.VVS.Fragments.VVProgressFragmentDialog;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class Login extends FragmentActivity implements RefreshUI, Runnable {

	LoginFragmentAdapter mAdapter;
	ViewPager mPager;
	CirclePageIndicator mIndicator;

	/**
	 * This is the page count given to the adapter. The indicator hides when page numPag - 1, here
	 * index 3, is selected.
	 */
	private int numPag = 4;

	private SharedPreferences.Editor editor;

	private String deviceId;

	private VVProgressFragmentDialog pd;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAdapter = null;
		mPager = null;
		// Releases drawables held by the views under RootView while the activity is torn down.
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		editor = getSharedPreferences("preferences", MODE_PRIVATE).edit();
		// ANDROID_ID, read later as the id parameter in enviarDatosInv.
		deviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);

		mAdapter = new LoginFragmentAdapter(getSupportFragmentManager(), numPag);

		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);

		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);

		final float density = getResources().getDisplayMetrics().density;
		mIndicator.setPageColor(getResources().getColor(R.color.White));
		mIndicator.setRadius(8 * density);
		mIndicator.setFillColor(getResources().getColor(R.color.barra));
		mIndicator.setStrokeWidth(0 * density);

		mIndicator.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				if (position == numPag - 1) {
					mIndicator.setVisibility(View.INVISIBLE);
				} else {
					mIndicator.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// nothing			
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// nothing
			}
		});

	}

	@Override
	public void refreshGridView(TextView nombre) {

	}

	// iniciando los hilos para iniciar sesion

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// The handler is created along with the activity on the main thread, so this runs
			// there even though run posts from a worker thread. The toast is skipped if the
			// activity is already finishing, but navigation still happens.
			if (!isFinishing()) {
				Toast.makeText(getApplicationContext(),
						R.string.sesionIniciada, Toast.LENGTH_SHORT)
						.show();
			}

			finish();
			// With CLEAR_TOP, an existing Principal in the task is brought forward and everything
			// above it is closed.
			startActivity(new Intent(Login.this, Principal.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			if (pd != null) {
				pd.dismiss();
			}

		}
	};

	@Override
	public void run() {

		try {
			registrar();

		} catch (Exception e) {

		}

		// The message is sent whether or not registrar threw an Exception, so the dialog and
		// navigation still follow.
		handler.sendEmptyMessage(0);

	}

	public void iniciarSesion() {
		pd = new VVProgressFragmentDialog();
		pd.setText(R.string.cargando);

		// The dialog is shown only while the activity is alive, but the worker thread starts
		// either way.
		if (!isFinishing()) {
			pd.show(getSupportFragmentManager(), "progressDialog");
		}

		Thread hilo = new Thread(this);
		hilo.start();



	}

	public void registrar() {

		// Guest profile: userID -1 and soyInvitado true mark the session as a guest. commit writes
		// synchronously, and run calls this off the main thread.
		editor.putString("userID", "-1");
		editor.putString("urlimg", "/userprofiles/50587170702bb.jpg"); //por defecto solo se llama asi cuando se inicia sesion como invitao
		editor.putString("userName", "Invitado");
		editor.putBoolean("soyInvitado", true);
		editor.putBoolean("login", true);
		editor.commit();

	}

	public void enviarDatosInv() {
		try {

			HttpGet get = new HttpGet(Utils.url+
					"masterchef_portugal/api/anonimos/analitics.php?func=register&id="
					+ deviceId);

			HttpResponse response = HttpClientFactory.sharedInstance(getApplicationContext()).execute(get);
			// The stream is closed without being read, and any failure is only printed.
			InputStreamReader isr = new InputStreamReader(response
					.getEntity().getContent());
			isr.close();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void result(boolean success) {
	}

}
