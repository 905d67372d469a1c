/*
 * Runs one tap challenge step on a satellite map. The step's data supplies a marker image, a
 * radius in metres and two messages. The device's reverse-geocoded region is posted to the server,
 * and the coordinate pairs in the reply become the target places. After the location overlay's
 * first fix, the markers are drawn, the map is framed on the user and the nearest place, and the
 * tap button is enabled. A tap within the radius starts ChangeStatusTask, whose result reaches
 * changeStatus; otherwise a toast shows how far away the user is.
 */
package com.mibelia.tvimc.Retos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.mibelia.tvimc.Customs.ItemOverlay;
import com.mibelia.tvimc.MibeliaApplication;
import com.mibelia.tvimc.Interfaces.ChangeStatusInterface;
import com.mibelia.tvimc.Interfaces.MapInterface;
import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.Principal;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Retotap extends MapActivity implements ChangeStatusInterface,
		MapInterface {
	private MapView mapView;
	private List<Overlay> mapOverlays;
	/**
	 * Target places in degrees, filled by leerLoca on the background thread before marcaUsuario
	 * runs, so marcasPlaces and the distance methods always see the parsed list.
	 */
	private ArrayList<Location> locali;
	/**
	 * Set only when the image loader completes, so it stays null until then.
	 */
	private Bitmap marker;
	private String marker_String;
	private int radio;// se recibe en metros
	private JSONObject paramsJSON;
	private MapController mc;
	private MyLocationOverlay mlo;
	/**
	 * Region keys (poblacion, provincia, cautonoma, pais) sent to the server as one JSON object;
	 * keys with no geocoder value are left out.
	 */
	private Hashtable<String, String> hm;
	private SharedPreferences settings;
	private Prueba prueba;
	/**
	 * Last computed distance in metres; validarTap compares it against radio, and setLayout
	 * overwrites it.
	 */
	private float distancia;
	private String id;
	private String reto_hijo;
	private int num_acciones;
	private Location puntCer;
	private Location there;
	private RetoPremio reto;
	private Button tap;
	private String prueba_id;
	private String nota;
	private String notano;
	private AlertDialog alertDialog;
	private String why;
	/**
	 * Starts at Float.MAX_VALUE so that the first place compared always becomes the nearest. It is
	 * reset before each tap check; in calcularDistancia a call replaces puntCer only when a place
	 * is closer than any seen before.
	 */
	private float _distancia=Float.MAX_VALUE;
	private int num;

	/**
	 * Used by crearPopUp to swap the dialog image after a delay.
	 */
	final Handler mHandler = new Handler();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retotap);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		UtilsSocket.contextActual = this;
		settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		reto = ((MibeliaApplication) getApplication()).getReto(this);
		Bundle bundle = getIntent().getExtras();
		tap = (Button) findViewById(R.id.TapButton);
		// Stays disabled until marcaUsuario's first-fix callback, so a tap cannot run before a fix
		// exists or the places are drawn.
		tap.setEnabled(false);
		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setSatellite(true);

		// Devices without multitouch cannot pinch to zoom, so on-screen zoom controls are shown
		// instead.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
			mapView.getZoomControls();
			mapView.displayZoomControls(true);
		}
		// The step's data JSON must hold nota, notano, marker and radio; a missing key throws, and
		// the fields after it keep their defaults.
		if (bundle != null) {
			prueba = (Prueba) bundle.get("prueba");
			id = prueba.getReto_id();
			prueba_id = prueba.getPrueba_id() + "";
			try {
				JSONObject json;
				json = prueba.getData();
				nota = json.getString("nota");
				notano = json.getString("notano");
				marker_String = json.getString("marker");
				locali = new ArrayList<Location>();
				radio = json.getInt("radio");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		tap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				validarTap();
			}
		});

		// The load is asynchronous and may finish after the first fix, in which case marcasPlaces
		// receives a null bitmap.
		ImageLoader.getInstance().loadImage(Utils.urlImage + marker_String,
				null, null, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						marker = loadedImage;
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
		// Starts the chain: geocode, server post, then marcaUsuario once the reply has been
		// parsed.
		mandarLoca();
	}

	public void mandarLoca() {
		Geocoder gcd = new Geocoder(getApplicationContext());
		hm = new Hashtable<String, String>();
		try {
			// Asks for up to five addresses but reads only the first one.
			List<Address> addresses = gcd.getFromLocation(Principal.lat,
					Principal.lon, 5);
			if (addresses != null && addresses.size() > 0)
			{
				if (addresses.get(0).getLocality() != null)
					hm.put("poblacion", addresses.get(0).getLocality());
				if (addresses.get(0).getSubAdminArea() != null)
					hm.put("provincia", addresses.get(0).getSubAdminArea());
				if (addresses.get(0).getAdminArea() != null)
					hm.put("cautonoma", addresses.get(0).getAdminArea());
				if (addresses.get(0).getCountryName() != null)
					hm.put("pais", addresses.get(0).getCountryCode());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The network call must run off the UI thread; onPostExecute then continues on the UI
		// thread.
		new sendLocation().execute();
	}

	private class sendLocation extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			marcaUsuario();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			sendLocationServidor();
			return null;
		}
	}

	private void sendLocationServidor() {

		try {
			HttpPost request = new HttpPost(Utils.url
					+ "masterchef_portugal/api/v/14/reto/pruebas/tap.php?user_id="
					+ settings.getString("userID", "Unknown User")
					+ "&prueba_id=" + prueba_id);
			List<NameValuePair> parame = new ArrayList<NameValuePair>();
			// Sends hm as a JSON string in a form field named location, with user_id and prueba_id
			// in the query string.
			parame.add(new BasicNameValuePair("location", new JSONObject(hm)
					+ ""));
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, "UTF-8");
			request.setEntity(ent);

			HttpResponse res = HttpClientFactory.sharedInstance(
					getApplicationContext()).execute(request);
			BufferedReader buf = new BufferedReader(new InputStreamReader(res
					.getEntity().getContent()));
			// Only the first line of the reply is read, so the whole array is expected on one
			// line.
			leerLoca(buf.readLine());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean leerLoca(String readLine) {
		try {
			// Expects an array of [lat, lon] pairs, e.g. [[40.41,-3.70],[41.38,2.17]], which gives
			// two places named Sitio0 and Sitio1.
			JSONArray json = new JSONArray(readLine);
			for (int i = 0; i < json.length(); i++) {
				JSONArray js = new JSONArray(json.get(i) + "");
				there = new Location("Sitio" + i);
				there.setLatitude((Double) js.get(0));
				there.setLongitude((Double) js.get(1));
				locali.add(there);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	private void marcaUsuario() {

		mlo = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(mlo);
		mlo.enableCompass();
		mlo.enableMyLocation();

		// The runnable may run off the UI thread, so the button and overlay changes are posted
		// through runOnUiThread.
		mlo.runOnFirstFix(new Runnable() {
			public void run() {
				mc = mapView.getController();
				runOnUiThread(new Runnable() {
					public void run() {
						tap.setEnabled(true);
						tap.setText(getResources().getString(R.string.tap));
						marcasPlaces(marker);
					}
				});
			}
		});
	}

	private void marcasPlaces(Bitmap mark) {
		Drawable drawable;
		for (int i = 0; i < locali.size(); i++) {
			// GeoPoint takes microdegrees: 40.4168 degrees becomes 40416800.
			int iLat = (int) (locali.get(i).getLatitude() * 1e6);
			int iLon = (int) (locali.get(i).getLongitude() * 1e6);
			GeoPoint gp = new GeoPoint(iLat, iLon);
			mapOverlays = mapView.getOverlays();
			drawable = new BitmapDrawable(getResources(), mark);
			// Adds one overlay per place, each holding a single item at that place's point.
			ItemOverlay<Retotap> itemizedoverlay = new ItemOverlay<Retotap>(
					drawable, mapView, this, gp);
			OverlayItem overlayitem = new OverlayItem(gp, "", "");
			itemizedoverlay.addOverlay(overlayitem);
			mapOverlays.add(itemizedoverlay);
			mc = mapView.getController();
		}
		// Called once the places are drawn, while _distancia still holds its initial value.
		calcularDistancia();
	}

	// puntCer holds the nearest place already scaled to E6 units
	private void zoom() {
		mc = mapView.getController();
		// Uses the overlay's current position in microdegrees.
		int myLat = mlo.getMyLocation().getLatitudeE6();
		int myLon = mlo.getMyLocation().getLongitudeE6();
		if (puntCer == null)
			return;
		int latMen = (int) puntCer.getLatitude();
		int lonMen = (int) puntCer.getLongitude();
		mc = mapView.getController();
		// Centres between the user and the nearest place and spans both. With the user at 40000000
		// and the place at 40010000, the centre is 40005000 and the latitude span is 10000.
		GeoPoint g = new GeoPoint((myLat + latMen) / 2, (myLon + lonMen) / 2);
		mc.animateTo(g);
		mc.zoomToSpan(Math.abs(myLat - latMen), Math.abs(myLon - lonMen));
	}

	public void calcularDistancia() {
		// With no fix yet, puntCer stays null and zoom returns without moving the map.
		if (mlo.getLastFix() != null) {
			for (int i = 0; i < locali.size(); i++) {
				distancia = mlo.getLastFix().distanceTo(locali.get(i));
				if (_distancia > distancia) {
					_distancia = distancia;
					puntCer = new Location("Sitio");
					puntCer.setLatitude(locali.get(i).getLatitude() * 1e6);
					puntCer.setLongitude(locali.get(i).getLongitude() * 1e6);
				}
			}
		}
		distancia = _distancia;
		zoom();
	}
	public void calcularDistanciaValidar() {
		if (mlo.getLastFix() != null) {
			// Reset on every tap so that a nearer place from an earlier fix cannot hide the
			// current distance. Without a fix the previous value is kept.
			_distancia = Float.MAX_VALUE;
			for (int i = 0; i < locali.size(); i++) {
				distancia = mlo.getLastFix().distanceTo(locali.get(i));
				if (_distancia > distancia) {
					_distancia = distancia;
					puntCer = new Location("Sitio");
					puntCer.setLatitude(locali.get(i).getLatitude() * 1e6);
					puntCer.setLongitude(locali.get(i).getLongitude() * 1e6);
					// Stops at the first place inside the radius; that place may not be the
					// nearest, but it is enough to pass the check in validarTap.
					if(_distancia<radio)
						break;
				}
			}
		}
		distancia = _distancia;
	}
	public void validarTap() {
		calcularDistanciaValidar();
		// A distance equal to radio also passes.
		if (distancia <= radio) {
			crearParams();
			ChangeStatusTask<Retotap> changeTask = new ChangeStatusTask<Retotap>(
					this, this, id, num_acciones, reto_hijo,
					paramsJSON.toString());
			changeTask.execute();
		} else if(!isFinishing()){
			String frase="";
			// 2500 m shows as 2 km (truncated by the int cast), and 850 m shows as 850 m.
			if (distancia >= 1000){
				
				if (!isFinishing()){
					String[] arg = {(int) (distancia / 1000) + ""};
					frase = Utils.stringFormat(getResources().getString(R.string.estas_x_km), arg);
				}
			}else{
				if (!isFinishing()){
					String[] arg = {(int)distancia + ""};
					frase = Utils.stringFormat(getResources().getString(R.string.estas_x_m), arg);
				}
			}
			Toast.makeText(this, frase + " " + notano,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mlo != null) {
			mlo.enableCompass();
			mlo.enableMyLocation();
		}
	}

	@Override
	protected void onPause() {
		if (mlo != null) {
			mlo.disableCompass();
			mlo.disableMyLocation();
		}
		super.onPause();
	}

	/**
	 * Builds {"type":"tap","id_prueba":<prueba_id>,"data":{}}; validarTap sends it with
	 * ChangeStatusTask.
	 */
	public void crearParams() {
		try {
			JSONObject dataJSON = new JSONObject();
			paramsJSON = new JSONObject();
			paramsJSON.put("type", "tap");
			paramsJSON.put("id_prueba", prueba_id);
			paramsJSON.put("data", dataJSON);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void changeStatus(JSONObject json, boolean result,
			boolean finalizaReto, String siguienteReto, String msg_final) {

		boolean locked = false;
		int estadoAct = 0;
		String msg_lock = "";

		// Parse errors are swallowed, so locked stays false and msg_lock stays empty.
		try {
			if (result) {
				locked = json.getInt("locked") == 1;
				if (locked)
					msg_lock = json.getString("msg_lock");
			} else {
				why = json.getString("why");
			}
		} catch (Exception e) {
		}
		if (result) {
			if (!locked) {
				String[] args = { getResources().getString(R.string.continuar) };
				// Matches by prueba id, marks both the shared challenge copy and the local prueba
				// as done, and remembers the index.
				for (int i = 0; i < reto.getPruebas().length; i++) {
					if (reto.getPruebas()[i].getPrueba_id() == prueba
							.getPrueba_id()) {
						reto.getPruebas()[i].setPrueba_estado_usuario(1);
						estadoAct = i;
						prueba.setPrueba_estado_usuario(1);
						break;
					}
				}
				// In a non-sequential challenge that is not finished, the next step in the array
				// is set to state 0.
				if (reto.getSecuencial() == 0 && finalizaReto == false) {
					reto.getPruebas()[estadoAct + 1]
							.setPrueba_estado_usuario(0);
				}
				crearPopUp();
			} else {
				// A locked result closes the activity and shows the server's lock message instead
				// of the dialog.
				finish();
				Toast.makeText(getApplicationContext(), msg_lock,
						Toast.LENGTH_LONG).show();
			}
		}
		
	}

	@Override
	public void setLayout(String nombre, String descripcion, GeoPoint gp) {
		// Converts the marker point from microdegrees back to degrees to get the distance from the
		// last fix.
		if (mlo.getLastFix() != null) {
			Location loc = new Location("MarkLoca");
			loc.setLatitude(gp.getLatitudeE6() / 1E6);
			loc.setLongitude(gp.getLongitudeE6() / 1E6);
			distancia = mlo.getLastFix().distanceTo(loc);
			if (distancia >= 1000){
				if (!isFinishing()){
					String[] arg = {(int) (distancia / 1000) + ""};
					String frase = Utils.stringFormat(getResources().getString(R.string.estas_x_km), arg);
					Toast.makeText(this, frase, Toast.LENGTH_SHORT).show();
				}
			}else{
				if (!isFinishing()){
					String[] arg = {(int)distancia + ""};
					String frase = Utils.stringFormat(getResources().getString(R.string.estas_x_m), arg);
					Toast.makeText(this, frase, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (!isFinishing())
			Toast.makeText(this,
					getResources().getString(R.string.no_localizado),
					Toast.LENGTH_SHORT).show();
	}
	private void crearPopUp() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_alertdialog_final_reto,
				(ViewGroup) findViewById(R.id.layout_root));
		TextView tx = (TextView) layout.findViewById(R.id.titulo);
		tx.setText(getApplicationContext().getResources().getString(
				R.string.que_quieres));
		LinearLayout ll = (LinearLayout) layout.findViewById(R.id.ll_intentos);
		ll.setVisibility(View.GONE);
		final ImageView img = (ImageView) layout.findViewById(R.id.photo_reto);
		// Replaces the title set a few lines above with the step's nota text.
		tx.setText(nota + "");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		alertDialog = builder.create();
		alertDialog.setView(layout, 5, 5, 5, 5);
		Button boton1 = (Button) layout.findViewById(R.id.boton1);
		Button boton2 = (Button) layout.findViewById(R.id.boton2);
		Button boton3 = (Button) layout.findViewById(R.id.boton3);
		boton3.setVisibility(View.GONE);

		boton2.setVisibility(View.GONE);
		boton1.setText(getResources().getString(R.string.continuar));
		boton2.setText(getResources().getString(R.string.compartir));

		boton1.setGravity(Gravity.CENTER);
		boton1.setCompoundDrawables(null, null, null, null);
		boton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				alertDialog.dismiss();
				finish();

			}
		});
		boton2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}
		});

		alertDialog.show();
		// The padlock image is set 500 ms after the dialog is shown.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				img.setImageResource(R.drawable.candado_si);
			}

		}, 500);
	}

}
