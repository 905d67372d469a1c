/*
 * A fragment that loads the week's challenges from a server, shows each one as a page in a
 * swipeable pager, and requests a challenge's details when it is tapped. createView sets up the
 * image loader, the pager and a shared click listener. If newInstance was given an id other than 0
 * or -1, createView first requests that challenge directly, and it then always starts getJuegos.
 * getJuegos posts a form request off the main thread, leerDatos fills juegosDisponibles and the
 * static slide, and onPostExecute builds the adapter. Challenge requests report back through
 * retosRecieve or retosRecieveError, which dismiss whichever progress dialog is open.
 */
package com.mibelia.tvimc;

import android.content.Context;
import android.net.Uri;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mibelia.tvimc.Conections.GetReto;
import com.mibelia.tvimc.Interfaces.RetoInterface;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.VVS.Activities.VVWebViewActivity;
import com.mibelia.tvimc.VVS.Analitycs.VVSAnalitycsTracker;
import com.mibelia.tvimc.VVS.Fragments.VVProgressFragmentDialog;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.renvetia.aspects.Aspects.ViewCreation;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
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

public final class JuegoSemanalActivity extends Fragment implements RetoInterface{
	private static final JoinPoint.StaticPart onCreateViewJoinPoint;
	SharedPreferences settingsTuto;
	SharedPreferences.Editor editorTuto;
	private VVProgressFragmentDialog pdNuevo;
	/**
	 * Static, so it is shared by every instance. It holds the server's "slide" value, or the
	 * position last selected in the pager; the pager is moved to slide-1, so a server value of 3
	 * shows position 2.
	 */
	public static int slide = 0;
	private int index = 0;
	View.OnClickListener cliclReto;
	ViewPager mPager;
	PagerAdapter mPagerAdapter;
	SharedPreferences settings;
	/**
	 * Static challenge id that createView reads. It is set by newInstance and reset to 0 in
	 * onDestroy; 0 and -1 both mean no challenge is opened directly.
	 */
	private static int juegoIdBanner = 0;
	ActionBarActivity fa;

