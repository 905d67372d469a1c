/*
 * Shows one photo, chosen by the media_id extra, with its author, counters and comment thread, and
 * lets the user comment, like, share, delete their own comments and delete their own photo.
 * onCreate starts getDatos, whose background step fetches and parses the item JSON. On success,
 * cargarImg loads the photo, fills the header views, builds the comment adapter and then loads the
 * author avatar, which closes the progress dialog. Each server call runs in an AsyncTask and
 * reports back through the shared datos flag, which that task's onPostExecute reads on the UI
 * thread. Like changes are only recorded in estadoMeGusta and are sent to the server in onDestroy.
 */
package com.mibelia.tvimc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Adapters.GridAdapterSocialFotosComentarios;
import com.mibelia.tvimc.Customs.ListActivityChatABS;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Objects.Comentario;
import com.mibelia.tvimc.Objects.SocialFotoReto;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list view from the base class shows the comments, and the photo header is added as its first
 * row in onCreate.
 */
public class SocialFotosDetail extends ListActivityChatABS {

    private ImageView imagen;
    /**
     * Header texts for the author name, like count, view count, time label and comment count.
     */
    private TextView nombreUser, likesTxt, vistosBtn, time, comTxt;
    /**
     * Holds the loaded photo bitmap, assigned when the photo finishes loading.
     */
    private Bitmap imgCompartir;

    /**
     * Created in getDatos.onPreExecute and dismissed by the avatar callbacks, by a photo load
     * failure or by a failed fetch.
     */
    private ProgressDialog pd;
    private Amigo user;

    //imagenes para check me gusta
    private ImageView sociallike, socialcoment, socialeye;

    /**
     * Filled by leerDatos from the item response: challenge description, photo URL and time label.
     */
    private String prueba_des, urlmedia, times;
    /**
     * liked and canLike are 0/1 flags from the server; likes is changed locally by the like
     * button, and numComent mirrors the count shown in comTxt.
     */
    private int vecesVisto, likes, liked, numComent, canLike;

    private EditText chat_text;
    private Button chat_send, likesBtn, compartir;
    private ImageView imagenUser;

    private GridAdapterSocialFotosComentarios adapterComent;
    /**
     * Parse buffer filled by leerDatos, then copied into arrayCom and cleared once the photo has
     * loaded.
     */
    private ArrayList<Comentario> arrayComentarios = new ArrayList<Comentario>();
    /**
     * List backing the comment adapter; new comments are inserted at index 0 and deleted ones are
     * removed from it.
     */
    private ArrayList<Comentario> arrayCom = new ArrayList<Comentario>();

    /**
     * comentarioFinal is written on the UI thread before postComent starts and is read by its
     * background step; canLikeMsg is the server text shown when liking is not allowed.
     */
    private String comentarioFinal, canLikeMsg;

    /**
     * Result flag shared by every background request: each request sets it and its onPostExecute
     * reads it, so it holds only one request's outcome at a time.
     */
    private boolean datos;
    private SharedPreferences settings;
    private SocialFotoReto socialFoto;
    private DisplayImageOptions defaultOptions;
    /**
     * 0 means nothing to send, 1 sends a like and 2 sends an unlike when the screen is destroyed.
     */
    private int estadoMeGusta = 0;
    private TextView txtCom, txtEliminar;
    private LinearLayout llP, texto;
    private ImageView eliminarFoto;
    /**
     * The comment-deletion dialog, kept in a field so its negative button can dismiss it.
     */
    private Dialog alert;
    /**
     * media_id comes from the intent and is used by every photo request; idComentBorrado and
     * comentarioBorrado are set on long-press and used by uncomment.
     */
    private String media_id, idComentBorrado;
    private Comentario comentarioBorrado;
    private AlertDialog.Builder buildereli, builder1;

    /**
     * Set to true when the photo's author is the current user; onCreateOptionsMenu adds the share
     * item only in that case.
     */
    private boolean ocultarCompartir;
    /**
     * id_cup is the server id of the last posted comment; it goes into the new Comentario so that
     * comment can be deleted at once.
     */
    private String textoCompartir, id_cup;
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
          
