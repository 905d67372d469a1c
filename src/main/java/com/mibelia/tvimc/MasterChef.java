/*
 * Fragment that shows a grid of content cells under a header featuring one cell. Once its view
 * exists, it builds the grid and starts getDatos. That task posts to the home list endpoint and
 * parses the reply both into raw JSON elements and into Amigo cells. It then moves the first cell
 * with status 0 into the header and hands the rest to a new grid adapter. Taps on the header or a
 * cell resolve the matching raw element and dispatch on its tipo: main navigation, a web view, a
 * reto request, a second-screen launcher, or a detail activity chosen from typesClassNames.
 * onCreateView is routed through an AspectJ around closure.
 */
package com.mibelia.tvimc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mibelia.tvimc.Adapters.MasterChefGridAdapter;
import com.mibelia.tvimc.Conections.GetReto;
import com.mibelia.tvimc.Customs.GridViewHeader;
import com.mibelia.tvimc.Interfaces.RetoInterface;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.Utilities.AppRater;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.LauncherMasterChef;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.VVS.Fragments.VVProgressFragmentDialog;
import com.squareup.picasso.Picasso;
import com.renvetia.aspects.Aspects.ViewCreation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.parceler.Parcels;

public final class MasterChef extends Fragment implements RetoInterface
{	
    /**
     * Static descriptor of onCreateView's join point, built once by the static initializer and
     * reused on every onCreateView call.
     */
    private static JoinPoint.StaticPart createViewStaticPart = null;
    
    static
    {
    	initJoinPoints();
    }
    
    /**
     * Cells from the last successful parse, minus the one promoted to the header; the grid adapter
     * is built over this same list.
     */
    private ArrayList<Amigo> celdasDisponibles = new ArrayList<>() ;
    
    /**
     * Raw result objects from the same response, kept so a tapped cell can be deserialized into
     * its detail item type.
     */
    private ArrayList<JsonElement> arrayListElements = new ArrayList<>();
	
	private MasterChefGridAdapter adapterRecetas;
	/**
	 * Written by the background task; false when the request or the parse threw, true otherwise.
	 */
	private boolean datos;
    private GridViewHeader lista;
    private LinearLayout ll_no_con;    
    private Button reintentar;
    
    private ImageView imageView;
    
    private TextView titulo;
    private ImageView img_tipo;
    
    private FrameLayout picture_header;
    
    private FragmentActivity fa;
    
    private SharedPreferences settings;
	
	/**
	 * Cell shown in the header, or null when no cell had status 0.
	 */
	private Amigo primeraCelda;
	
	/**
	 * Shared by all instances and filled once in onAttach; maps a lowercase tipo to its icon
	 * drawable.
	 */
	public static Dictionary<String, Integer> iconos = new Hashtable<> ();
    
    private class getDatos extends AsyncTask<Void, Void, Void>
    {
    	/**
    	 * Stays null if the host was finishing in onPreExecute, hence the null check before
    	 * dismissing.
    	 */
    	VVProgressFragmentDialog pd;
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            
            if(pd!=null)
            	pd.dismiss();
            
