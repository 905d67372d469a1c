/*
 * Runs a photo challenge screen. It reads the instructions, background URL and photo type from the
 * Prueba's JSON data, and loads the background with Universal Image Loader behind a progress
 * dialog. It then shows the instructions, and their OK button starts the entrance animations. When
 * the type is "subir", the user picks a gallery image or takes a camera shot. onActivityResult
 * routes the result by request code (1 gallery, 5 camera, 6 crop) into a 300 x 300 preview and
 * sets upload. The send button posts that preview through AsyncSendImage, and the success callback
 * marks the test passed and calls endReto.
 */
package com.mibelia.tvimc.Retos;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one photo challenge, acting as the callback target for both image loading
 * (getBitmapSuccess/getBitmapError) and image sending (didSuccess/didError).
 */
public class Retofoto extends RetoGenerico implements AsyncImageInterface, SendImageInterface {

    private Bitmap img;
    /**
     * tipo comes from "foto_type", type from the optional "type" key, fondo is the background URL
     * ("" when absent) and quehacer is the instruction text shown in the first dialog.
     */
    private String quehacer, fondo, tipo, type;
    private int prueba_id;
    private LinearLayout accionfoto,otenerFoto;
    /**
     * Sent as the verified flag inside the data object built by endRetoValues.
     */
    protected boolean verified;
    private   JSONObject paramsJSON;

    /**
     * Becomes true when a preview is set by the pre-KitKat gallery branch or by a crop result
     * (request 6); the send button uploads only while it is true.
     */
    private boolean upload;


    private LinearLayout ll_obten;
    private RelativeLayout rl_img;
    private ImageView img_cam;

    private String id;
    private File photoFile;
    private String mCurrentPhotoPath;
    private AlertDialog custom;
    /**
     * image holds the chosen photo preview whose bitmap is uploaded; rootView shows the background
     * loaded from fondo.
     */
    private ImageView image,rootView;
    /**
     * Shared between the initial background load and the getBitmap task, which replaces it with
     * its own dialog.
     */
    private ProgressDialog pd;
    private int width;
    /**
     * Points at the saved copy of the picked image before it is handed to the crop activity.
     */
    private Uri mImageCaptureUri;


    private DisplayImageOptions defaultOptions;
     /**
      * Static, so its value is shared by every instance; set before the KitKat+ gallery picker and
      * in the pre-KitKat result, and read by getBitmap.onPostExecute as the file to write.
      */
     public static String path="";
    @Override
    protected void onDestroy() {
        // Drops bitmap references and clears the image loader's memory cache before the base
        // teardown, so large decoded images can be reclaimed with the activity.
        img = null;
        image.setImageBitmap(null);
        rootView.setImageBitmap(null);
        Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
        ImageLoader.getInstance().clearMemoryCache();
        System.gc();
        super.onDestroy();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = false;
        // The action bar home button behaves exactly like the back key.
        switch (item.getItemId()) {
            case android.R.id.home:

                b = true;
                super.onBackPressed();
                break;// Retorno a la activity padre.

            default:
                b = super.onOptionsItemSelected(item);
        }
        return b;
    }

    @Override
    public void onBackPressed() {
           super.onBackPressed();
    }