    	// Home closes the screen; items not handled here fall through to the base class.
    	boolean result = true;
    	int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            
        } else {
        	// menu.add(title) without an explicit id gives the item id 0, so this matches the
        	// share item and passes the socialFoto built in leerDatos to Compartir.
        	if (id == 0){
        		startActivity(new Intent(this, Compartir.class).putExtra("object", socialFoto));
        	}else{
        		 result = super.onOptionsItemSelected(item);
        	}

        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
    	// This runs again after invalidateOptionsMenu in onLoadingComplete, so the item appears
    	// once ownership is known; before that ocultarCompartir is false and the menu stays empty.
    	if(ocultarCompartir)
    		menu.add(R.string.chats)
    		.setIcon(R.drawable.social_compartir)
    		
    		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    	return true;
    
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.social_fotos_lista);

        // Registers this activity as UtilsSocket's current context.
        UtilsSocket.contextActual = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.detalle_foto));
        getSupportActionBar().setLogo(R.drawable.transparencia);

        // Images are cached in memory and on disc under the app's own cache directory, with a
        // placeholder shown while loading.
        File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/MasterChef/.nomedia/");
        // This local options object becomes the loader-wide default and is a separate object from
        // the field of the same name.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory()
                .cacheOnDisc()
                .showStubImage(R.drawable.placeholder)
                .build();

        // Create global configuration and initialize ImageLoader with this configuration

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(10)
                .memoryCacheExtraOptions(480, 800)
                .memoryCache(new WeakMemoryCache())
                .discCache(new UnlimitedDiscCache(cacheDir))

                .defaultDisplayImageOptions(defaultOptions)
                .build();
        // init runs on every onCreate with ten loader threads, a 480x800 decode limit for memory
        // entries, a weak-reference memory cache and an unbounded disc cache.
        ImageLoader.getInstance().init(config);


        // This preferences file supplies userID, userName and urlimg for the signed-in user.
        settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            media_id = extras.getString("media_id");
        }
        // Built once and shown from the delete icon; because it is not cancelable, only the yes
        // and no buttons close it.
        buildereli = new AlertDialog.Builder(this);
        buildereli.setMessage(getResources().getString(R.string.borrar_foto))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new eliminarFoto().execute();	//call for eliminate photo
                         
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	dialog.cancel();
                        
                    }
                });

        chat_text = (EditText) findViewById(R.id.chat_text);
        chat_send = (Button) findViewById(R.id.chat_send);
        likesBtn = (Button) findViewById(R.id.likes);
              
        chat_send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Concatenation turns the Editable into a String, line breaks become spaces so the
            	// comment is one line, and the box is cleared before posting, so the text is gone
            	// even if the post fails.
            	comentarioFinal = "" + chat_text.getText();
            	comentarioFinal = comentarioFinal.replace("\n", " ").replace("\r"," "); //remove all line breaks
            	chat_text.setText("");
            	
            	// The length is checked after the replacement, so an input of a single newline
            	// becomes " " (length 1) and is still posted; only a truly empty box shows the
            	// toast.
            	if(comentarioFinal.length() > 0) {
            		 // Hides the keyboard before the comment is sent.
            		 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            		 imm.hideSoftInputFromWindow(chat_text.getWindowToken(), 0);
            		 new postComent().execute();
            	}else{
            		if(!isFinishing()){
            			Toast.makeText(getApplicationContext(), getResources().getString(R.string.debes_poner_algo), Toast.LENGTH_LONG).show();
            		}
            	}
            }
        });

        // The header is added here, before any adapter is set in onLoadingComplete, because older
        // ListView versions require headers to be added before setAdapter.
        final View header = getLayoutInflater().inflate(R.layout.social_fotos_detail, null);
        getListView().addHeaderView(header);

        imagen = (ImageView) header.findViewById(R.id.image);
        imagenUser = (ImageView) header.findViewById(R.id.image_user);
        
        nombreUser = (TextView) header.findViewById(R.id.name_user);
        
        likesTxt = (TextView) header.findViewById(R.id.likesTxt);
        time = (TextView) header.findViewById(R.id.tiempo);
        
        vistosBtn = (TextView) header.findViewById(R.id.vistas);
        // Empty-state block, shown when the photo has no comments.
        texto = (LinearLayout) header.findViewById(R.id.text); //"No hay comentarios"
        txtCom = (TextView) header.findViewById(R.id.tx);
        comTxt = (TextView) header.findViewById(R.id.comentTxt); 
        
        // The delete controls come from the activity layout, not the header, and are only made
        // visible for the author's own photo.
        txtEliminar = (TextView) findViewById(R.id.txt_eliminar_foto);

        llP = (LinearLayout) findViewById(R.id.llP);
        eliminarFoto = (ImageView) findViewById(R.id.eliminar_foto);

        socialeye = (ImageView) header.findViewById(R.id.socialeye);
        sociallike = (ImageView) header.findViewById(R.id.socialike);
        socialcoment = (ImageView) header.findViewById(R.id.socialcomen);



