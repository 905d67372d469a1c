/*
 * Shows suggested friends in two row layouts, chosen by whether an item has a face id, and lets
 * the user send a friend request from rows without one. A click on a type 0 button runs an
 * AsyncTask: it shows a progress dialog on the UI thread, then in the background notifies the
 * parent with the row's friend and posts the request through enviarDatosServidor. The outcome
 * travels through the shared datos field, which enviarDatosServidor sets and onPostExecute reads
 * to pick an error or a success message.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.mibelia.tvimc.Objects.AmigoSugerido;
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
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * E is the owner that is notified through refreshListViewSugerido when a suggestion is acted on.
 */
public class ArrayListSugeridosAdapter<E extends RefreshListView> extends ArrayAdapter<AmigoSugerido>{

    private ArrayList<AmigoSugerido> amigos;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Result of the most recent request. It is written on the background thread and read in
     * onPostExecute, so every click on every row shares it.
     */
    private boolean datos;
    /**
     * Holds the dialog of the most recent click; a later click replaces it before an earlier task
     * dismisses it.
     */
    private ProgressDialog pd;
    private DisplayImageOptions defaultOptions;
    private E padre;
   
    
    static class ViewHolder {
		 
		 public TextView tv;
		 public TextView tv1;
		 public ImageView iv;
		 public Button button;
	     public ProgressBar pb;
	     /**
	      * The suggestion this row currently shows. The click handler reads it at click time, so
	      * it follows the row's latest binding.
	      */
	     public AmigoSugerido amigoBorrar;
    }
    
    public ArrayListSugeridosAdapter(Activity context, ArrayList<AmigoSugerido> amigos, E padre) {
		super(context, R.layout.lista_friends_sugeridos_hoop, amigos);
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
		
		// Same loader setup and cache folder as the other adapters, applied to the process-wide
		// ImageLoader singleton. getView also passes defaultOptions explicitly, so the tapface
		// stub shows while loading.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions).build();
		
		ImageLoader.getInstance().init(config);
		
	}

    @Override
    public int getItemViewType(int position) {
        // tipo 1: usuario de facebook, tipo 0: usuario propio
    	AmigoSugerido mensaje = amigos.get(position);
        // A null face id gives type 0, and any non-null id, even an empty one, gives type 1. The
        // count of 2 below must match these two values.
        if(mensaje.getFace_id() != null){
        	return 1;        	
        }else {
        	return  0;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

@Override
public View getView(final int position, View convertView, ViewGroup parent) {
	int type = getItemViewType(position);
	final ViewHolder holder;
	if (convertView == null) {

		holder = new ViewHolder();
		
		 switch (type) {
		 
        case 0: 
     	   
        	convertView = inflater.inflate(R.layout.lista_friends_sugeridos_hoop, null);

        	holder.tv = (TextView) convertView
					.findViewById(R.id.namefriend);
			
        	holder.tv1 = (TextView) convertView
					.findViewById(R.id.pointsfriend);
			
        	holder.iv = (ImageView) convertView
					.findViewById(R.id.imagenFriend);
        	
        	holder.button = (Button) convertView
					     .findViewById(R.id.button_find_friends_search);
        	// The button label is cleared when a type 0 row is built; type 1 rows keep whatever
        	// label their own layout sets.
        	holder.button.setText("");
        	holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_find_friends_search);
				
        	

            break;
        case 1: 

        	convertView = inflater.inflate(R.layout.lista_friends_sugeridos, null);
        	holder.tv = (TextView) convertView
					.findViewById(R.id.namefriend);
			
        	
        	holder.iv = (ImageView) convertView
					.findViewById(R.id.imagenFriend);
        	
        	holder.button = (Button) convertView
					     .findViewById(R.id.button_find_friends_search);
        		holder.pb = (ProgressBar) convertView.findViewById(R.id.pb_find_friends_search);
			
        	
            break;
    }
    	
           
			convertView.setTag(holder);
	} else {
		
			holder = (ViewHolder) convertView.getTag();
	}
	
	final AmigoSugerido amigo = amigos.get(position);
	switch (type) {
    case 0: 
         
         // Only the exact string "1" loads the picture from getUrl; any other value shows the
         // tapface drawable.
         if (amigo.getImaage().equals("1")) {

             ImageLoader.getInstance().displayImage(amigo.getUrl(), holder.iv, defaultOptions); 
         }else{
		 holder.iv.setImageResource(R.drawable.tapface);
         }
        
         final ViewHolder viewHolder = holder;
 	     holder.button.setOnClickListener(new View.OnClickListener() {
 	
 			@Override
 			public void onClick(View v) {
 					
 		        	 AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
 							
 							@Override
 							protected void onPreExecute() {
 								pd = new ProgressDialog(context);
 								String texto = context.getResources().getString(R.string.cargando);
 								pd.setMessage(texto);
 								pd.show();
 								pd.setContentView(R.layout.custom_progressdialog);
								TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
								tv1.setText(context.getResources().getString(R.string.cargando));
 							}

 							@Override
 							protected Void doInBackground(Void... params) {
 							// Runs on the background thread in this order: the parent is notified
 							// with the row's friend before the request is sent, so it is notified
 							// even if the request then fails.
 							padre.refreshListViewSugerido(viewHolder.amigoBorrar);
 							enviarDatosServidor(viewHolder.amigoBorrar.getUsr_id());
 								return null;
 							}

 							@Override
 							protected void onPostExecute(Void result) {
 								if(pd!=null){ pd.dismiss(); }
 								if(!datos){
 									String errores = context.getResources().getString(R.string.error);
 									Toast.makeText(context, errores, Toast.LENGTH_LONG).show();
 									// On failure the button is hidden, and it stays hidden until
 									// the row is bound again, which makes it visible.
 									viewHolder.button.setVisibility(View.GONE);
 									
			                	}else{
			                		String errores = context.getResources().getString(R.string.peticion_amigo_enviada);
 									Toast.makeText(context, errores , Toast.LENGTH_SHORT).show();
			                	}
 							}
 						};
 							 
 		           	 task.execute(new Void[0]);
 				
 			}
 		});

         // Set after the listener is attached, so each bind updates which friend the existing
         // listener will send, and recycled rows act on their new item.
         viewHolder.amigoBorrar = amigos.get(position);
         holder.button.setVisibility(View.VISIBLE);
         holder.tv.setText(amigos.get(position).getName());
        
        break;
    case 1: 
        
        try{
        	// If building the URL or starting the load throws, the tapface drawable is shown
        	// instead.
        	ImageLoader.getInstance().displayImage(Utils.urlGraph+amigo.getFace_id()+"/picture?type=small", holder.iv, defaultOptions);
        }catch(Exception e){
        	 holder.iv.setImageResource(R.drawable.tapface);
        }
        
        holder.button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				}
            });
        
        holder.tv.setText(amigos.get(position).getName());
        	
        break;
}
	
