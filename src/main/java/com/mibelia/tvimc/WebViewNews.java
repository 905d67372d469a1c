/*
 * Hosts a WebView that opens the URL passed in the "url" extra and links the page to the app. When
 * a page finishes loading, the activity hides the loading panel and calls the page's user_id
 * JavaScript function with the stored user ID. Links containing loadReto= start a GetReto request,
 * whose result arrives in retosRecieve and opens Retodetails. Downloads go to an external viewer,
 * load errors replace the page with an exit dialog, and onDestroy tears the WebView down.
 */
package com.mibelia.tvimc;

import android.content.Context;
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

import com.mibelia.tvimc.Conections.GetReto;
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

public class WebViewNews extends ActivityChatABS implements RetoInterface{

	private WebView mWebView;
	private LinearLayout ll_cargar;
	private String urlCupon;

	@Override
	protected void onDestroy() {

		// The WebView is detached from the root layout and emptied before destroy(). After that,
		// drawables under the root are released and the shared image memory cache is cleared.
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.RootView);
		rl.removeView(mWebView);
		mWebView.removeAllViews();
		mWebView.destroy();
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean respuesta = false;
		// The up arrow in the action bar closes this screen and reports the event as handled;
		// other items go to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
			respuesta = true;
		} else {
			respuesta = super.onOptionsItemSelected(item);
		}
		return respuesta;
	}

	@Override
	public void onCreate(final Bundle icicle) {

		super.onCreate(icicle);

		setContentView(R.layout.canjeo_premio);
		// Registers this activity as the current context held in UtilsSocket.
		UtilsSocket.contextActual = this;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(getApplication().getResources().getDrawable(R.drawable.transparencia));
		getSupportActionBar().setTitle(getApplication().getResources().getString(R.string.app_name));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);

		final File cacheDir1 = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/MasterChef/.nomedia/");
		final DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.placeholder)
				.build();
		final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir1))
				.defaultDisplayImageOptions(defaultOptions)
				.build();
		// This configures the global ImageLoader singleton with the same settings the adapters
		// use.
		ImageLoader.getInstance().init(config);

		ll_cargar = (LinearLayout)findViewById(R.id.progresCargandoRetos);

		Bundle extra = getIntent().getExtras();
		if(extra != null) {
			urlCupon = extra.getString("url");
		}

		mWebView = (WebView) findViewById(R.id.webview);
		// With LOAD_NO_CACHE the page is always fetched from the network, and JavaScript must be
		// enabled for the user_id call injected in onPageFinished.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {

			}
		});

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {

				ll_cargar.setVisibility(View.GONE);
				// The user ID from the "preferences" file is pasted unquoted into the call, so an
				// ID of 57 runs user_id(57); on every finished page, including pages reached by
				// following links.
				mWebView.loadUrl("javascript:(function() {"+"user_id("+getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("userID", "")+");"+"})()");
			}
			@Override
			public void onReceivedError(WebView view,int errorCode,String description,String failingUrl) {
				mWebView.setVisibility(View.GONE);
				CustomDialog alrt = new CustomDialog(WebViewNews.this);
				alrt.textDialogWithExit(getResources().getString(R.string.quedado_sin_conexion)).show();
				
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				if(url.contains("loadReto=")){
					// The challenge id is the text after the first "loadReto=", up to any second
					// occurrence; for example, "...?loadReto=42" gives "42".
					String idRetoString =url.split("loadReto=")[1]; 
					new GetReto<WebViewNews>(WebViewNews.this, getApplicationContext(), idRetoString, getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("userID", "")).execute();
				}
				// Returning false lets the WebView load the URL as well, so the GetReto request
				// runs alongside the navigation.
				return false;
			}
		});

		mWebView.setDownloadListener(new DownloadListener() {   
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Downloads are not handled here; the URL is handed to whatever app resolves
				// ACTION_VIEW.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});


		//acabamos de configurar el webview
		mWebView.loadUrl(urlCupon);
	}

	@Override
	public void retosRecieve(RetoPremio reto) {
		// The challenge is stored in the application object before Retodetails starts, and
		// Retodetails is started with request code 0.
		Intent intent=new Intent(WebViewNews.this,Retodetails.class);
		((MibeliaApplication) getApplication()).setReto(reto, this);
		WebViewNews.this.startActivityForResult(intent,0);
	}

	@Override
	public void retosRecieveError() {

	}
}
