/*
 * Sends a user's problem report. The screen shows the device model, product name, network operator
 * and app version code, and the send button posts that text with the typed description and the
 * stored userID. postError copies both texts on the UI thread, shows a non-cancellable progress
 * dialog and posts in the background. It then shows either a success dialog with exit or an error
 * dialog, depending on datos, which becomes true only when the first response line is exactly OK.
 */
package com.mibelia.tvimc;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Customs.CustomDialog;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class ReporteError extends ActivityChatABS {
	private EditText desc_error;
	private TextView info_mobile;
	private Button enviar;
	private ProgressDialog pd;
	/**
	 * Set to true only by enviarDatosServidor on an OK reply; read by onPostExecute.
	 */
	private boolean datos;
	/**
	 * Copies of the two texts taken in onPreExecute, so the background thread never touches the
	 * views.
	 */
	private String descripcion;
	private String info;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// The action bar's up button simply closes the screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.reporte_error);
		// Stores this activity as the current context in the shared UtilsSocket field.
		UtilsSocket.contextActual = ReporteError.this;

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setTitle(
				getResources().getString(R.string.reporte_error));
		getSupportActionBar().setLogo(R.drawable.transparencia);

		desc_error = (EditText) findViewById(R.id.desc_error);
		info_mobile = (TextView) findViewById(R.id.info_mobile);
		enviar = (Button) findViewById(R.id.sendError);

		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		String operador = tm.getNetworkOperatorName();

		PackageInfo pinfo = null;
		try {
			pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		// Obtener info del móvil
		info_mobile.setText(getResources().getString(R.string.modelo)
				+ ": "

				+ android.os.Build.MODEL
				+ "\n"

				+ getResources().getString(R.string.version)
				+ ": "

				+ android.os.Build.PRODUCT
				+ "\n"

				+ getResources().getString(R.string.operador)
				+ ": "

				+ operador

				+ "\n" + "Versión de la app: " + pinfo.versionCode);

		// Envíar error
		enviar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Both texts must be non-empty; info_mobile is always filled in onCreate, so in
				// practice the description decides.
				if (!desc_error.getText().toString().equals("")
						&& !info_mobile.getText().toString().equals(""))
					new postError().execute();
				else {
					if (!isFinishing())
						Toast.makeText(
								ReporteError.this,
								getResources().getString(
										R.string.poner_algo),
								Toast.LENGTH_LONG).show();
				}

			}
		});
	}

	private class postError extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			descripcion = desc_error.getText().toString();
			info = info_mobile.getText().toString();
			iniciarEnviarError();

		}

		@Override
		protected Void doInBackground(Void... params) {
			enviarDatosServidor();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();

			if (datos) {
				if (!isFinishing())
					(new CustomDialog(ReporteError.this)).textDialogWithExit(
							getResources().getString(R.string.enviado_error))
							.show();
			} else {
				if (!isFinishing())
					(new CustomDialog(ReporteError.this)).textDialog(
							getResources().getString(R.string.producido_error))
							.show();
			}

		}
	}

	private void iniciarEnviarError() {

		// setContentView is called after show(), so the custom layout replaces the shown content
		// and its txt_progres text has to be set by hand.
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage(getResources().getString(R.string.enviando_reporte));
		if (!isFinishing()) {
			pd.show();

			pd.setContentView(R.layout.custom_progressdialog);
			TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
			tv1.setText(getResources().getString(R.string.enviando_reporte));
		}
	}

	private void enviarDatosServidor() {
		try {
			HttpPost post = new HttpPost(Utils.url + "masterchef_portugal/api/v/14/user/options/Error-Report");

			ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			SharedPreferences settings = getSharedPreferences("preferences",
					MODE_PRIVATE);
			// Falls back to unknown user when no registration has stored a userID.
			parame.add(new BasicNameValuePair("user_id", settings.getString(
					"userID", "unknown user")));
			parame.add(new BasicNameValuePair("info_mobile", info));
			parame.add(new BasicNameValuePair("desc_error", descripcion));

			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame,
					"UTF-8");
			post.setEntity(ent);
			HttpResponse res = HttpClientFactory.sharedInstance(
					getApplicationContext()).execute(post);

			BufferedReader buf = new BufferedReader(new InputStreamReader(res
					.getEntity().getContent()));
			String error;
			try {
				// Only the first response line is compared; any other text, or a null line that
				// throws and is caught, leaves datos unchanged.
				error = buf.readLine();
			} finally {
				buf.close();
			}
			if (error.equals("OK")) {
				datos = true;

			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
