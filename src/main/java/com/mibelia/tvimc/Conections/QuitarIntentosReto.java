package com.mibelia.tvimc.Conections;

import android.net.Uri;
import android.content.Context;
import android.os.AsyncTask;

import com.mibelia.tvimc.Interfaces.QuitarIntentosRetoInterface;
import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Spends an attempt of a prueba on the server before it is played, repeated or given up.
 * comodin 1 spends the wildcard earned by sharing, gastar 1 buys the attempt with points, and
 * (0,0) spends a normal attempt. The answer reaches callback on the UI thread as (ok, status,
 * why); status is "OK", "ERROR", "ERROR_BUG" or "FINAL_ACABADA".
 */
public class QuitarIntentosReto extends AsyncTask<Void, Void, Void> {

	private Context context;
	private int prueba_id, reto_id, comodin, gastar;
	private QuitarIntentosRetoInterface callback;
	private boolean datos;
	private String status = "ERROR";
	private String why;

	public QuitarIntentosReto(Context context, int prueba_id, int reto_id, int comodin, int gastar,
			Prueba prueba, QuitarIntentosRetoInterface callback) {
		this.context = context;
		this.prueba_id = prueba_id;
		this.reto_id = reto_id;
		this.comodin = comodin;
		this.gastar = gastar;
		this.callback = callback;
		why = context.getResources().getString(R.string.producido_error);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			String userId = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("userID", "unknown user");
			HttpPost post = new HttpPost(Utils.url + "masterchef_portugal/api/v/14/reto/Intent/" + Uri.encode(userId));
			ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			parame.add(new BasicNameValuePair("user_id", userId));
			parame.add(new BasicNameValuePair("reto_id", "" + reto_id));
			parame.add(new BasicNameValuePair("prueba_id", "" + prueba_id));
			parame.add(new BasicNameValuePair("comodin", "" + comodin));
			parame.add(new BasicNameValuePair("gastar", "" + gastar));
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20 * 1000);
			HttpConnectionParams.setSoTimeout(httpParameters, 20 * 1000);
			post.setEntity(new UrlEncodedFormEntity(parame, "UTF-8"));
			HttpResponse res = HttpClientFactory.sharedInstance(context, httpParameters).execute(post);
			JSONObject json = new JSONObject(Utils.leerResponse(res.getEntity(), res.getEntity().getContent(), "UTF-8"));
			status = json.getString("status");
			datos = status.equals("OK");
			if (!json.isNull("why"))
				why = json.getString("why");
		} catch (Exception e) {
			// Timeouts and unreadable answers count as a plain failure with the generic reason.
			e.printStackTrace();
			datos = false;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		callback.resQuitarIntentos(datos, status, why);
	}
}
