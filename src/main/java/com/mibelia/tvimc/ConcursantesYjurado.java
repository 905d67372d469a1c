/*
 * Shows a list of contestants or jury members fetched from the server, switched between the two by
 * a pair of filter buttons. onCreateView hands view creation to the ViewCreation aspect, which
 * calls back through ConcursantesYjuradoOnCreateViewClosure into createView and then createLayout.
 * createLayout wires up the list and the buttons and starts a getConcur task for "concursantes";
 * each button press starts another task for its own type. The task posts to the server off the UI
 * thread, parses the JSON reply with Gson and swaps the items into arrayList on the UI thread,
 * after which onPostExecute attaches the adapter or shows an error text. The jurado flag set by
 * the buttons travels with each tapped item to ConcursantesYjuradoDetalle.
 */
package com.mibelia.tvimc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.VVS.Analitycs.VVSAnalitycsTracker;
import com.mibelia.tvimc.VVS.Fragments.VVProgressFragmentDialog;
import com.mibelia.tvimc.VVS.Parcelables.ConcursanteJuradoItem;
import com.mibelia.tvimc.VVS.VVAdapters.GenericImageTextListAdapter;
import com.renvetia.aspects.Aspects.ViewCreation;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.parceler.Parcels;

public final class ConcursantesYjurado extends Fragment {
	ActionBarActivity fa;
	private ListView lv;
	private TextView no_recetas;
	private GenericImageTextListAdapter<ConcursanteJuradoItem> listAdapter;
	private SharedPreferences settings;
	/**
	 * Set from the background task's parse result and read in onPostExecute; it is false after any
	 * exception while fetching or parsing.
	 */
	private boolean datos;
	private static final int NUM_PAGES = 14;
	private ViewPager mPager;
	ImageView filtro_concursantes_color, filtro_jurado_color;
	Button btn_concursante,btn_jurado;
	/**
	 * Starts false and is set by the two filter buttons, before the new list arrives; it is passed
	 * as the "jurado" extra so the detail screen knows which kind of item it shows.
	 */
	boolean jurado=false;
	/**
	 * This list is shared with listAdapter and getConcur. leerDatos refills it on the UI
	 * thread, and item taps index into it by position.
	 */
	ArrayList<ConcursanteJuradoItem> arrayList = new ArrayList<ConcursanteJuradoItem>();
	
	// Static part of the onCreateView join point handed to the ViewCreation aspect
	private static JoinPoint.StaticPart onCreateViewJoinPoint = null;

	static {
		initJoinPoints();
	}

	/**
	 * Runs once, from the static block when the class loads, and builds the static join point for
	 * onCreateView's signature that each onCreateView call turns into a per-call join point.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("ConcursantesYjurado.java", ConcursantesYjurado.class);
		onCreateViewJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onCreateView", "com.mibelia.tvimc.ConcursantesYjurado",
				"android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle",
				"inflater:container:savedInstanceState", "", "android.view.View"), 80);
	}
	
	public ConcursantesYjurado(){}
	
	public static ConcursantesYjurado newInstance() {
			return new ConcursantesYjurado();
	}	

	// Body of onCreateView, run by the aspect through ConcursantesYjuradoOnCreateViewClosure
	static View createView(ConcursantesYjurado fragment, LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, JoinPoint point) {
		// Only the inflater is used; container, saved state and join point are accepted so the
		// signature matches the closure's call.
		return fragment.createLayout(inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		try {
			JoinPoint point = Factory.makeJP(onCreateViewJoinPoint, this, this,
					new Object[]{inflater, container, savedInstanceState});
			ViewCreation creation = ViewCreation.aspectOf();
			Object[] state = {this, inflater, container, savedInstanceState, point};
			// The state array order (fragment, inflater, container, savedInstanceState, join
			// point) must match the indices ConcursantesYjuradoOnCreateViewClosure.run reads.
			return (View) creation.handleViews(new ConcursantesYjuradoOnCreateViewClosure(state).linkClosureAndJoinPoint(69904),
					this);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// Rethrows whatever the aspect throws without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked Throwable leave a method that declares none; the cast
		// is erased at runtime, so the same exception object propagates.
		throw (T) thrown;
	}

	private View createLayout(LayoutInflater inflater) {
		// Inflated with a null parent, so layout parameters that would come from the container are
		// not applied to the root view.
		View view = inflater.inflate(R.layout.concursantes_jurados, null);
		
		fa = (ActionBarActivity) getActivity();
		// The "userID" stored in these preferences becomes the last path segment of every request
		// URL.
		settings = fa.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		
		//############# CONCURSANTES # JURADO ############//
		lv = (ListView) view.findViewById(R.id.lista_concur);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent(fa,ConcursantesYjuradoDetalle.class);
				// Position indexes arrayList directly, the same list the adapter displays, so the
				// wrapped item is the row that was tapped.
				intent.putExtra("data", Parcels.wrap(arrayList.get(position)));
				intent.putExtra("jurado", jurado);
				
				fa.startActivity(intent);
				
			}
		});
		
		filtro_concursantes_color = (ImageView) view.findViewById(R.id.filtro_concursantes_color);
		filtro_jurado_color = (ImageView) view.findViewById(R.id.filtro_jurado_color);
		btn_concursante = (Button) view.findViewById(R.id.filtro_concursantes);
		btn_concursante.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Highlights this button, greys the other and reloads the list for contestants.
				jurado=false;
				filtro_concursantes_color.setVisibility(View.VISIBLE);
				btn_concursante.setTextColor(Color.parseColor("#3d3d3d"));
				filtro_jurado_color.setVisibility(View.INVISIBLE);
				btn_jurado.setTextColor(Color.parseColor("#9c9c9c"));
				new getConcur("concursantes").execute();
				VVSAnalitycsTracker.trackEvent(getActivity(),VVSAnalitycsTracker.EVENT.CONTESTANTS);
			}
		});
		btn_jurado = (Button) view.findViewById(R.id.filtro_jurado);
		btn_jurado.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Mirrors the contestants button: it sets the flag, swaps the highlight and loads
				// the jury list.
				jurado=true;
				filtro_jurado_color.setVisibility(View.VISIBLE);
				btn_jurado.setTextColor(Color.parseColor("#3d3d3d"));
				filtro_concursantes_color.setVisibility(View.INVISIBLE);
				btn_concursante.setTextColor(Color.parseColor("#9c9c9c"));
				new getConcur("jurado").execute();
				VVSAnalitycsTracker.trackEvent(getActivity(),VVSAnalitycsTracker.EVENT.JURY);
			}
		});
		no_recetas=(TextView)view.findViewById(R.id.no_recetas);
		// The adapter is built over arrayList itself, so refilling that list and calling
		// notifyDataSetChanged updates the rows without a new adapter.
		listAdapter = new GenericImageTextListAdapter<ConcursanteJuradoItem>(fa, arrayList,R.layout.lista_recetas);
		
		// The first load asks for contestants, matching jurado's initial false.
		new getConcur("concursantes").execute();
		
		return view;
	}
	private VVProgressFragmentDialog pd;
	/**
	 * Each instance fetches one list type, given as the URL segment "concursantes" or "jurado"; pd
	 * and datos live in the outer fragment and are shared by every task that is running.
	 */
	class getConcur extends AsyncTask<Void, Void, Void> {
		private final String tipo;
		
