/*
 * Shows the web page from the "url" extra in a WebView titled with the "titulo" extra, and
 * receives challenge prize callbacks through RetoInterface. Links inside the page load in the same
 * view, downloads are handed to another app, and a load error hides the view and opens a
 * no-connection dialog with an exit action. onPause pauses the WebView through reflection.
 * onDestroy detaches and destroys the WebView, then clears view drawables and the loader's memory
 * cache.
 */
package com.mibelia.tvimc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mibelia.tvimc.Customs.ActivityChatABS;
import com.mibelia.tvimc.Customs.CustomDialog;
import com.mibelia.tvimc.Interfaces.RetoInterface;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

public class WebViewCartelones extends ActivityChatABS implements RetoInterface{
	private WebView mWebView;
	private LinearLayout ll_cargar;
	private String urlCupon,titulo;
	 
	 public void onPause() {
	        super.onPause();
	        try {
	            // Looks up WebView.onPause by name and invokes it on mWebView; each of the four
	            // reflection failures is caught and ignored, so the pause is simply skipped.
	            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(mWebView, (Object[]) null);
	        } catch(ClassNotFoundException cnfe) {} catch(NoSuchMethodException nsme) {} catch(InvocationTargetException ite) {} catch (IllegalAccessException iae) {}
	    }
	
	@Override
	protected void onDestroy() {
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.RootView);
		
		//Borramos el webview
		rl.removeView(mWebView);
		mWebView.removeAllViews();
		mWebView.destroy();
	
		//Borrammos todo.
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));				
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
	
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.canjeo_premio);
		UtilsSocket.contextActual=this;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The title set here is shown until the extras are read; titulo replaces it below.
		getSupportActionBar().setIcon(getApplication().getResources().getDrawable(R.drawable.icono_));
		getSupportActionBar().setTitle(getApplication().getResources().getString(R.string.app_name));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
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
		
		ll_cargar = (LinearLayout) findViewById(R.id.progresCargandoRetos);
		
		Bundle parametros = this.getIntent().getExtras();
		if(parametros != null){
			urlCupon=parametros.getString("url");
			titulo=parametros.getString("titulo");
		}
		
		// Replaces the app name set above with the title from the extras.
		getSupportActionBar().setTitle(titulo);
		// Requires the "url" extra. The address is shown as a subtitle only when it does not
		// contain "mibelia".
		if (!urlCupon.contains("mibelia"))
			getSupportActionBar().setSubtitle(urlCupon);
		
		
		mWebView = (WebView) findViewById(R.id.webview);
		
		// Pages are always loaded without the cache, and JavaScript is enabled for them.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		
		mWebView.setWebChromeClient(new WebChromeClient() {
			   public void onProgressChanged(WebView view, int progress){
			   }
		});
		
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
                // The loading bar is hidden after any page finishes, including pages reached
                // through links.
                ll_cargar.setVisibility(View.GONE);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// On any load error the page is hidden and a dialog with the no-connection text
				// and an exit action is shown.
				mWebView.setVisibility(View.GONE);
				CustomDialog custom = new CustomDialog(WebViewCartelones.this);
				custom.textDialogWithExit(getResources().getString(R.string.quedado_sin_conexion)).show();
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded in this same WebView, and returning true stops the system
				// from handling the navigation.
				mWebView.loadUrl(url);
				return true;
			}
  		});
			
		mWebView.setDownloadListener(new DownloadListener() {
			// A download is sent as a VIEW intent on its address, so another app decides how to
			// handle it.
			public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype,long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);     
				i.setData(Uri.parse(url));
				startActivity(i);
			}
 		});
		
		mWebView.loadUrl(urlCupon);		
	}
 
	@Override
	public void retosRecieve(RetoPremio objeto) {
		// A received prize opens Retodetails with the object under "reto", using request code 0.
		Intent i = new Intent(this,Retodetails.class);
		i.putExtra ("reto", objeto);
		startActivityForResult(i, 0);	
	}
	/**
	 * Errors from the prize callback cause no action here.
	 */
	@Override		
	public void retosRecieveError() {
		
	}
}
