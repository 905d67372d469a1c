/*
 * An activity for a photo challenge. It reads the challenge settings from the inherited prueba,
 * optionally loads a background image behind a progress dialog, and then animates its controls
 * into view. When foto_type is "subir", the user picks a gallery image or takes a photo, and
 * onActivityResult chains the request codes 1, 5 and 6 through a crop activity until a bitmap is
 * shown in image. The send button posts the shown bitmap through AsyncSendImage, and its
 * didSuccess or didError callbacks close the challenge via endReto, which reads endRetoValues. The
 * static path, photoFile, mImageCaptureUri, upload and pd are shared between these steps.
 */
package com.mibelia.tvimc.Retos;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Interfaces.AsyncImageInterface;
import com.mibelia.tvimc.Interfaces.SendImageInterface;
import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.Principal;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.RetoGenerico;
import com.mibelia.tvimc.Utilities.AsyncSendImage;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives image-loading results through getBitmapSuccess/getBitmapError and upload results
 * through didSuccess/didError, all overridden below.
 */
public class Retofoto1 extends RetoGenerico implements
		AsyncImageInterface, SendImageInterface {

	private ImageView rootView;
	private DisplayImageOptions defaultOptions;
	/**
	 * File the camera writes into and doCropCamara crops; it is set by the camera button or by
	 * getBitmap.onPostExecute.
	 */
	private File photoFile;
	private ProgressDialog pd;
	private RelativeLayout rl_img;
	private ImageView img_cam;
	private LinearLayout ll_obten;
	private AlertDialog custom;
	protected boolean verified;
	private LinearLayout otenerFoto;
	private ImageView image;
	private LinearLayout accionfoto;
	private String id;
	private String type;
	private String tipo;
	private String fondo;
	private int prueba_id;
	private Bitmap img;
	/**
	 * Gates the send button; it becomes true only after a pre-KitKat gallery pick (request 1) or a
	 * crop that returned a bitmap (request 6).
	 */
	private boolean upload;
	private int width;
	private String quehacer;
	private JSONObject paramsJSON;
	private String mCurrentPhotoPath;
	/**
	 * Temporary copy of the chosen image, deleted by didSuccess and didError once sending ends.
	 */
	private Uri mImageCaptureUri;
	/**
	 * Static and overwritten with a new timestamped path by each pick or capture; getBitmap later
	 * writes its decoded bitmap to whatever value it holds then.
	 */
	public static String path = "";
	
	/**
	 * Drops bitmap references and the ImageLoader memory cache before the superclass teardown, so
	 * large images do not outlive the screen.
	 */
	@Override
	protected void onDestroy() {
		img = null;
		image.setImageBitmap(null);
		rootView.setImageBitmap(null);
		Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean ret;
		
		// The action-bar home item behaves like the back key.
		if (item.getItemId() == android.R.id.home) {
			super.onBackPressed();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Fades in rl_img and, when that ends, chains animBot, so the pick controls appear only after
	 * the image area.
	 */
	private void anim() {
		final Animation anim_btnes = AnimationUtils.loadAnimation(this,
				R.anim.fade_quiz);
		anim_btnes.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(final Animation animation) {
				rl_img.setVisibility(View.GONE);

			}

			@Override
			public void onAnimationRepeat(final Animation animation) {

			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				rl_img.setVisibility(View.VISIBLE);
				animBot();
			}
		});
		rl_img.setVisibility(View.VISIBLE);
		rl_img.startAnimation(anim_btnes);

	}
	
	/**
	 * Slides ll_obten in from the bottom; it is invisible while the animation starts and visible
	 * when it ends.
	 */
	private void animBot() {
		final Animation anim_btnes = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_from_bottom);
		anim_btnes.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(final Animation animation) {
				ll_obten.setVisibility(View.INVISIBLE);

			}

			@Override
			public void onAnimationRepeat(final Animation animation) {

			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				ll_obten.setVisibility(View.VISIBLE);
			}
		});
		ll_obten.setVisibility(View.VISIBLE);
		ll_obten.startAnimation(anim_btnes);

	}
	
	/**
	 * Reveals the send area once an image has been chosen, with the same slide as animBot.
	 */
	private void animBotSubir() {
		final Animation anim_btnes = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_from_bottom);
		anim_btnes.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(final Animation animation) {
				accionfoto.setVisibility(View.INVISIBLE);

			}

			@Override
			public void onAnimationRepeat(final Animation animation) {

			}

			@Override
			public void onAnimationEnd(final Animation animation) {
				accionfoto.setVisibility(View.VISIBLE);
			}
		});
		accionfoto.setVisibility(View.VISIBLE);
		accionfoto.startAnimation(anim_btnes);

	}

	/**
	 * The ImageLoader must be initialised here before the background loadImage call further down.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reto_foto);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Registers this activity in UtilsSocket's static context field.
		UtilsSocket.contextActual = Retofoto1.this;

		final File cacheDir = StorageUtils.getOwnCacheDirectory(
				getApplicationContext(), "/MasterChef/.nomedia/");
		// The 2000 ms fade is applied when the background is displayed into rootView.
		defaultOptions = new DisplayImageOptions.Builder()
				.displayer(new FadeInBitmapDisplayer(2000)).build();
		final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800)
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions).build();
		ImageLoader.getInstance().init(config);


		image = (ImageView) findViewById(R.id.imageUploadReto);
		otenerFoto = (LinearLayout) findViewById(R.id.obtenerImagen);
		accionfoto = (LinearLayout) findViewById(R.id.sendPhotoFotoButton);
		ll_obten = (LinearLayout) findViewById(R.id.ll_obten_imagen);
		rl_img = (RelativeLayout) findViewById(R.id.rl_img);
		rootView = (ImageView) findViewById(R.id.img_RootView);
		img_cam = (ImageView) findViewById(R.id.img_cam);
		Collator compareOperator = Collator.getInstance(Locale.getDefault());
		compareOperator.setStrength(Collator.PRIMARY);
		

		// Screen width in pixels, used by getBitmapSuccess to scale the loaded image.
		width = getWindowManager().getDefaultDisplay().getWidth();
		
		// The send button stays disabled unless the mode below is "subir".
		accionfoto.setEnabled(false);

		
		// After recreation, the Prueba is taken from the bundle written by onSaveInstanceState.
		if(prueba==null)
			prueba = (Prueba) savedInstanceState.get("prueba");
		
		id = prueba.getReto_id();
		prueba_id = prueba.getPrueba_id();
		// foto_type and quehacer are read as required keys, while a missing or null fondo becomes
		// "" and a missing type leaves type unset; any exception is printed and the parse stops.
		try {
			final JSONObject json = prueba.getData();
			tipo = json.getString("foto_type");
			if (!json.isNull("fondo")) {
				fondo = json.getString("fondo");
			} else {
				fondo = "";
			}

			if (!json.isNull("type")) {
				type = json.getString("type");
			}
			quehacer = json.getString("quehacer");

		} catch (Exception e) {

			e.printStackTrace();
		}

		// Only the "subir" mode enables sending and wires the gallery/camera chooser.
		if (tipo.equals("subir")) {
			accionfoto.setEnabled(true);
			otenerFoto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					final AlertDialog alertDialog = new AlertDialog.Builder(
							Retofoto1.this).create();

					alertDialog.setTitle(getResources().getString(
							R.string.obtener_foto));
					alertDialog.setButton(
							getResources().getString(R.string.galeria),
							
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog,
										final int item) {
									// Both gallery branches need mounted external storage;
									// otherwise a no-SD toast is shown.
									if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
										
										// Before API 19 the picker is asked to crop to a square
										// and write into Utils.getFile(); case 1 of
										// onActivityResult reads that file back.
										if (Build.VERSION.SDK_INT < 19) {
											final Intent intent = new Intent(
													"android.intent.action.GET_CONTENT", null);
											intent.setAction("android.intent.action.GET_CONTENT");
											intent.setType("image/*");

											intent.putExtra("crop", "true");
											intent.putExtra("aspectX", 4);
											intent.putExtra("aspectY", 4);
											if(Utils.getFile()!=null){
												intent.putExtra("output",
														Uri.fromFile(Utils.getFile()));
												startActivityForResult(intent, 1);
											}else{
												Toast.makeText(Retofoto1.this, getResources().getString(R.string.no_sd), Toast.LENGTH_SHORT).show();
											}
											

										} else {

											// From API 19 the result comes back as a URI, and this
											// timestamped path is where getBitmap later saves the
											// decoded copy before cropping.
											path = Environment
													.getExternalStorageDirectory()
													+ "/MasterChef/.nomedia/"
													+ System.currentTimeMillis()
													+ ".jpg";

											final File _photoFile = new File(path);

											try {

												// IO errors while creating the file are ignored, so
												// the picker is launched anyway.
												if (!_photoFile.exists()) {
													_photoFile.getParentFile()
															.mkdirs();
													_photoFile.createNewFile();
												}

											} catch (final IOException e) {

											}

											final Uri _fileUri = Uri
													.fromFile(_photoFile);

											final Intent intent = new Intent(
													"android.intent.action.GET_CONTENT",
													null);
											intent.setAction("android.intent.action.GET_CONTENT");

											intent.putExtra("output", _fileUri);
											intent.setType("image/*");

											intent.putExtra("crop", "true");
											intent.putExtra("aspectX", 4);
											intent.putExtra("aspectY", 4);
											startActivityForResult(intent, 1);
										}
									}else{
										Toast.makeText(Retofoto1.this, getResources().getString(R.string.no_sd), Toast.LENGTH_SHORT).show();
									}
									
								}
							});
					// Camera flow: createImageFile supplies the output file, the camera returns
					// with request 5 and the photo is then cropped.
					alertDialog.setButton2(
							getResources().getString(R.string.camara_ori),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog,
										final int item) {
									final Intent takePictureIntent = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									if (takePictureIntent
											.resolveActivity(getPackageManager()) != null) {
										photoFile = null;
										try {
											photoFile = createImageFile();
										} catch (final IOException e1) {
											Toast.makeText(Retofoto1.this,"No se puede acceder a la tarjeta SD",Toast.LENGTH_SHORT).show();
										}

										if (photoFile != null) {
											takePictureIntent.putExtra(
													MediaStore.EXTRA_OUTPUT,
													Uri.fromFile(photoFile));
											startActivityForResult(
													takePictureIntent, 5);
											// The dialog is dismissed only when the camera was
											// actually launched.
											alertDialog.dismiss();
										}
									}
								}
							});

					if (!isFinishing())
						alertDialog.show();
				}
			});
		}

		accionfoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The bitmap sent is whatever image currently displays, and the URL carries
				// Principal's latitude and longitude plus prueba_id as text.
				if (upload) {

					new AsyncSendImage<Retofoto1>(Retofoto1.this,
							Retofoto1.this, id, ((BitmapDrawable) image
									.getDrawable()).getBitmap(), Utils.url
									+ "v/10/media/foto_iphone.php?lat="
									+ Principal.lat + "&lon=" + Principal.lon, prueba_id + "")
							.execute();
					
				}else{
					// Without a chosen image, only a toast is shown.
					if(!isFinishing())
						Toast.makeText(Retofoto1.this, getResources().getString(R.string.no_seleccionada_iamgen), Toast.LENGTH_SHORT).show();	
				}
			}
		});



		// The dialog covers the background load; both outcomes below dismiss it and then start
		// anim.
		pd = new ProgressDialog(this);
		pd.setMessage(getResources().getString(R.string.cargando));
		pd.show();
		pd.setContentView(R.layout.custom_progressdialog);
		TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
		tv1.setText(getResources().getString(R.string.cargando));
		
		if (!fondo.equals("")) {
			// When the load completes, displayImage shows the same URI in rootView with the fade
			// options; on failure the screen still continues without a background.
			ImageLoader.getInstance().loadImage(fondo,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(final String imageUri,
								final View view, final Bitmap loadedImage) {
							ImageLoader.getInstance().displayImage(fondo,
									rootView, defaultOptions);
							pd.dismiss();
							if(!isFinishing())
								anim();

						}

						@Override
						public void onLoadingFailed(final String imageUri,
								final View view, final FailReason failReason) {
							pd.dismiss();
							if(!isFinishing())
								anim();
						}
					});
		} else {
			// With no background configured, the dialog is dismissed at once and anim is posted to
			// the UI thread.
			pd.dismiss();
			if (!isFinishing()) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						anim();

					}
				});

			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent intent) {
		// Results other than RESULT_OK are ignored. Request 1 is the gallery, 5 the camera and 6
		// the crop.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				try {
					// The picker already cropped into Utils.getFile(). The file is decoded and
					// scaled to 300x300, then copied to a fresh path whose Uri.parse form lets
					// didSuccess or didError delete it later.
					if (Build.VERSION.SDK_INT < 19) {

						img_cam.setVisibility(View.GONE);
						animBotSubir();
						final FileInputStream fis = new FileInputStream(Utils
								.getFile());
						Bitmap bitmap;
						try {
							bitmap = BitmapFactory.decodeStream(fis);
						} finally {
							fis.close();
						}

						bitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, true);

						image.setImageBitmap(bitmap);
						
						path = Environment
								.getExternalStorageDirectory()
								+ "/MasterChef/.nomedia/"
								+ System.currentTimeMillis() + ".jpg";

						mImageCaptureUri = Uri.parse(path);
						Utils.writeExternalBitmap(path, bitmap);

						upload = true;
					} else {

						// The URI may be null when no intent came back, and getBitmap then reports
						// that no image was selected.
						Uri uri = null;
						if (intent != null) {
							uri = intent.getData();
						}
						new getBitmap(uri).execute();

					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
				break;

			case 5:
				// The camera has written photoFile, which is now cropped; its result arrives as
				// request 6.
				doCropCamara();
				break;

			case 6:
                // The crop was started with return-data, so the cropped bitmap comes back in the
                // "data" extra.
                Bundle extra = intent != null ? intent.getExtras() : null;

                if (extra != null && extra.getParcelable("data") != null)
                {
                	img_cam.setVisibility(View.GONE);
					animBotSubir();
                    Bitmap bitmap = extra.getParcelable("data");
                    // Scaled to 300x300, the same size as in the pre-KitKat gallery path.
                    bitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, true);
                    image.setImageBitmap(bitmap);
                    // This is set only when the crop returned a bitmap.
                    upload = true;
                }
                break;
				
			}

		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps the Prueba so that onCreate can restore it when the activity is recreated.
		outState.putParcelable("prueba", prueba);
		super.onSaveInstanceState(outState);
	}

	
	/**
	 * Crops photoFile to a 4:4 ratio with a 256x256 output and return-data set, so the bitmap
	 * reaches case 6 of onActivityResult. If starting the crop activity throws, only a toast is
	 * shown.
	 */
	public void doCropCamara() {
		try {
		     //Start Crop Activity

		     Intent cropIntent = new Intent("com.android.camera.action.CROP");
		     // indicate image type and Uri
		     cropIntent.setDataAndType(Uri.fromFile(photoFile), "image/*");
		     cropIntent.putExtra("crop", "true");
		     cropIntent.putExtra("aspectX", 4);
		     cropIntent.putExtra("aspectY", 4);
		     // indicate output X and Y
		     cropIntent.putExtra("outputX", 256);
		     cropIntent.putExtra("outputY", 256);

		     // retrieve data on return
		     cropIntent.putExtra("return-data", true);
		     // start the activity - we handle returning in onActivityResult

		     startActivityForResult(cropIntent, 6);
		  }
		  catch (Exception anfe) {
			  if (!isFinishing())
				  Toast.makeText(Retofoto1.this, getResources().getString(R.string.no_seleccionada_iamgen), Toast.LENGTH_SHORT).show();
		  }
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void getBitmapSuccess(final Bitmap bitmap) {
		Animation show = AnimationUtils.loadAnimation(this,
                R.anim.in);
		image.startAnimation(show);
		
		img_cam.setVisibility(View.GONE);
		animBotSubir();
		// Scales to the screen width by the width minus 20 dp; for example, a 1080 px width with a
		// 20 dp conversion of 60 px gives 1080x1020.
		image.setImageBitmap(Bitmap.createScaledBitmap(bitmap,width,(int) (width - Utils.DpitoPixel(20, this)), true));
		// Enables the send button.
		accionfoto.setEnabled(true);
	}

	@Override
	public void getBitmapError(final String error) {
		if (!isFinishing())
			Toast.makeText(Retofoto1.this, error, Toast.LENGTH_SHORT).show();

	}

	@Override
	public void didSuccess(final Bitmap bitmap) {
		// The challenge is marked SUPERADO before endReto sends the values from endRetoValues.
		prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
		try {

			endReto(new RetoGenericoInterface() {

				@Override
				public void endRetoWithState(final EndRetoResultState estado,
						final Object result) {
					// FINISH returns RESULT_OK to the caller and closes the screen; any other
					// state shows result as a String toast.
					if (estado == EndRetoResultState.FINISH) {
						Retofoto1.this.setResult(RESULT_OK,new Intent());
						finish();

					} else {
						if (!isFinishing())
							Toast.makeText(getApplicationContext(),
									(String) result, Toast.LENGTH_LONG).show();
					}

				}
			});
		} catch (final Exception e1) {
			e1.printStackTrace();
		}
		// The temporary copy is removed right after endReto is started, whatever its later
		// outcome.
		if (mImageCaptureUri != null) {
			final File f = new File(mImageCaptureUri.getPath());
	        if (f.exists()) f.delete();
		}
	}

	@Override
	public void didError(final String error) {
		// On a failed upload the temporary copy is deleted and the error is shown for a long
		// toast.
		if (mImageCaptureUri != null) {
			final File f = new File(mImageCaptureUri.getPath());
	        if (f.exists()) f.delete();
		}
        try {
			if (!isFinishing())
				Toast.makeText(Retofoto1.this, error, Toast.LENGTH_LONG).show();
		} catch (final Exception e) {

		}

	}

	/**
	 * Builds {type, id_prueba, data:{verified}}. For example, tipo "a" with type "b" gives
	 * "foto-a-b", while "subir" gives just "foto-subir". It returns null if a JSONException
	 * occurs.
	 */
	@Override
	public JSONObject endRetoValues() {
		try {
			final JSONObject dataJSON = new JSONObject();
			paramsJSON = new JSONObject();
			if (!tipo.equals("subir")) {
				paramsJSON.put("type", "foto-" + tipo
						+ "-" + type);
			}  else {
				paramsJSON.put("type", "foto-" + tipo);
			}
			
			paramsJSON.put("id_prueba", prueba_id);

			dataJSON.put("verified", verified);

			paramsJSON.put("data", dataJSON);

			return paramsJSON;
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	// crea y devuelve el fichero de la imagen
	private File createImageFile() throws IOException {
	    // create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "JPEG_" + timeStamp + "_";

	    // Points the shared path at a millisecond-timestamped file under the external
	    // MasterChef/.nomedia folder; the file itself is not created here but left for the camera
	    // to write.
	    path = Environment.getExternalStorageDirectory()
				+ "/MasterChef/.nomedia/"
				+ System.currentTimeMillis() + ".jpg";

	    File _photoFile = new File(path);
	    mCurrentPhotoPath = "file:" + _photoFile.getAbsolutePath();
	    
	    return _photoFile;
	}
	
	/**
	 * Decodes the picked URI off the UI thread, saves the result to path and hands that copy to
	 * doCropCamara.
	 */
	private class getBitmap extends AsyncTask<Void, Void, Void>{

		private final Uri uri;
		private Bitmap bitm;

		public getBitmap(final Uri uri) {
			this.uri = uri;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Replaces the shared pd with a new progress dialog that stays up until onPostExecute.
			pd = new ProgressDialog(Retofoto1.this);
			pd.setMessage(getResources().getString(R.string.cargando));
			pd.show();
			pd.setContentView(R.layout.custom_progressdialog);
			TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
			tv1.setText(getResources().getString(R.string.cargando));
		}
		
		@Override
		protected Void doInBackground(final Void... params) {
			try {
				// An IOException leaves bitm null, which onPostExecute reports as no image
				// selected.
				bitm = getBitmapFromUri(uri);
			} catch (final IOException e) {
				
			}
			
			return null;

		}
		
		@Override
		protected void onPostExecute(final Void result) {
			
			
			if (bitm == null) {
				pd.dismiss();
				if (!isFinishing())
					Toast.makeText(Retofoto1.this, getResources().getString(R.string.no_seleccionada_iamgen), Toast.LENGTH_SHORT).show();
				return;
			}
			// Saves to the path chosen when the gallery was opened, so the crop works on a local
			// file.
			Utils.writeExternalBitmap(path, bitm);

			// photoFile feeds doCropCamara, and mImageCaptureUri marks the copy for deletion once
			// sending finishes.
			photoFile = new File(path);
			mImageCaptureUri = Uri.fromFile(photoFile);
			pd.dismiss();
			doCropCamara();
		}
		
		
		private Bitmap getBitmapFromUri(final Uri uri) throws IOException {
		    // Opens the URI read-only through the content resolver and decodes the image at full
		    // size, closing the descriptor afterwards.
		    ParcelFileDescriptor parcelFileDescriptor =
		            getContentResolver().openFileDescriptor(uri, "r");
		    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
		    Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
		    parcelFileDescriptor.close();
		    return image;
		}
	
	}
}
