/*
 * Shows the list of challenges the user takes part in, loaded from a server and refreshed by
 * pulling the list down. onCreateView sends view creation through the ViewCreation aspect: its
 * arguments go into a closure whose run calls _onCreateView. _onCreateView wires the views,
 * registers a broadcast receiver and starts the first getRetos load. getRetos runs
 * obtenerDatosServidor on a background thread, which fills retosPendientesCopia and the datos flag
 * through leerDatos, and onPostExecute then moves those results into retosPendientes and a new
 * adapter. Tapping an item starts GetReto, whose result comes back through retosRecieve or
 * retosRecieveError.
 */
package com.mibelia.tvimc;

import android.net.Uri;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mibelia.tvimc.Adapters.RetosTodosAdapter;
import com.mibelia.tvimc.Conections.GetReto;
import com.mibelia.tvimc.Interfaces.RetoInterface;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.WSChatContainerFragment;
import com.renvetia.aspects.Aspects.ViewCreation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONArray;
import org.json.JSONObject;

public final class RetosParticipoFragment extends WSChatContainerFragment implements RetoInterface{
	/**
	 * Static join point describing onCreateView, built once in initJoinPoints and used by every
	 * onCreateView call to build its runtime join point.
	 */
	private static JoinPoint.StaticPart onCreateViewJoinPoint = null;
	private String mContent = "???";

	private SharedPreferences.Editor editor;
	SharedPreferences settings;
	/**
	 * Items the adapter shows. It stays null until the first load finishes, and the receiver
	 * checks for that before adding.
	 */
	private ArrayList<RetoPremio> retosPendientes;
	/**
	 * Staging list that leerDatos fills on the background thread and that onPostExecute empties
	 * after copying its contents, so the shown list is not built off the main thread.
	 */
	private ArrayList<RetoPremio> retosPendientesCopia;
	private Hashtable<String, String> hm;
	private PullToRefreshListView lv;
	private LinearLayout ll;
	private LinearLayout ll_cargar;
	private String provincia;
	ProgressDialog pd;
	ActionBarActivity fa;
	private TextView tv;
	RetosTodosAdapter adapterPendientes;
	/**
	 * Outcome of the last server load, written off the main thread and read in onPostExecute to
	 * choose between the list, the empty message and the error message.
	 */
	private boolean datos;
	private static final String KEY_CONTENT = "TestFragment:Content";

	static {
		initJoinPoints();
	}

