/*
 * Shows one badge's detail screen for the Badget passed in the intent extras. It lays out one page
 * per level in a horizontal pager, with up to four indicator dots and a title that follows the
 * selected page. In the background it requests the current user's own data for the same badge id.
 * A getMyBadges task runs obtenerDatosServidorBadDet and then leerDatosBadDet on a worker thread,
 * and these store the parsed result in the shared myBadge field. onPostExecute then reads myBadge
 * on the UI thread and passes it to comparaBadges to fill txt_compara.
 */
package com.mibelia.tvimc;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Customs.CustomHorizontalScrollView;
import com.mibelia.tvimc.Objects.Badget;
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
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

public class BadgesDetailsAmigo extends ActivityChatABS{

	/**
	 * Paged scroller whose child FrameLayouts are the level pages, so page index n corresponds to
	 * arrayBolas.get(n).
	 */
	private CustomHorizontalScrollView hsv;
	/**
	 * Indicator dots for pages 0 to 3, which are levels 1 to 4, and the lit one marks the current
	 * page.
	 */
	private ArrayList<ImageView> arrayBolas;
	private TextView titu,txt_compara;
	private String titulo,img,desc[],user="";;
	/**
	 * status is the level reached, where 0 means none, and max_status is the badge's number of
	 * levels.
	 */
	private int status,max_status;
	private SharedPreferences settings;
	/**
	 * badgetGen comes from the intent extras, while myBadge is written by the background parse and
	 * stays null until that parse succeeds.
	 */
	private Badget myBadge,badgetGen;
	private String badge_id;
	private DisplayImageOptions defaultOptions;