return convertView;    
}

/* Metodo que lanza la peticion y al mismo tiempo hace parsin de los datos para quedarse con lo correpondiente */
private void enviarDatosServidor(String id_friend){
	try {
		// Reset first, so any exception below, from the network, the stream or the parsing, leaves
		// the request counted as failed.
		datos = false;
		String url = Utils.url+"v/14/friend/add";
		
		HttpPost post = new HttpPost(url);
		
		ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
		
		SharedPreferences settings = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		
		// The user id comes from the "preferences" file; when it is absent, the literal "unknown
		// user" is sent.
		parame.add(new BasicNameValuePair("user_id", settings.getString("userID", "unknown user")));
		parame.add(new BasicNameValuePair("friend_id", id_friend));
		UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame,"UTF-8");
		post.setEntity(ent);
		
		 // HttpClientFactory supplies the client; only the first line of the response body is read
		 // and passed to leerDatos.
		 HttpResponse res = HttpClientFactory.sharedInstance(context).execute(post);
		
		BufferedReader buf = new BufferedReader( new InputStreamReader (res.getEntity().getContent()));
		try {
			datos = leerDatos(buf.readLine());
		} finally {
			// Closing in finally releases the response stream even when readLine or leerDatos
			// throws.
			buf.close();
		}
	
	} catch (Exception e) {
		e.printStackTrace();
	}
}


/**
 * Returns true only when the text parses as a JSON object whose "status" equals "OK". For example,
 * {"status":"OK"} gives true and {"status":"ERROR"} gives false. Null, non-JSON text or a missing
 * status is caught and gives false.
 */
public boolean leerDatos(String br){
	boolean datos = false;
	try {
		
		String respostaServidor = br;
	    try {
	        JSONObject json = new JSONObject(respostaServidor);		       
		    if(json.getString("status").equals("OK")){
		    	datos = true;
		    }else{
		    	datos = false;
		    }
	        
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
		
		
	} catch (Exception e) {
		e.printStackTrace();
	}
	return datos;
}


}