            // Three outcomes: load failed, loaded with no cells (both show the no-connection
            // panel), or loaded with cells.
            if(datos)
            {
	            if (celdasDisponibles.size() > 0)
	            {
	            	// Reset so that a reload with no status-0 cell leaves no header cell rather
	            	// than keeping the previous one.
	            	primeraCelda = null;
	            	// Takes the first cell in list order whose status (the parsed orden) is 0; for
	            	// orders [2, 0, 0] only index 1 is promoted.
	            	for(int i=0;i<celdasDisponibles.size();i++)
	            	{
	            		if (celdasDisponibles.get(i).getStatus() == 0)
	                    {
	            			// An empty image name gets a placeholder; secondscreen cells get
	            			// Utils.urlImage prefixed to their image, others load it as given.
	            			if(celdasDisponibles.get(i).getImage().equals(""))
	            				imageView.setImageResource(R.drawable.placeholder_retos_desact);
	            			else
	            			{
	            				if(celdasDisponibles.get(i).getFecha().contains("secondscreen"))
	            					Picasso.with(fa).load(Utils.urlImage+celdasDisponibles.get(i).getImage()).into(imageView);
	            				else
	            					Picasso.with(fa).load(celdasDisponibles.get(i).getImage()).into(imageView);
	            			}
	            			
	            			titulo.setText(celdasDisponibles.get(i).getNombre());
	            			
	            			String tipo = celdasDisponibles.get(i).getFecha();
	            			
	            			img_tipo.setVisibility(View.VISIBLE);
	            			// Unboxing the lookup requires the lowercased tipo to be one of the
	            			// keys registered in onAttach.
	            			img_tipo.setImageResource(iconos.get(tipo.toLowerCase()));
	            			
	            			primeraCelda = celdasDisponibles.get(i);
	            			
	            			// Removing the cell before the adapter is built keeps it out of the
	            			// grid; the break stops the index loop right after the removal.
	            			celdasDisponibles.remove(i);
	            			
	            			break;
	                    }
	            	} 
		            
		            // Builds a fresh adapter over the remaining cells, then shows the header and
		            // hides the no-connection panel.
		            fa.runOnUiThread(new Runnable()
		    		{
		    			public void run()
		    			{
		    				adapterRecetas = new MasterChefGridAdapter(fa, celdasDisponibles);
		    				lista.setAdapter(adapterRecetas);
		    				picture_header.setVisibility(View.VISIBLE);
		    				ll_no_con.setVisibility(View.GONE);
		    			}
		    		});
	            }
	            else
	            {
	            	picture_header.setVisibility(View.GONE);
					ll_no_con.setVisibility(View.VISIBLE);
	            }
            }
            else
            {
            	picture_header.setVisibility(View.GONE);
				ll_no_con.setVisibility(View.VISIBLE);
            }
            
			// Runs after every load, whether it succeeded or not.
			AppRater.app_launched(fa);
    	}
    	