	// Static join point describing onCreateView, handed to the ViewCreation aspect
	static {
		Factory factory = new Factory("JuegoSemanalActivity.java", JuegoSemanalActivity.class);
		onCreateViewJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onCreateView", "com.mibelia.tvimc.JuegoSemanalActivity",
				"android.view.LayoutInflater:android.view.ViewGroup:android.os.Bundle",
				"inflater:container:savedInstanceState", "", "android.view.View"), 102);
	}

	public static JuegoSemanalActivity newInstance() { 
		// Clears any id left by an earlier newInstance(int), so a plain instance does not reopen
		// that challenge.
		juegoIdBanner = 0;
		return new JuegoSemanalActivity();
	}
	
	public static JuegoSemanalActivity newInstance(int sub_juego) { 
		juegoIdBanner = sub_juego;
		return new JuegoSemanalActivity();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Reset here so a fragment created later without an id does not open the same challenge
		// again.
		juegoIdBanner = 0;
	}
	
	ArrayList<RetoPremio> juegosDisponibles = new ArrayList<RetoPremio>();

	@Override
	public void onStart(){
		super.onStart();
		VVSAnalitycsTracker.trackEvent(getActivity(), VVSAnalitycsTracker.EVENT.WEEKLY_GAME);
	}
	
	// View creation runs through the ViewCreation aspect's around advice
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			// Bundles this fragment, the three arguments and the join point into a closure and
			// hands it to ViewCreation.handleViews together with this fragment; the View that call
			// returns becomes the fragment's view.
			JoinPoint point = Factory.makeJP(onCreateViewJoinPoint, this, this,
					new Object[]{inflater, container, savedInstanceState});
			ViewCreation creation = ViewCreation.aspectOf();
			Object[] os = {this, inflater, container, savedInstanceState, point};
			return (View) creation.handleViews(new OnCreateViewClosure(os).linkClosureAndJoinPoint(69904), this);
		} catch (Throwable t) {
			// Checked and unchecked throwables both leave unchanged; sneakyThrow lets a checked
			// one pass without a throws clause here.
			throw JuegoSemanalActivity.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * Takes the same arguments as onCreateView plus the join point, and builds the view with
	 * createView; the join point itself is not used.
	 */
	static View onCreateViewAround(JuegoSemanalActivity fragment, LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, JoinPoint joinPoint) {
		return fragment.createView(inflater, container, savedInstanceState);
	}

	private View createView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflated with no parent, so the container's layout params are not applied to the root.
		final View layout = inflater.inflate(R.layout.juego_semanal, null);
		fa = (ActionBarActivity) getActivity();
		settingsTuto = fa.getSharedPreferences("preferences_tutorial", Context.MODE_PRIVATE);
		editorTuto = settingsTuto.edit();
		File cacheDir = StorageUtils.getOwnCacheDirectory(fa, "/MasterChef/.nomedia/");
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
        .cacheInMemory()
        .cacheOnDisc()
        .bitmapConfig(Bitmap.Config.RGB_565)
        .showStubImage(R.drawable.placeholder)
        .build();

		// Configures the shared ImageLoader singleton with two threads, a weak memory cache and an
		// unlimited disc cache in cacheDir; this runs each time the view is created.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(fa)
                .threadPoolSize(2)
                .memoryCacheExtraOptions(480, 800)
                .memoryCache(new WeakMemoryCache())
  	 			.discCache(new UnlimitedDiscCache(cacheDir))
  	 			.defaultDisplayImageOptions(defaultOptions)
                .build();
                ImageLoader.getInstance().init(config);
        		
		settings = fa.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		mPager = (ViewPager) layout.findViewById(R.id.pager);
		// Keeps one page on each side of the current one alive.
		mPager.setOffscreenPageLimit(1);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			// This method will be invoked when a new page becomes selected.
		    @Override
		    public void onPageSelected(int position) {
		    	slide = position;
		    }
		    @SuppressWarnings("deprecation")
			@Override
		    public void onPageScrollStateChanged(int state) {			
		    	// Guarded by the "juego_semanal" flag, so the adapter is rebuilt and the pager
		    	// jumps to slide-1 only on the first scroll state change while that flag is false;
		    	// the commit makes later changes skip this block.
		    	if(!settingsTuto.getBoolean("juego_semanal",false)){
					editorTuto.putBoolean("juego_semanal", true);
					editorTuto.commit();
					mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(),juegosDisponibles,cliclReto);
					mPager.setAdapter(mPagerAdapter);
					 mPager.setCurrentItem(slide-1, true);
				}
		    }
		    @Override
		    public void onPageScrolled(int arg0, float arg1, int arg2) {			
		    }
		});

		// Shared by all pages. The tapped view's tag must be an Integer index into
		// juegosDisponibles; a missing tag or an index out of range throws and is only printed by
		// the catch below.
		cliclReto  = new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				if(!settings.getBoolean("soyInvitado", false)){ 
					try {
						RetoPremio retoI = juegosDisponibles.get((Integer)v.getTag());
						String idReto = retoI.getId();
						String myID = settings.getString("userID", "Unknown user");
						// Brand_id holds the server's "bloqueado" value and brand its
						// "mensaje_bloqueo", so a value of 2 shows that message instead of
						// requesting the challenge.
						if(retoI.getBrand_id() == 2){
							Toast.makeText(fa, retoI.getBrand(), Toast.LENGTH_SHORT).show();
						}else{
							// This fragment is passed as the RetoInterface, the interface
							// implemented by retosRecieve and retosRecieveError below.
							final GetReto<RetoInterface> myTask = new GetReto<RetoInterface>(JuegoSemanalActivity.this,fa,idReto,myID);
							if(isAdded()){
								progressFragmentDialogLoadGames = new VVProgressFragmentDialog();
								progressFragmentDialogLoadGames.setText(R.string.cargando_reto);
								// Cancelling the dialog cancels the request as well.
								progressFragmentDialogLoadGames.setOnCancelListener(new DialogInterface.OnCancelListener(){
									@Override
									public void onCancel(DialogInterface dialog) {
										myTask.cancel(true);	
									}});
								progressFragmentDialogLoadGames.show(fa.getSupportFragmentManager(), "progressFragmentDialogLoadGames");		
							}
							myTask.execute();		
						}			
					} catch (Exception e) {
						e.printStackTrace();
					}			
				}else{
					Toast.makeText(fa,fa.getResources().getString(R.string.debes_registrarte), Toast.LENGTH_SHORT).show();	
					// Guests see the toast first and are sent to LoginInterno after 500 ms.
					Handler handler = new Handler(); 
				    handler.postDelayed(new Runnable() { 
			         public void run() { 
			         // The fragment may be detached within the 500 ms delay, and startActivity
			         // needs it to be attached.
			         if(!isAdded()) return;
			         startActivity(new Intent(fa, LoginInterno.class));
						fa.overridePendingTransition(R.anim.entra_sube,R.anim.scale_abajo);
			         } 
			    }, 500);
					
				}
			}
		};
		// Opens the challenge given to newInstance(int) directly, alongside the list load started
		// below.
		if(juegoIdBanner != 0 && juegoIdBanner != -1){
			String idReto;
			if(!settings.getBoolean("soyInvitado", false)){ 
				try {
					String myID = settings.getString("userID", "Unknown user");
					idReto = juegoIdBanner+"";
					final GetReto<RetoInterface> myTask = new GetReto<RetoInterface>(JuegoSemanalActivity.this,fa,idReto,myID);
					
					pdNuevo = new VVProgressFragmentDialog();
			        pdNuevo.setText(R.string.cargando_reto);
			        pdNuevo.setOnCancelListener(new DialogInterface.OnCancelListener(){
						@Override
						public void onCancel(DialogInterface dialog) {
							myTask.cancel(true);						
						}});
			        // The dialog is shown only while attached, but the request runs either way.
			        if(isAdded())
			        	pdNuevo.show(fa.getSupportFragmentManager(), "pdNuevo");
					myTask.execute();	
				} catch (Exception e) {
					e.printStackTrace();
				}			
			}else{
				Toast.makeText(fa,"Debes estar registrado para poder jugar", Toast.LENGTH_SHORT).show();	
				Handler handler = new Handler(); 
			    handler.postDelayed(new Runnable() { 
		         public void run() { 
		         if(!isAdded()) return;
		         startActivity(new Intent(fa, LoginInterno.class));
		         fa.overridePendingTransition(R.anim.entra_sube,R.anim.scale_abajo);
		         } 
		    }, 500);
			}
		}
		// Always loads the full list, even when a direct challenge request was started above.
		new getJuegos().execute();	
		
	 	return layout;
	}
	/**
	 * Written by obtenerDatosServidor on the background thread and read in onPostExecute;
	 * AsyncTask makes doInBackground's writes visible there.
	 */
	private boolean datos;
	VVProgressFragmentDialog progressFragmentDialogLoadGames;

	private class getJuegos extends AsyncTask<Void,Void,Void>{
		VVProgressFragmentDialog progressFragmentDialog;
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Dismissed before datos is checked, so a failed load leaves the pager empty with no
			// message.
			progressFragmentDialog.dismiss();
			if(datos && isAdded()){
				// onPostExecute already runs on the main thread, so runOnUiThread runs the
				// Runnable at once.
				fa.runOnUiThread(new Runnable() {

					@Override
					public void run() {	
						mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(),juegosDisponibles,cliclReto);
						mPager.setAdapter(mPagerAdapter);
						mPager.setCurrentItem(slide-1, true);
						// Until "instruccionesConcurso" is true, every successful load opens the
						// instructions page with the user id appended. Once it is true, guests are
						// sent to LoginInterno instead. Nothing in this method sets the flag.
						if(!settings.getBoolean("instruccionesConcurso", false)){
							Intent intent = new Intent(getActivity(),VVWebViewActivity.class);
							intent.putExtra("url", Utils.urlInstrucciones+settings.getString("userID", "Unknown user"));
							startActivity(intent);
							fa.overridePendingTransition(R.anim.entra_sube, R.anim.scale_abajo);
						}else{			
							if(settings.getBoolean("soyInvitado", false)){ 
								startActivity(new Intent(fa, LoginInterno.class));
								fa.overridePendingTransition(R.anim.entra_sube,R.anim.scale_abajo);
							}
						}
					}});
				}
			}
		
		@Override
		protected void onPreExecute() {            
	        progressFragmentDialog = new VVProgressFragmentDialog();	  
	        progressFragmentDialog.setText(R.string.cargando);
			progressFragmentDialog.show(fa.getSupportFragmentManager(), "pDialog");	        
	    }
		@Override
        protected Void doInBackground(Void... params) {
			obtenerDatosServidor();
			return null;
		}		
    }
	
	/**
	 * Pages are built from the list passed in, which is the same object as juegosDisponibles, so
	 * getCount reflects items added to it later.
	 */
	class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		private final ArrayList<RetoPremio> juegosDisponiblesI;
		private final View.OnClickListener click;

		public ScreenSlidePagerAdapter(FragmentManager fm,ArrayList<RetoPremio> juegosDisponibles,View.OnClickListener cliclReto) {
	        super(fm);
	    	juegosDisponiblesI = juegosDisponibles;
	    	click = cliclReto;
	    }
	    
	    @Override
	    public int getItemPosition(Object object){
	        // Reporting every page as changed makes the pager drop and rebuild all pages whenever
	        // the data set changes.
	        return POSITION_NONE;
	    }
	    
	       
		@Override
        public Fragment getItem(int position) {
	      // Each page fragment receives the whole list, its own position, the shared click
	      // listener and the current slide.
	      return JuegoSemanalFrag.newInstance(juegosDisponiblesI,fa,position,click,slide);
        }
		
        @Override
        public int getCount() {
            return juegosDisponiblesI.size();
        }
    }
	
	
	
	private void obtenerDatosServidor() {
		HttpResponse res = null;
    	try {
    		// The user id is URI-encoded into the path and sent again as a form field; "Unknown
    		// User" is the fallback when no id is stored.
    		HttpPost post = new HttpPost(Utils.url+"masterchef_portugal/api/v/14/reto/List/"+Uri.encode(settings.getString("userID", "Unknown User"))+"/semana");
            ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
            parame.add(new BasicNameValuePair("lat", Principal.lat + ""));
            parame.add(new BasicNameValuePair("lon", Principal.lon + ""));
            parame.add(new BasicNameValuePair("user_id",settings.getString("userID", "Unknown User")));      
            parame.add(new BasicNameValuePair("iso",settings.getString("pais","")));            
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, "UTF-8");
            post.setEntity(ent);            
            res = HttpClientFactory.sharedInstance(fa).execute(post);
            // The body is read as gzip; a body that is not gzip throws an IOException, which the
            // catch below turns into datos = false.
            GZIPInputStream gzip = new GZIPInputStream(res.getEntity()
                    .getContent());
            BufferedReader buf = new BufferedReader(new InputStreamReader(gzip));
            // Only the first line is read, so the whole JSON reply must fit on one line.
            String respuesta = buf.readLine();
            datos = leerDatos(respuesta);
           
    	}catch (Exception e) {
            e.printStackTrace();
            datos = false;
        } finally {
            if (res != null && res.getEntity() != null) {
                // Consuming the entity releases the connection held by the shared HttpClient.
                try { res.getEntity().consumeContent(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
	}

	/**
	 * Returns true only when the status is OK and every item parsed. Items added before a parse failure stay in
	 * the list, and the list is appended to without being cleared first.
	 */
	private boolean leerDatos(String respuesta) {
		try {
			JSONObject jsonObj = new JSONObject(respuesta);
			String status = jsonObj.getString("status");
			// Any status other than "OK" returns false before the list or slide is touched.
			if (!status.equals("OK")) return false;
			if (status.equals("OK")) {	
				// "result" holds a JSON string, so it is parsed a second time.
				JSONObject json = new JSONObject(jsonObj.getString("result"));
				// Overwrites any page the user selected earlier.
				slide = json.getInt("slide");
				JSONArray semanales = json.getJSONArray("todos");
				int size = semanales.length();
				for (int j = 0; j < size; j++) {						
					JSONObject partida = semanales.getJSONObject(j);
					RetoPremio reto = new RetoPremio(partida.getString("reto_id"));
					reto.setId(partida.getString("reto_id"));
					reto.setImg("img");
					reto.setTitulo(partida.getString("title"));
					reto.setImg(partida.getString("img"));
					reto.setSecuencial(partida.getInt("secondscreen"));
					reto.setDesc(partida.getString("desc"));					
					// The block flag and its message are stored in the brand fields; the click
					// listener reads them from there.
					reto.setBrand_id(partida.getInt("bloqueado"));
					reto.setBrand(partida.getString("mensaje_bloqueo"));
					juegosDisponibles.add(reto);	
				}								
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The caller also assigns this method's false return to datos.
			datos = false;
			return false;
		}
		return true;
	}

	@Override
	public void retosRecieve(RetoPremio reto) {
		//Dismis Dialog 
		if(pdNuevo != null)
			pdNuevo.dismiss();
		if(progressFragmentDialogLoadGames != null)
			progressFragmentDialogLoadGames.dismiss();
		
		// A null reto only closes the dialogs.
		if(reto != null){	
			Intent i = new Intent(fa, Retodetails.class);
			// The reto is stored in the application object before Retodetails is started.
			MibeliaApplication retoApp = ((MibeliaApplication) getActivity().getApplication());
			retoApp.setReto(reto,fa);	
			startActivity(i);
			fa.overridePendingTransition(R.anim.push_right_in, R.anim.scale_abajo);	
		}
		
	}

	@Override
	public void retosRecieveError() {
		if(pdNuevo != null)
			pdNuevo.dismiss();
		if(progressFragmentDialogLoadGames != null)
			progressFragmentDialogLoadGames.dismiss();
		Toast.makeText(fa,getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();		
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
