/*
 * Shows a grid of photo galleries fetched from a server and opens the detail pager when one is
 * tapped. onCreateView is routed through the ViewCreation aspect, whose closure calls
 * onCreateViewBody to inflate the layout. onViewCreated then loads the preferences, wires up the
 * grid and starts the getFotos task. That task shows a progress dialog, posts to the server off
 * the UI thread and parses the reply into fotoGaleriasItems and the datos flag. Its onPostExecute
 * reads those two shared fields to show either the adapter or a message. A tap passes the whole
 * list and the tapped position to FotoGaleriaDetalle.
 */
package com.mibelia.tvimc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.VVS.Fragments.VVProgressFragmentDialog;
import com.mibelia.tvimc.VVS.Parcelables.FotoGaleriasItem;
import com.mibelia.tvimc.VVS.VVAdapters.VVGridFotoGaleria;
import com.renvetia.aspects.Aspects.ViewCreation;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.parceler.Parcels;

public final class FotoGaleria extends Fragment {
	private static JoinPoint.StaticPart onCreateViewStaticPart = null;

	private GridView grid;
	private VVProgressFragmentDialog fragmentDialog;
	private ArrayList<FotoGaleriasItem> fotoGaleriasItems=new ArrayList<FotoGaleriasItem>();
	private VVGridFotoGaleria adapterConcursante;
	private TextView no_recetas;

	/**
	 * Written by the background task and read in onPostExecute: true only when the server answered
	 * with status "OK".
	 */
	private boolean datos;

	/**
	 * Must be set before the task starts, because the request URL is built from its "userID"
	 * entry.
	 */
	private SharedPreferences settings;

	static {
		initJoinPoints();
	}

