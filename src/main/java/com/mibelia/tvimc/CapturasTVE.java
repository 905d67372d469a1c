/*
 * Shows the list of captures the server returns for the stored user, and opens a full-screen pager
 * when a row is tapped. onCreate sets up the shared ImageLoader, the action bar and a button that
 * launches another installed app, then starts the getFotos task. That task shows a progress dialog
 * and posts the request on a background thread. It parses the first response line into Amigo
 * objects in concurDisponiblesCopia and sets datos. onPostExecute then copies the rows into
 * concurDisponibles and binds the adapter, or shows a message instead. A row click passes
 * concurDisponibles and the tapped position to CapturasTVEdetalle.
 */
package com.mibelia.tvimc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mibelia.tvimc.Adapters.GridCapturasTVE;
import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CapturasTVE extends ActivityChatABS {
	
	private ListView grid;
	private GridCapturasTVE adapterConcursante;
	private TextView no_recetas;
	
	/**
	 * Backs the adapter and the detail intent; it is replaced only on the UI thread, in
	 * onPostExecute.
	 */
	private ArrayList<Amigo> concurDisponibles = new ArrayList<Amigo>();
	/**
	 * Filled by the background parse, then copied and cleared in onPostExecute, so the list the
	 * adapter holds is never appended to from the worker thread.
	 */
	private ArrayList<Amigo> concurDisponiblesCopia = new ArrayList<Amigo>();
	private ProgressDialog pd;	
	/**
	 * Written by the background thread and read in onPostExecute; false means the request or the
	 * parse failed.
	 */
	private boolean datos;
	private SharedPreferences settings;
	private LinearLayout btn_tve;
	
	
	/**
	 * The home (up) item closes the screen; any other item goes to the superclass, and its result
	 * is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result=true;
		
		switch (item.getItemId())
		{
			case android.R.id.home:
				this.finish();
				break;
			default:
				result=super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capturas_tve);
		
		settings = getSharedPreferences("preferences", MODE_PRIVATE);
		
		File cacheDir = StorageUtils.getOwnCacheDirectory(this,
				"/MasterChef/.nomedia/");
		
		
		// Images are cached in memory and on disk and decoded as RGB_565 (2 bytes per pixel), and
		// the placeholder shows while they load.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565)
				.showStubImage(R.drawable.placeholder_retos_desact)
				.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).threadPoolSize(2).memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions).build();

		// The loader is configured here, before getFotos starts, so it is ready when the list is
		// bound.
		ImageLoader.getInstance().init(config);


		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.capturas_tve));
		getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.transparencia));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
	
		btn_tve=(LinearLayout)findViewById(R.id.btn_tve);
		btn_tve.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initShareIntent();
			}
		});
		
		
		grid = (ListView) findViewById(R.id.grid);
		// A row opens the full-screen pager over all the captures, at that row.
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(CapturasTVE.this, CapturasTVEdetalle.class).putParcelableArrayListExtra("fotos", concurDisponibles).putExtra("pos", position));
			}
		});
		no_recetas = (TextView) findViewById(R.id.no_recetas);
		
		// Started only after grid and no_recetas are found, since onPostExecute writes to both.
		new getFotos().execute();
	}
	private void initShareIntent() {
		
		try
		{
			PackageManager manager = this.getPackageManager();
			// getLaunchIntentForPackage returns null when the package is not installed, so
			// setAction throws NullPointerException and the catch shows the install dialog
			// instead.
			Intent i = manager.getLaunchIntentForPackage("com.rtve.mastve");
			i.setAction(Intent.ACTION_SEND);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(i);
		}
		catch(Exception e)
		{
			
			AlertDialog d = new AlertDialog.Builder(this)
			.setPositiveButton(android.R.string.ok, null)
			.setIcon(R.drawable.icon)
	          .setMessage(Html.fromHtml("No tienes la aplicación de +TVE instalada! <a href=\"https://play.google.com/store/apps/details?id=com.rtve.mastve\">"+getResources().getString(R.string.descargala_aqui)+"</a>"))
	          .create();
	                 d.show();
		        ((TextView)d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
			
		}
		
		
	}
	
	private class getFotos extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// There are three outcomes: a failure shows the error text, success with rows shows
			// the list, and success with no rows shows no_galeria. For example, a status of "KO"
			// makes leerDatos return true without adding rows, so the no_galeria branch runs.
			if (datos) {
				// si la longitud de este ArrayList es mayor que 0 se cargan los
				// datos en el listView
				if (concurDisponiblesCopia.size() > 0) {

					// Copy then clear, so a later run starts from an empty buffer while the
					// adapter keeps its own list.
					concurDisponibles = new ArrayList<Amigo>(concurDisponiblesCopia);
					concurDisponiblesCopia.clear();
					adapterConcursante = new GridCapturasTVE(CapturasTVE.this, concurDisponibles);
					grid.setAdapter(adapterConcursante);
					no_recetas.setVisibility(View.GONE);
				} else {

					no_recetas.setText(getApplicationContext().getResources()
							.getString(R.string.no_galeria));
					no_recetas.setVisibility(View.VISIBLE);
				}
			} else {
				no_recetas.setText(getApplicationContext().getResources()
						.getString(R.string.error));
				no_recetas.setVisibility(View.VISIBLE);
			}
			if (pd.isShowing() && !CapturasTVE.this.isFinishing())
				pd.dismiss();
		}

		@Override
		protected void onPreExecute() {
			// creamos la progressdialog
			pd = new ProgressDialog(CapturasTVE.this);
			pd.setMessage(getResources().getString(R.string.cargando));
			pd.show();
			// The custom layout replaces the dialog's content after show(), and its txt_progres
			// gets the loading text.
			pd.setContentView(R.layout.custom_progressdialog);
			TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
			tv1.setText(getResources().getString(R.string.cargando));
		}

		@Override
		protected Void doInBackground(Void... params) {

			// obtenemos los datos desde el servidor
			obtenerDatosServidor();
			return null;
		}

		// ***FUNCTION TO GET DATA FROM SERVER
		private void obtenerDatosServidor() {

			try {
				
				// Creamos el objeto post con la url como parametro y enviamos
				// los datos
				HttpPost post = new HttpPost(Utils.url
						+ "masterchef_portugal/vendor/List/capturas/"+Uri.encode(settings.getString("userID", "Unknown user")));

				// ArrayList de parametros
				ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();

				// The parameter list is empty, so the body is an empty UTF-8 form.
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame,
						"UTF-8");
				post.setEntity(ent);
				// cliente httpclient para establecer la conexion y leer la respuesta
				HttpResponse res = HttpClientFactory.sharedInstance(CapturasTVE.this).execute(post);
				BufferedReader buf = new BufferedReader(new InputStreamReader(
						res.getEntity().getContent()));
				// ok, leemos la respuesta y llamamos a la
				// funcion para cargar los datos
				
				String linea;
				try {
					// Only the first line of the body is read, so the whole JSON must be on it.
					// The finally block closes the reader even if reading throws.
					linea = buf.readLine();
				} finally {
					buf.close();
				}
				datos = leerDatos(linea);
				
				
				
			} catch (Exception e) {
				// Any network, I/O or parse error leaves datos false, which onPostExecute turns
				// into the error message.
				e.printStackTrace();
				datos = false;
			}
		}

		// ***LOAD JSON
		private boolean leerDatos(String sjson) {

			try {
				// The expected shape is {"status":"OK","result":[{id, avatar, username, fecha,
				// imagen, comentario, video}, ...]}. A missing key, or a line that is not a JSON
				// object, throws into the catch.
				JSONObject json = new JSONObject(sjson);

				if (json.getString("status").equals("OK")) {
					JSONArray array = json.getJSONArray("result");

					for (int i = 0; i < array.length(); i++) {

						json = array.getJSONObject(i);

						// llena el arraylist con todos los datos extraidos
						Amigo amigo = new Amigo(json.getString("id"));
						
						// This overwrites the id from the constructor with the avatar value; the
						// detail page loads getId() into the user image.
						amigo.setId(json.getString("avatar"));
						
						amigo.setNombre(json.getString("username"));
						amigo.setFecha(json.getString("fecha"));
						amigo.setImage(json.getString("imagen"));
						// The comentario value goes into image2, which the detail page shows as
						// the description.
						amigo.setImage2(json.getString("comentario"));
						amigo.setVideo(json.getString("video"));

						concurDisponiblesCopia.add(amigo);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Rows parsed before the failure are discarded, so a partial list is never bound.
				concurDisponiblesCopia.clear();
				datos = false;
				return false;
			}
			return true;
		}

	}
	
}
