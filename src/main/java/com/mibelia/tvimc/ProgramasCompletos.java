/*
 * Fragment that lists episode items fetched from the server and opens one in ProgramasDetalle when
 * tapped. onCreateView builds an adapter over the shared arrayList and starts a getCapitulos task.
 * That task shows a progress dialog, posts to the URL from getUrlDef, and parses the Gson reply in
 * leerDatos, which swaps the rows on the UI thread. onPostExecute then sets the empty or error
 * text, opens a banner screen if the reply carried one, and closes the dialog. onStart picks the
 * analytics event from the action bar title.
 */
package com.mibelia.tvimc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mibelia.tvimc.Objects.NotificacionEspecial;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.VVS.Analitycs.VVSAnalitycsTracker;
import com.mibelia.tvimc.VVS.Analitycs.VVSAnalitycsTracker.EVENT;
import com.mibelia.tvimc.VVS.Fragments.VVProgressFragmentDialog;
import com.mibelia.tvimc.VVS.Parcelables.CapitulosItem;
import com.mibelia.tvimc.VVS.VVAdapters.GenericImageTextListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HTTP;
import org.parceler.Parcels;

public class ProgramasCompletos extends Fragment implements AdapterView.OnItemSelectedListener
{
	/**
	 * Assigned in onCreateView and read by getUrlDef for "userID", so no task may build its URL
	 * before the view is created.
	 */
	private SharedPreferences settings;
	private ActionBarActivity activity;
	private ArrayList<String> categorias = new ArrayList<String>();
	private GenericImageTextListAdapter<CapitulosItem> listAdapter;
	private ListView listView;
	private TextView no_recetas;
	private VVProgressFragmentDialog progressFragmentDialog;
	/**
	 * Backing list of listAdapter; it is replaced only inside the runnable posted from leerDatos,
	 * and item clicks index it by position.
	 */
	ArrayList<CapitulosItem> arrayList = new ArrayList<CapitulosItem>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.programas_completos, null);
		activity = (ActionBarActivity) getActivity();
		// Same preferences file and "userID" key that RankingJuegos reads for its ranking URL.
		settings = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		categorias.add("MasterChef Edici\u00f3n 2");
		categorias.add("MasterChef Edici\u00f3n 1");
		categorias.add("MasterChef Junior");
		listView = (ListView) view.findViewById(R.id.lista_concur);
		// The adapter holds arrayList itself rather than a copy of its rows, so later changes show
		// only after notifyDataSetChanged.
		listAdapter = new GenericImageTextListAdapter<CapitulosItem>(getActivity(), arrayList, R.layout.lista_programas);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The item is wrapped with Parceler so ProgramasDetalle can unwrap it from "data";
				// "title" carries an int resource id, which ProgramasDetalle handles in its
				// Integer branch.
				startActivity(new Intent(getActivity(), ProgramasDetalle.class).putExtra("data", Parcels.wrap(arrayList.get(position))).putExtra("title", getDetailTitle()));
			}
		});
		no_recetas = (TextView) view.findViewById(R.id.no_recetas);
		new getCapitulos("masterchef").execute();
		return view;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
	{
		// Position 0 maps to "masterchef2", 1 to "masterchef1", and every other position to
		// "masterchefjunior".
		if (position == 0)
		{
			new getCapitulos("masterchef2").execute();
		}
		else if (position == 1)
		{
			new getCapitulos("masterchef1").execute();
		}
		else
		{
			new getCapitulos("masterchefjunior").execute();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0)
	{

	}

	protected class getCapitulos extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Written on the background thread and read in onPostExecute; it stays false unless
		 * leerDatos returns true.
		 */
		boolean datos;
		private final String filtro;
		/**
		 * Set only from an "OK" reply; when not null, onPostExecute opens BanerMegaGuay with it.
		 */
		private NotificacionEspecial baner;

		public getCapitulos(String filtro)
		{
			this.filtro = filtro;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// Three outcomes: success with rows hides the message, success with no rows shows
			// no_programas, and any failure shows the error text.
			if (datos)
			{
				// The runnable from leerDatos was posted to the main thread before doInBackground
				// returned, so it runs before this method and arrayList already holds the new
				// rows.
				if (arrayList.size() > 0)
				{
					no_recetas.setVisibility(View.INVISIBLE);
				}
				else
				{
					no_recetas.setText(activity.getApplicationContext().getResources().getString(R.string.no_programas));
					no_recetas.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				no_recetas.setText(activity.getApplicationContext().getResources().getString(R.string.error));
				no_recetas.setVisibility(View.VISIBLE);
			}
			if (baner != null)
			{
				// Passing baner through putExtra needs NotificacionEspecial to be Parcelable or
				// Serializable; the banner opens after the list is updated.
				startActivity(new Intent(activity, BanerMegaGuay.class).putExtra("baner", baner));
			}
			progressFragmentDialog.dismiss();
		}

		@Override
		protected void onPreExecute()
		{
			progressFragmentDialog = new VVProgressFragmentDialog();
			progressFragmentDialog.setText(R.string.cargando);
			progressFragmentDialog.show(getActivity().getSupportFragmentManager(), "progressFragmentDialog");
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			obtenerDatosServidor();
			return null;
		}

		private void obtenerDatosServidor()
		{
			try
			{
				HttpPost httpPost = new HttpPost(getUrlDef());
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				// The form body is empty; the only user data sent is the id in the URL path.
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, HTTP.UTF_8);
				httpPost.setEntity(entity);
				HttpClient httpClient = HttpClientFactory.sharedInstance(activity);
				HttpResponse response = httpClient.execute(httpPost);
				// The whole body is read as a UTF-8 string before parsing; any network or read
				// failure lands in the catch below and shows the error text.
				datos = leerDatos(Utils.leerResponse(response.getEntity(), response.getEntity().getContent(), HTTP.UTF_8));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				datos = false;
			}
		}

		/**
		 * Returns true for an "OK" reply and also for any other status, and false only when an
		 * exception is thrown, for example from a reply with no "status" member.
		 */
		private boolean leerDatos(String sjson)
		{
			try
			{
				Gson gson = new Gson();
				JsonObject objeto = gson.fromJson(sjson, JsonObject.class);
				if (objeto.get("status").getAsString().equals("OK"))
				{
					JsonArray jsonArray = objeto.get("result").getAsJsonArray();
					// Read before the rows so a banner is captured even when "result" is empty.
					baner = gson.fromJson(objeto.get("baner"), NotificacionEspecial.class);
					// The list is cleared only once the status is known to be "OK". A non-OK reply
					// therefore keeps the old rows.
					// The rows are swapped on the UI thread, where the list view reads them.
					final ArrayList<CapitulosItem> items = new ArrayList<CapitulosItem>();
					for (int i = 0; i < jsonArray.size(); i++)
					{
						CapitulosItem item = gson.fromJson(jsonArray.get(i), CapitulosItem.class);
						items.add(item);
					}
					getActivity().runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							arrayList.clear();
							arrayList.addAll(items);
							listAdapter.notifyDataSetChanged();
						}
					});
				}
				else
				{
					return true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				datos = false;
				return false;
			}
			return true;
		}
	}

	protected String getUrlDef()
	{
		// The id is URL-encoded for the path; with no stored id the default "Unknown user" becomes
		// "Unknown%20user".
		return Utils.url + "masterchef_portugal/vendor/List/programas-completos/" + Uri.encode(settings.getString("userID", "Unknown user"));
	}

	public static ProgramasCompletos newInstance()
	{
		return new ProgramasCompletos();
	}

	protected int getDetailTitle()
	{
		return R.string.detalle_programa;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		EVENT event = EVENT.COMPLETE_PROGRAMS;
		// Both checks run in turn, so a title that matches neither keeps COMPLETE_PROGRAMS, and if
		// both strings were equal MASTERCLASSES would win.
		String actionBarTitle = ((ActionBarActivity) getActivity()).getSupportActionBar().getTitle().toString();
		if (actionBarTitle.equals(getResources().getString(R.string.momentos)))
		{
			event = EVENT.MOMENTS;
		}
		if (actionBarTitle.equals(getResources().getString(R.string.masterclasses)))
		{
			event = EVENT.MASTERCLASSES;
		}
		VVSAnalitycsTracker.trackEvent(getActivity(), event);
	}
}
