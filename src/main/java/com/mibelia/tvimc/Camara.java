/*
 * Shows a full-screen camera preview, takes one photo and returns it as a JPEG byte array in the
 * result extra "imagen" before closing. Opening the camera, configuring it, and wiring the zoom
 * and flash buttons happen in the surface callbacks. Both the on-screen button and the hardware
 * camera key start the DoFoto task, which either autofocuses first or shoots directly. The picture
 * callback downsamples, rotates and compresses the image. The rotation comes from mOrientation,
 * which the orientation listener enabled in onResume keeps up to date.
 */
package com.mibelia.tvimc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.mibelia.tvimc.Customs.ActivityChat;
import com.mibelia.tvimc.Utilities.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class Camara extends ActivityChat implements SurfaceHolder.Callback {
	/**
	 * Opened in surfaceCreated, configured in surfaceChanged and released in surfaceDestroyed, so
	 * it is only usable while the preview surface exists.
	 */
	Camera mCamera;
	SurfaceView mSurfaceView = null;
	SurfaceHolder mSurfaceHolder = null;
	boolean mPreviewRunning = false;
	Button botonCap;
	/**
	 * Set only when the camera supports auto focus mode; DoFoto then takes the picture from the
	 * autofocus callback instead of directly.
	 */
	private boolean focus;
	private ImageView mOnBtn;
	/**
	 * Flips on each flash button click and picks the mode for the next click: starting false, the
	 * first click sets FLASH_MODE_OFF and shows flash_off, and the second sets FLASH_MODE_ON.
	 */
	private boolean flash = false;
	/**
	 * Tracks whether the zoom bar is shown, so each click on the zoom button toggles between
	 * VISIBLE and GONE.
	 */
	private boolean zoomPres = false;
	int currentZoomLevel=0;
	int maxZoomLevel=0;
	private ImageView zoom;
	private SeekBar myZoomBar;
	private Parameters mParameters;
	 private static final int ORIENTATION_PORTRAIT_NORMAL =  1;
	    private static final int ORIENTATION_PORTRAIT_INVERTED =  2;
	    private static final int ORIENTATION_LANDSCAPE_NORMAL =  3;
	    private static final int ORIENTATION_LANDSCAPE_INVERTED =  4;
	    /**
	     * Holds one of the four ORIENTATION_ constants after the listener's first reading; -1
	     * means none yet, so no rotation case matches and the photo stays as decoded.
	     */
	    private int mOrientation = -1;
	 private OrientationEventListener mOrientationEventListener;
    static final int FOTO_MODE = 0;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getWindow().setFormat(PixelFormat.TRANSPARENT);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.camerainterface);
		myZoomBar = (SeekBar)findViewById(R.id.zoombar);


	    myZoomBar.setOnSeekBarChangeListener(myZoomBarOnSeekBarChangeListener);
		mSurfaceView = (SurfaceView)findViewById(R.id.surface_camera);
		botonCap = (Button) findViewById(R.id.btnFoto);
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		botonCap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				new DoFoto().execute();


			}
		});

		
	}
	 private void SetZoomLevel(){
		  
		  // Scales the bar's progress onto 0..maxZoomLevel. maxZoomLevel is only set in
		  // surfaceChanged when zoom is supported, and stays 0 otherwise.
		  if(maxZoomLevel==0){
			  return;
		  }
		  // Integer scaling: with progress 50, a bar max of 100 and maxZoomLevel 30, this gives
		  // 50*30/100 = 15.
		  int myZoomLevel=myZoomBar.getProgress()*maxZoomLevel/myZoomBar.getMax();
		  onZoomChange(myZoomLevel,false,mCamera);
		 }
	 private OnSeekBarChangeListener myZoomBarOnSeekBarChangeListener
	  = new OnSeekBarChangeListener(){

	  @Override
	  public void onProgressChanged(SeekBar seekBar, int progress,
	    boolean fromUser) {
		  // Every progress change, from the user or not, is applied to the camera immediately.
		  SetZoomLevel();
	  }

	  @Override
	  public void onStartTrackingTouch(SeekBar seekBar) {
		  
	  }

	  @Override
	  public void onStopTrackingTouch(SeekBar seekBar) {
	  }};
	  
	  
		

		AutoFocusCallback myAutoFocusCallback = new AutoFocusCallback(){

			@Override
			public void onAutoFocus(boolean arg0, Camera arg1) {
				
				// A new player is created for each focus event and releases itself on completion,
				// so repeated shots do not pile up players.
				MediaPlayer focusSound = MediaPlayer.create(Camara.this,R.raw.focus_camera);
				focusSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				focusSound.start();
				// Shoots after the focus attempt whether or not focus succeeded, since the success
				// flag is not checked.
				mCamera.takePicture(null, mPictureCallback, mPictureCallback);
			}};
			private class DoFoto extends AsyncTask <Void,Void, Void>{
				
				@Override
				protected void onPreExecute() {
					// Disabling the capture button also blocks the camera key, which only starts
					// DoFoto while this button is enabled.
					botonCap.setEnabled(false);
					if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){

					// The flash button is only checked for here when the device reports a flash,
					// matching surfaceChanged, which hides it otherwise.
					mOnBtn.setEnabled(false);
				}
				}
				
				@Override
				protected Void doInBackground(Void... arg0) {
					if(focus){

						mCamera.autoFocus(myAutoFocusCallback);
					
					}else{
						// The same callback is passed for raw and JPEG data; the raw call can
						// deliver null data, which onPictureTaken ignores.
						mCamera.takePicture(null, mPictureCallback, mPictureCallback);
					}
					
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					
				}
			}
			
	PictureCallback mPictureCallback = new PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if(data!=null){
				
				BitmapFactory.Options options;
				options = new BitmapFactory.Options();
			
				// A lower memory reading decodes at a sample size of 6 instead of 2, shrinking
				// each side more to reduce bitmap size.
				if(Utils.getCurrentMemory()<4){
					options.inSampleSize=6;
				}else{
					options.inSampleSize=2;
				}
				options.inDither = false;
				options.inPurgeable = true;
				options.inInputShareable = true;
				options.inPreferredConfig =  Bitmap.Config.ARGB_8888;
				Bitmap myImage =  BitmapFactory.decodeByteArray(data, 0, data.length,options);
				Matrix mat = new Matrix();

				// The icon rotations in the listener and these bitmap rotations differ per state:
				// portrait normal turns the photo 90 degrees, portrait inverted 270, landscape
				// inverted 180, and landscape normal rebuilds it unrotated.
				switch (mOrientation) {

                case ORIENTATION_PORTRAIT_NORMAL:
                	mat.preRotate(90);
                	myImage = Bitmap.createBitmap(myImage, 0, 0, myImage.getWidth(), myImage.getHeight(), mat, true);
                    break;
                case ORIENTATION_PORTRAIT_INVERTED:
                	mat.preRotate(270);
                	myImage = Bitmap.createBitmap(myImage, 0, 0, myImage.getWidth(), myImage.getHeight(), mat, true);
                     break;
                case ORIENTATION_LANDSCAPE_NORMAL:
 
                	mat.preRotate(0);
                	myImage = Bitmap.createBitmap(myImage, 0, 0, myImage.getWidth(), myImage.getHeight(), mat, true);
                     break;
                case ORIENTATION_LANDSCAPE_INVERTED:
                	mat.preRotate(180);
                	myImage = Bitmap.createBitmap(myImage, 0, 0, myImage.getWidth(), myImage.getHeight(), mat, true);


                    break;
            }	
				
				ByteArrayOutputStream out=new ByteArrayOutputStream();
				// The JPEG quality follows a separate memory threshold: 30 below 6 and 60
				// otherwise, so the result extra stays smaller on low readings.
				if(Utils.getCurrentMemory()<6){

				myImage.compress(CompressFormat.JPEG,30,out);
				}else{
					myImage.compress(CompressFormat.JPEG,60,out);	
					}
				
				byte [] imagen=out.toByteArray();
				Intent resultIntent = new Intent();
				resultIntent.putExtra("imagen", imagen);
				setResult(RESULT_OK, resultIntent);

				// The bytes were already copied out by the stream, so the bitmap can be freed
				// before the activity finishes.
				myImage.recycle();
			
			finish();
			}
		}
	};

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		super.onKeyDown(keyCode, event);
		boolean result=true;
		// The camera key never reaches the second super call. It returns true even when a photo is
		// in progress and nothing starts.
		if (keyCode == KeyEvent.KEYCODE_CAMERA){
			if(botonCap.isEnabled()){
				new DoFoto().execute();
			}
		}
		else{
			result= super.onKeyDown(keyCode, event);
		}
		return result;

	}
	@Override
	protected void onResume() {
		super.onResume();
		// The listener is built once and reused on later resumes; onPause only disables it.
		if(mOrientationEventListener==null){
            mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

                @Override
                public void  onOrientationChanged (int orientation) {
                    // mOnBtn and zoom are found in surfaceChanged, so readings arriving before the
                    // preview is configured are dropped.
                    if(mOnBtn==null || zoom==null){
                        return;
                    }


                    // Degree bands: 315..359 and 0..44 are portrait normal, 225..314 landscape
                    // normal, and 135..224 portrait inverted. Everything else, including 45..134
                    // and ORIENTATION_UNKNOWN (-1), is landscape inverted.
                    if((orientation >= 315) || (orientation < 45)){
                       

                    	
                        // Views are only rotated when the state changes, not on every sensor
                        // reading inside the same band.
                        if(mOrientation!=ORIENTATION_PORTRAIT_NORMAL){
                        	mOrientation=ORIENTATION_PORTRAIT_NORMAL;
                            	mOnBtn.setRotation(270);
                                zoom.setRotation(270);
                        }

                    }else if(orientation < 315 && orientation >= 225){
                        if(mOrientation!=ORIENTATION_LANDSCAPE_NORMAL){
                            mOrientation=ORIENTATION_LANDSCAPE_NORMAL;
                            mOnBtn.setRotation(0);
                            zoom.setRotation(0);
                        }                        

                    }else if(orientation < 225 && orientation >= 135){

                        if(mOrientation!=ORIENTATION_PORTRAIT_INVERTED){
                            mOrientation=ORIENTATION_PORTRAIT_INVERTED;
                            mOnBtn.setRotation(90);
                            zoom.setRotation(90);
                        }

                    }else{
                        if(mOrientation!=ORIENTATION_LANDSCAPE_INVERTED){
                            mOrientation=ORIENTATION_LANDSCAPE_INVERTED;
                            mOnBtn.setRotation(180);
                            zoom.setRotation(180);
                        }
                    }


                }

            };
        }

        // On devices without an orientation sensor the listener stays off, so mOrientation keeps
        // -1 and photos are not rotated.
        if(mOrientationEventListener.canDetectOrientation()){

            mOrientationEventListener.enable();
        }
    }

    protected void onPause() {
        super.onPause();
        // The listener is always created in onResume, which runs before any onPause, so it is
        // never null here.
        mOrientationEventListener.disable();
        
    }
	public void surfaceCreated(SurfaceHolder holder) {
		// Opens the default camera; surfaceChanged depends on this having succeeded.
		mCamera = Camera.open();
	}

	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		// surfaceChanged can run more than once per surface, so a running preview is stopped
		// before the parameters change.
		if (mPreviewRunning) {
			mCamera.stopPreview();
		}
		Camera.Parameters p = mCamera.getParameters();

		if (p.getSupportedFocusModes().contains(
				Camera.Parameters.FOCUS_MODE_AUTO)) {
			p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			focus=true;
			

		} 
		

		mCamera.setParameters(p);

		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The preview starts before the zoom and flash controls are set up.
		mCamera.startPreview();
		mPreviewRunning = true;
		mOnBtn=(ImageView)findViewById(R.id.flash);
		zoom=(ImageView)findViewById(R.id.zoomBtn);

		if(p.isZoomSupported()) {
			// A non-zero maxZoomLevel is what lets SetZoomLevel act on the bar.
			maxZoomLevel=p.getMaxZoom();
			zoom.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(zoomPres){
						myZoomBar.setVisibility(View.GONE);
						zoomPres=false;
					}else{
						myZoomBar.setVisibility(View.VISIBLE);
						zoomPres=true;
					}

				}	



			});  


		}else{
			zoom.setVisibility(View.GONE);
		}
		if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
			mOnBtn.setOnClickListener(new OnClickListener() {

				@SuppressLint("NewApi")
				@Override

				public void onClick(final View arg0) {
					

						if (flash) {
							Camera.Parameters params = mCamera.getParameters();
							params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
							mCamera.setParameters(params);

							mOnBtn.setBackgroundResource(R.drawable.flash);
							flash = false;
						} else {
							Camera.Parameters params = mCamera.getParameters();
							params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);

							mCamera.setParameters(params);
							mOnBtn.setBackgroundResource(R.drawable.flash_off);
							flash = true;

						}

					

				}
			});

		}else{
			mOnBtn.setVisibility(View.GONE);
		}
		
		// Applies the parameters read at the top of this method once more after the buttons are
		// wired.
		mCamera.setParameters(p);
	}
	
	void onZoomChange(int zoomValue,boolean stopped,Camera camera){
		 // Reads fresh parameters each time so that settings made elsewhere, such as the flash
		 // mode, are kept when only the zoom changes.
		 mParameters = camera.getParameters();
		  mParameters.setZoom(zoomValue);
		  camera.setParameters(mParameters);
		 }
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops the preview and releases the camera opened in surfaceCreated. The flag is reset so
		// a later surfaceChanged does not stop an already released preview.
		mCamera.stopPreview();
		mPreviewRunning = false;
		mCamera.release();
	}
	

