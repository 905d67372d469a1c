/*
 * Lists suggested friends, each with name, avatar and a button that sends a friend request. A
 * click hides the button, shows a progress bar and runs an AsyncTask. Its background step calls
 * enviarDatosServidor, which posts the current user's id and the friend's id and stores the result
 * parsed by leerDatos in the datos field. onPostExecute then reads that field on the UI thread.
 * Success hands the friend to padre.refreshListView and shows a confirmation toast; failure shows
 * an error toast and restores the button.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Interfaces.RefreshListView;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.R;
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * E must implement RefreshListView, so the adapter can call refreshListView with the friend whose
 * request was sent.
 */
public class ArrayListFriendSearchAdapter<E extends RefreshListView> extends ArrayAdapter<Amigo>{

	private LayoutInflater inflater;
	private ArrayList<Amigo> amigos;
	private Context context;
	private DisplayImageOptions defaultOptions;
	/**
	 * Receives the Amigo after a request succeeds.
	 */
	private E padre;
	//Resultado del envio de datos al servidor
	private boolean datos;

	
	//Constructor de la clase
	public ArrayListFriendSearchAdapter(Activity context,ArrayList<Amigo> amigos, E padre){
		super(context, R.layout.lista_friends_sugeridos_hoop,amigos);
		this.amigos = amigos;
		this.context = context;
		this.padre = padre;
		inflater = context.getLayoutInflater();
		
		File cacheDir = StorageUtils.getOwnCacheDirectory(context.getApplicationContext(), "/MasterChef/.nomedia/");
				
		defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.tapface)
				.build();
		
		
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context.getApplicationContext())
				.threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache())		
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions)
				.build();
		
		// Same global ImageLoader setup as the other friend adapters; the singleton is shared
		// app-wide.
		ImageLoader.getInstance().init(config);
	}
	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		ViewHolder holder;
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.lista_friends_sugeridos_hoop, null);
			// Do some initialization
			
			holder = new ViewHolder();
			holder.tv = (TextView) rowView.findViewById(R.id.namefriend);
			holder.iv = (ImageView) rowView.findViewById(R.id.imagenFriend);
			holder.button = (Button)rowView.findViewById(R.id.button_find_friends_search);
			holder.pb = (ProgressBar)rowView.findViewById(R.id.pb_find_friends_search);
			
			// holder is assigned on two branches, so it is not effectively final and cannot be
			// captured by the anonymous listener. clickHolder is an effectively final reference to
			// the same object.
			ViewHolder clickHolder = holder;
			
			holder.button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					clickHolder.button.setVisibility(View.GONE);
					clickHolder.pb.setVisibility(View.VISIBLE);
					//enviar peticion al servidor
					
					AsyncTask<Void, Void, Void> enviarPeticion = new AsyncTask<Void, Void, Void>() {
			
						@Override
						protected Void doInBackground(Void... params) {
							// amigoBorrar is read when the click runs, not when the listener was
							// created. A recycled row therefore sends the id of the friend it
							// currently shows.
							enviarDatosServidor(clickHolder.amigoBorrar.getId());
						return null;
						}
						
						@Override
						 protected void onPostExecute(Void result) {
							// On failure an error toast is shown and the button is shown
							// again.
							if(!datos){
									Toast.makeText(context, 
													context.getResources().getString(R.string.error),
													Toast.LENGTH_LONG).show();
									clickHolder.pb.setVisibility(View.GONE);
									clickHolder.button.setVisibility(View.VISIBLE);
							}else{
								
								// On success the button stays hidden; the caller gets the friend
								// to update its list.
								padre.refreshListView(clickHolder.amigoBorrar);								
								Toast.makeText(context, 
										context.getResources().getString(R.string.peticion_amigo_enviada),
										Toast.LENGTH_SHORT).show();
							}
						}
					};
					
					enviarPeticion.execute();
				}
			});
			
			rowView.setTag(holder);
		} 
		else {
			holder = (ViewHolder) rowView.getTag();
		}
		Amigo amigo = amigos.get(position);

		
		ImageLoader.getInstance().displayImage(amigo.getImage(), holder.iv,defaultOptions);
		// Set on every bind, so the click listener created for this row acts on the current
		// friend.
		holder.amigoBorrar = amigos.get(position);
		holder.tv.setText(amigos.get(position).getNombre());
		// Shows the button and hides the progress bar again, since a recycled row may still show
		// the spinner from an earlier click.
		holder.button.setVisibility(View.VISIBLE);
		holder.pb.setVisibility(View.GONE);
		
		return rowView;
	}
	
	static class ViewHolder {
		public TextView tv;
		public TextView tv1;
		public ImageView iv;
		public ProgressBar pb;
		public Amigo amigoBorrar;
		public Button button;
	}
	
	
	//Metodos para la subida de datos al servidor
	private void enviarDatosServidor(String id_friend){
		// Reset first, so any exception below leaves the result false.
		this.datos = false;
		try{			
			//definimos un post para enviar nuestro formulario al servidor
			HttpPost httppost = new HttpPost(Utils.url + "v/14/friend/add");
			// Add your data
			ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();	
			//añadimos los parametros que queremos enviar
			parame.add(new BasicNameValuePair("id", context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("userID", "unknown user")));
			// The form sends id, taken as userID from the preferences file or "unknown user" when
			// none is stored, plus friend_id. Both are URL-encoded as UTF-8 below.
			parame.add(new BasicNameValuePair("friend_id", id_friend));

			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, "UTF-8");
			httppost.setEntity(ent);

			// Execute HTTP Post Request
			HttpResponse res = HttpClientFactory.sharedInstance(context).execute(httppost);
			//obtenemos la respuesta a traves de un bufferReader
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
			String datos;
			try {
				// Only the first line of the response body is read and handed to leerDatos.
				datos =buf.readLine();
			} finally {
				buf.close();
			}
			// The local datos shadows the field; this.datos takes the parsed result.
			this.datos = leerDatos(datos);
		} catch (IOException e){
			// Errors are only logged. this.datos then stays false.
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * funcion para leer la respuesta JSON del servidor.
	 * @param datos respuesta del servidor
	 * @return true si el estado de la respuesta es OK
	 */
	public boolean leerDatos(String datos){
		boolean devolver =false;
		try{
		// Example: {"status":"OK"} returns true. {"status":"ERROR"} returns false. A reply with no
		// status key, or text that is not JSON, also returns false, through the caught exception.
		JSONObject jsonObject = new JSONObject(datos);
		
			if (jsonObject.getString("status").equals("OK")){
				devolver =true;
			}else{
				devolver = false; 
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return devolver;
	}
}
