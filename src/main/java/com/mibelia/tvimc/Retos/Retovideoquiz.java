/*
 * Runs a video challenge that is followed by a quiz. On creation it reads the current prueba's
 * data, shows a preview image and hands the video URL to an external viewer with request code 1. A
 * cancelled viewer result opens QuizVideo with request code 0, and that screen's result sets the
 * prueba's state before endReto is called with a callback that finishes, replays the video or
 * shows a message. The fields filled in onCreate and the verified flag taken from the quiz result
 * feed both the result handling and endRetoValues, which builds the JSON describing the outcome.
 */
package com.mibelia.tvimc.Retos;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Retovideoquiz extends RetoGenerico {

	
	private int prueba_id;
	private String url;
	/**
	 * Holds the data's "type" value; endRetoValues prefixes it with "video-" and adds the verified
	 * flag only when it contains "abiert".
	 */
	private String tipo;
	/**
	 * Defaults to "pregunta" when the data has no "tipo_siguiente" key or holds null there.
	 */
	private String tipo_siguiente;
	private String preview_url;
	private JSONArray respuestas;
    private String[] respuestasJson;
	private JSONObject paramsJSON;
	
	private ImageView preview;

	private MediaController mcontroller;
	/**
	 * Starts false and changes only when the quiz (request 0) returns RESULT_OK with a "verified"
	 * extra.
	 */
	private boolean verified;

	private ProgressDialog pd;
	
	/**
	 * One intent serves the first launch, preview taps and REPETIR replays, so every replay opens
	 * the same URI and MIME type.
	 */
	private Intent intentMyne;
	
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			super.onBackPressed();
			break;
	
		default:
			res = super.onOptionsItemSelected(item);
		
		}
		return res;
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.retovideo);

		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(),
				"/MasterChef/.nomedia/");

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.showStubImage(R.drawable.placeholder)
		.build();
		// Up to 10 loader threads, in-memory images bounded to 480x800, weak memory cache and
		// unbounded disc cache. The loader is a singleton, and init runs again on each onCreate.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.threadPoolSize(10)
		.memoryCacheExtraOptions(480, 800)
		.memoryCache(new WeakMemoryCache())
		.discCache(new UnlimitedDiscCache(cacheDir))
		.defaultDisplayImageOptions(defaultOptions)
		.build();

		ImageLoader.getInstance().init(config);
		
		// The screen stays on while this activity is displayed.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(getApplication().getResources().getDrawable(R.drawable.transparencia));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		
		// Stores this activity in a static field of UtilsSocket; nothing in this file reads it
		// back.
		UtilsSocket.contextActual = this;
		
		
		preview = (ImageView)findViewById(R.id.preview);
		
		prueba_id = prueba.getPrueba_id();
		try {
			JSONObject json = prueba.getData();
			// "preview" and "type" are read with optString, which gives "" when the key is
			// missing, so the fields after them are still set.
			preview_url = json.optString("preview");
			tipo = json.optString("type");
			// isNull treats a missing key and a JSON null alike, so both fall back to "pregunta".
			if (!json.isNull("tipo_siguiente")) {
				tipo_siguiente = json.getString("tipo_siguiente");
			} else {
				tipo_siguiente = "pregunta";
			}
			// getString throws when "url" is missing; the catch only logs it, and url then stays
			// null.
			url = json.getString("url");
		} 
		catch (Exception e){
			e.printStackTrace();
		}
		
		// Runs after the try block, so the preview is requested whichever key failed.
		ImageLoader.getInstance().displayImage(preview_url, preview);
		
		// The MIME type is looked up from the URL's extension, for instance "mp4" maps to
		// "video/mp4", and an unknown extension gives null. setDataAndType keeps the URI, whereas
		// Intent.setType alone would clear it.
		intentMyne = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.parse(url).toString());
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		intentMyne.setDataAndType(Uri.parse(url), mimetype);
		// Playback starts immediately, and its outcome arrives in onActivityResult as request code
		// 1.
		startActivityForResult(intentMyne, 1);
		
		
		
		// Each tap on the preview relaunches the same video under request code 1.
		preview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startActivityForResult(intentMyne, 1);
			}
		});
		
	}


	/**
	 * Dismisses a showing dialog before pausing, so it is not left tied to a window that may be
	 * destroyed.
	 */
	protected void onPause() {
		if (pd != null) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		// Frees the drawables under RootView and the in-memory image cache when the activity is
		// destroyed; files on disc remain.
		mcontroller = null;
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();	
		super.onDestroy();
	}


	/**
	 * The dialog is created on every call but shown only if the activity is not finishing. The
	 * custom layout is set after show so it replaces the default progress view, and txt_progres is
	 * then found inside it.
	 */
	public void showDialog() {
		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.cargando_video));
		if (!isFinishing()) {
			pd.show();	
			pd.setContentView(R.layout.custom_progressdialog);
			TextView tv1 = (TextView)pd.findViewById(R.id.txt_progres);
			tv1.setText(getResources().getString(R.string.cargando_video));
		}
	}


	// Shows the media controller on touch, if there is one.

	public boolean onTouchEvent(MotionEvent event){

		if(mcontroller != null){
			mcontroller.show();
		}
		return false; 

	}

	// Request 1 is the video player, request 0 the quiz screen.

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// RESULT_OK from the quiz (request 0) needs a "verified" boolean extra, since a result
		// without extras would throw here. RESULT_OK from the player (request 1) reaches default
		// and is ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				
				verified = data.getExtras().getBoolean("verified");
				
				// A true verified gives SUPERADO and a false one gives SUPERADO_ABIERTO. Only a
				// FINISH answer from endReto then ends the activity with RESULT_OK; any other
				// state toasts datos, which is cast to String.
				if (verified) {
					prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
					try {
						endReto (new RetoGenericoInterface() {
							
							@Override
							public void endRetoWithState(EndRetoResultState estado, Object datos) {
								if (estado == EndRetoResultState.FINISH) {
									Retovideoquiz.this.setResult(RESULT_OK, new Intent());
									Retovideoquiz.this.finish();
								} else {
									if (!Retovideoquiz.this.isFinishing()) {
										Toast.makeText(getApplicationContext(), (String)datos, Toast.LENGTH_LONG).show();
									}
									
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					prueba.setEstado(Prueba.estadoPrueba.SUPERADO_ABIERTO);
					try {
						endReto (new RetoGenerico.RetoGenericoInterface() {
							
							@Override
							public void endRetoWithState(EndRetoResultState estado, Object datos) {
								if (estado == EndRetoResultState.FINISH) {
									Retovideoquiz.this.setResult(RESULT_OK, new Intent());
									Retovideoquiz.this.finish();
								} else {
									if (!Retovideoquiz.this.isFinishing()) {
										Toast.makeText(getApplicationContext(), (String)datos, Toast.LENGTH_LONG).show();
									}
								}
							}
						});
					} catch (Exception e) {
					}
				}
				break;
			default:
				break;
			}
		}
		else if (resultCode == RESULT_CANCELED) {
			// A cancelled quiz marks the prueba NO_SUPERADO. A cancelled player result (request 1)
			// opens QuizVideo with the prueba as an extra, under request code 0.
			switch (requestCode) {
			case 0:
				prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
				try {
					endReto (new RetoGenericoInterface() {
						
						@Override
						public void endRetoWithState(EndRetoResultState estado, Object datos) {
							// FINISHNOSUPERA ends with RESULT_CANCELED and "salir" set to false.
							// REPETIR plays the video again, so cancelling the player afterwards
							// leads back to the quiz.
							if (estado == EndRetoResultState.FINISH) {
								Retovideoquiz.this.setResult(RESULT_OK, new Intent());
								Retovideoquiz.this.finish();
							} else if (estado == EndRetoResultState.FINISHNOSUPERA) {
								Retovideoquiz.this.setResult(RESULT_CANCELED, new Intent().putExtra("salir", false));
								Retovideoquiz.this.finish();
							} else if (estado == EndRetoResultState.REPETIR) {
								startActivityForResult(intentMyne, 1);
							}
							else {
								if (!Retovideoquiz.this.isFinishing()) {
									Toast.makeText(getApplicationContext(), (String)datos, Toast.LENGTH_LONG).show();
								}
							}
						}
					});
				} catch (Exception e) {
				}
				break;
			case 1:
				Intent i = new Intent(Retovideoquiz.this, QuizVideo.class);
				i.putExtra("prueba", prueba);
				startActivityForResult(i, 0);
				break;
			default:
				break;
			}
		} 
		else if (resultCode == 3) {
			// Result code 3, whatever the request, is handled like a cancelled quiz: NO_SUPERADO
			// and the same endReto callback.
			prueba.setEstado(Prueba.estadoPrueba.NO_SUPERADO);
			try {
				endReto (new RetoGenericoInterface() {
					
					@Override
					public void endRetoWithState(EndRetoResultState estado, Object datos) {
						if (estado == EndRetoResultState.FINISH) {
							Retovideoquiz.this.setResult(RESULT_OK, new Intent());
							Retovideoquiz.this.finish();
						} else if (estado == EndRetoResultState.FINISHNOSUPERA) {
							Retovideoquiz.this.setResult(RESULT_CANCELED, new Intent().putExtra("salir", false));
							Retovideoquiz.this.finish();
						} else if (estado == EndRetoResultState.REPETIR) {
							startActivityForResult(intentMyne, 1);
						}
						else {
							if (!Retovideoquiz.this.isFinishing()) {
								Toast.makeText(getApplicationContext(), (String)datos, Toast.LENGTH_LONG).show();
							}
						}
					}
				});
			} catch (Exception e) {
			}
		}
	}


	/**
	 * Creates a fresh object on each call and also stores it in paramsJSON. For example, tipo
	 * "abierta" with verified false yields type "video-abierta", id_prueba set to prueba_id and
	 * data {"verified":false}, while tipo "test" yields an empty data object. It returns null only
	 * if a put throws a JSONException.
	 */
	public JSONObject endRetoValues(){
		try{
			JSONObject dataJSON= new JSONObject();

			paramsJSON = new JSONObject();

			paramsJSON.put("type", "video-"+tipo);
			paramsJSON.put("id_prueba", prueba_id);
			if (tipo .contains("abiert")) {
				dataJSON.put("verified", verified);
			}
			
			paramsJSON.put("data", dataJSON);

			return paramsJSON;

		}catch(JSONException e){
			e.printStackTrace();
		}

		return null;
	}
}