    /**
     * Fades in the image area and, when that animation ends, chains animBot so the get-image panel
     * slides in after it.
     */
    private void anim() {
        // load the animation
        Animation anim_btnes = AnimationUtils.loadAnimation(this, R.anim.fade_quiz);

        // set animation listener
        anim_btnes.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                rl_img.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {


            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rl_img.setVisibility(View.VISIBLE);
                animBot();
            }

        });
        rl_img.setVisibility(View.VISIBLE);
        // Aplicamos la animación al layout
        rl_img.startAnimation(anim_btnes);

    }
    /**
     * Slides the get-image panel up from the bottom; it is invisible while the animation starts
     * and visible when it ends.
     */
    private void animBot() {
        // load the animation
        Animation anim_btnes = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);

        // set animation listener
        anim_btnes.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                ll_obten.setVisibility(View.INVISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animation animation){
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                 ll_obten.setVisibility(View.VISIBLE);

            }

        });
        ll_obten.setVisibility(View.VISIBLE);
        // Aplicamos la animación al layout
        ll_obten.startAnimation(anim_btnes);
    }
    /**
     * Slides the send button in; called whenever a preview image has just been set.
     */
    private void animBotSubir() {
        // load the animation
        Animation anim_btnes = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);

        // set animation listener
        anim_btnes.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                accionfoto.setVisibility(View.INVISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animation animation){
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                accionfoto.setVisibility(View.VISIBLE);

            }

        });
        accionfoto.setVisibility(View.VISIBLE);
        // Aplicamos la animación al layout
        accionfoto.startAnimation(anim_btnes);
    }

    /**
     * Deprecation is suppressed for Display.getWidth, which supplies the preview width used in
     * getBitmapSuccess.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reto_foto);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Registers this activity as the current context in the shared UtilsSocket field.
        UtilsSocket.contextActual = this;
        File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/MasterChef/.nomedia/");

        defaultOptions = new DisplayImageOptions.Builder()
                .displayer(new FadeInBitmapDisplayer(2000))
                .build();

        // Image loader setup: 10 loader threads, decoded images capped at 480 x 800 in a
        // weak-reference memory cache, an unbounded disc cache in the directory above, and a 2000
        // ms fade-in by default.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(10)
                .memoryCacheExtraOptions(480, 800)
                .memoryCache(new WeakMemoryCache())
                .discCache(new UnlimitedDiscCache(cacheDir))
                .defaultDisplayImageOptions(defaultOptions)
                .build();


        ImageLoader.getInstance().init(config);

        image = (ImageView) findViewById(R.id.imageUploadReto);
         otenerFoto = (LinearLayout) findViewById(R.id.obtenerImagen);
        accionfoto = (LinearLayout) findViewById(R.id.sendPhotoFotoButton);

        ll_obten = (LinearLayout) findViewById(R.id.ll_obten_imagen);
        rl_img = (RelativeLayout) findViewById(R.id.rl_img);
        rootView = (ImageView) findViewById(R.id.img_RootView);
        img_cam=(ImageView)findViewById(R.id.img_cam);


        Collator compareOperator = Collator.getInstance(Locale.getDefault());
        compareOperator.setStrength(Collator.PRIMARY);
        width = getWindowManager().getDefaultDisplay().getWidth();

        // The send button starts disabled; only the "subir" branch and getBitmapSuccess enable it.
        accionfoto.setEnabled(false);

        //Si el retoGenerico no ha sido instanciado
        if (prueba == null) {
            // When the inherited prueba was not supplied, it is read back from the bundle written
            // by onSaveInstanceState.
            prueba = (Prueba) savedInstanceState.get("prueba");
        }

        //Tratamiento de los datos
        id = prueba.getReto_id();
        prueba_id = prueba.getPrueba_id();
        // foto_type and quehacer are required: a missing key throws JSONException, which is only
        // printed and leaves the later fields unassigned. isNull is also true for an absent key,
        // so {"foto_type":"subir","quehacer":"q"} gives fondo "" and leaves type null.
        try {
            JSONObject json = prueba.getData();
            tipo = json.getString("foto_type");

            if (!json.isNull("fondo"))
                fondo = json.getString("fondo");
            else fondo = "";

            if (!json.isNull("type"))
                type = json.getString("type");

            quehacer = json.getString("quehacer");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Creamos un custom dialog en caso de no estar finalizando la activity
        if (!isFinishing()) {
            AlertDialog.Builder builderIni = new AlertDialog.Builder(this);

            builderIni.setMessage(quehacer).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            anim();
                        }
                    });

                }

            });
            custom = builderIni.create();
        }

        // Si el tipo es de subir archivo
        if (tipo.equals("subir")) {
            accionfoto.setEnabled(true);
            otenerFoto.setOnClickListener(new View.OnClickListener() {
                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public void onClick(View v) {
                    AlertDialog alertDialog = new AlertDialog.Builder(Retofoto.this).create();
                    alertDialog.setTitle(getResources().getString(R.string.obtener_foto));

                    alertDialog.setButton(getResources().getString(R.string.galeria), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                            // Before KitKat the picker crops to a 4:4 aspect and writes the result
                            // to the file from Utils.getFile(), which onActivityResult case 1
                            // reads back; a null file means no storage, so a toast is shown
                            // instead.
                            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                Intent intent = new Intent("android.intent.action.GET_CONTENT", null);

                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                intent.setType("image/*");
                                intent.putExtra("crop", "true");
                                intent.putExtra("aspectX", 4);
                                intent.putExtra("aspectY", 4);

                                if (Utils.getFile() != null) {
                                    intent.putExtra("output", Uri.fromFile(Utils.getFile()));
                                    startActivityForResult(intent, 1);
                                } else
                                    Toast.makeText(Retofoto.this, getResources().getString(R.string.no_sd), Toast.LENGTH_SHORT).show();
                            }else if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                                path = Environment.getExternalStorageDirectory() +"/MasterChef/.nomedia/"+ System.currentTimeMillis()+ ".jpg";
                                File _photoFile = new File(path);
                                try
                                {
                                    if (! _photoFile.exists()) {
                                        _photoFile.getParentFile().mkdirs();
                                        _photoFile.createNewFile();
                                    }

                                } catch (IOException e) { }
                                Uri _fileUri = Uri.fromFile(_photoFile);
                                Intent intent = new Intent("android.intent.action.GET_CONTENT", null);

                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                intent.putExtra("output", _fileUri);
                                intent.setType("image/*");
                                intent.putExtra("crop", "true");
                                intent.putExtra("aspectX", 4);
                                intent.putExtra("aspectY", 4);

                                // Uses the same request code 1 as the older branch;
                                // onActivityResult tells them apart by SDK version.
                                startActivityForResult(intent, 1);
                            } else
                                Toast.makeText(Retofoto.this, getResources().getString(R.string.no_sd), Toast.LENGTH_SHORT).show();
                        }
                    });

                    alertDialog.setButton2(getResources().getString(R.string.camara_ori), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                            // The camera writes to a fixed img.jpg, so each capture overwrites the
                            // last one; request code 5 sends that file to the crop step.
                            Intent _intent = new Intent("android.media.action.IMAGE_CAPTURE");
                            _intent.putExtra(MediaStore.EXTRA_OUTPUT,  Uri.fromFile(new File(Environment.getExternalStorageDirectory() +"/MasterChef/.nomedia/" + File.separator + "img.jpg")));
                            startActivityForResult(_intent, 5);
                        }
                    });

                    if (!isFinishing())
                        alertDialog.show();
                }
            });
        }



        // Uploads only after upload is set; the preview drawable is cast to BitmapDrawable, and
        // the challenge id and prueba_id as a string go with it to the RetoSubirFoto endpoint.
        accionfoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {  if(upload)
                new AsyncSendImage<Retofoto>(Retofoto.this, Retofoto.this,id,((BitmapDrawable)image.getDrawable()).getBitmap(), Utils.url+"masterchef_portugal/api/v/14/social/RetoSubirFoto",prueba_id+"").execute();

                else
                if(!isFinishing())
                    Toast.makeText(Retofoto.this, getResources().getString(R.string.no_seleccionada_iamgen),Toast.LENGTH_SHORT).show();


            }
        });



        // Creamos progressDialog con imagen para esperar a la llegada de la imagen
        pd = new ProgressDialog(this);
        // setContentView is called after show because showing the dialog builds its default
        // content, which would otherwise replace the custom layout.
        pd.setMessage(getResources().getString(R.string.cargando));
        pd.show();
        pd.setContentView(R.layout.custom_progressdialog);
        TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
        tv1.setText(getResources().getString(R.string.cargando));

        // Whether the background loads, fails or is cancelled, the progress dialog is dismissed
        // and the instructions shown; with no background URL this happens at once. The loaded
        // image is then displayed into rootView with the fade-in options.
        if (!fondo.equals(""))
            ImageLoader.getInstance().loadImage(fondo, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String photoUri, View view, Bitmap loadedImage) {
                    ImageLoader.getInstance().displayImage(fondo, rootView, defaultOptions);
                    pd.dismiss();

                    if (!isFinishing())
                        custom.show();
                }

                @Override
                public void onLoadingFailed(String photoUri, View view, FailReason failReason) {
                    pd.dismiss();

                    if (!isFinishing())
                        custom.show();
                }

                @Override
                public void onLoadingCancelled(String photoUri, View view) {
                    pd.dismiss();

                    if (!isFinishing())
                        custom.show();
                }
            });
        else {
            pd.dismiss();

            if (!isFinishing())
                custom.show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are ignored, so the preview and upload flag stay as they
        // were.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case 1:
                    try {
                        // Pre-KitKat: the picker has already cropped into Utils.getFile(). The
                        // file is decoded twice with a fresh stream each time, because the first
                        // stream is used up: once for the 300 x 300 preview and once for a 300 x
                        // 300 copy written to a new timestamped path. Streams are closed in
                        // finally blocks.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            img_cam.setVisibility(View.GONE);
                          animBotSubir();
                            FileInputStream pickedStream = new FileInputStream(Utils.getFile());
                            try {
                                image.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeStream(pickedStream), 300, 300, true));
                            } finally {
                                pickedStream.close();
                            }

                            path = Environment.getExternalStorageDirectory() +"/MasterChef/.nomedia/"+ System.currentTimeMillis()+ ".jpg";
                            mImageCaptureUri=Uri.parse(path);
                            pickedStream = new FileInputStream(Utils.getFile());
                            try {
                                Utils.writeExternalBitmap(path, Bitmap.createScaledBitmap(BitmapFactory.decodeStream(pickedStream), 300, 300, true));
                            } finally {
                                pickedStream.close();
                            }
                            upload = true;
                        } else{
                            // KitKat and later: the returned content Uri is decoded off the main
                            // thread by getBitmap, which then sends the image to the crop step
                            // (request 6).
                            Uri returnUri = null;
                            if (data != null) {
                                returnUri = data.getData();
                            }
                        new getBitmap(returnUri).execute();
                            }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                     break;
                case 5:
                    final File file = new File(Environment.getExternalStorageDirectory() +"/MasterChef/.nomedia/"
                            + File.separator + "img.jpg");
                    try {
                        // The crop activity is not guaranteed on every device;
                        // startActivityForResult throws ActivityNotFoundException when nothing
                        // handles it.
                        cropCapturedImage(Uri.fromFile(file));

                    } catch (ActivityNotFoundException anfe) {
                        String errorMessage = "Sorry - your device doesn't support the crop action!";
                        Toast toast = Toast.makeText(Retofoto.this, errorMessage, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    break;
                case 6:
                    // With return-data set in cropCapturedImage, the cropped bitmap arrives in the
                    // "data" extra; when it is missing nothing changes.
                    Bundle extras = data != null ? data.getExtras() : null;
                    if (extras != null && extras.getParcelable("data") != null) {
                        img_cam.setVisibility(View.GONE);
                        animBotSubir();
                        Bitmap image_aux = extras.getParcelable("data");
                        // The cropped image (256 x 256 as requested) is rescaled to the same 300 x
                        // 300 preview size as the gallery path.
                        Bitmap thumbnail = Bitmap.createScaledBitmap(image_aux, 300, 300, true);
                        image.setImageBitmap(thumbnail);
                        upload = true;
                    }
                    break;
            }
        }
    }




    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the test so onCreate can restore it when the activity is recreated without one.
        outState.putParcelable("prueba", prueba);
        super.onSaveInstanceState(outState);
    }





    /**
     * Requests a square 1:1 crop of 256 x 256 pixels, returned as a bitmap in the result extras
     * rather than a file, under request code 6.
     */
    public void cropCapturedImage(Uri picUri) {
        //call the standard crop action intent (the user device may not support it)

        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        //indicate image type and Uri
        cropIntent.setDataAndType(picUri, "image/*");
        //set crop properties
        cropIntent.putExtra("crop", "true");
        //indicate aspect of desired crop
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        //indicate output X and Y
        cropIntent.putExtra("outputX", 256);
        cropIntent.putExtra("outputY", 256);
        //retrieve data on return
        cropIntent.putExtra("return-data", true);
        //start the activity - we handle returning in onActivityResult
        startActivityForResult(cropIntent, 6);
    }

    @Override
    public void onPause() {
        super.onPause();
    }






    @Override
    public void getBitmapSuccess(Bitmap _imagen) {
        // Fades in the preview, hides the camera icon and slides in the send button before setting
        // the image. The bitmap is scaled to the screen width and 20 dp less in height: on a
        // 1080-pixel-wide screen where 20 dp is 60 px, that is 1080 x 1020.
        Animation show = AnimationUtils.loadAnimation(this, R.anim.in);
        image.startAnimation(show);
        img_cam.setVisibility(View.GONE);
        animBotSubir();
        image.setImageBitmap(Bitmap.createScaledBitmap(_imagen,width, (int) (width - Utils.DpitoPixel(20, this)), true));
        // Enables the send button even for non-"subir" types, where onCreate left it disabled.
        accionfoto.setEnabled(true);

    }

    @Override
    public void getBitmapError(String error) {

        // Errors are shown only while the activity is alive, since a toast from a finishing
        // activity is pointless.
        if (!isFinishing())
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();

    }
    @Override
    public void didSuccess(Bitmap response) {

        // The test is marked passed before endReto so the final state reflects the successful
        // upload.
        prueba.setEstado(Prueba.estadoPrueba.SUPERADO);
        try {
            endReto(new RetoGenericoInterface() {
                @Override
                public void endRetoWithState(EndRetoResultState estado, Object result) {
                    // FINISH returns RESULT_OK to the caller and closes the screen; any other
                    // state expects result to be a String message, shown as a long toast.
                    if (estado == EndRetoResultState.FINISH) {
                        setResult(Activity.RESULT_OK,new Intent());
                        finish();
                    } else {
                        if (!isFinishing())
                            Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void didError(String error) {
        // Any exception while showing the error toast is swallowed so a late callback cannot crash
        // the activity.
        try {
            if (!isFinishing())
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }
    /**
     * Builds the result JSON, for example
     * {"type":"foto-subir","id_prueba":7,"data":{"verified":false}}; for another tipo "t" with
     * type "u" the type becomes "foto-t-u". It returns null if JSON building fails.
     */
    @Override
    public JSONObject endRetoValues() {
        try {
            JSONObject dataJSON = new JSONObject();
            paramsJSON= new JSONObject();

            if(!tipo.equals("subir"))
                paramsJSON.put("type", "foto-" + tipo + "-" + type);
            else
                paramsJSON.put("type", "foto-" + tipo);

            paramsJSON.put("id_prueba", prueba_id);

            dataJSON.put("verified", verified);

            paramsJSON.put("data", dataJSON);


            return paramsJSON;
        } catch (JSONException e) {

            e.printStackTrace();

            return null;
        }
    }

    /**
     * Decodes a picked content Uri on a background thread, saves it to the static path and then
     * launches the crop, showing its own progress dialog meanwhile.
     */
    private class getBitmap extends AsyncTask<Void, Void, Void> {
        private final Uri uri;
        private Bitmap bitm;
        public getBitmap(Uri uri){
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(Retofoto.this);
            pd.setMessage(getResources().getString(R.string.cargando));
            pd.show();
            pd.setContentView(R.layout.custom_progressdialog);
            TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
            tv1.setText(getResources().getString(R.string.cargando));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // An IOException is dropped here and leaves bitm null, which onPostExecute treats as
            // nothing to crop.
            try {
                bitm = getBitmapFromUri(uri);

            } catch (IOException e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null bitmap, from a failed open or an undecodable image, just closes the progress
            // dialog with no message.
            if (bitm == null) {
                pd.dismiss();
                return;
            }
            // Writing to the path prepared before the picker opened gives the crop activity a file
            // Uri to read instead of the original content Uri.
            Utils.writeExternalBitmap(path, bitm);
            mImageCaptureUri = Uri.fromFile(new File(path));
            pd.dismiss();
            cropCapturedImage(mImageCaptureUri);

        }

        /**
         * Opens the Uri read-only through the ContentResolver and decodes it at full size;
         * BitmapFactory returns null for data it cannot decode, and the descriptor is closed after
         * decoding.
         */
        private Bitmap getBitmapFromUri(Uri uri) throws IOException {
            ParcelFileDescriptor parcelFileDescriptor =
                    getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();
            return image;
        }
    }
}