	private static void initJoinPoints() {
		Factory factory = new Factory("RetosParticipoFragment.java", RetosParticipoFragment.class);
		onCreateViewJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onCreateView", "com.mibelia.tvimc.RetosParticipoFragment",
				"android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle",
				"inflater:container:savedInstanceState", "", "android.view.View"), 95);
	}

	public static RetosParticipoFragment newInstance() {
		return new RetosParticipoFragment();
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in _onCreateView and uses the activity stored there, so it
		// relies on the view having been created.
		fa.unregisterReceiver(reciever);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		

		// Restores mContent only when the key is present; otherwise it keeps its initial value.
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
		}

	}

	/**
	 * Runs as the body of onCreateView through the closure and takes the fragment as a parameter
	 * because it is static. It must set fa before settings, editor and the receiver registration
	 * use it.
	 */
	static final View _onCreateView(final RetosParticipoFragment fragment, LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState, JoinPoint point) {

		View layout = inflater.inflate(R.layout.retos_todos, null);
		
		fragment.fa = (ActionBarActivity) fragment.getActivity();
		fragment.settings = fragment.fa.getSharedPreferences("preferences", Context.MODE_PRIVATE);
	    fragment.editor = fragment.settings.edit();
	    fragment.lv = (PullToRefreshListView) layout.findViewById(R.id.lista);
	    
	    
	    fragment.lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The list reports positions with one leading row ahead of the adapter items, so
				// tapping position 1 reads adapter item 0.
				final RetoPremio reto = fragment.adapterPendientes.getItem(position - 1);
				String idReto =reto.getId();
			    String myID = fragment.settings.getString("userID", "Unknown user");
				final GetReto<RetoInterface> myTask = new GetReto<RetoInterface>((RetoInterface) fragment,fragment.getActivity(), idReto, myID);
				
				fragment.pd = new ProgressDialog(fragment.fa);

				fragment.pd.setMessage(fragment.getResources().getString(R.string.cargando_reto));

				// Cancelling the dialog, for example with the back key, cancels the request task.
				fragment.pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						myTask.cancel(true);
					}
				});
				// The dialog is shown only while the fragment is attached, but the task runs
				// either way.
				if (fragment.isAdded()) {
					fragment.pd.show();
				}
				myTask.execute();
				
			}
		});
		
		fragment.ll_cargar = (LinearLayout) layout
				.findViewById(R.id.progresCargandoRetos);
		fragment.tv = (TextView) layout.findViewById(R.id.noretos);
		fragment.ll = (LinearLayout) layout.findViewById(R.id.no_retos);
		fragment.retosPendientesCopia = new ArrayList<RetoPremio>();

		fragment.lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				// Each pull starts a new load, and onPostExecute clears the list's refresh
				// indicator.
				fragment.new getRetos().execute();

			}
		});
		
		
		
		  IntentFilter filter = new IntentFilter();
          filter.addAction("ADD_PENDIENTES");
         
          // The receiver is registered on the activity for ADD_PENDIENTES and removed in
          // onDestroy.
          fragment.fa.registerReceiver(fragment.reciever , filter); 
          // First load; ll_cargar stays visible until this load's onPostExecute hides it.
          fragment.new getRetos().execute();
		
		return layout;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// View creation runs as around advice of the ViewCreation aspect
		try {
			JoinPoint point = Factory.makeJP(onCreateViewJoinPoint, this, this,
					new Object[]{inflater, container, savedInstanceState});
			ViewCreation creation = ViewCreation.aspectOf();
			Object[] args = {this, inflater, container, savedInstanceState, point};
			return (View) creation.handleViews(new RetosParticipoFragmentViewCreationClosure(args).linkClosureAndJoinPoint(69904),
					this);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Runs on the getRetos background thread. It POSTs the location held in Utils, the stored user
	 * id (also URL-encoded into the path) and the country code as UTF-8 form fields, then reads a
	 * gzip-compressed body. Any exception, including a body that is not gzip, sets datos to false.
	 */
	private void obtenerDatosServidor() {

		try {
			HttpPost post = new HttpPost(Utils.url+"v/14/reto/List/"
					+ Uri.encode(settings.getString("userID","Unknown User")));

			ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			parame.add(new BasicNameValuePair("lat", Utils.lat + ""));
			parame.add(new BasicNameValuePair("lon", Utils.lon + ""));
			parame.add(new BasicNameValuePair("user_id", settings.getString("userID", "Unknown User")));
			parame.add(new BasicNameValuePair("iso", settings.getString("pais", "")));
		
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, "UTF-8");
			post.setEntity(ent);
			HttpResponse resp;

			resp = HttpClientFactory.sharedInstance(fa).execute(post);
			InputStream content = resp.getEntity().getContent();
			try {
				GZIPInputStream in = new GZIPInputStream(content);
				BufferedReader buf = new BufferedReader(new InputStreamReader(in));
				// Only the first line of the response is parsed, so the JSON must arrive on a
				// single line.
				String string = buf.readLine();
				datos = leerDatos(string);
			} finally {
				content.close();
			}

		} catch (Exception e) {
			datos = false;
			e.printStackTrace();
		}

	}

	/**
	 * Expects status "OK" and a result field holding, as a string, an object whose participo field
	 * is, again as a string, an array of challenges. Each element is appended to
	 * retosPendientesCopia. It returns false for any other status or any parse error, and items
	 * parsed before an error stay in the staging list, so onPostExecute still copies them into the
	 * shown list.
	 */
	private boolean leerDatos(String sjson) {
		JSONObject json;

		try {
			json = new JSONObject(sjson);

			String status = json.getString("status");

			if (status.equals("OK")) {
				RetoPremio reto;
				JSONObject array = new JSONObject(json.getString("result"));

				JSONArray todos = new JSONArray(array.getString("participo"));
				

				for (int i = 0; i < todos.length(); i++) {
					json = todos.getJSONObject(i);
					reto=new RetoPremio(json.getString("reto_id"));
					reto.setId(json.getString("reto_id"));
					reto.setTitulo(json.getString("title"));
					reto.setBrand(json.getString("brand"));
					reto.setDesc(json.getString("desc"));
					reto.setBrand_id(json.getInt("brand_id"));
					reto.setImg(json.getString("img"));
					// playFlag and newFlag are optional; when either is present, the flag field is
					// read as well and must exist.
					if(!json.isNull("playFlag")){
						reto.setPlayFlag(json.getInt("playFlag"));
						reto.setParticipando(json.getString("flag"));
					}
					if(!json.isNull("newFlag")){
						reto.setNewFlag(json.getInt("newFlag"));
						reto.setParticipando(json.getString("flag"));
					}
					reto.setTime(json.getString("time"));
					reto.setSubtitulo(json.getString("subtitle"));
	
					retosPendientesCopia.add(reto);
					

				}
			} else {
				return false;
			}

		}

		catch (Exception e) {
			datos = false;
			e.printStackTrace();
			return false;
		}

		return true;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mContent);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Background load: onPreExecute hides the empty or error panel, doInBackground fetches the
	 * data, and onPostExecute rebuilds the list on the main thread.
	 */
	class getRetos extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			// If the fragment was detached in the meantime, nothing is updated and the staging
			// list is not cleared.
			if (!isAdded()) {
				return;
			}
			ll_cargar.setVisibility(View.GONE);
			lv.onRefreshComplete();
			// The contents are copied before the clear because the next load reuses the staging
			// list.
			retosPendientes = new ArrayList<RetoPremio>(retosPendientesCopia);

			retosPendientesCopia.clear();

			// datos true with no items shows the no-challenges text, and datos false shows the
			// error text. The adapter is replaced in all three cases.
			if (datos) {
			
				if (retosPendientes.size() == 0) {
					ll.setVisibility(View.VISIBLE);
					tv.setText(getResources().getString(
							R.string.retos_jugando));
				} else {
					lv.setVisibility(View.VISIBLE);
				}

			} else {
				ll.setVisibility(View.VISIBLE);
				tv.setText(getResources().getString(
						R.string.producido_error));
			}
			lv.requestLayout();
			
			adapterPendientes = new RetosTodosAdapter(fa,
					retosPendientes);

			
			
			lv.setAdapter(adapterPendientes);
		}

		@Override
		protected void onPreExecute() {

			ll.setVisibility(View.GONE);
		
		}

		@Override
		protected Void doInBackground(Void... params) {
			obtenerDatosServidor();
			return null;
		}

	}



	@Override
	public void retosRecieve(RetoPremio reto) {
		pd.dismiss();
		final RetoPremio retoClick = reto;

		Intent i = new Intent(fa, Retodetails.class);
		i.putExtra("reto", retoClick);
		((MibeliaApplication) getActivity().getApplication()).setReto(reto,fa);
		editor.putInt("estadoReto", retoClick.getStatus());
		// Status 0 reads the attempts of the first test; any other status s reads test s-1, so
		// status 2 uses pruebas[1].
		if (reto.getStatus() == 0) {
			editor.putInt("intentosPrueba", reto.getPruebas()[reto.getStatus()]
					.getIntentos());

		} else {
			editor.putInt("intentosPrueba",
					reto.getPruebas()[reto.getStatus() - 1].getIntentos());
		}
		editor.commit();
		startActivity(i);
		
	

	}

	@Override
	public void retosRecieveError() {
		pd.dismiss();
		Toast.makeText(fa, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
	

	}

	/**
	 * The unchecked cast to T lets any Throwable be thrown without a throws clause. Nothing is
	 * ever returned; the return type only allows callers to write "throw rethrow(...)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Adds a challenge sent by an ADD_PENDIENTES broadcast unless one with the same id is already
	 * listed. Broadcasts that arrive before the first load completes are ignored because
	 * retosPendientes is still null.
	 */
	private BroadcastReceiver reciever = new BroadcastReceiver() {
        private boolean add=true;

		@Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ADD_PENDIENTES") && retosPendientes != null) {
            	RetoPremio re=(RetoPremio) intent.getExtras().get("reto");
            	add=true;
            
            	// Linear scan by id; the first match stops it with add set to false, so a list of
            	// n items takes up to n comparisons.
            	for (int i = 0; i < retosPendientes.size(); i++) {
					RetoPremio r=retosPendientes.get(i);
					if(r.getId().equals(re.getId())){
						add=false;
						break;
					}else{
						add=true;
					}
				}
                if(add){
            	retosPendientes.add(re);
                // Hides the empty panel, since the list now holds at least one item.
                ll.setVisibility(View.GONE);
            	adapterPendientes.notifyDataSetChanged();
                }
                
            }
        }
        

    };



}
