/*
 * Records a video with the camera, limited to a number of seconds given in the launching intent,
 * then uploads it and closes. The surface callbacks open the camera, start the preview and release
 * it. The record button toggles a MediaRecorder and a CountDownTimer, which stops the recording
 * itself at the limit. After stopping, the enviar button runs EnviarVideo, which sends the fixed
 * output file from a background thread and finishes with RESULT_OK only when the server replies
 * "OK".
 */
package com.mibelia.tvimc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.ActivityChat;
import com.mibelia.tvimc.VVS.PARESTClient;
import com.mibelia.tvimc.VVS.VVNetwork.TypedVideo;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class CameraPreview extends ActivityChat implements
		SurfaceHolder.Callback {
	
	Camera mCamera;
	private boolean recording;
	private MediaRecorder mrec;
	private Button myButton = null;
	private Button enviar; 
	SurfaceHolder mHolder;
	private SurfaceHolder surfaceHolder;
	private SurfaceView myVideoView = null;
	private String id;
	private String prueba_id;
	private CameraPreview context;
	private String serverResponseCode = "";
	private CountDownTimer timer;
	private int tiempoUsado;
	private TextView contadorTiem;
	/**
	 * Milliseconds, from the "segundos" extra times 1000: 30 seconds gives 30000; without extras
	 * it stays 0.
	 */
	private int tiempoLimite;
	/**
	 * Gates the timer callbacks so that a recording stopped by hand is not stopped a second time
	 * by a late tick or onFinish.
	 */
	private boolean contador;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.grabarvideo);
		context = this;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			id = extras.getString("id");
			prueba_id = extras.getString("prueba_id");
			tiempoLimite = extras.getInt("segundos")*1000;
		}
		contadorTiem = (TextView)findViewById(R.id.contador_tiempo);
		myVideoView = (SurfaceView) findViewById(R.id.videoview);
		surfaceHolder = myVideoView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		myButton = (Button) findViewById(R.id.mybutton);

		myButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {

				try {

					if (!recording) {
						// surfaceCreated sets the camera to null when it cannot attach the
						// preview, so recording is refused instead of failing.
						if (mCamera == null) {
							return;
						}

						myButton.setBackgroundResource(R.drawable.subirvideo_off);
						contador = true;
						countDown();
						recording = true;
						startRecording();
						contadorTiem.setVisibility(View.VISIBLE);
					} else {

						myButton.setBackgroundResource(R.drawable.subirvideo_on);
						contador = false;
						timer.cancel();
						tiempoUsado = 0;
						mrec.stop();
						mrec.release();
						// After release, the camera lock is taken back from the recorder so the
						// camera can be used and released by this activity again.
						mCamera.lock();
						recording = false;
						enviar.setVisibility(View.VISIBLE);
						contadorTiem.setVisibility(View.INVISIBLE);
					}
				} catch (IOException e) {
					e.printStackTrace();
					mrec.release();
					mCamera.lock();
					recording = false;
					contador = false;
					timer.cancel();
					tiempoUsado = 0;
					myButton.setBackgroundResource(R.drawable.subirvideo_on);
				}
			}

		});
		
		enviar = (Button)findViewById(R.id.enviar);
		enviar.setVisibility(View.INVISIBLE);
		enviar.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				enviar.setEnabled(false);
				new EnviarVideo().execute();
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			contador = false;
			// The recorder may be null or not recording here, so any failure is caught and the
			// activity still finishes.
			try {
				mrec.stop();
				mrec.release();

			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		

		return result;
	}

	private void countDown()  {
		
		timer = new CountDownTimer(tiempoLimite, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// A manual stop cancels the timer; clearing contador also mutes any pending
				// tick and onFinish.
				if(contador){
					tiempoUsado = tiempoUsado+1000;
					// Counts down from the limit: with 30000 ms, the first tick brings tiempoUsado
					// to 1000 and shows "29:00".
					contadorTiem.setText((tiempoLimite-tiempoUsado)/1000+":00");

				}
				
			}



			@Override
			public void onFinish() {
				// Reached when the limit expires while still recording, and does the same stop
				// steps as the button except relocking the camera.
				if(contador){
					contador=false;
					myButton.setBackgroundResource(R.drawable.subirvideo_on);
					recording = false;
					timer.cancel();
					mrec.stop();
					mrec.release();
					tiempoUsado = 0;
					enviar.setVisibility(View.VISIBLE);
					contadorTiem.setVisibility(View.INVISIBLE);
				}
			}
		}.start();

	}

	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = Camera.open();

		try {
			Camera.Parameters p = mCamera.getParameters();
			// Sets the rotation for captured images to 90 degrees.
			p.setRotation(90);
			mCamera.setParameters(p);
			mCamera.setPreviewDisplay(surfaceHolder);
			
		} catch (IOException e) {
			
			// Without a preview display the camera is released and cleared, which makes
			// surfaceChanged, surfaceDestroyed and the record button return early.
			mCamera.release();
			mCamera = null;
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera == null) {
			return;
		}
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		if (mCamera == null) {
			return;
		}
		Camera.Parameters parameters = mCamera.getParameters();
		mCamera.setParameters(parameters);
		mCamera.startPreview();

	}

	
	
	protected void startRecording() throws IOException {
		mrec = new MediaRecorder();
		// The camera must be unlocked before MediaRecorder can use it, and both sources must be
		// set before setProfile.
		mCamera.unlock();
		mrec.setCamera(mCamera);
		mrec.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mrec.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			
		// The codecs and format are overwritten after get, the bit rate stays the profile's, and
		// setProfile must come after both sources are set and before prepare.
		CamcorderProfile targetProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		targetProfile.videoCodec = 2;
		targetProfile.audioCodec = 1;
		targetProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
		
		
		mrec.setProfile(targetProfile);
		
		// Each recording overwrites the same file under Mibelia/.nomedia on external storage,
		// which the upload reads back.
		mrec.setOutputFile(Environment.getExternalStorageDirectory()+"/Mibelia/.nomedia"+"/"+"mibelia.mp4"); 
	
		mrec.setPreviewDisplay(surfaceHolder.getSurface());
		
		mrec.prepare();
		mrec.start();
	}


	public String upLoad2Server(final String sourceFileUri) {
		File file = new File(Environment.getExternalStorageDirectory()+"/Mibelia/.nomedia"+"/"+"mibelia.mp4");
		SharedPreferences settings = getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
		String user_id = settings.getString("userID", "noUser");
		// The upload name joins the intent ids and the saved user id: id "7", user "42" and
		// prueba_id "3" give "7-42-3.jpg"; without a saved user the middle part is "noUser".
		String fileName = id+"-"+user_id+"-"+prueba_id+".jpg";
		try {
			// Runs on EnviarVideo's background thread and stores the reply in a field that
			// onPostExecute reads after this returns.
			serverResponseCode =  PARESTClient.getService().syncUploadRetoVideo(Principal.lat, Principal.lon, new TypedVideo(fileName, file));
		} catch (Exception e) {
			// A request that fails (no network, an HTTP error) is a reply other than "OK".
			e.printStackTrace();
			serverResponseCode = "";
		}

		return serverResponseCode;
	}

	private class EnviarVideo extends AsyncTask<Void, Void, Void>{
		private ProgressDialog pd  = null;
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(CameraPreview.this);
			// Not cancelable, so the user waits for the upload to end.
			pd.setCancelable(false);
			pd.setMessage(getResources().getString(R.string.subiendo_video_largo));
			// Showing a dialog for a finishing activity is skipped; dismiss is still called in
			// onPostExecute.
			if(!isFinishing())
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			upLoad2Server(Environment.getExternalStorageDirectory()+"/Mibelia/.nomedia"+"/"+"mibelia.mp4");
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			pd.dismiss();
			enviar.setEnabled(true);
			// The activity finishes on both outcomes: RESULT_OK only for an "OK" reply, and on any
			// other reply, including the empty string set on failure, an error toast is shown
			// first.
			if (serverResponseCode.equals("OK")) {
				setResult(RESULT_OK);
				finish();
			} else {
				if(!isFinishing())
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	}
