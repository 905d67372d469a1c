/*
 * Opens the page from the "url" extra in a WebView with JavaScript enabled, and hides the loading
 * view when a page finishes. The client callbacks share errorCarga. A load error hides the
 * WebView, shows a dialog with an exit and sets the flag. A finished page whose extra starts with
 * Utils.urlInstrucciones stores "instruccionesConcurso" in the "preferences" file, but only if no
 * error was seen. Downloads are handed to another app through ACTION_VIEW.
 */
package com.mibelia.tvimc.VVS.Activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.mibelia.tvimc.Customs.CustomDialog;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.Utils;

/**
 * Shows the web page of the "url" extra (instructions, terms). Once the instructions page has
 * loaded, "instruccionesConcurso" is stored so JuegoSemanal does not open it again.
 */
public class VVWebViewActivity extends ActionBarActivity {

	private WebView mWebView;
	private View cargando;
	private String url;
	/**
	 * Set by onReceivedError and never cleared, so after one failed load in this activity the
	 * instructions flag is never stored, even if a later page loads.
	 */
	private boolean errorCarga;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vvs_webview_activity);
		//ActionBar
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.barra)));
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		url = getIntent().getStringExtra("url");
		cargando = findViewById(R.id.vvs_webview_cargando);
		mWebView = (WebView) findViewById(R.id.vvs_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String pageUrl) {
				cargando.setVisibility(View.GONE);
				// The check uses the extra, not pageUrl, so any page reached from an instructions
				// URL marks them as seen, whatever user id follows the base.
				if (!errorCarga && url != null && url.startsWith(Utils.urlInstrucciones)) {
					getSharedPreferences("preferences", Activity.MODE_PRIVATE).edit()
							.putBoolean("instruccionesConcurso", true).commit();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				errorCarga = true;
				mWebView.setVisibility(View.GONE);
				new CustomDialog(VVWebViewActivity.this).textDialogWithExit(
						getResources().getString(R.string.quedado_sin_conexion)).show();
			}
		});
		mWebView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String downloadUrl, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
			}
		});
		// With no url extra nothing is loaded and the loading view stays visible.
		if (url != null) mWebView.loadUrl(url);
	}

	@Override
	protected void onDestroy() {
		((FrameLayout) findViewById(R.id.vvs_webview_root)).removeView(mWebView);
		mWebView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button just finishes this activity.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