public static boolean StoreByteImage(Context mContext, byte[] imageData,
      int quality) {
	BufferedOutputStream bos;
  // Writes Mibelia/Retofoto.jpg on external storage, replacing any earlier file. The directory
  // must already exist.
  File sdImageMainDirectory =new File(Environment.getExternalStorageDirectory().getPath()+"/Mibelia");
  try {
      BitmapFactory.Options options;
      options = new BitmapFactory.Options();

      // A sample size of 5 decodes a reduced bitmap instead of the full-resolution image.
      options.inSampleSize = 5;

      Bitmap myImage =
          BitmapFactory.decodeByteArray(imageData,
              0, imageData.length,options);

      FileOutputStream fileOutputStream =
          new FileOutputStream(sdImageMainDirectory.toString() +"/"+"Retofoto.jpg");
       bos = new BufferedOutputStream(fileOutputStream);

      // The quality argument is the JPEG quality passed straight to compress, 0 to 100.
      myImage.compress(CompressFormat.JPEG, quality, bos);

      bos.flush();
      bos.close();
  } catch (FileNotFoundException e) {

      e.printStackTrace();
      return false;
  } catch (IOException e) {

      e.printStackTrace();
      return false;
  }
  // Returns false when opening or writing the file throws.
  return true;
}


}
