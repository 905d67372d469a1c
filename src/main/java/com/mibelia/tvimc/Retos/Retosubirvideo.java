/*
 * Runs one video challenge for the inherited prueba: it reads the time limit and instructions from
 * the prueba data, records a clip and reports the challenge as passed. When the "custom"
 * preference is on, CameraPreview records and returns request code 0, which ends the challenge at
 * once. Otherwise the system camera returns code 1, and the clip is copied to a fixed file and
 * uploaded by EnviarVideo. The background upload writes serverResponseCode and onPostExecute reads
 * it; only "OK" marks the prueba SUPERADO and calls endReto, which finishes with RESULT_OK.
 */
package com.mibelia.tvimc.Retos;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.CameraPreview;
import com.mibelia.tvimc.Customs.CustomDialog;
import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.Principal;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.RetoGenerico;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.mibelia.tvimc.VVS.PARESTClient;
import com.mibelia.tvimc.VVS.VVNetwork.TypedVideo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Retosubirvideo extends RetoGenerico {

	private String id;
	private String prueba_id;
	/**
	 * Starts as an empty string so the equals("OK") check never sees null; any reply other than
	 * "OK" counts as a failure.
	 */
	private String serverResponseCode = "";
	private String quehacer;
	/**
	 * Set only when prueba is restored from saved state, so the instructions dialog is not shown a
	 * second time after recreation.
	 */
	private boolean mostratPop;	
	/**
	 * Time limit in seconds, passed to both recorders; it is 30 when the data has no "segundos"
	 * value.
	 */
	private int segundos;
	private Button grabar;
	private JSONObject paramsJSON;
	
	MediaRecorder mediaRecorder;
	SurfaceHolder surfaceHolder;
	boolean recording;
	Button myButton;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			super.onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retosubirvideo);
		getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		UtilsSocket.contextActual = this;

		// With actionBar set a proper back button icon
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Enable Caret - to draw the parent button (caret)
		getSupportActionBar().setHomeButtonEnabled(true);
		// With actionBar set a proper logo
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.subir_video));
		getSupportActionBar().setLogo(R.drawable.transparencia);
		
		
		grabar = (Button) findViewById(R.id.grabar);
	
		// After recreation the inherited prueba is null, so it is read back from the Parcelable
		// stored by onSaveInstanceState.
		if(prueba == null){
			prueba = (Prueba) savedInstanceState.get("prueba");
			mostratPop = true;
		}
		
		id = prueba.getReto_id();
		prueba_id = prueba.getPrueba_id()+"";
		try{
			// A missing "quehacer" throws here and is only logged, which leaves quehacer null for
			// the dialog below.
			JSONObject json = prueba.getData();
			if(!json.isNull("segundos")){
				segundos = json.getInt("segundos");
			}else{
				segundos = 30;
			}
			quehacer  = json.getString("quehacer");
		}catch(Exception e){
			e.printStackTrace();
		}
		if(!isFinishing() && !mostratPop){
			// The dialog is skipped while the activity is finishing, because showing a dialog on a
			// dying window can fail.
			new CustomDialog(this).textDialog(quehacer).show();
		}
		
		grabar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button stays disabled so the recorder cannot be launched twice. A non-OK
				// result, or a failed copy or upload, re-enables it.
				grabar.setEnabled(false);
				SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
				boolean activarCamara2 = sharedPrefs.getBoolean("custom", false);
				// Request code 0 sends the result through the code-0 branch of onActivityResult,
				// which has no copy or upload step.
				if(activarCamara2){
					Intent i = new Intent(Retosubirvideo.this, CameraPreview.class);
					i.putExtra("id", id);
					i.putExtra("segundos", segundos);
					i.putExtra("prueba_id", prueba_id);
					startActivityForResult(i, 0);
				}else{
					Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					// limitar a x segundos
					intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, segundos);
					// Quality 0 asks the system camera for its low-quality setting, which keeps
					// the file small.
					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
					// A null file leads to the no_sd toast, and the camera is not launched.
					if(Utils.getFile() != null){
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(Utils.getFile()));
						startActivityForResult(intent, 1); 
					}else{
						Toast.makeText(Retosubirvideo.this, getResources().getString(R.string.no_sd), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // Written before super so onCreate can recover prueba when the activity is recreated.
	    outState.putParcelable("prueba", prueba);
	    super.onSaveInstanceState(outState);
	}

	
	/**
	 * Runs on the EnviarVideo worker thread. It always uploads the fixed copied file and stores
	 * the server's reply in serverResponseCode. Callers must read that field, not the return
	 * value.
	 */
	public String upLoad2Server(String sourceFileUri) {

		File file = new File(Environment.getExternalStorageDirectory() + "/MasterChef/.nomedia/mibelia.mp4");
		SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
		String user_id = sharedPrefs.getString("userID", "noUser");
		// With reto id 7, user 42 and prueba 3 the name is "7-42-3.jpg". A missing user gives
		// "7-noUser-3.jpg".
		String name = id+"-"+user_id+"-"+prueba_id;
		name += ".jpg";
		
		try {
			// Principal.lat and Principal.lon are sent with the file, using whatever values they
			// hold at that moment.
			serverResponseCode = PARESTClient.getService().syncUploadRetoVideo(Principal.lat, Principal.lon, new TypedVideo(name, file));
		} catch (Exception e) {
			// A request that fails (no network, an HTTP error) is a reply other than "OK".
			e.printStackTrace();
			serverResponseCode = "";
		}
		
		return "200";
	}
	
	@Override 
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		// For any result other than RESULT_OK, including a cancel, the request code is ignored and
		// only the button is re-enabled.
		if (resultCode == RESULT_OK) {
		    switch(requestCode) {
			    case 1:
		    	try {
		    		
			    	AssetFileDescriptor videoAsset;

						// Without a data Uri the video is in the EXTRA_OUTPUT file the camera was given.
						Uri video = data != null && data.getData() != null ? data.getData() : Uri.fromFile(Utils.getFile());
						videoAsset = getContentResolver().openAssetFileDescriptor(video, "r");
				    	FileInputStream fis = null;
				    	FileOutputStream fos = null;
				    	try {
				    	fis = videoAsset.createInputStream();
				    	File tmpFile = new File(Environment.getExternalStorageDirectory() + "/MasterChef/.nomedia/mibelia.mp4");
				    	fos = new FileOutputStream(tmpFile);
				
				    	// read returns -1 at end of stream, which stops the loop. Each pass writes
				    	// only the bytes read, so a short last chunk is not padded with stale
				    	// buffer data.
				    	int read = -1;
				    	byte[] buf = new byte[1024];
				    	while ((read = fis.read(buf)) > 0) {
				    	    fos.write(buf, 0, read);
				    	}
				    	} finally {
				    		try {
				    			if (fos != null) fos.close();
				    		} finally {
				    			try {
				    				if (fis != null) fis.close();
				    			} finally {
				    				videoAsset.close();
				    			}
				    		}
				    	}
					
		    		
		    	} catch (IOException e) {	
					e.printStackTrace();
					if (!isFinishing()) {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.producido_error),
								Toast.LENGTH_LONG).show();
					}
					// Breaks out before the upload starts, so a failed copy never sends a stale or
					// partial file.
					grabar.setEnabled(true);
					break;
				}
		    	
		    	new EnviarVideo().execute();
		    	break;
		    	
		    	// The CameraPreview result marks the prueba passed directly. If endReto does not
		    	// return FINISH, a toast shows the result and the activity stays open.
		    	case 0:
		    		prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
		    		try {
		    			
		    			endReto(new RetoGenericoInterface() {
							
							@Override
							public void endRetoWithState(EndRetoResultState estado, Object result) {
								
								if (estado == EndRetoResultState.FINISH) {
									
									Retosubirvideo.this.setResult(RESULT_OK, new Intent());
									Retosubirvideo.this.finish();
									
								} else {
									
									if (!isFinishing())
										Toast.makeText(getApplicationContext(), (String)result,
												Toast.LENGTH_LONG).show();
									
								}
								
							}
						});
		    			
					} catch (Exception e1) {
						e1.printStackTrace();
					}
		    }
		}else{
			grabar.setEnabled(true);
		}
	}
	
	private class EnviarVideo extends AsyncTask<Void, Void, Void> {
		
		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			// The dialog is created even while the activity is finishing, so that onPostExecute
			// can always dismiss it.
			pd = new ProgressDialog(Retosubirvideo.this);
			pd.setMessage(getResources().getString(R.string.subiendo_video));
			if(!isFinishing()){
				pd.show();
				// setContentView is called after show and replaces the default layout, so the
				// message is set again on the custom TextView.
				pd.setContentView(R.layout.custom_progressdialog);
				TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
				tv1.setText(getResources().getString(R.string.subiendo_video));
			}
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			upLoad2Server(Environment.getExternalStorageDirectory() + "/MasterChef/.nomedia/mibelia.mp4");
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			
			// serverResponseCode was written in doInBackground, and AsyncTask makes that write
			// visible here on the UI thread.
			if (serverResponseCode.equals("OK")) {
				
				prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
				
				try {
					
					endReto(new RetoGenericoInterface() {
						
						@Override
						public void endRetoWithState(EndRetoResultState estado, Object result) {
							
							if (estado == EndRetoResultState.FINISH) {
								
								Retosubirvideo.this.setResult(RESULT_OK, new Intent());
								Retosubirvideo.this.finish();
								
							} else {
								
								if (!isFinishing())
									Toast.makeText(getApplicationContext(), (String)result,
											Toast.LENGTH_LONG).show();
								
							}
							
						}
					});
					
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
			} else {
				if(!isFinishing()){
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.producido_error),
							Toast.LENGTH_LONG).show();
				}
				// The button is re-enabled only on failure. On success the activity either
				// finishes or shows the endReto message.
				grabar.setEnabled(true);
			}
		}
	}
	
	@Override
	public JSONObject endRetoValues(){
		try {
			JSONObject dataJSON = new JSONObject();
			paramsJSON = new JSONObject();
			paramsJSON.put("type", "video-subir");
			paramsJSON.put("id_prueba", prueba_id);
			paramsJSON.put("data", dataJSON);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return paramsJSON;
	}
	
}