    	@Override
        protected void onPreExecute()
    	{
    		// Shows the progress dialog only while the host activity is not finishing.
    		if (!getActivity().isFinishing())
    		{
    			pd = new VVProgressFragmentDialog();
    			pd.setText(R.string.cargando);  
    			pd.show(fa.getSupportFragmentManager(),"pd");
    		}
    	}

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
				// Without a stored userID, "Unknown user" is appended to the path, URI-encoded.
				HttpPost post = new HttpPost(Utils.url + "masterchef_portugal/vendor/List/home/default/"+Uri.encode(settings.getString("userID", "Unknown user")));
				// The form body is empty; the user id travels only in the URL path.
				ArrayList<NameValuePair> parame = new ArrayList<>();
				
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, "UTF-8");
				post.setEntity(ent);
				
				HttpResponse res = HttpClientFactory.sharedInstance(fa).execute(post);
				
				String response = Utils.leerResponse(res.getEntity(), res.getEntity().getContent(), "UTF-8");
				
				// Any network or read exception skips this line and marks the load failed in the
				// catch.
				datos=leerDatos(response);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                datos=false;
            }
            return null;
        }
        
        /**
         * Parses the same JSON twice. Gson fills arrayListElements with every result object, and
         * org.json builds an Amigo for each result that has an id. Returns false on any exception.
         * A status other than OK leaves both lists untouched and still returns true.
         */
        private boolean leerDatos(String sjson)
		{
			try
			{	
				Gson gson = new Gson();
				JsonObject data = gson.fromJson(sjson, JsonObject.class);
				String status = data.get("status").getAsString();
				if(status.equals("OK"))
				{
					JsonArray results = data.get("result").getAsJsonArray();
					arrayListElements.clear();
					for(int i=0;i<results.size();i++)
						arrayListElements.add(results.get(i));
				}
				
				JSONObject json = new JSONObject(sjson);
				status=json.getString("status");
				if(status.equals("OK"))
				{
					JSONArray results = json.getJSONArray("result");
					
					celdasDisponibles.clear();
					
					for(int i=0;i<results.length();i++)
	                {
						json = results.getJSONObject(i);
						
						if (json.has("id"))
                        {
                            // Amigo fields are reused here: tipo goes into fecha, orden into
                            // status, and url into image2.
                            Amigo item = new Amigo(json.getString("id"));
                            item.setId(json.getString("id"));
                            item.setNombre(json.getString("titulo"));
                            item.setImage(json.getString("imagen"));
                            item.setFecha(json.getString("tipo"));
                            // orden must be an integer string; anything else throws
                            // NumberFormatException and fails the whole parse.
                            item.setStatus(Integer.parseInt(json.getString("orden")));
                            
                            // url is optional; a missing or JSON-null value leaves image2 unset.
                            if(!json.isNull("url"))
                            	item.setImage2(json.getString("url"));
                            
                            celdasDisponibles.add(item);
                        }
	                }
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				datos=false;
				return false;
			}
			return true;
		}
	}
    
    /**
     * Builds the execution join point descriptor for onCreateView that onCreateView hands to the
     * aspect.
     */
    private static void initJoinPoints()
    {
    	Factory factory = new Factory("MasterChef.java", MasterChef.class);
    	createViewStaticPart = factory.makeSJP("method-execution",
    			factory.makeMethodSig("1", "onCreateView", "com.mibelia.tvimc.MasterChef",
    			"android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle",
    			"inflater:container:savedInstanceState", "", "android.view.View"), 145);
    }
    
    public static MasterChef newInstance()
    {
    	return new MasterChef();
    }
    
    /**
     * Real body of onCreateView, reached through MasterChefCreateViewClosure when the aspect
     * proceeds; it inflates with no parent, so container's layout parameters are not applied.
     */
    static final View createView(MasterChef fragment, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, JoinPoint point)
    {
    	return inflater.inflate(R.layout.masterchef, null);
    }
    
    // View creation is routed through the ViewCreation aspect
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	try
    	{
    		// Each call wraps the static part with this fragment as both this and target, plus the
    		// three call arguments.
    		JoinPoint point = Factory.makeJP(createViewStaticPart, this, this, new Object[]{inflater, container, savedInstanceState});
    		ViewCreation creation = ViewCreation.aspectOf();
    		// The order must match the casts in MasterChefCreateViewClosure.run: fragment,
    		// inflater, container, bundle, join point.
    		Object[] state = {this, inflater, container, savedInstanceState, point};
    		return (View) creation.handleViews(new MasterChefCreateViewClosure(state).linkClosureAndJoinPoint(69904), this);
    	}
    	catch (Throwable thrown)
    	{
    		// rethrow passes any throwable from the aspect through unchanged; its return type only
    		// lets this line be written as a throw.
    		throw rethrow(thrown);
    	}
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
    	super.onViewCreated(view, savedInstanceState);
		
		// Cached activity used by the load task's UI code and its requests.
		fa = getActivity();
		
		settings = fa.getSharedPreferences("preferences", Activity.MODE_PRIVATE);
	    
	    lista = (GridViewHeader)view.findViewById(R.id.lista);
	    
	    // The header is inflated separately and added before any adapter is set, and its views are
	    // looked up in header rather than in view.
	    RelativeLayout header = (RelativeLayout) fa.getLayoutInflater().inflate(R.layout.masterchef_header, null, false);
		lista.addHeaderView(header);
	    
	    lista.setNumColumns(2);
	    
	    lista.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				launchGridItem(position);				
			}
	    });
	    
	    ll_no_con = (LinearLayout)view.findViewById(R.id.ll_no_con);
	    reintentar = (Button)view.findViewById(R.id.reintentar);
	    reintentar.setOnClickListener(new View.OnClickListener()
	    {
			
			@Override
			public void onClick(View v)
			{
				// Each retry creates a new task, because an AsyncTask instance can execute only
				// once.
				new getDatos().execute();
			}
		});
	    
	    imageView = (ImageView)header.findViewById(R.id.picture);
	    titulo = (TextView)header.findViewById(R.id.text);
	    img_tipo = (ImageView)header.findViewById(R.id.img_tipo);
	    picture_header = (FrameLayout)header.findViewById(R.id.picture_header);
	    picture_header.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A "secondscreen" header opens through LauncherMasterChef. Other types go through
				// launchGridItem(-1), which reads the header's raw element.
				if(primeraCelda==null)
					return;
				if(primeraCelda.getFecha().toLowerCase().contains("secondscreen"))
					new LauncherMasterChef().lanzarActividad(primeraCelda, getActivity(), getActivity().getSupportFragmentManager());
				else
					launchGridItem(-1);
			}
		});
	    
	    // Initial load, started every time the view is created.
	    new getDatos().execute();
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        // Filled on the first attach only, since the map is static; the title strings come from
        // that first attach's resources.
        if(typesClassNames.size()==0)
        {
	        String packageName = getActivity().getPackageName();
	        typesClassNames.put("programas", Arrays.asList(packageName + ".VVS.Parcelables.CapitulosItem", packageName + ".ProgramasDetalle", getResources().getString(R.string.detalle_programa)));
	        typesClassNames.put("masterclasses", Arrays.asList(packageName + ".VVS.Parcelables.CapitulosItem", packageName + ".ProgramasDetalle", getResources().getString(R.string.detalle_masterclass)));
	        typesClassNames.put("momentos", Arrays.asList(packageName + ".VVS.Parcelables.CapitulosItem", packageName + ".ProgramasDetalle", getResources().getString(R.string.detalle_momento)));
	        typesClassNames.put("noticias", Arrays.asList(packageName + ".VVS.Parcelables.MomentosItem", packageName + ".NoticiaDetalle", ""));	       
	        typesClassNames.put("recetas", Arrays.asList(packageName + ".VVS.Parcelables.RecetasItem", packageName + ".RecetasDetalle", ""));
	        typesClassNames.put("fotogalerias", Arrays.asList(packageName + ".VVS.Parcelables.FotoGaleriasItem", packageName + ".FotoGaleriaDetalle", ""));
        }
        
        if(iconos.size()==0)
        {
        	iconos.put("noticias", R.drawable.icono_news);
        	iconos.put("recetas", R.drawable.icono_recetas);
        	iconos.put("programas", R.drawable.icono_capitulos);
        	iconos.put("masterclasses", R.drawable.icon_masterclasses);
        	iconos.put("momentos", R.drawable.icono_momentos);
        	iconos.put("juego_semana", R.drawable.icono_juego_de_la_semana);
        	iconos.put("mas_juegos", R.drawable.icono_mas_juegos);
        	iconos.put("secondscreen", R.drawable.icono_interactua_en_directo2);
        	iconos.put("fotogalerias", R.drawable.icono_gallery);
        	// Aliases that reuse icons already registered above.
        	iconos.put("ranking_final", iconos.get("noticias"));
        	iconos.put("reto", iconos.get("mas_juegos"));
        }
    }
    
    @Override
	public void onResume()
	{
		super.onResume();	
	}  
    
    /**
     * Maps tipo to a list of three entries: parcelable item class name, detail activity class
     * name, and title, or an empty string when there is no title.
     */
    private static Dictionary<String, List<String>> typesClassNames = new Hashtable<> ();
    
    //onGridItemClick
    private void launchGridItem(int position)
    {
    	// Header -1 maps to primeraCelda, and grid positions map to celdasDisponibles. The raw
    	// element is the one with the same id and type (ids are only unique within a type).
    	JsonElement element = elementoDe(position);
    	// Dispatch uses the raw element's tipo, which equals the cell's fecha because elementoDe
    	// matched on both.
    	String tipo=element.getAsJsonObject().get("tipo").getAsString();
    	
    	if(tipo.equals("mas_juegos"))
		{
			// Game types switch the main activity's navigation instead of starting an activity.
			Principal.principalActivity.onNavigationItemSelected(Principal.NAVIGATION_ITEM.JUEGOS.ordinal(), -1);
		}
		else if(tipo.equals("juego_semana"))
		{
			Principal.principalActivity.onNavigationItemSelected(Principal.NAVIGATION_ITEM.JUEGOS_SEMANA.ordinal(), -1);
		}
		else if(tipo.equals("ranking_final"))
		{
			startActivity
	        (
				new Intent(getActivity(), com.mibelia.tvimc.WebViewNews.class)
					.putExtra("url", celdasDisponibles.get(position).getImage2())
	        );
		}
		else if(tipo.equals("reto"))
		{
			// The result comes back through retosRecieve or retosRecieveError, since this fragment
			// is passed as the RetoInterface.
			new GetReto<>(MasterChef.this, getActivity(),celdasDisponibles.get(position).getId(),settings.getString("userID", "Unknown user")).execute();
		}
		else if(tipo.toLowerCase().contains("secondscreen"))
		{
			new LauncherMasterChef().lanzarActividad(celdasDisponibles.get(position), getActivity(), getActivity().getSupportFragmentManager());
		}
		else
		{
	    	try
			{
				// The raw element becomes an instance of the mapped item class and is sent,
				// wrapped by Parceler as "data", to the mapped detail activity; for example
				// "recetas" opens RecetasDetalle with a RecetasItem and no title.
				Class<?> item = Class.forName(typesClassNames.get(tipo).get(0));
				Class<?> detail = Class.forName(typesClassNames.get(tipo).get(1));
				
				Gson gson = new Gson();
				Intent intent = new Intent(getActivity(), detail); 
				intent.putExtra("data", Parcels.wrap(gson.fromJson(element, item)));
				
				String val = typesClassNames.get(tipo).get(2);
				// An empty third entry means no title extra is sent.
				if(!val.equals(""))
					intent.putExtra("title", val);
				
				startActivity(intent);
			}
			catch (ClassNotFoundException e)
			{
				// A class that cannot be loaded is only logged, and nothing opens.
				e.printStackTrace();
			}
		}
    }
    
    private JsonElement elementoDe(int position)
    {
    	// Linear search over the raw elements comparing id and tipo as strings; returns null when
    	// nothing matches.
    	Amigo celda = position < 0 ? primeraCelda : celdasDisponibles.get(position);
    	for (JsonElement element : arrayListElements)
    		if (element.getAsJsonObject().has("id") && element.getAsJsonObject().get("id").getAsString().equals(celda.getId())
    				&& element.getAsJsonObject().get("tipo").getAsString().equals(celda.getFecha()))
    			return element;
    	return null;
    }
    
    //Retos
	@Override
	public void retosRecieve(RetoPremio reto_interno)
	{
		if(reto_interno!=null)
		{	
			// The reto is handed over through the application object, not through the intent.
			Intent i=new Intent(fa, Retodetails.class);
			((MibeliaApplication)fa.getApplication()).setReto(reto_interno, fa);
			
			fa.startActivity(i);
			fa.overridePendingTransition(R.anim.push_right_in, R.anim.scale_abajo);
		}
	}
	
	@Override
	public void retosRecieveError()
	{
		// Shown when GetReto reports a failure.
		Toast.makeText(
				getActivity(),
				getActivity().getResources().getString(R.string.producido_error),
				Toast.LENGTH_LONG).show();
	}
	
	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to the type parameter makes the compiler accept throwing a checked exception
		// with no declared type; the method never returns normally.
		throw (T) thrown;
	}
}