	/**
	 * The action bar home button closes the screen, and every other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled =false;
	    switch (item.getItemId())
	    {
	        case android.R.id.home:
	            finish();
	            handled = true;
	            break;
	         default:
	        	 handled = super.onOptionsItemSelected(item);
	        	 break;
	    }
		return handled;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.badges_main_details_amigo);
		UtilsSocket.contextActual = this;
		//ImageLoader
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(),
				"/MasterChef/.nomedia/");
		// Cached in memory and on disc, with the generic badge drawable shown while loading, and
		// also used as the loader's default options.
		defaultOptions = new DisplayImageOptions.Builder().
				cacheInMemory().cacheOnDisc().
				showStubImage(R.drawable.generica_badge).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800).memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions).build();
		ImageLoader.getInstance().init(config);
		//ActionBar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(getApplication().getResources().getDrawable(
				R.drawable.transparencia));
		getSupportActionBar().setTitle(getResources().getString(
				R.string.detalle_logro));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		
		settings = getSharedPreferences("preferences", MODE_PRIVATE);
		
		// The extras must hold a Badget under "badget", because badgetGen is dereferenced later
		// without a null check.
		Bundle bundle = this.getIntent().getExtras();
	    if(bundle != null)
	    {
	    	badgetGen= (Badget) bundle.get("badget");
	    	titulo = badgetGen.getTitulo();
	    	img = badgetGen.getImg_grande();
	    	desc = badgetGen.getDescripcion();
	    	max_status = badgetGen.getMax_status();
	    	status = badgetGen.getStatus();
	    	badge_id = badgetGen.getId();
	    }
	    if(user != null)
	    {
	    	// onPostExecute runs on the main thread after onCreate returns, so txt_compara is
	    	// assigned before the task touches it.
	    	new getMyBadges(badge_id).execute();
	    }
	    else
	    {
	    	Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.error), Toast.LENGTH_LONG)
					.show();
	    	finish();
	    }
	    
	    hsv = (CustomHorizontalScrollView)findViewById(R.id.chsv);
	    txt_compara = (TextView)findViewById(R.id.txt_compara);
		arrayBolas = new ArrayList<ImageView>();
		arrayBolas.add((ImageView)findViewById(R.id.bola1));
		arrayBolas.add((ImageView)findViewById(R.id.bola2));
		arrayBolas.add((ImageView)findViewById(R.id.bola3));
		arrayBolas.add((ImageView)findViewById(R.id.bola4));
		// 0 or 1 levels hide the whole dot row, 2 hides dots 3 and 4, 3 hides dot 4, and 4 or more
		// keep all four.
		if(max_status==0 || max_status==1)
			((LinearLayout)findViewById(R.id.bolitas)).setVisibility(View.GONE);
		else if(max_status==2)
		{
			((ImageView) findViewById(R.id.bola3)).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.bola4)).setVisibility(View.GONE);
		}
		else if(max_status==3)
		{
			((ImageView) findViewById(R.id.bola4)).setVisibility(View.GONE);
		}
		
		titu = (TextView)findViewById(R.id.titulo);
		// Single-level badges leave out the level suffix in the title.
		if(badgetGen.getMax_status()<2)
			titu.setText(user+" "+getResources().getString(R.string.ha_conseguido_el_logro)+" "+titulo);
		else
			titu.setText(user+" "+getResources().getString(R.string.ha_conseguido_el_logro)+" "+titulo+" "
								+getResources().getString(R.string.nivel)+" "+status);
		// For example, status 2 lights arrayBolas index 1 and scrolls to page 1, and status 0
		// leaves every dot unlit.
		if(status>0)
		{
			arrayBolas.get(status-1).setImageResource(R.drawable.bulb_lit);
			hsv.scrollToPage(status-1);
		}
		
		if(max_status<2)
		{
			// An empty FrameLayout is added first, and the inflated content is then put into child
			// 0 of the scroller's container.
			hsv.addView(new FrameLayout(this));
			View v = getLayoutInflater().inflate(R.layout.badges_details, null);
			((TextView)v.findViewById(R.id.desc_badget)).setText(desc[0]);
			 ImageView im = (ImageView)v.findViewById(R.id.img_badget);
			ImageLoader.getInstance().displayImage(Utils.urlImage+img, im);
			// At status 0 with progress 100 the remote image is replaced by the achieved drawable.
			// Below 100 the image is dimmed and replaced by the not-achieved drawable, and the
			// title switches to the tu_no_has_conseguido_el_logro string.
			if(status == 0)//no conseguidos
			{
				if(badgetGen.getProgres() == 100)//conseguido pero no visto
					im.setImageDrawable(getResources().
							getDrawable(R.drawable.badge_conseguido));
				else//no conseguido
				{
					im.setAlpha(50);
					titu.setText(getResources().getString(R.string.tu_no_has_conseguido_el_logro)+" "+titulo);
					im.setImageDrawable(getResources().
							getDrawable(R.drawable.badge_no_conseguido));
				}						
			}
			((FrameLayout)hsv.getChildContainer().getChildAt(0)).addView(v);
			
		}
		else
		{
			// Each level gets a page with desc[i], which is level i+1's text, and pages not yet
			// reached are dimmed. For example, status 2 with max_status 4 dims pages 2 and 3.
			for(int i=0; i<max_status;i++)
			{
				hsv.addView(new FrameLayout(this));
				View v = getLayoutInflater().inflate(R.layout.badges_details, null);
				((TextView)v.findViewById(R.id.desc_badget)).setText(desc[i]);
				ImageView im = (ImageView)v.findViewById(R.id.img_badget);
				ImageLoader.getInstance().displayImage(Utils.urlImage+img, im);
				if(i>=status)
					im.setAlpha(30);
				
				((FrameLayout)hsv.getChildContainer().getChildAt(i)).addView(v);
			}
		}
		
		// Moves the lit dot from the old page to the new one and retitles for level newPage+1. For
		// example, newPage 1 with status 2 reads as achieved level 2.
		hsv.setOnPageChangedListener(new CustomHorizontalScrollView.OnPageChangedListener() {
			@Override
			public void onPageChanged(int oldPage, int newPage) {
				arrayBolas.get(oldPage).setImageResource(R.drawable.bulb_unlit);
				arrayBolas.get(newPage).setImageResource(R.drawable.bulb_lit);
				if(newPage>=status){
					titu.setText(user+" "+getResources().getString(R.string.no_ha_conseguido_el_logro)
								+" "+titulo+" "+getResources().getString(R.string.nivel)+" "+(newPage+1));
				}
				else
					titu.setText(user+" "+getResources().getString(R.string.ha_conseguido_el_logro)
							+" "+titulo+" "+getResources().getString(R.string.nivel)+" "+(newPage+1));
			}
		});
	}

	private class getMyBadges extends AsyncTask<Void, Void, Void>
	{
		private String idBad;
		protected getMyBadges( String id ){
			idBad =id;
		}
		@Override
		protected void onPostExecute(Void result) { 
			// If the request, the parse or the status check failed, myBadge is still null and the
			// comparison text is left as it was.
			if(myBadge!=null && badgetGen!=null)
			{
				String frase= comparaBadges(myBadge,badgetGen);
				txt_compara.setText(frase);
			}
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected Void doInBackground(Void... params) {
			
			obtenerDatosServidorBadDet(idBad);
			return null;
		}
	}
	
	/**
	 * Sends a GET with the device language, the stored userID (defaulting to "Unknown User") and
	 * the badge id, and treats only the first response line as JSON. Any exception is printed and
	 * swallowed.
	 */
	private void obtenerDatosServidorBadDet(String idBad)
	{
		try
		{
			HttpGet get = new HttpGet(Utils.url+"v/13/badges/getBadgeData.php?lang="
					+ Locale.getDefault().getLanguage()+ "&user_id="
					+ settings.getString("userID", "Unknown User")+ "&badge_id="+idBad);
			
		
			HttpResponse res =  HttpClientFactory.sharedInstance(
					getApplicationContext()).execute(get);

			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(res.getEntity().getContent()));

			String sjson;
			try
			{
				sjson = bufferedReader.readLine();
			}
			finally
			{
				// The reader is closed even when readLine throws.
				bufferedReader.close();
			}

			leerDatosBadDet(sjson);
		}
		catch(Exception e)
		{e.printStackTrace();}
	}
	
	/**
	 * Expects status "OK" and a "result" field that is itself a JSON string, so it is parsed a
	 * second time. The boolean return is not used by the caller.
	 */
	private boolean leerDatosBadDet(String sjson)
	{
		try
		{
			JSONObject json = new JSONObject(sjson);
			String st = json.getString("status");
			if(st.equals("OK"))
			{
				json = new JSONObject(json.getString("result"));
				String img_gran = json.getString("img_big");
				String name = json.getString("name");
				String img = json.getString("img");
				int progres = json.getInt("progress");
				int state = json.getInt("state");
				int max_state = json.getInt("max_state");
				String id = json.getString("badge_id");
				String[] desc;
				// The array has max_state slots, or one slot when max_state is 0. A longer "desc"
				// array throws inside the loop, the exception is caught below, and myBadge stays
				// unset.
				if(max_state == 0)
					desc= new String[max_state+1];
				else
					desc= new String[max_state];
				JSONArray jarrdesc = json.getJSONArray("desc");
				for(int i=0; i<jarrdesc.length(); i++)
					desc[i]=jarrdesc.getString(i);
				
				myBadge = new Badget(img, desc, name, progres, state, max_state, id, "", img_gran);
			}
			
		}
		catch(Exception e)
		{e.printStackTrace();}
		return true;
	}
	
	private String comparaBadges(Badget mBadget, Badget uBadget)
	{
		// The compara_logro string is formatted with the own status first and the shown badge's
		// status second, for example 1 and 3.
		return getResources().getString(R.string.compara_logro, mBadget.getStatus(), uBadget.getStatus());
	}
	
}
