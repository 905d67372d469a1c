/*
 * Runs a timed spot-the-differences challenge: two pictures are downloaded, and the player taps
 * either one to find the seven difference areas listed in the challenge data. onCreate reads the
 * data and scales each difference into a view-space rectangle. CargarImagenes shows a progress
 * dialog and then calls cargarImg, which loads the original and then the retouched picture; only
 * when both arrive does the game accept touches and start the countdown. Both touch listeners and
 * the timer callbacks share the counters aciertos and errores, the list of remaining rectangles
 * and the flags cargado, terminado and pause. Seven hits, three misses or the timer running out
 * stop the game, set the challenge state and call endReto. onPause saves the remaining time so
 * that onResume can restart the timer from it.
 */
package com.mibelia.tvimc.Retos;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Customs.BCTimer;
import com.mibelia.tvimc.Customs.BCTimer.BCChronoInterface;
import com.mibelia.tvimc.Objects.Prueba.estadoPrueba;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.RetoGenerico;
import com.mibelia.tvimc.Retodetails;
import com.mibelia.tvimc.TutorialesJuegos;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the current challenge through the inherited prueba field and ends it through the inherited
 * endReto. The endRetoValues override supplies the result object.
 */
public class Retodiferencias extends RetoGenerico {

    /**
     * Stays null until both pictures have loaded, which is why onPause, onResume and onDestroy
     * check it before use. cargarImg replaces it with a new timer on each successful load.
     */
    private BCTimer BCcountDown;
    private JSONObject paramsJSON;
    /**
     * Differences found so far, from 0 to 7. Before it is incremented it is also the index of the
     * next star to fill in arrayAciertos.
     */
    private int aciertos;
    /**
     * Misses so far, from 0 to 3. Before it is incremented it is also the index of the next cross
     * to fill in arrayFallos.
     */
    private int errores;
    private float touchX, touchY;
    private Bitmap img1, imgMarca;
    private Bitmap imgO;
    private Bitmap imgR;
    private int prueba_id;
    /**
     * Total time in seconds, read from "segundos". countDown multiplies it by 1000 for the timer,
     * and the progress formula uses segundos * 1000 as its divisor.
     */
    private int segundos;
    /**
     * Despite its name, it holds milliseconds: onPause copies tiempo into it, and onResume passes
     * it back to startChrono.
     */
    private long segundosPause;
    private String img_ori;
    private String img_ret;
    /**
     * Remaining milliseconds as of the last tick, computed as timeRest * 1000. endRetoValues
     * reports it in whole seconds as "mark", and it stays 0 until the first tick arrives.
     */
    private long tiempo;
    /**
     * Scale from the coordinate space of the challenge data to view pixels. onCreate sets it once,
     * before the rectangles are built.
     */
    private double multiplicador;
    private JSONArray jsonAr;
    /**
     * True between onPause and onResume. While it is set, endChrono ignores the timer's expiry, so
     * stopping the timer on pause does not end the game.
     */
    private boolean pause;
    /**
     * Set only after both pictures are displayed. Until then, a touch on either picture just shows
     * a "not loaded" toast.
     */
    private boolean cargado;
    /**
     * Set when the game ends by a win, a loss or timeout, and cleared after each successful load.
     * When it is set, onResume does not restart the timer.
     */
    private boolean terminado;
    /**
     * The rectangle most recently tested by a touch listener. After a hit, it gives the size and
     * position of the circle mark.
     */
    private RectF recResult;
    private ImageView imageDelante;
    private ImageView imageDetras;
    private ImageView estrella1, estrella2, estrella3, estrella4, estrella5, estrella6, estrella7;
    private ImageView fallo1, fallo2, fallo3;
    /**
     * Holds the three miss crosses in left-to-right order; errores indexes it.
     */
    private ImageView[] arrayFallos = new ImageView[3];
    /**
     * Holds the seven stars, one per difference; aciertos indexes it.
     */
    private ImageView[] arrayAciertos = new ImageView[7];
    private RelativeLayout rl;
    private RelativeLayout rl1;
    private ImageView letrero;
    private ProgressBar progres;
    /**
     * Differences not yet found, in view coordinates. A hit removes its rectangle, so the same
     * area can't score twice.
     */
    ArrayList<RectF> arrayRecf = new ArrayList<RectF>();
    /**
     * Full copy of all the rectangles, made right after parsing, so that reset can restore every
     * difference.
     */
    ArrayList<RectF> arrayRecfFinal;
    /**
     * Loading dialog. onPreExecute replaces the instance created in onCreate, and onDestroy
     * dismisses whichever instance is current.
     */
    ProgressDialog pd;

