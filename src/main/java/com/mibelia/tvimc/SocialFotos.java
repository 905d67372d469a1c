/*
 * Shows a grid of photos for a challenge and test, fetched from the media API sorted by recency or
 * by likes, and opens the chosen photo in a detail screen. Each filter tap starts a getReciPop
 * task whose constructor writes the outer mode field. The background step reads mode to build the
 * request and fills arrayFotosCopia, and onPostExecute then moves that buffer into arrayFotos and
 * rebuilds the adapter. arrayFotos is the list that grid clicks index into and that
 * onActivityResult prunes when the detail screen returns a media_id.
 */
package com.mibelia.tvimc;

import android.net.Uri;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibelia.tvimc.Adapters.GridFotoGaleria;
import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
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
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class SocialFotos extends ActivityChatABS{
	private GridView gridFotos;
	private SocialFotos sf;
	/**
	 * arrayFotos backs the current adapter, so grid positions index into it; arrayFotosCopia is
	 * the buffer filled on the background thread.
	 */
	private ArrayList<Amigo> arrayFotos = new ArrayList<Amigo>();
	private ArrayList<Amigo> arrayFotosCopia = new ArrayList<Amigo>();
	/**
	 * mode is written by each getReciPop constructor and read on the background thread; reto_id,
	 * prueba_id and nombre come from the launching intent.
	 */
	private String mode,reto_id,prueba_id, nombre,error;
	/**
	 * Outcome of the last fetch, set on the background thread and read in onPostExecute.
	 */
	private boolean datos;
	private GridFotoGaleria adapter;
	
	//botones del filtro
	private Button filtro_recientes,filtro_populares;
	private  ImageView filtro_recientes_color,filtro_populares_color;
	
	private TextView txt;
	private LinearLayout ll;
	private SharedPreferences settings;
	
	@Override
	protected void onDestroy() {
		// Releases the loader's in-memory bitmaps when the grid closes.
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();	
	    super.onDestroy();    
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}else
			return super.onOptionsItemSelected(item);  
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_fotos);
		UtilsSocket.contextActual =this;
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.fotos_enviadas));
		getSupportActionBar().setLogo(R.drawable.transparencia);
		
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(),"/MasterChef/.nomedia/");
		
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().showStubImage(R.drawable.placeholder)
		.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())         
		.threadPoolSize(10)
		.memoryCacheExtraOptions(480, 800)
		.memoryCache(new WeakMemoryCache())
		.discCache(new UnlimitedDiscCache(cacheDir))
		.defaultDisplayImageOptions(defaultOptions)
		.build();
		ImageLoader.getInstance().init(config);
		
		gridFotos =(GridView) findViewById(R.id.grid);
		gridFotos.setOnItemClickListener(itemClickListener);
		txt = (TextView) findViewById(R.id.txt_fotos);
		
		Bundle parametros = this.getIntent().getExtras();
		if(parametros != null){
			reto_id =  parametros.getString("reto_id");
			nombre =  parametros.getString("nombre");
			prueba_id =  parametros.getString("prueba_id");
		}
		// The userID stored here is sent only in "friends" mode, with "no user" used when it is
		// absent.
		settings   = this.getSharedPreferences("preferences",Context.MODE_PRIVATE);
		
		//obtener las fotos recientes
		new getReciPop("recientes").execute();
		
		//Los botones que tienen el filtro
		filtro_recientes = (Button) findViewById(R.id.filtro_recientes);
		filtro_populares = (Button) findViewById(R.id.filtro_populares);
		//Los item relleno de color para hacer un efecto seleccionado
		filtro_recientes_color = (ImageView) findViewById(R.id.filtro_recientes_color);
		filtro_populares_color = (ImageView) findViewById(R.id.filtro_populares_color);
		
		//Empezamos por defecto con recientes como indica la posicion
		filtro_recientes.setSelected(true);
		
		// Each filter click darkens its own text and shows its colour bar, dims the other tab, and
		// starts a new fetch; tapping the tab that is already active fetches again.
		filtro_recientes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filtro_recientes_color.setVisibility(View.VISIBLE);
				filtro_recientes.setTextColor(Color.parseColor("#3d3d3d"));
				filtro_populares_color.setVisibility(View.INVISIBLE);
				filtro_populares.setTextColor(Color.parseColor("#9c9c9c"));
				
				//obtener fotos recientes
				new getReciPop("recientes").execute();
			}
		});
		
		filtro_populares.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filtro_populares_color.setVisibility(View.VISIBLE);
				filtro_populares.setTextColor(Color.parseColor("#3d3d3d"));
				filtro_recientes_color.setVisibility(View.INVISIBLE);
				filtro_recientes.setTextColor(Color.parseColor("#9c9c9c"));

				//obtener fotos populares
				new getReciPop("likes").execute();
			}

		});
		gridFotos.setOnItemClickListener(itemClickListener);
		sf=this;
	} 
 
	private class getReciPop extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pd;
		
		/**
		 * Writes mode on the outer activity at construction, so doInBackground reads the mode of
		 * the task created most recently.
		 */
		public getReciPop(String mode){
			SocialFotos.this.mode= mode;
		}
		
		@Override 
		protected void onPostExecute(Void result) {			
			// datos is false after a network exception, a parse error or a status other than OK,
			// so each shows the error text.
			if (datos) {
				if (arrayFotosCopia.size()>0) {
					// The buffer is copied into a new list before it is cleared, so the clear does
					// not empty the list handed to the adapter.
					arrayFotos=new ArrayList<Amigo>(arrayFotosCopia);
					arrayFotosCopia.clear();
					
					adapter= new GridFotoGaleria(SocialFotos.this,arrayFotos);
					gridFotos.setAdapter(adapter);
					txt.setVisibility(View.GONE);
				}else{
					// An OK response with no entries shows the empty-gallery text and leaves the
					// grid's current adapter in place.
					txt.setText(getApplicationContext().getResources().getString(R.string.no_galeria));
					txt.setVisibility(View.VISIBLE);
				}
			}else{
				txt.setText(getApplicationContext().getResources().getString(R.string.error));
				txt.setVisibility(View.VISIBLE);
			}
			
			// The dialog is dismissed only while it is showing and the activity is not finishing.
			if (pd.isShowing() && !isFinishing()) {pd.dismiss();}			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(SocialFotos.this);
			pd.setMessage(getResources().getString(R.string.cargando_imagenes));
			
			// The dialog is shown only while the activity is alive; its content is replaced with
			// the custom layout after show(), and the label on that layout is then set.
			if (!isFinishing()) {
				pd.show();
				pd.setContentView(R.layout.custom_progressdialog);
				TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
				tv1.setText(getResources().getString(R.string.cargando_imagenes));
			}	
		}

		@Override
		protected Void doInBackground(Void... params) {
			obtenerDatosServidorRecPop();
			return null;
		}
	}
	
	private void obtenerDatosServidorRecPop() {
		try{
			// Both branches call the same gallery endpoint with filter set to mode, and only
			// "friends" adds the URL-encoded user id. Example: mode "likes", reto_id "7" and
			// prueba_id "2" give ...&reto_id=7&filter=likes&prueba_id=2.
			if(mode.equals("friends")){
				HttpGet httppost = new HttpGet(Utils.url +"masterchef_portugal/api/v/14/media.php?type=foto&func=gallery2&reto_id="+reto_id+"&prueba_id="+prueba_id+"&filter="+mode+"&user_id="+Uri.encode(settings.getString("userID", "no user")));
				HttpResponse response = HttpClientFactory.sharedInstance(getApplicationContext()).execute(httppost);
				// Only the first line of the response body is read, so the whole JSON must arrive
				// on a single line.
				BufferedReader buf = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				datos = leerDatosRecPop(buf.readLine());
			}else{
				HttpGet httppost = new HttpGet(Utils.url +"masterchef_portugal/api/v/14/media.php?type=foto&func=gallery2&reto_id="+reto_id+"&filter="+mode+"&prueba_id="+prueba_id);
				HttpResponse response = HttpClientFactory.sharedInstance(getApplicationContext()).execute(httppost);
				BufferedReader buf = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				datos = leerDatosRecPop(buf.readLine());
			}
		}catch(Exception ex){
			// Any request or read failure ends here and is reported through datos as false.
			ex.printStackTrace();
			datos = false;
		}
	}
	
	/**
	 * Expects {"status":"OK","result":[{"media_id":..,"img":..},..]}. Any other status returns
	 * false. If any entry fails, the buffer is cleared and false is returned.
	 */
	private boolean leerDatosRecPop(String sjson) {
		try{
			Amigo nuevo;
			JSONObject json = new JSONObject(sjson);
			if(json.getString("status").equals("OK")){
				// The result field is read as a string and then parsed again as an array.
				JSONArray jsonArray = new JSONArray(json.getString("result"));
				for(int i = 0; i<jsonArray.length(); i++){
					json = jsonArray.getJSONObject(i);
	   				// Each entry's media_id is used both as the constructor argument and as the id
	   				// that grid clicks and removals match on.
	   				nuevo = new Amigo(json.getString("media_id"));
	    			nuevo.setId(json.getString("media_id"));
	   				nuevo.setImage(json.getString("img"));
	    			arrayFotosCopia.add(nuevo);   			
				}
			}else{
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
			error = "Error desconocido al obtener los datos!";
			// Entries added before the failing one are discarded, so a failed parse leaves no
			// partial list in the buffer.
			arrayFotosCopia.clear();
			return false;
		}
		return true;
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
			Intent i = new Intent(SocialFotos.this, SocialFotosDetail.class);
			// The grid position is used directly as an index into arrayFotos, the list the current
			// adapter was built from.
			i.putExtra("media_id", arrayFotos.get(position).getId());
	 		// Request code 0 is the code onActivityResult handles below.
	 		startActivityForResult(i,0);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only RESULT_OK with request code 0 and extras changes the grid: photos whose id equals
		// the returned media_id are removed from arrayFotos, and a new adapter is set on the grid.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				if(intent.getExtras()!=null){
					String id = intent.getExtras().getString("media_id");
					for(int i=0;i<arrayFotos.size();i++){
						Amigo fr = arrayFotos.get(i);
						if(fr.getId().equals(id)){
							arrayFotos.remove(i);
						}
					}
					adapter= new GridFotoGaleria(SocialFotos.this,arrayFotos);
					gridFotos.setAdapter(adapter);
				}
				
				break;
			}
		}				
	}  
}
