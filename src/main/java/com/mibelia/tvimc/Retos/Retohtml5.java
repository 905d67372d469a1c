/*
 * Hosts an HTML5 game in a WebView and turns the URLs the game navigates to into a challenge
 * result. The game URL comes from the challenge data. Both onPageFinished and
 * shouldOverrideUrlLoading watch for two markers. A URL containing "end&data" marks the challenge
 * passed, stores the URL-decoded text after "data=" in data, and calls endReto. A URL containing
 * "?failgame" marks it failed, and a REPETIR reply reloads the game. The enviadoResultado flag
 * keeps the success path from running twice for the same result. endRetoValues then packages data
 * with the user, challenge and reto ids.
 */
package com.mibelia.tvimc.Retos;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.CustomDialog;
import com.mibelia.tvimc.Interfaces.ChangeStatusInterface;
import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.RetoGenerico;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Retohtml5 extends RetoGenerico implements ChangeStatusInterface {

	private LinearLayout ll_cargar;
	private JSONObject paramsJSON;
	private String data, url, user_id;
	private WebView mWebView;
	/**
	 * Set once the first success URL is handled; the other callback then ignores the same URL.
	 */
	private boolean enviadoResultado;
	private int prueba_id;

	@Override
	public JSONObject endRetoValues() {
		try {
			paramsJSON = new JSONObject();
			paramsJSON.put("type", "html5");
			paramsJSON.put("id_prueba", prueba_id);
			paramsJSON.put("user_id", getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("userID", ""));
			paramsJSON.put("reto_id", prueba.getReto_id());
			paramsJSON.put("data", data);
			return paramsJSON;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the WebView from the root layout before destroying it, so the layout no longer
		// holds it.
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		mWebView.clearCache(true);
		if (mWebView != null) {
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.RootView);
			rl.removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.destroy();
		}
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.canjeo_premio);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		UtilsSocket.contextActual = this;

		// Configures the shared ImageLoader singleton with disk caching in its own directory.
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/Clan/.nomedia/");
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().showStubImage(R.drawable.placeholder).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPoolSize(10).memoryCacheExtraOptions(480, 800).memoryCache(new WeakMemoryCache()).discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions).build();
		ImageLoader.getInstance().init(config);

		ll_cargar = (LinearLayout) findViewById(R.id.progresCargandoRetos);

		// Read once here and passed into every page after it loads.
		user_id = getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("userID", "");
		prueba_id = prueba.getPrueba_id();
		try {
			// If the data has no "url" key, the exception is printed and url stays null.
			url = prueba.getData().getString("url");
		} catch (Exception e) {
			e.printStackTrace();
		}

		mWebView = (WebView) findViewById(R.id.webview);
		// LOAD_NO_CACHE makes each launch fetch the game from the network.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Software layer rendering applies only from API 11, where setLayerType exists.
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		mWebView.setWebChromeClient(new WebChromeClient() {
			// Returning true marks page console messages as handled.
			public boolean onConsoleMessage(ConsoleMessage cm) {
		        return true;
		    }
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Hides the loading indicator once any page finishes.
				ll_cargar.setVisibility(View.GONE);
				// Calls a page-defined user_id function, with the id inserted into the script
				// unquoted.
				mWebView.loadUrl("javascript:(function() {user_id(" + user_id + ");})()");
				if (url.contains("end&data")) {
					if (!enviadoResultado) {
						enviadoResultado = true;
						try {
							// Splits on "data=" and keeps the second piece. For example,
							// "...?end&data=%7B%22p%22%3A3%7D" yields "%7B%22p%22%3A3%7D", which
							// decodes to {"p":3}.
							String rs[] = url.split("data=");
							data = URLDecoder.decode(rs[1], "UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
						try {
							endReto(new RetoGenericoInterface() {

								@Override
								public void endRetoWithState(EndRetoResultState estado, Object result) {
									if (estado == EndRetoResultState.FINISH) {
										Retohtml5.this.setResult(RESULT_OK, new Intent());
										Retohtml5.this.finish();
									} else {
										if(!isFinishing()){
											Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
										} 
									}
								}
							});
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				} else if (url.contains("?failgame")) {
					prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
					try {
						endReto(new RetoGenericoInterface() {

							@Override
							public void endRetoWithState(EndRetoResultState estado, Object result) {
								if (estado == EndRetoResultState.FINISHNOSUPERA) {
									Retohtml5.this.setResult(RESULT_OK, new Intent());
									Retohtml5.this.finish();
								} else if (estado == EndRetoResultState.REPETIR) {
									// REPETIR reloads the original game URL in the same WebView.
									mWebView.loadUrl(Retohtml5.this.url);
								} else {
									if(!isFinishing()){
										Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
									} 
									Retohtml5.this.finish();
								}
							}
						});
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}

			// A load error hides the game and shows a dialog built with textDialogWithExit.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				mWebView.setVisibility(View.GONE);
				new CustomDialog(Retohtml5.this).textDialogWithExit(getResources().getString(R.string.error_juego)).show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading a result URL; the result is
				// handled here instead.
				if (url.contains("end&data")) {
					if (!enviadoResultado) {
						enviadoResultado = true;
						try {
							String rs[] = url.split("data=");
							data = URLDecoder.decode(rs[1], "UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
						try {
							endReto(new RetoGenericoInterface() {

								@Override
								public void endRetoWithState(EndRetoResultState estado, Object result) {
									if (estado == EndRetoResultState.FINISH) {
										Retohtml5.this.setResult(RESULT_OK, new Intent());
										Retohtml5.this.finish();
									} else {
										if(!isFinishing()){
											Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
										} 
									}
								}
							});
							return true;
						} catch (Exception e1) {
							e1.printStackTrace();
							return true;
						}
					}
				} else if (url.contains("?failgame")) {
					prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
					try {
						endReto(new RetoGenericoInterface() {

							@Override
							public void endRetoWithState(EndRetoResultState estado, Object result) {
								if (estado == EndRetoResultState.FINISHNOSUPERA) {
									Retohtml5.this.setResult(RESULT_OK, new Intent());
									Retohtml5.this.finish();
								} else if (estado == EndRetoResultState.REPETIR) {
									mWebView.loadUrl(Retohtml5.this.url);
								} else {
									if(!isFinishing()){
										Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
									} 
									Retohtml5.this.finish();
								}
							}
						});
						return true;
					} catch (Exception e1) {
						e1.printStackTrace();
						return true;
					}
				} 

				// URLs with neither marker load normally.
				return false;
			}
		});

		mWebView.loadUrl(url);
	}

	/**
	 * Posts a task that invalidates the WebView and reposts itself every second until the activity
	 * is finishing.
	 */
	private void forceWebViewRedraw() {
		mWebView.post(new Runnable() {
			public void run() {
				mWebView.invalidate();
				// Invalidate again every second until the activity finishes
				if(!isFinishing()) mWebView.postDelayed(this, 1000);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
}
