/*
 * Sends the current user's id, a challenge id and a params string to the server in a background
 * thread, then reports the outcome to a parent on the main thread through changeStatus. A progress
 * dialog that can't be dismissed by the user stays up while the request runs. doInBackground fills
 * json, datos, finalizado, siguienteReto and msg_final, and onPostExecute reads them, relying on
 * AsyncTask to run the two in that order. On success, the "estadoReto" counter in the
 * "preferences" SharedPreferences is incremented before the parent is called back.
 */
package com.mibelia.tvimc.Retos;

import android.net.Uri;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.TextView;

import com.mibelia.tvimc.Interfaces.ChangeStatusInterface;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class ChangeStatusTask <E extends ChangeStatusInterface> extends AsyncTask<Void, Void, Void> {
	
	private JSONObject json;
	private Context context;
	private ProgressDialog pd;
	private E parent;
	private String id, params, res1;
	/**
	 * Taken from the reply's "finalizado"; stays 0 when the request fails, so the parent is then
	 * told the challenge is not finished.
	 */
	private int finalizado;
	/**
	 * True only when a reply was parsed, its status was "OK" and "finalizado" could be read.
	 */
	private boolean datos;
	/**
	 * Both default to empty strings so the callback never receives null when the reply omits these
	 * keys or sets them to null.
	 */
	private String siguienteReto = "";
	private String  msg_final = "";
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	
	public ChangeStatusTask(E parent, Context context, String id, int num_acciones, String reto_hijo, String params){
		this.parent = parent;		
		this.context = context;
		this.id = id;
		this.params = params;
		settings = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		editor = settings.edit();
	}
	
	@Override
	protected void onPreExecute(){
		pd = new ProgressDialog(context);
		pd.setCancelable(false);
		// Any exception from showing or filling the dialog is swallowed, so the request still runs
		// even without a visible dialog.
		try{
			pd.show();
			// The custom layout replaces the dialog's content only after show(), and the text view
			// below is looked up inside it.
			pd.setContentView(R.layout.custom_progressdialog);	
			TextView tv1 = (TextView)pd.findViewById(R.id.txt_progres);
			tv1.setText(context.getResources().getString(R.string.confirmando_reto));			
		} catch (Exception e){
			
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		enviarDatosServidor();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if ((pd != null) && pd.isShowing()){
			try{
				pd.dismiss();
			} catch (final Exception e){
				
			} 
		}
		if (datos){
			// A missing counter is read as 0, so the first success stores 1; a stored 2 becomes 3.
			int estado = settings.getInt("estadoReto", 0) + 1;
			editor.putInt("estadoReto", estado);
			editor.commit();
		}
		// Only the value 1 marks the challenge finished; any other value, including the default 0
		// after a failure, passes false.
		if (finalizado == 1){
			parent.changeStatus(json, datos, true, siguienteReto, msg_final);
		} else {
			parent.changeStatus(json, datos, false, siguienteReto, msg_final);
		}
	}

	private void enviarDatosServidor(){
		try {
			// The same stored user id, or the fallback "unknown user", is URI-encoded into the
			// path and also sent unencoded as the user_id form field.
			HttpPost post = new HttpPost(Utils.url+"masterchef_portugal/api/v/14/reto/Play/"+ Uri.encode(context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("userID", "unknown user")));
			ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			parame.add(new BasicNameValuePair("user_id", context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("userID", "unknown user")));
			parame.add(new BasicNameValuePair("reto_id", id));
			parame.add(new BasicNameValuePair("params", params));
			HttpParams httpParameters = new BasicHttpParams();
			// Connect and read timeouts are both 20 seconds, handed to the shared client factory
			// with the request.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20 * 1000);
			HttpConnectionParams.setSoTimeout(httpParameters, 20 * 1000);
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, "UTF-8");
			post.setEntity(ent);
			HttpResponse res = HttpClientFactory.sharedInstance(context, httpParameters).execute(post);
			// The body is read as UTF-8 and parsed as JSON; a non-JSON body throws and ends in the
			// generic catch.
			json = new JSONObject(Utils.leerResponse(res.getEntity(), res.getEntity().getContent(), "UTF-8"));
			// A missing "status" or, on OK, a missing "finalizado" throws, so datos ends false
			// even though json may already hold the reply.
			if (json.getString("status").equals("OK")){
				finalizado = json.getInt("finalizado");
				if (!json.isNull("siguiente_reto"))
					siguienteReto = json.getString("siguiente_reto");
				if (!json.isNull("resultadosFinal2"))
					msg_final = json.getString("resultadosFinal2");
				
				datos = true; 
			} else {
				datos = false;
			}
		} catch (ConnectTimeoutException etc){
			etc.printStackTrace();
			datos = false;
		} catch (SocketTimeoutException ste){
			datos = false;
		} catch (Exception e) {
			e.printStackTrace();
			datos = false;
		}
	}
}
