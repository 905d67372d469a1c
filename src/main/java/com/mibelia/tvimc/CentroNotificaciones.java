/*
 * Shows the user's notifications from the server in a pull-to-refresh list and opens the matching
 * screen when one is tapped. onCreate and each pull-to-refresh start a Notificaciones task, whose
 * background step calls obtenerDatosServidor, which passes the first response line to leerDatos to
 * fill recibidas. On the UI thread that batch replaces notificaciones and the adapter is rebuilt.
 * Tapping an unread item marks it read locally and sends a NotiLeida task to the Read endpoint,
 * which on success lowers the counter in Principal.
 */
package com.mibelia.tvimc;

import android.content.Context;
import android.net.Uri;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mibelia.tvimc.Adapters.CentroNotificacionesAdapter;
import com.mibelia.tvimc.Customs.ListActivityChatABS;
import com.mibelia.tvimc.Objects.NotificacionEspecial;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsLauncher;
import com.mibelia.tvimc.Utilities.UtilsSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class CentroNotificaciones extends ListActivityChatABS implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener {
	private PullToRefreshListView lv;
	private CentroNotificacionesAdapter adapterNotis;
	private ArrayList<NotificacionEspecial> notificaciones = new ArrayList<NotificacionEspecial>();
	private ArrayList<NotificacionEspecial> recibidas = new ArrayList<NotificacionEspecial>();
	/**
	 * Serializes fetches, so two overlapping Notificaciones tasks never fill recibidas at the same
	 * time.
	 */
	private final Object cargaLock = new Object();
	private LinearLayout ll_cargar, noNotis;
	private SharedPreferences settings;
	/**
	 * Result of the last leerDatos call; if the request throws before parsing, it keeps its
	 * previous value.
	 */
	private boolean data;
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;

	    switch(item.getItemId())
	    {
	        case android.R.id.home:
	            finish();
                overridePendingTransition(R.anim.scale_arriba, R.anim.entra_baja);

	            handled = true;
	            break;
	    }

	    handled = handled || super.onOptionsItemSelected(item);
	    return handled;
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();

	    finish();
        overridePendingTransition(R.anim.scale_arriba, R.anim.entra_baja);

	}
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.centro_notificaciones);


	    // Registers this activity as the current context held by UtilsSocket.
	    UtilsSocket.contextActual = this;

	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.notificaciones));
		getSupportActionBar().setLogo(R.drawable.transparencia);
		
		// Supplies the userID used in request URLs and passed to UtilsLauncher.
		settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		
		lv = (PullToRefreshListView) findViewById(R.id.lista);
		lv.setSoundEffectsEnabled(false);
		lv.setOnItemClickListener(this);
		lv.setOnRefreshListener(this);
		ll_cargar = (LinearLayout) findViewById(R.id.progresCargandoRetos);
		noNotis = (LinearLayout) findViewById(R.id.no_notis);
		
		// The first load; ll_cargar stays visible until onPostExecute hides it.
		new Notificaciones().execute();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions are one ahead of notificaciones, e.g. tapping position 1 reads index 0.
		int tipo = notificaciones.get(position-1).getTipo();

		// Type 4 is stored back as 0 on the item itself, so the checks below and any later tap
		// treat it as type 0.
		if (tipo == 4) {
			notificaciones.get(position-1).setTipo(0);
			tipo = 0;
		}


		// Only unread items send a request, and the status is set to read at once without waiting
		// for the reply, so a second tap sends nothing.
		if (notificaciones.get(position-1).getStatus() == 0) { //0 = noleida
			new  NotiLeida(notificaciones.get(position-1).getNotification_id()).execute();
			notificaciones.get(position-1).setStatus(1); //1 = leida
			adapterNotis.notifyDataSetChanged();  
		}

		UtilsLauncher ul = new UtilsLauncher();
		// Types 0 and 1 launch from Principal.principalActivity and close this screen below; any
		// other type launches from this activity, which stays open.
		if (tipo == 0 || tipo == 4 || tipo == 1) {
			ul.lanzarActividad(notificaciones.get(position-1), Principal.principalActivity, settings.getString("userID", "Unknown user"), settings.getString("userID", "Unknown user"));
		} else {
			ul.lanzarActividad(notificaciones.get(position-1), CentroNotificaciones.this, settings.getString("userID", "Unknown user"), settings.getString("userID", "Unknown user"));
		}

		if (tipo == 0 || tipo == 4 || tipo == 1) {
			this.finish();
		}
	}
	
	public class Notificaciones extends AsyncTask<Void, Void, Void> {
		private ArrayList<NotificacionEspecial> nuevas = new ArrayList<NotificacionEspecial>();
	
		@Override
		protected void onPreExecute() {
			// The background fetch fills its own list; the shown list is replaced on the UI
			// thread in onPostExecute, so a refresh never shows old items twice.
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// The lock is held for the whole request, so a second refresh waits for the first
				// to finish.
				synchronized (cargaLock) {
					recibidas = new ArrayList<NotificacionEspecial>();
					obtenerDatosServidor();
					// Keeps the list this task filled, so onPostExecute shows this batch even if a
					// later fetch replaces recibidas.
					nuevas = recibidas;
				}
			} catch (Exception e) {
				
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Skips all view updates once the activity is closing.
			if (!isFinishing()) {
				notificaciones.clear();
				notificaciones.addAll(nuevas);
				if (adapterNotis != null) {
					adapterNotis.notifyDataSetChanged();
				}
				// data only sets a first visibility; the size check below decides the final state
				// of noNotis.
				if (!data) {
					noNotis.setVisibility(View.VISIBLE);
				} else {
					noNotis.setVisibility(View.GONE);
				} 
				// A new adapter is built for each non-empty batch; for an empty batch the old
				// adapter stays on lv, already notified that notificaciones is empty.
				if (notificaciones.size() == 0) {
					noNotis.setVisibility(View.VISIBLE);
				} else {
					noNotis.setVisibility(View.GONE);
					adapterNotis = new CentroNotificacionesAdapter(CentroNotificaciones.this, notificaciones);
					lv.setAdapter(adapterNotis);
				}
				ll_cargar.setVisibility(View.GONE);

				// Ends the refresh animation whenever the activity is not closing.
				lv.onRefreshComplete();
			}
		}
	}
	
	public class NotiLeida extends AsyncTask<Void, Void, Void> {
		private int  noti_id;
		public NotiLeida(int noti_id) {
			this.noti_id = noti_id;
		}
	
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Failures are ignored; the item already shows as read on this device.
				obtenerDatosServidorLeida(noti_id);
			} catch (Exception e) {
				
			}
			return null;
		}
		
	}

	public void onRefresh(PullToRefreshBase refreshView) {
		new Notificaciones().execute();
	}

	public void obtenerDatosServidor() {
		try {
			// Only the first line of the body is read, so the whole JSON reply must arrive on one
			// line.
			HttpGet get = new HttpGet(Utils.url + "masterchef_portugal/api/v/14/notifications/List/" + Uri.encode(settings.getString("userID", "Unknown User")) );
			org.apache.http.HttpResponse res = HttpClientFactory.sharedInstance(getApplicationContext()).execute(get);
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
			
			data = leerDatos(buf.readLine());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public boolean leerDatos(String respuesta){
		  boolean correcto = false;
		  JSONObject json;
		  try {
		    json = new JSONObject(respuesta);
		    // A status of "NO ONE" returns false with recibidas left empty.
		    if (!json.getString("status").equals("NO ONE")) {
		    	JSONArray array = json.getJSONArray("result");
		    	
                // A missing or mistyped key throws and ends the loop; items already added stay in
                // recibidas while correcto stays false.
                for(int i = 0; i < array.length(); i++){
                	json = array.getJSONObject(i);
                	
                	int tipo = json.getInt("tipo");
                	
                	NotificacionEspecial noti = new NotificacionEspecial();
                	
                	noti.setNotification_id(json.getInt("notification_id"));
                	noti.setId(json.getString("item_id"));
                	noti.setStatus(json.getInt("status"));
                	noti.setDesc(json.getString("desc"));
                	noti.setImg(json.getString("img"));
                	noti.setTipo(tipo);

                	recibidas.add(noti);
                }
				correcto = true;
		    }
		  } catch (Exception e) {
		      e.printStackTrace();
		    }
		  return correcto;
	}
	
	public void obtenerDatosServidorLeida(int noti_id) {
		try {
			// The URL ends with the encoded userID and the notification id.
			HttpGet get = new HttpGet(Utils.url + "masterchef_portugal/api/v/14/notifications/Read/" + Uri.encode(settings.getString("userID", "Unknown User")) + "/"+ noti_id);
			org.apache.http.HttpResponse res = HttpClientFactory.sharedInstance(getApplicationContext()).execute(get);
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
			
			JSONObject json = new JSONObject(buf.readLine());
			String result = json.getString("status");
			
			// The unread counter in Principal goes down by one, and the bar is redrawn, only when
			// the server answers "OK".
			if (result.equals("OK")) {
				Principal.texto_noti--;
				Principal.actualizaBarra();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