//datos recibes y cargar imagen
        new getDatos().execute();




        llP.setOnClickListener(new View.OnClickListener() {
            private Amigo amigo;

            public void onClick(View v) {

            }
        });



        eliminarFoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                AlertDialog alert = buildereli.create();
                if(!isFinishing()){
                    alert.show();
                }
            }
        });

        likesBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Toggling works only when the server allowed liking. Example: liked=1 and
                // likes=5; a tap gives liked 0, likes 4 and estadoMeGusta 2, and a second tap
                // gives 1, 5 and estadoMeGusta 1. Only the state from the last tap is sent in
                // onDestroy.
                if (canLike == 1) {
                    if (liked == 1) {
                        estadoMeGusta = 2;
                        liked = 0;
                        likes--;
                        likesTxt.setText(""+likes);
                        likesBtn.setSelected(false);
                    } else {
                        estadoMeGusta = 1;
                        liked = 1;
                        likes++;
                        likesTxt.setText(""+likes);
                        likesBtn.setSelected(true);
                    }

                }else{
                    if(!isFinishing()){
                        Toast.makeText(getApplicationContext(),canLikeMsg,Toast.LENGTH_LONG).show();
                    }
                }

            }
        });


        // Tapping the photo opens SocialFotoCompleta with the photo URL.
        imagen.setOnClickListener(new View.OnClickListener() {
        	 public void onClick(View v) {
        	
        		 startActivity(new Intent(SocialFotosDetail.this, SocialFotoCompleta.class).putExtra("foto", urlmedia));
        	 }
        });

        // Builder for the comment-deletion confirmation; its positive button runs uncomment for
        // the comment chosen on long-press.
        builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(getResources().getString(R.string.eliminar_comentario))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	new uncomment().execute();	//call for eliminate comment
                    	
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        alert.dismiss();
                    }
                }); 
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view,
                                           int position, long id) {

                // Positions include the header at 0; getAdapter returns the wrapping header
                // adapter, and for the header row it returns the data given to addHeaderView,
                // which the one-argument form leaves null.
                Comentario comentarioBorro = (Comentario) getListView().getAdapter().getItem(position);

                // the header row carries no comment
                if (comentarioBorro == null) {
                    return true;
                }

                // only the author of a comment may delete it
                if (comentarioBorro.getUser_id().equals(settings.getString("userID", "Unknown User"))) {
                    // Stores the comment's id and object for uncomment, and keeps the dialog in
                    // the alert field so the no button can dismiss it.
                    idComentBorrado = comentarioBorro.getId_cupon();
                    comentarioBorrado = comentarioBorro;
                    alert = builder1.create();
                    if(!isFinishing()){
                        alert.show();
                    }

                }else{
                    if(!isFinishing()){
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_borrar_comentario), Toast.LENGTH_LONG).show();
                    }
                }


                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    /**
     * Tapping a comment row does nothing.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

    }


    @Override
    protected void onDestroy() {


        // The deferred like state is sent as fire-and-forget tasks that keep running after the
        // screen has gone; their results are never shown.
        if (estadoMeGusta == 2) {
            new unlike().execute();

        } else if (estadoMeGusta == 1) {
            new like().execute();
        }
        // Clears bitmaps and detaches drawables, then empties the loader's memory cache to release
        // image memory held by this screen.
        imagen.setImageBitmap(null);
        imagenUser.setImageBitmap(null);
        socialcoment.setImageBitmap(null);
        socialeye.setImageBitmap(null);
        sociallike.setImageBitmap(null);
        Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
        ImageLoader.getInstance().clearMemoryCache();
        System.gc();
        

        super.onDestroy();
    }


    /**
     * Runs on the eliminarFoto background thread with media_id and the current userID.
     */
    private void eliminarFotoServidor() {

        // The flag is reset first, so any exception leaves it false; only a JSON status of "OK"
        // sets it to true.
        datos = false;
        try {
            HttpPost post = new HttpPost(Utils.url + "masterchef_portugal/api/v/14/media.php?type=foto&func=remove");
            ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
            parame.add(new BasicNameValuePair("media_id", media_id));
            parame.add(new BasicNameValuePair("user_id", settings.getString("userID", "unknown user")));
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, "UTF-8");
            post.setEntity(ent);
            HttpResponse res = HttpClientFactory.sharedInstance(getApplicationContext()).execute(post);
            // Only the first line of the body is read, and it is expected to hold the whole JSON
            // object.
            BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
            JSONObject json = new JSONObject(buf.readLine());
            if (json.getString("status").equals("OK")) {
                datos = true;

            }


        } catch (Exception e) {
            e.printStackTrace();
            

        }

    }

    @Override
    public void onBackPressed() {
        // Back only finishes the screen without setting a result, so RESULT_OK is set only after a
        // successful photo deletion.
        finish();
    }

    /**
     * Called once the item is parsed: it loads urlmedia into the header image, and the success
     * callback fills the rest of the header and starts the avatar load; the progress dialog closes
     * in the avatar callbacks or on photo failure.
     */
    private void cargarImg() {
        // load the image simply toiview
        ImageLoader.getInstance().displayImage(urlmedia, imagen, defaultOptions,
                new ImageLoadingListener() {

                   
					@Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    	// On failure the screen stays open with the header text unfilled, since
                    	// those fields are set only in onLoadingComplete.
                    	ImageLoader.getInstance().stop();  //stop pending loads
                    	pd.dismiss();
                    	Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        imgCompartir = loadedImage;
                        
                        // The header counters and labels are filled only after the photo itself
                        // has loaded.
                        nombreUser.setText(user.getNombre());
                        likesTxt.setText("" + likes);
                        vistosBtn.setText("" + vecesVisto);
                        time.setText(times);
                        comTxt.setText("" + numComent);

                        //if the photo belongs to the current user, offer deleting and sharing it
                        if (settings.getString("userID", "unknown user").equals(user.getId())) {
                            likesBtn.setVisibility(View.GONE);
                            eliminarFoto.setVisibility(View.VISIBLE);
                            txtEliminar.setVisibility(View.VISIBLE);
                            ocultarCompartir = true;
                        }else{
                        	ocultarCompartir = false;
                        }
                        
                        invalidateOptionsMenu();	//for hide o show btn Compartir
                        
                        
                        // A liked value of 1 shows the like button as selected.
                        if (liked == 0) {
                            likesBtn.setSelected(false);
                        } else {
                            likesBtn.setSelected(true);
                        }

                        // The adapter gets a copy, and the parse buffer is emptied, so postComent
                        // and uncomment work on arrayCom alone.
                        arrayCom = new ArrayList<Comentario>(arrayComentarios);
                        
                        arrayComentarios.clear();

                        if (arrayCom.size() == 0) {
                            texto.setVisibility(View.VISIBLE);
                            //sin comentarios
                        }

                        // The like button is shown only for other users' photos; for the author's
                        // own photo it was hidden above.
                        if (!ocultarCompartir) {
                            likesBtn.setVisibility(View.VISIBLE);
                        }
                        vistosBtn.setVisibility(View.VISIBLE);
                        txtCom.setVisibility(View.VISIBLE);

                        socialcoment.setVisibility(View.VISIBLE);
                        socialeye.setVisibility(View.VISIBLE);
                        sociallike.setVisibility(View.VISIBLE);
                        imagenUser.setVisibility(View.VISIBLE);

                        // Setting the adapter here keeps the header as the first row, above the
                        // comments.
                        adapterComent = new GridAdapterSocialFotosComentarios(SocialFotosDetail.this, arrayCom);
                        getListView().setAdapter(adapterComent);


//buscar imagen de user
                        ImageLoader.getInstance().displayImage(Utils.urlImage + user.getImage() , imagenUser, null,
                                new ImageLoadingListener() {

                                   
									@Override
                                    public void onLoadingStarted(String imageUri, View view) {

                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                        // A failed or cancelled avatar load falls back to the
                                        // tapface drawable; failure, completion and cancellation
                                        // all dismiss the progress dialog.
                                        imagenUser.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tapface));
                                        pd.dismiss();

                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        pd.dismiss();

                                    }

                                    @Override
                                    public void onLoadingCancelled(String imageUri, View view) {

                                        imagenUser.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.tapface));
                                        pd.dismiss();
                                    }
                                });



                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    	ImageLoader.getInstance().stop();  //stop pending loads
                    	// A cancelled photo load starts over through cargarImg, with no limit on
                    	// how many times it retries.
                    	cargarImg();  // call again  for load img

                    }
                });

    }


    /**
     * onPreExecute shows the progress dialog, the background step fetches and parses the item, and
     * onPostExecute either starts the image load or closes the screen.
     */
    private class getDatos extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {

            // On failure the user sees an error toast, the progress dialog closes and the activity
            // finishes.
            if (datos) {

                cargarImg();

            }else{
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();
                pd.dismiss();
                finish();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

            pd = new ProgressDialog(SocialFotosDetail.this);
            pd.setMessage(getResources().getString(R.string.cargando_detalles));
            if(!isFinishing()){
                pd.show();
                // The custom layout is applied after show, so it replaces the dialog's default
                // content; its text view then gets the loading message.
                pd.setContentView(R.layout.custom_progressdialog);
                TextView tv1 = (TextView) pd.findViewById(R.id.txt_progres);
                tv1.setText(getResources().getString(R.string.cargando_detalles));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs off the UI thread and leaves its outcome in datos.
            obtenerDatosServidor();

            return null;
        }

    }

    /**
     * Sends a GET with media_id and userID concatenated into the query, using 20000 ms connect and
     * read timeouts; datos becomes leerDatos' result, or false on any exception, including either
     * timeout.
     */
    private void obtenerDatosServidor() {
        try {

            HttpGet get = new HttpGet(Utils.url + "masterchef_portugal/api/v/14/media.php?type=foto&func=item&"
                    + "media_id=" + media_id + "&user_id=" + settings.getString("userID", "Unknown User"));
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(httpParameters, 20000);
            HttpResponse res = HttpClientFactory.sharedInstance(getApplicationContext(),httpParameters).execute(get);
            BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));


            // Only the first line of the body is parsed.
            datos = leerDatos(buf.readLine());


        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            datos = false;
        } catch (SocketTimeoutException e) {
            datos = false;
        } catch (Exception e) {
            e.printStackTrace();
            datos = false;
        }


    }

    /**
     * Returns true only when status is "OK" and every field is present, because getString and
     * getInt throw on missing keys and the catch returns false. The result and user_data values
     * are read as strings and parsed again, and fields read before a failure stay set.
     */
    private boolean leerDatos(String sjson) {
        try {

            JSONObject json = new JSONObject(sjson);

            if (json.getString("status").equals("OK")) {

                JSONObject json1 = new JSONObject(json.getString("result"));

                JSONObject userData = new JSONObject(json1.getString("user_data"));

                user = new Amigo(userData.getString("user_id"));

                user.setNombre(userData.getString("username"));

                user.setImage(userData.getString("urlimg"));
                prueba_des = json1.getString("prueba_desc");
                urlmedia = json1.getString("urlmedia");
                vecesVisto = json1.getInt("seen");
                likes = json1.getInt("likes");
                liked = json1.getInt("liked");
                canLike = json1.getInt("canlike");
                canLikeMsg = json1.getString("canlike_msg");
                times = json1.getString("time");

                JSONArray array = new JSONArray(json1.getString("comments"));

                JSONObject json2;
                // Comments are appended in array order; each Comentario takes username, image,
                // urlimg, comment, time, user_id and id, in that order.
                for (int i = 0; i < array.length(); i++) {
                    json2 = array.getJSONObject(i);
                    arrayComentarios.add(new Comentario(json2.getString("username"), json2.getString("image"), json2.getString("urlimg"),
                            json2.getString("comment"), json2.getString("time"), json2.getString("user_id"), json2.getString("id")));


                }
                // numComent counts only the comments in this response; for example, three array
                // entries give 3.
                numComent = arrayComentarios.size();
                // This object carries the photo id, URL and description that the share menu item
                // passes on.
                socialFoto  = new SocialFotoReto(media_id,urlmedia,prueba_des,0, null, null, null);
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        return false;
    }

    //////// send comment
    private class postComent extends AsyncTask<Void, Void, Void> {
        /**
         * Holds 1 when the user has a stored avatar URL and 0 otherwise; it is passed as the image
         * field in the same position as the server's "image" value.
         */
        int imgS;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // On failure only a toast appears; the typed text was already cleared in the send
            // handler.
            if (!datos) {
                if(!isFinishing()){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();
                }
                return;
            }

            if(settings.getString("urlimg","").equals("")){
                imgS = 0;
            }else{
                imgS = 1;
            }

            // The time label is the literal "Ahora", and the id comes from the server response, so
            // the new comment can be deleted right away.
            Comentario c = new Comentario(settings.getString("userName", "No user"), ""+imgS, settings.getString("urlimg","") , comentarioFinal, "Ahora",
                    settings.getString("userID", "Unknown User"),id_cup);

            // The new comment is inserted first, above older ones; the adapter is rebuilt and the
            // counter goes up by one, for example from 2 to 3.
            arrayCom.add(0, c);
            texto.setVisibility(View.GONE);
            adapterComent = new GridAdapterSocialFotosComentarios(SocialFotosDetail.this, arrayCom);
            getListView().setAdapter(adapterComent);
            numComent++;
            comTxt.setText("" + numComent);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {

            obtenerDatosServidorCom();
            return null;
        }

    }

    /**
     * Posts media_id, userID and the comment text; datos becomes true only for status "OK", and
     * id_cup is then taken from the result object.
     */
    private void obtenerDatosServidorCom() {
        datos = false;
        try {
            HttpPost post = new HttpPost(Utils.url + "masterchef_portugal/api/v/14/media.php?type=foto&func=comment");
            ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
            parame.add(new BasicNameValuePair("media_id", media_id));
            parame.add(new BasicNameValuePair("user_id", settings.getString("userID", "unknown user")));
            parame.add(new BasicNameValuePair("comment", comentarioFinal));
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, "UTF-8");
            post.setEntity(ent);
            HttpResponse res = HttpClientFactory.sharedInstance(getApplicationContext()).execute(post);
            BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
            JSONObject json = new JSONObject(buf.readLine());

            if (json.getString("status").equals("OK")) {
            	
            	json = new JSONObject(json.getString("result"));

                id_cup = json.getString("id");
                datos = true;
            } else {
            	datos = false;
                
            }


        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Only calls the like request; onPostExecute does nothing with its outcome.
     */
    private class like extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {

            obtenerDatosServidorLike();
            return null;

        }

    }

    /**
     * Posts media_id and userID; the first response line is compared with the plain text "OK"
     * rather than parsed as JSON, and datos is only ever set to true here.
     */
    private void obtenerDatosServidorLike() {
        try {
            HttpPost post = new HttpPost(Utils.url + "masterchef_portugal/api/v/14/media.php?type=foto&func=like");
            ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
            parame.add(new BasicNameValuePair("media_id", media_id));
            parame.add(new BasicNameValuePair("user_id", settings.getString("userID", "unknown user")));
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, "UTF-8");
            post.setEntity(ent);
            HttpResponse res = HttpClientFactory.sharedInstance(getApplicationContext()).execute(post);
            BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));

            // An empty body makes readLine return null, and the exception this causes is caught
            // below.
            if (buf.readLine().equals("OK")) {
                datos = true;

            }


        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Only calls the unlike request; onPostExecute does nothing with its outcome.
     */
    private class unlike extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {

            obtenerDatosServidorUnlike();
            return null;

        }

    }

    /**
     * Same request shape as the like call, sent with func=unlike.
     */
    private void obtenerDatosServidorUnlike() {
        try {

            HttpPost post = new HttpPost(Utils.url + "masterchef_portugal/api/v/14/media.php?type=foto&func=unlike");
            ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
            parame.add(new BasicNameValuePair("media_id", media_id));
            parame.add(new BasicNameValuePair("user_id", settings.getString("userID", "unknown user")));
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, "UTF-8");
            post.setEntity(ent);
            HttpResponse res = HttpClientFactory.sharedInstance(getApplicationContext()).execute(post);
            BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));

            if (buf.readLine().equals("OK")) {
                datos = true;
               
            }


        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Deletes the comment chosen on long-press and updates the list only if the server confirms.
     */
    private class uncomment extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {

            // On success, removes the stored comment object and refreshes the adapter; for
            // example, when numComent goes from 1 to 0 the empty-state block reappears.
            if (datos) {
            	arrayCom.remove(comentarioBorrado);
            	adapterComent.notifyDataSetChanged();

                numComent--;
                comTxt.setText("" + numComent);

                if (numComent == 0) {
                    texto.setVisibility(View.VISIBLE);
                } else {
                    texto.setVisibility(View.GONE);
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {

            obtenerDatosServidorUnComent();
            

            return null;
        }

    }

    /**
     * Sends the comment id rather than media_id, together with userID; datos is reset first and
     * set true only when the first line is exactly "OK".
     */
    private void obtenerDatosServidorUnComent() {
        datos = false;
        try {

            HttpPost post = new HttpPost(Utils.url + "masterchef_portugal/api/v/14/media.php?type=foto&func=uncomment");
            ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
            parame.add(new BasicNameValuePair("id", idComentBorrado));
            parame.add(new BasicNameValuePair("user_id", settings.getString("userID", "unknown user")));
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, "UTF-8");
            post.setEntity(ent);
            HttpResponse res = HttpClientFactory.sharedInstance(getApplicationContext()).execute(post);
            BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));

            if (buf.readLine().equals("OK")) {
                datos = true;

            }


        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Runs the photo removal in the background and closes the screen on success.
     */
    private class eliminarFoto extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            eliminarFotoServidor();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On success, RESULT_OK is set with media_id so the calling screen can identify the
            // removed photo, and the activity finishes; on failure a toast is shown.
            if (datos) {
                setResult(RESULT_OK, new Intent().putExtra("media_id", media_id));
                finish();

            }else{
                if(!isFinishing()){
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.debes_poner_algo), Toast.LENGTH_LONG).show();

                }
            }
        }
    }
}