		public getConcur(String tipo) {
			super();
			this.tipo = tipo;
		}
		
		
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// When datos is false, neither the list nor the message is changed here, and only
				// the dialog is dismissed.
				if(datos){
						// The refill from leerDatos was queued on the UI thread before
						// doInBackground returned, so it is queued ahead of this call and the size
						// reflects the new result; if the reply's status was not OK, no refill was
						// queued and the earlier contents decide.
						if(arrayList.size()>0){
							lv.setAdapter(listAdapter);
							no_recetas.setVisibility(View.GONE);
						}else{
							no_recetas.setText(fa.getApplicationContext().getResources().getString(R.string.error));
							no_recetas.setVisibility(View.VISIBLE);
						}
						
					}
					
				// Dismissal is skipped when the activity is finishing.
				if(pd != null && !fa.isFinishing()){
					pd.dismiss();
				}
			
			}
			@Override
			protected void onPreExecute() {
				pd = new VVProgressFragmentDialog();
				pd.setText(R.string.cargando);
				pd.show(getActivity().getSupportFragmentManager(), "progressDialog");
			}
			@Override
			protected Void doInBackground(Void... params) {
				obtenerDatosServidor();
				
				return null;
			}
			private void obtenerDatosServidor() {
				try {
					
					// For example, tipo "jurado" and userID "42" give Utils.url +
					// "masterchef_portugal/vendor/List/jurado/42". Without a stored userID the
					// last segment is "Unknown user", URI-encoded. The posted form body is empty.
					HttpPost post = new HttpPost(Utils.url+"masterchef_portugal/vendor/List/"+tipo+"/"+Uri.encode(settings.getString("userID", "Unknown user")));
					
					ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
					UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, "UTF-8");
					post.setEntity(ent);
					HttpResponse res = HttpClientFactory.sharedInstance(fa).execute(
							post);
					// leerDatos also returns true when the status is not OK, so datos only reports
					// whether the reply could be read and parsed.
					datos = leerDatos(Utils.leerResponse(res.getEntity(),res.getEntity().getContent(),"UTF-8"));
					
				} catch (Exception e) {
					e.printStackTrace();
					datos = false;
					
				}
	
			}

			private boolean leerDatos(String sjson) {
				try {

					Gson gson = new Gson();
					JsonObject json = gson.fromJson(sjson, JsonObject.class);
					
					// A missing "status" or a body that is not JSON throws and ends in the catch,
					// giving false.
					if(json.get("status").getAsString().equals("OK")) {
						
						JsonArray result = json.get("result").getAsJsonArray();
						
						// Items are built into a local list first, so arrayList, which the adapter
						// reads on the UI thread, is only changed there.
						final ArrayList<ConcursanteJuradoItem> nuevos = new ArrayList<ConcursanteJuradoItem>();
						
						ConcursanteJuradoItem concurso;
						for (int i = 0; i < result.size(); i++) {
							// Each element of "result" must hold an "informacion_elemento" object,
							// whose fields Gson maps onto ConcursanteJuradoItem.
							concurso = gson.fromJson(result.get(i).getAsJsonObject().get("informacion_elemento"),ConcursanteJuradoItem.class);
							nuevos.add(concurso);
						}
						// The list is replaced and the adapter is notified on the UI thread.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								arrayList.clear();
								arrayList.addAll(nuevos);
								listAdapter.notifyDataSetChanged();
							}
						});

					}
				} catch (Exception e) {
					e.printStackTrace();
					datos = false;
					return false;
				}

				return true;

			}
		}
	@Override
	public void onStart() {
		super.onStart();
		// Each start of the fragment logs a contestants event, whichever filter is active.
		VVSAnalitycsTracker.trackEvent(getActivity(),VVSAnalitycsTracker.EVENT.CONTESTANTS);
	}
	
	
	
}
