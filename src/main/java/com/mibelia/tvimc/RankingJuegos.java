/*
 * ListActivity that shows a ranking of games and opens the chosen one in WebViewNews. onCreate
 * sets up the action bar, builds an adapter over juegos and starts a rank task with mode "all".
 * The task clears the list and shows a progress dialog, then GETs the rankings URL for the stored
 * user id and mode. It parses the reply in leerDatos, which appends one JuegoPique per element.
 * onPostExecute attaches the adapter only when parsing reported success, then closes the dialog.
 */
package com.mibelia.tvimc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mibelia.tvimc.Adapters.ListRankingJuegosAdapter;
import com.mibelia.tvimc.Customs.ListActivityChatABS;
import com.mibelia.tvimc.Objects.JuegoPique;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class RankingJuegos extends ListActivityChatABS
{
	static final int AÑADIR_AMIGO = 0;
	static final int SOCIALMAP = 1;
	static final int BUSCAR = 2;
	/**
	 * Cleared on the UI thread in onPreExecute and filled from the background thread in leerDatos;
	 * it is handed to the list view only after filling ends.
	 */
	private ArrayList<JuegoPique> juegos;
	private ListRankingJuegosAdapter adapter;
	private SharedPreferences settings;
	private LinearLayout no_foto;

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking_juegos);
		UtilsSocket.contextActual = RankingJuegos.this;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.rankings));
		getSupportActionBar().setLogo(R.drawable.transparencia);
		settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		juegos = new ArrayList<JuegoPique>();
		// Created here but attached to the list view only in onPostExecute after a successful
		// load.
		adapter = new ListRankingJuegosAdapter(RankingJuegos.this, juegos);
		no_foto = (LinearLayout) findViewById(R.id.text);
		new rank("all").execute();
	}

	public class rank extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog pd;
		/**
		 * Defaults to false, so a failed request leaves the adapter unattached.
		 */
		private boolean datos;
		private String mode;

		public rank(String mode)
		{
			this.mode = mode;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (datos)
			{
				getListView().setAdapter(adapter);

				no_foto.setVisibility(View.GONE);
			}
			else
			{
				no_foto.setVisibility(View.GONE);
			}

			// The dialog is shown only when the activity is not finishing; it is dismissed
			// whenever it is showing.
			if (pd != null && pd.isShowing())
				pd.dismiss();
		}

		@Override
		protected void onPreExecute()
		{
			// Clearing first stops a second run from appending duplicate rows to the earlier ones.
			juegos.clear();
			pd = new ProgressDialog(RankingJuegos.this);
			pd.setMessage(getResources().getString(R.string.cargando_juegos));
			// Skipping show while finishing avoids attaching a dialog window to an activity that
			// is going away.
			if (!isFinishing())
			{
				pd.show();
				// Replacing the dialog's content after show drops the default message view, so the
				// text is set again on txt_progres.
				pd.setContentView(R.layout.custom_progressdialog);
				TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
				tv1.setText(getResources().getString(R.string.cargando_juegos));
			}

		}

		@Override
		protected Void doInBackground(Void... params)
		{
			obtenerDatosServidorRank();
			return null;
		}

		public void obtenerDatosServidorRank()
		{
			try
			{
				// Example: userID "42" and mode "all" end the path in "/social/Rankings/42/all";
				// with no stored id the segment is "0".
				HttpGet httpGet = new HttpGet(Utils.url + "masterchef_portugal/api/v/14/social/Rankings/" + getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("userID", "0") + "/" + mode);
				HttpClient httpClient = HttpClientFactory.sharedInstance(getApplicationContext());
				HttpResponse response = null;
				response = httpClient.execute(httpGet);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				try
				{
					// Only the first line is parsed, so the reply must hold its whole JSON on one
					// line.
					datos = leerDatos(reader.readLine());
				}
				finally
				{
					// Closing in finally releases the stream even if leerDatos throws.
					reader.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns false only for status "NO ONE" and true otherwise, including after a parse error;
	 * rows appended before an error stay in juegos.
	 */
	private boolean leerDatos(String methodResultado)
	{
		try
		{
			JSONObject objeto = new JSONObject(methodResultado);
			if (objeto.getString("status").equals("NO ONE"))
			{
				return false;
			}
			// Reading "result" as a string and parsing it again accepts either a real JSON array
			// or a string holding one.
			JSONArray result1 = new JSONArray(objeto.getString("result"));
			for (int i = 0; i < result1.length(); i++)
			{
				JSONObject result = new JSONObject(result1.getString(i));
				juegos.add(new JuegoPique("", result.getString("titulo"), result.getString("desc"), result.getString("url"), result.getString("img"), "", "", 0));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// The row is read back through the list view's adapter, and its getData value becomes the
		// "url" extra for WebViewNews.
		startActivity(new Intent(RankingJuegos.this, WebViewNews.class).putExtra("url", ((JuegoPique) getListView().getItemAtPosition(position)).getData()));
	}
}