    /**
     * Adds a single tutorial button. Because menu.add is given only a title, the item gets id 0,
     * which onOptionsItemSelected matches.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(R.string.ok).setIcon(getResources().getDrawable(R.drawable.boton_tuto)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean superR = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            super.onBackPressed();
        } else if (id == 0) {
            startActivity(new Intent(this, TutorialesJuegos.class).putExtra("juego", "diferencias"));
        } else {
            superR = super.onOptionsItemSelected(item);
        }

        return superR;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Stops the timer and dismisses the dialog before dropping the references to the bitmaps and
     * images. This lets the pictures be reclaimed once the screen closes.
     */
    @Override
    protected void onDestroy() {

        if (BCcountDown != null) {
            BCcountDown.stopChrono();
        }

        pd.dismiss();

        img1 = null;
        imgMarca = null;
        imgO = null;
        imgR = null;

        imageDelante.setImageBitmap(null);
        imageDetras.setImageBitmap(null);

        estrella1.setImageBitmap(null);
        estrella2.setImageBitmap(null);
        estrella3.setImageBitmap(null);
        estrella4.setImageBitmap(null);
        estrella5.setImageBitmap(null);
        estrella6.setImageBitmap(null);
        estrella7.setImageBitmap(null);

        fallo1.setImageBitmap(null);
        fallo2.setImageBitmap(null);
        fallo3.setImageBitmap(null);

        letrero.setImageBitmap(null);

        Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));

        // ImageLoader is a process-wide singleton, so this empties the memory cache for every
        // screen, not only this one.
        ImageLoader.getInstance().clearMemoryCache();

        //gc
        System.gc();

        super.onDestroy();
    }

    /**
     * Sets up the screen, the image loader and the scale factor, then turns the JSON data into
     * rectangles. It starts the image load and installs one touch listener on each picture.
     * Touches do nothing useful until cargarImg sets cargado.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.retodiferencias);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        UtilsSocket.contextActual = Retodiferencias.this;

        Retodetails.retoDetail = true;

        //ImageLoader
        File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/MasterChef/.nomedia/");
        // Images are cached in memory and on disk, and a placeholder drawable shows while one is
        // loading.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
                .showStubImage(R.drawable.placeholder).build();
        // Uses 10 loader threads and caps memory-cached images at 480x800. The memory cache is
        // weak, and the disk cache in the directory chosen above has no size limit.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPoolSize(10)
                .memoryCacheExtraOptions(480, 800).memoryCache(new WeakMemoryCache()).discCache(new UnlimitedDiscCache(cacheDir))
                .defaultDisplayImageOptions(defaultOptions).build();
        ImageLoader.getInstance().init(config);

        // Se pone la barra de title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        getSupportActionBar().setTitle(getResources().getString(R.string.diferencias));
        getSupportActionBar().setLogo(R.drawable.transparencia);

        /*****************************
         * Cargando componentes
         ******************************/
        imageDelante = (ImageView) findViewById(R.id.image1);
        imageDetras = (ImageView) findViewById(R.id.image);

        rl = (RelativeLayout) findViewById(R.id.rl);
        rl1 = (RelativeLayout) findViewById(R.id.rl1);

        progres = (ProgressBar) findViewById(R.id.progressBar1);
        progres.setProgressDrawable(getResources().getDrawable(R.drawable.diferencias_progres_style));

        letrero = (ImageView) findViewById(R.id.letrero);

        estrella1 = (ImageView) findViewById(R.id.estr1);
        estrella2 = (ImageView) findViewById(R.id.estr2);
        estrella3 = (ImageView) findViewById(R.id.estr3);
        estrella4 = (ImageView) findViewById(R.id.estr4);
        estrella5 = (ImageView) findViewById(R.id.estr5);
        estrella6 = (ImageView) findViewById(R.id.estr6);
        estrella7 = (ImageView) findViewById(R.id.estr7);

        arrayAciertos[0] = estrella1;
        arrayAciertos[1] = estrella2;
        arrayAciertos[2] = estrella3;
        arrayAciertos[3] = estrella4;
        arrayAciertos[4] = estrella5;
        arrayAciertos[5] = estrella6;
        arrayAciertos[6] = estrella7;

        fallo1 = (ImageView) findViewById(R.id.x1);
        fallo2 = (ImageView) findViewById(R.id.x2);
        fallo3 = (ImageView) findViewById(R.id.x3);

        arrayFallos[0] = fallo1;
        arrayFallos[1] = fallo2;
        arrayFallos[2] = fallo3;

        // Se crea el dialog
        pd = new ProgressDialog(this);
        pd.setMessage(getResources().getString(R.string.cargando));

        // Se calcula el multiplicador según el tipo de dispositivo y la
        // densidad de pantalla
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int densityDpi = dm.densityDpi;

        // Phone example: at 480 dpi the XXHDPI branch gives 1.6 * 480 / 320 = 2.4. At 240 dpi no
        // branch matches, so the factor stays 1.
        if (Utils.isTablet(getApplicationContext())) {
            if (Utils.isTablet10(this)) {

                // multiplicador maps the coordinates in "diferencias" onto the displayed picture.
                // Tablets use the ratio of Utils.DpitoPixel(696) or Utils.DpitoPixel(435) to 435.
                // Phones use a fixed factor per densityDpi; above 320 the XHDPI factor grows with
                // the density, and any other density keeps 1.
                multiplicador = Float.valueOf(Utils.DpitoPixel(696, getApplicationContext())) / Float.valueOf(435);
            } else {

                multiplicador = Float.valueOf(Utils.DpitoPixel(435, getApplicationContext())) / Float.valueOf(435);
            }
        } else {
            if (densityDpi == 120) { // LDPI
                multiplicador = 0.36;
            } else if (densityDpi == 160) { // MDPI
                multiplicador = 0.6;
            } else if (densityDpi == 320) { // XHDPI
                multiplicador = 1.6;
            } else if (densityDpi > 320) { // XXHDPI y superiores
                multiplicador = 1.6 * densityDpi / 320;
            } else {
                multiplicador = 1;
            }
        }

        // prueba is provided by RetoGenerico; its id is sent back later by endRetoValues.
        prueba_id = prueba.getPrueba_id();

        // Each entry of "diferencias" is read as [x, y, width, height]. It becomes a RectF with
        // left = x, top = y, right = x + width and bottom = y + height, each multiplied by
        // multiplicador * 0.75. Example: [100, 40, 30, 20] with multiplicador 1.6 uses a factor of
        // 1.2, giving left 120, top 48, right 156 and bottom 72.
        try {
            JSONObject json = prueba.getData();
            segundos = json.getInt("segundos");
            img_ori = json.getString("original");
            img_ret = json.getString("retocada");
            jsonAr = json.getJSONArray("diferencias");
            for (int i = 0; i < jsonAr.length(); i++) {
                JSONArray json1 = jsonAr.getJSONArray(i);

                arrayRecf.add(new RectF((float) (json1.getInt(0) * multiplicador * 0.75), (float) (json1.getInt(1) * multiplicador * 0.75),
                        (float) (json1.getInt(2) * multiplicador * 0.75) + (float) (json1.getInt(0) * multiplicador * 0.75), (float) (json1
                                .getInt(3) * multiplicador * 0.75) + (float) (json1.getInt(1) * multiplicador * 0.75)));
            }
            // The copy has to be taken before any touch removes entries from arrayRecf.
            arrayRecfFinal = new ArrayList<RectF>(arrayRecf);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Shows the loading dialog, and then loads both pictures through cargarImg on the UI
        // thread.
        new CargarImagenes().execute();

        // Touches on the retouched picture. The listener on the original picture repeats the same
        // logic, and both share the counters and the remaining list, so a difference found on
        // either picture counts once.
        imageDetras.setOnTouchListener(new OnTouchListener() {
            // Per-listener flag marking whether the current touch hit a difference; it is cleared
            // after every touch.
            private boolean acierto;

            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (cargado) {
                    touchX = event.getX();
                    touchY = event.getY();

                    // Comprobamos si hemos acertado y marcamos la
                    // diferencia con un círculo del tamaño del resultado
                    // en las dos imágenes
                    for (int i = 0; i < arrayRecf.size(); i++) {
                        recResult = arrayRecf.get(i);
                        if (recResult.contains((int) touchX, (int) touchY)) {
                            letrero.setImageResource(R.drawable.diferencias_ok);
                            // The star is filled before aciertos is incremented, so the first hit
                            // fills star 0.
                            arrayAciertos[aciertos].setImageResource(R.drawable.diferencias_estrella);
                            aciertos++;
                            // Removing the rectangle means a second tap on an already-found
                            // difference counts as a miss.
                            arrayRecf.remove(i);

                            // The circle drawable is decoded and copied into a mutable ARGB_8888
                            // bitmap. It is then stretched to the rectangle's size; note that
                            // getResizedBitmap takes the height before the width.
                            img1 = BitmapFactory.decodeResource(getResources(), R.drawable.diferencias_circulo).copy(
                                    Bitmap.Config.ARGB_8888, true);
                            imgMarca = getResizedBitmap(img1, (int) (recResult.bottom - recResult.top),
                                            (int) (recResult.right - recResult.left));

                            ImageView iv = new ImageView(Retodiferencias.this);
                            iv.setImageBitmap(imgMarca);

                            ImageView iv1 = new ImageView(Retodiferencias.this);
                            iv1.setImageBitmap(imgMarca);

                            // The same margins place a copy of the circle at the rectangle's
                            // top-left corner in both containers. This works because both pictures
                            // share one coordinate space.
                            LayoutParams params = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.leftMargin = (int) recResult.left;
                            params.topMargin = (int) recResult.top;

                            rl.addView(iv, params);
                            rl1.addView(iv1, params);
                            acierto = true;

                            // comprobamos si ha acertado todos
                            if (aciertos == 7) {
                                BCcountDown.stopChrono();
                                terminado = true;
                                prueba.setEstado(estadoPrueba.SUPERADO);
                                try {

                                    endReto(new RetoGenericoInterface() {

                                        @Override
                                        public void endRetoWithState(EndRetoResultState state, Object message) {

                                            if (state == EndRetoResultState.FINISH) {
                                                setResult(RESULT_OK, new Intent());
                                                finish();
                                            } else if (!isFinishing()) {
                                                Toast.makeText(getApplicationContext(), (String) message, Toast.LENGTH_LONG).show();

                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                        }
                    }

                    // A touch that matched no remaining rectangle counts as one miss and fills the
                    // next cross.
                    if (!acierto) {
                        letrero.setImageResource(R.drawable.diferencias_error);

                        arrayFallos[errores].setImageResource(R.drawable.diferencias_x);

                        errores++;
                        // On the third miss the pictures are hidden and the containers are
                        // emptied, which removes the pictures too; reset adds them back.
                        if (errores == 3) {
                            BCcountDown.stopChrono();
                            terminado = true;
                            imageDetras.setVisibility(View.INVISIBLE);
                            imageDelante.setVisibility(View.INVISIBLE);
                            rl.removeAllViews();
                            rl1.removeAllViews();
                            prueba.setEstado(estadoPrueba.NO_SUPERADO);
                            try {
                                endReto(new RetoGenericoInterface() {

                                    @Override
                                    public void endRetoWithState(EndRetoResultState state, Object message) {

                                        if (state == EndRetoResultState.FINISH) {
                                            setResult(RESULT_OK, new Intent());
                                            finish();
                                        } else if (state == EndRetoResultState.FINISHNOSUPERA) {
                                            // FINISHNOSUPERA closes the screen with
                                            // RESULT_CANCELED and an extra "salir" set to false.
                                            setResult(RESULT_CANCELED, new Intent().putExtra("salir", false));
                                            finish();
                                        }  else if (state == EndRetoResultState.REPETIR) {
                                            // REPETIR starts the game again in place, through
                                            // reset.
                                            reset();
                                        } else if (!isFinishing()) {
                                            Toast.makeText(getApplicationContext(), (String) message, Toast.LENGTH_LONG).show();

                                        }
                                    }
                                });
                            } catch (Exception e) {
                            }
                        }
                    }
                    acierto = false;
                } else {
                    Toast.makeText(Retodiferencias.this, getResources().getString(R.string.imagenes_no_cargadas), Toast.LENGTH_LONG).show();
                }
                // Returning false leaves the event unconsumed. Unless the view itself consumes the
                // down event, later events of the same gesture aren't delivered, so a tap counts
                // once.
                return false;
            }
        });

        // Touches on the original picture, handled exactly like those on the retouched picture,
        // with a hit flag of its own.
        imageDelante.setOnTouchListener(new OnTouchListener() {
            private boolean acierto;

            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (cargado) {
                    touchX = event.getX();
                    touchY = event.getY();

                    // Comprobamos si hemos acertado y marcamos la
                    // diferencia con un círculo del tamaño del resultado
                    // en las dos imágenes
                    for (int i = 0; i < arrayRecf.size(); i++) {
                        recResult = arrayRecf.get(i);
                        if (recResult.contains((int) touchX, (int) touchY)) {
                            letrero.setImageResource(R.drawable.diferencias_ok);
                            arrayAciertos[aciertos].setImageResource(R.drawable.diferencias_estrella);
                            aciertos++;
                            arrayRecf.remove(i);

                            img1 = BitmapFactory.decodeResource(getResources(), R.drawable.diferencias_circulo).copy(
                                    Bitmap.Config.ARGB_8888, true);
                            imgMarca = getResizedBitmap(img1, (int) (recResult.bottom - recResult.top),
                                            (int) (recResult.right - recResult.left));

                            ImageView iv = new ImageView(Retodiferencias.this);
                            iv.setImageBitmap(imgMarca);

                            ImageView iv1 = new ImageView(Retodiferencias.this);
                            iv1.setImageBitmap(imgMarca);

                            LayoutParams params = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.leftMargin = (int) recResult.left;
                            params.topMargin = (int) recResult.top;

                            rl.addView(iv, params);
                            rl1.addView(iv1, params);
                            acierto = true;

                            // comprobamos si ha acertado todos
                            if (aciertos == 7) {
                                BCcountDown.stopChrono();
                                terminado = true;
                                prueba.setEstado(estadoPrueba.SUPERADO);
                                try {

                                    endReto(new RetoGenericoInterface() {

                                        @Override
                                        public void endRetoWithState(EndRetoResultState state, Object message) {

                                            if (state == EndRetoResultState.FINISH) {
                                                setResult(RESULT_OK, new Intent());
                                                finish();
                                            } else if (!isFinishing()) {
                                                Toast.makeText(getApplicationContext(), (String) message, Toast.LENGTH_LONG).show();

                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                        }
                    }

                    if (!acierto) {
                        letrero.setImageResource(R.drawable.diferencias_error);

                        arrayFallos[errores].setImageResource(R.drawable.diferencias_x);

                        errores++;

                        if (errores == 3) {
                            BCcountDown.stopChrono();
                            terminado = true;
                            imageDetras.setVisibility(View.INVISIBLE);
                            imageDelante.setVisibility(View.INVISIBLE);
                            rl.removeAllViews();
                            rl1.removeAllViews();
                            prueba.setEstado(estadoPrueba.NO_SUPERADO);
                            try {
                                endReto(new RetoGenericoInterface() {

                                    @Override
                                    public void endRetoWithState(EndRetoResultState state, Object message) {

                                        if (state == EndRetoResultState.FINISH) {
                                            setResult(RESULT_OK, new Intent());
                                            finish();
                                        } else if (state == EndRetoResultState.FINISHNOSUPERA) {
                                            setResult(RESULT_CANCELED, new Intent().putExtra("salir", false));
                                            finish();
                                        }  else if (state == EndRetoResultState.REPETIR) {
                                            reset();
                                        } else if (!isFinishing()) {
                                            Toast.makeText(getApplicationContext(), (String) message, Toast.LENGTH_LONG).show();

                                        }
                                    }
                                });
                            } catch (Exception e) {
                            }

                        }
                    }
                    acierto = false;
                } else {
                    Toast.makeText(Retodiferencias.this, getResources().getString(R.string.imagenes_no_cargadas), Toast.LENGTH_LONG).show();
                }
                return false;
            }
        });

    }
    
    /**
     * Restores all differences from arrayRecfFinal, zeroes both counters and puts back the start
     * sign. It clears the overlays and re-adds the pictures, because removeAllViews removed them
     * when the game ended, and empties the stars and crosses. It then reloads the pictures; on
     * success cargarImg creates a new timer that counts down from the full time.
     */
    private void reset(){

        arrayRecf.clear();
        arrayRecf = new ArrayList<RectF>(arrayRecfFinal);
        errores = 0;
        aciertos = 0;
        letrero.setImageResource(R.drawable.diferencias_go);
        rl.removeAllViews();
        rl1.removeAllViews();
        rl.addView(imageDetras);
        rl1.addView(imageDelante);
        imageDetras.setVisibility(View.VISIBLE);
        imageDelante.setVisibility(View.VISIBLE);
        for(int i = 0; i < arrayAciertos.length; i++){
            arrayAciertos[i].setImageResource(R.drawable.diferencias_estrella_vacia);
        }
        for(int i = 0; i < arrayFallos.length; i++){
            arrayFallos[i].setImageResource(R.drawable.diferencias_x_vacia);
        }
        cargarImg();
    }

    /**
     * Does no background work; the task only shows the dialog in onPreExecute and then calls
     * cargarImg from onPostExecute on the UI thread.
     */
    private class CargarImagenes extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            // Replaces the dialog created in onCreate, so later calls to dismiss act on this
            // instance.
            pd = new ProgressDialog(Retodiferencias.this);
            pd.setMessage(getResources().getString(R.string.cargando_imagenes));
            // The custom layout is applied after show, and its text view is then looked up inside
            // the dialog. All of this is skipped if the activity is already finishing.
            if (!isFinishing()) {
                pd.show();
                pd.setContentView(R.layout.custom_progressdialog);
                TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
                tv1.setText(getResources().getString(R.string.cargando_imagenes));

            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            cargarImg();
        }

    }

    /**
     * Loads the original picture at imageDelante's current size, and starts loading the retouched
     * picture at imageDetras's size only once the original has loaded. Both are displayed
     * together, and only then are the dialog dismissed, cargado set, terminado cleared and a new
     * timer started. A null file name for either picture shows an error toast and finishes the
     * activity.
     */
    public void cargarImg() {

        if (img_ori != null) {
            ImageLoader.getInstance().loadImage(Utils.urlImage + img_ori, new ImageSize(imageDelante.getWidth(), imageDelante.getHeight()),
                    null, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // Any failure shows an error and closes the screen.
                            errorCarga(pd);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            // The original is held in imgO until the retouched picture also
                            // arrives, so neither one is shown alone.
                            imgO = loadedImage;
                            if (img_ret != null) {
                                ImageLoader.getInstance().loadImage(Utils.urlImage + img_ret,
                                        new ImageSize(imageDetras.getWidth(), imageDetras.getHeight()), null, new ImageLoadingListener() {

                                            @Override
                                            public void onLoadingStarted(String imageUri, View view) {

                                            }

                                            @Override
                                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                                // A failed retouched picture also shows an error
                                                // and closes the screen.
                                                errorCarga(pd);
                                            }

                                            @Override
                                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                                imgR = loadedImage;
                                                imageDelante.setImageBitmap(imgO);
                                                imageDetras.setImageBitmap(imgR);

                                                pd.dismiss();
                                                cargado = true;
                                                terminado = false;
                                                // A new timer on every successful load means that a
                                                // retry after reset counts down from the full
                                                // segundos again.
                                                BCcountDown = new BCTimer();
                                                countDown();
                                            }

                                            @Override
                                            public void onLoadingCancelled(String imageUri, View view) {
                                                // If the retouched load is cancelled, the whole
                                                // sequence restarts, beginning again with the
                                                // original picture.
                                                cargarImg();
                                            }
                                        });

                            } else {
                                if (!isFinishing()) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error), Toast.LENGTH_LONG)
                                    .show();
                                }
                                finish();
                            }

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });

        } else {
            if (!isFinishing()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();
            }
            finish();
        }

    }

    /**
     * On the first resume the timer is still null, so nothing starts here; countDown starts it
     * after loading. After a pause, the timer restarts from segundosPause with the same tick and
     * end handling as countDown.
     */
    @Override
    public void onResume() {

        super.onResume();

        pause = false;
        
        if (BCcountDown != null && !terminado) {
            BCcountDown.startChrono(segundosPause, new BCChronoInterface() {
                
                @Override
                public void tickChrono(int timeRest) {
                    // Percentage of time left. Example: with segundos 60 and timeRest 45, 45000 *
                    // 100 / 60000 = 75. The division is integer division, so fractions are
                    // dropped.
                    progres.setProgress((timeRest * 1000) * 100 / (segundos * 1000));
                    tiempo = timeRest * 1000;
                }
                
                @Override
                public void endChrono() {
                    // Expiry is ignored while paused. Otherwise the game ends as a loss, with the
                    // same end flow as the third miss.
                    if (!pause) {
                        terminado = true;

                        imageDetras.setVisibility(View.INVISIBLE);
                        imageDelante.setVisibility(View.INVISIBLE);
                        rl.removeAllViews();
                        rl1.removeAllViews();
                        prueba.setEstado(estadoPrueba.NO_SUPERADO);
                        try {
                            endReto(new RetoGenericoInterface() {

                                @Override
                                public void endRetoWithState(EndRetoResultState state, Object message) {

                                    if (state == EndRetoResultState.FINISH) {
                                        setResult(RESULT_OK, new Intent());
                                        finish();
                                    } else if (state == EndRetoResultState.FINISHNOSUPERA) {
                                        setResult(RESULT_CANCELED, new Intent().putExtra("salir", false));
                                        finish();
                                    }  else if (state == EndRetoResultState.REPETIR) {
                                        reset();
                                    } else if (!isFinishing()) {
                                        Toast.makeText(getApplicationContext(), (String) message, Toast.LENGTH_LONG).show();

                                    }
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                
                }
            });
        }
    }

    /**
     * Stops the timer and saves the last remaining time before setting pause. Example: after a
     * tick with timeRest 30, tiempo is 30000, so onResume restarts the timer with 30000.
     */
    @Override
    public void onPause() {

        super.onPause();

        if (BCcountDown != null) {
            BCcountDown.stopChrono();
            segundosPause = tiempo;
        }
        pause = true;

    }

    /**
     * Starts the timer with the full time, segundos * 1000. Each tick updates the progress bar and
     * tiempo, and expiry while not paused ends the game as a loss.
     */
    private void countDown() {

        BCcountDown.startChrono(segundos * 1000, new BCChronoInterface() {
            
            @Override
            public void tickChrono(int timeRest) {
                progres.setProgress((timeRest * 1000) * 100 / (segundos * 1000));
                tiempo = timeRest * 1000;
            }
            
            @Override
            public void endChrono() {
                if (!pause) {
                    terminado = true;

                    imageDetras.setVisibility(View.INVISIBLE);
                    imageDelante.setVisibility(View.INVISIBLE);
                    rl.removeAllViews();
                    rl1.removeAllViews();
                    prueba.setEstado(estadoPrueba.NO_SUPERADO);
                    try {
                        endReto(new RetoGenericoInterface() {

                            @Override
                            public void endRetoWithState(EndRetoResultState state, Object message) {

                                if (state == EndRetoResultState.FINISH) {
                                    setResult(RESULT_OK, new Intent());
                                    finish();
                                } else if (state == EndRetoResultState.FINISHNOSUPERA) {
                                    setResult(RESULT_CANCELED, new Intent().putExtra("salir", false));
                                    finish();
                                }  else if (state == EndRetoResultState.REPETIR) {
                                    reset();
                                } else if (!isFinishing()) {
                                    Toast.makeText(getApplicationContext(), (String) message, Toast.LENGTH_LONG).show();

                                }
                            }
                        });
                    } catch (Exception e) {
                    }

                }
            
            }
        });
    }

    /**
     * Scales bm by newWidth / width horizontally and newHeight / height vertically, using a
     * matrix. Example: a 100x100 circle fitted to a rectangle 36 wide and 24 high gets scale
     * factors of 0.36 and 0.24. Filtering is off, so pixels are sampled without smoothing.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {

        int width = bm.getWidth();
        int height = bm.getHeight();

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);

        return resizedBitmap;
    }

    /**
     * Builds the result object
     * {"type":"diferencias","id_prueba":id,"data":{"mark":seconds,"fallos":misses}}. mark is
     * tiempo / 1000 in whole seconds, so 45000 ms gives 45. If a JSONException occurs it is
     * printed and null is returned.
     */
    @Override
    public JSONObject endRetoValues() {

        JSONObject dataJSON;
        try {
            dataJSON = new JSONObject();
            paramsJSON = new JSONObject();
            paramsJSON.put("type", "diferencias");
            paramsJSON.put("id_prueba", prueba_id);
            dataJSON.put("mark", tiempo / 1000);
            dataJSON.put("fallos", errores);

            paramsJSON.put("data", dataJSON);
            return paramsJSON;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

}