	// Describes the onCreateView execution join point for the ViewCreation aspect
	private static void initJoinPoints() {
		Factory factory = new Factory("FotoGaleria.java", FotoGaleria.class);
		onCreateViewStaticPart = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onCreateView", "com.mibelia.tvimc.FotoGaleria",
				"android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle",
				"inflater:container:savedInstanceState", "", "android.view.View"), 51);
	}

	/**
	 * The real view-creation body, reached through FotoGaleriaOnCreateViewClosure; it passes false
	 * for attachToRoot because the fragment manager adds the returned view itself.
	 */
	static final View onCreateViewBody(FotoGaleria fragment, LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, JoinPoint point) {
		return inflater.inflate(R.layout.foto_galeria, container, false);
	}

	// Runs the view creation through the ViewCreation aspect
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		try {
			JoinPoint point = Factory.makeJP(onCreateViewStaticPart, this, this,
					new Object[]{inflater, container, savedInstanceState});
			ViewCreation creation = ViewCreation.aspectOf();
			// The order of this array must match the indices the closure reads: fragment,
			// inflater, container, bundle, join point.
			Object[] state = {this, inflater, container, savedInstanceState, point};
			return (View) creation.handleViews(new FotoGaleriaOnCreateViewClosure(state).linkClosureAndJoinPoint(69904), this);
		} catch (Throwable thrown) {
			// Any throwable from the aspect, checked ones included, propagates unchanged.
			throw rethrow(thrown);
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Assigned before the task starts below, so doInBackground always finds it set.
		settings=getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);		

		grid = (GridView) view.findViewById(R.id.grid);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				Intent intent = new Intent(getActivity(), FotoGaleriaDetalle.class);
				// The list is wrapped with Parceler so the detail activity can swipe through every
				// gallery, starting from the tapped one.
				intent.putExtra("fotos", Parcels.wrap(fotoGaleriasItems));
				intent.putExtra("pos", position);
				startActivity(intent);

			}
		});

		no_recetas = (TextView) view.findViewById(R.id.no_recetas);

		// The string is used as a path segment of the request URL.
		new getFotos("1").execute();

	}

	// Rethrows any throwable unchanged, without wrapping checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}


	/**
	 * Runs in three steps. onPreExecute shows the dialog on the UI thread, doInBackground fetches
	 * and parses the data, and onPostExecute updates the grid or the message. It reports back
	 * through the fragment's datos and fotoGaleriasItems fields, not through its result type.
	 */
	private class getFotos extends AsyncTask<Void, Void, Void>{

		private final String id;
		private ActionBarActivity context;

		public getFotos(String id) {
			this.id=id;
			// The activity is taken at construction, which happens in onViewCreated while the
			// fragment is attached.
			this.context = ((ActionBarActivity) FotoGaleria.this.getActivity());
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// There are three outcomes. If datos is false (network error, bad JSON or a status
			// other than "OK"), the error text is shown. If it is true with an empty list, the
			// no_galeria text is shown. Otherwise the grid gets its adapter.
			if (datos){

				if(fotoGaleriasItems.size()>0){
					adapterConcursante = new VVGridFotoGaleria(context, fotoGaleriasItems);
					grid.setAdapter(adapterConcursante);

					no_recetas.setVisibility(View.GONE);
				}
				else{
					no_recetas.setText(context.getApplicationContext().getResources().getString(R.string.no_galeria));
					no_recetas.setVisibility(View.VISIBLE);
				}


			}
			else{
				no_recetas.setText(context.getApplicationContext().getResources().getString(R.string.error));
				no_recetas.setVisibility(View.VISIBLE);
			}

			// The dialog is dismissed only while the activity is still alive.
			if (fragmentDialog != null && !context.isFinishing())
				fragmentDialog.dismiss();

		}

		@Override
		protected void onPreExecute() {

			// The dialog is stored in the fragment field so onPostExecute can dismiss this same
			// instance.
			fragmentDialog = new VVProgressFragmentDialog();
			fragmentDialog.setText(R.string.cargando);
			fragmentDialog.show(context.getSupportFragmentManager(), "fragmentDialog");
		}

		@Override
		protected Void doInBackground(Void... params) {
			obtenerDatosServidor();
			return null;
		}

		private void obtenerDatosServidor(){

			try{
				// With id "1" and userID "42" the path ends in ".../fotogalerias/1/42". Without a
				// stored userID it ends in "/1/Unknown%20user".
				HttpPost httppost = new HttpPost(Utils.url+"masterchef_portugal/vendor/List/fotogalerias/" +id+ "/"+Uri.encode(settings.getString("userID", "Unknown user")));


				// The parameter list is empty, so the POST sends an empty UTF-8 form body; all
				// request data travels in the path.
				ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame,"UTF-8");

				httppost.setEntity(ent);



				// The request goes through the shared client from HttpClientFactory for this
				// context.
				HttpResponse resp = HttpClientFactory.sharedInstance(context).execute(httppost);

				BufferedReader rd = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
				try {
					// Only the first line of the body is parsed, so the whole JSON reply must be
					// on one line. If the body is empty, readLine gives null and Gson returns null
					// for it. The lookup in leerDatos then throws, and the catch below turns that
					// into datos = false.
					datos = leerDatos(rd.readLine());
				} finally {
					// Closing in finally releases the response stream even when parsing throws.
					rd.close();
				}

			}
			catch(Exception e){
				e.printStackTrace();
				datos = false;
			}
		}

		/**
		 * Expects an object like {"status":"OK","result":[...]}. Each element of result becomes a
		 * FotoGaleriasItem. For example, {"status":"OK","result":[]} clears the list and returns
		 * true, which leads to the no_galeria message. If the status is anything else, it returns
		 * false and the list is left untouched.
		 */
		private boolean leerDatos(String sjson) {
			boolean datos;
			Gson gson=new Gson();
			JsonObject responseSJson=gson.fromJson(sjson, JsonObject.class);

			if(responseSJson.get("status").getAsString().equals("OK")){

				JsonArray arrayRecetas=responseSJson.get("result").getAsJsonArray();
				// Clearing before the loop keeps a repeated load from appending duplicates.
				fotoGaleriasItems.clear();

				for(int i=0;i<arrayRecetas.size();i++){
					FotoGaleriasItem dataI=gson.fromJson(arrayRecetas.get(i), FotoGaleriasItem.class);
					fotoGaleriasItems.add(dataI);
				}

				datos = true;
			}
			else{
				datos=false;
			}

			return datos;
		}

	}
}
