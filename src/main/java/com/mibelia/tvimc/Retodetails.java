/*
 * Shows one reto in detail: a list of its pruebas under a header with the title, cover and follow
 * checkbox, plus a left drawer of extra information carteles and a right drawer with a live chat.
 * The reto comes from the application object; onResume reads it again, rebuilds the id list and
 * settles lapsed attempts. Tapping a prueba runs comenzarJuego, an optional lock check, then
 * sigueJuego, which joins the reto if needed and opens a prueba activity found by class name after
 * a server call that spends an attempt. Results return through onActivityResult and may reload the
 * reto through GetReto, whose callback retosRecieve rebuilds the list and drawers. For secuencial
 * retos, a shared websocket observer and an audio-recognition thread push new pruebas, lock
 * changes, validations, carteles and chat messages into the same lists, sharing fields such as pd,
 * resulta and the static reto and prueba.
 */
package com.mibelia.tvimc;

import android.net.Uri;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.espiandev.showcaseview.ShowcaseView;
import com.mibelia.tvimc.Adapters.CartelExtraRetodetail;
import com.mibelia.tvimc.Adapters.ChatAdapterRetodetail;
import com.mibelia.tvimc.Adapters.RetoDetailsAdap;
import com.mibelia.tvimc.AudioRecognition.AudioRecThread;
import com.mibelia.tvimc.Conections.GetReto;
import com.mibelia.tvimc.Conections.QuitarIntentosReto;
import com.mibelia.tvimc.Customs.CustomDialog;
import com.mibelia.tvimc.Interfaces.QuitarIntentosRetoInterface;
import com.mibelia.tvimc.Interfaces.RetoInterface;
import com.mibelia.tvimc.Interfaces.RunnableInterfaceAudioReco;
import com.mibelia.tvimc.Objects.MensajeChat;
import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.WSChatContainer;
import com.mibelia.tvimc.Utilities.WSChatObserver;
import com.mibelia.tvimc.Utilities.WebSocketClient;
import com.mibelia.tvimc.VVS.Activities.VVTwitterTimelineActivity;
import com.mibelia.tvimc.VVS.Activities.VVWebViewActivity;
import com.mibelia.tvimc.VVS.Analitycs.VVSAnalitycsTracker;
import com.mibelia.tvimc.VVS.Fragments.VVProgressFragmentDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.renvetia.twitter.TwitterManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives websocket events as a WSChatContainer registered with WSChatObserver, GetReto results
 * through RetoInterface, and audio-recognition results through RunnableInterfaceAudioReco. Socket
 * callbacks may arrive off the UI thread, so the handlers wrap view work in runOnUiThread.
 */
public class Retodetails extends WSChatContainer implements RetoInterface, ShowcaseView.OnShowcaseEventListener, RunnableInterfaceAudioReco{

    /**
     * lock is 0 or 1, copied from the chosen prueba in sigueJuego and read later by firstChallenge
     * after a join. contadorFallo counts failed audio recognitions in a row and goes back to 0
     * once the third failure is reported.
     */
    private int canplay,lock,contadorFallo;
    private LinearLayout celda;
    private SharedPreferences settings,settingsTuto;
    private SharedPreferences.Editor editor,editorTuto;
    /**
     * JSON array of the ids of the current pruebas, rebuilt in onResume and retosRecieve and sent
     * as the pruebas form field when joining. It stays null until one of those has run.
     */
    private JSONArray pruebas;
    private JSONObject json_detail;
    private Intent intent;
    private ImageView img,imagenAdm,img_portada,img_second,btn_info_izq,btn_chat_der;
    private String msg_lock;
    private ListView lv,mLeftDrawerView,mRightDrawerView;
    private Button btn_cupon,tuto;
    /**
     * cupon holds the reto's coupon URL opened by the coupon button. error keeps the raw first
     * line of the join response, or a fixed text on failure, and fraseError holds the text shown
     * to the user when the join is refused.
     */
    private String cupon, error, fraseError;
    /**
     * Confirmation dialog builder for joining. Its yes button joins only when the user's points
     * strictly exceed the absolute cost. For example, 100 points against a cost of -100 gives 100
     * > 100, which is false, so it only shows the not-enough toast.
     */
    private AlertDialog.Builder builder;
    private TextView titulo,seguir_reto_tuto,nombreAdm,fechaAdm,mensajeAdm;
    private ArrayList<Integer> list;
    private RetoDetailsAdap adapter;
    private ChatAdapterRetodetail adapter_chat;
    private CartelExtraRetodetail adapter_info;
    private CheckBox btn_seguir_reto;
    private RelativeLayout rl_btn_seguir_reto;
    private ArrayList<String> descripciones;
    /**
     * datos turns true after a successful join and is not cleared here. datosLock is the result of
     * the latest lock check. resulta is shared by the new-prueba fetch and the chat-history fetch,
     * so each task reads whatever the last background call stored. pauseChat and actualizandoChat
     * steer chat refreshes.
     */
    private boolean datos, datosLock,resulta, primeraVez,pauseChat,actualizandoChat;
    private ProgressBar progres_socket;
    private TextView boton_socket;
    private LinearLayout boton_socket_ll, ll_ranking;
    private WebSocketClient client;
    private AlertDialog alertDialogPrueba;
    private RelativeLayout generalAdm,menu_izq,menu_der;
    private Button enviar;
    private DrawerLayout mDrawerLayout;
    private EditText edit;
    /**
     * Cubic ease-out curve f(t) = (t - 1)^3 + 1. It maps 0 to 0 and 1 to 1, rising fast at first:
     * t = 0.5 gives (-0.5)^3 + 1 = 0.875.
     */
    private static Interpolator interp = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t + 1.0f;
        }
    };
    private TextView txt_abajo,noContenido,noContenido1;
    /**
     * pd is one progress dialog reused by the join, lock-check, follow and attempt tasks;
     * getPruebaSocket swaps in a fresh instance. pdRepet is created anew for each reto reload and
     * dismissed by the GetReto callbacks.
     */
    private VVProgressFragmentDialog pd,pdRepet;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * mueveScroll is true while the chat list sits at its last row, so new messages keep it pinned
     * there. lanzarPrueba is raised by accepting the new-prueba dialog and consumed once the added
     * row has been animated. lanzarSiguiente makes retosRecieve start the first prueba after a
     * reload.
     */
    private boolean mueveScroll,lanzarPrueba,lanzarSiguiente;
    public static boolean retoDetail;
    private Thread.UncaughtExceptionHandler defaultReporter;
    private int tipoMensajeFinal;
    private String hasTag="";
    /**
     * Shared statically so other screens and nested tasks can read the current reto and the prueba
     * being started. comprobarLocked and leerDatos act on the static prueba, not on a parameter,
     * so it must be set before a lock check runs.
     */
    public static RetoPremio reto;
    public static Prueba prueba;
    private ArrayList<ImageView> arrayRanking= new ArrayList<ImageView>();
    /**
     * Rows of the list adapter. It starts as the first num_acciones entries of the reto's pruebas,
     * and socket-added pruebas go in at index 0.
     */
    ArrayList<Prueba> arryPrue = new ArrayList<Prueba>();
    /**
     * Chat messages, appended both from the background history fetch and from socket messages, so
     * each append is made under a lock on the list itself.
     */
    ArrayList<MensajeChat> mensajes = new ArrayList<MensajeChat>();//Listado de mensajes del Chat
    ArrayList<MensajeChat> cartelesExtra = new ArrayList<MensajeChat>();//Listado de infomacion del chat
    /**
     * Pending timer that opens the new-prueba dialog when an audio-detected prueba is due. It is
     * cancelled whenever a new recognition result arrives.
     */
    private CountDownTimer countDownAudio;
    /**
     * Id of the last prueba announced by socket or audio. mostrarCartelNuevaPrueba copies it on
     * entry, so later announcements do not change which prueba an older dialog fetches.
     */
    private String arryPruebaSocket="";
    private ArrayList<Prueba> arrayPruebaSocketRecivida= new ArrayList<Prueba>();
    /**
     * Prueba built from the latest NewPruebaSocket response; when the response lists several, the
     * last one is kept.
     */
    private Prueba pruebaSocketRecivida;
    private Intent intent1;
    private Thread t;
    private AudioRecThread runAudioRec;
    private int sumaErrores=0;
    /**
     * Outcome of the last follow request, written on the background thread and read in
     * onPostExecute after it completes.
     */
    private boolean seguirOk;


    /**
     * Kept in a field because Picasso holds targets only weakly; an anonymous target passed inline
     * could be collected before the cover bitmap arrives, and the blur would never be applied.
     */
    Target target = new Target() {
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        public void onPrepareLoad(Drawable placeHolderDrawable) {}

        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Blurs the loaded cover with radius 10 before showing it as the header background; a
            // null bitmap leaves the placeholder in place.
            if(bitmap != null) img_portada.setImageBitmap(Utils.blurBitmap(bitmap,10));
        }
    };

    @Override
    protected void onDestroy() {
        retoDetail=false;
        leftRoom();

        Utils.nullViewDrawablesRecursive(findViewById(R.id.RootView));
        WSChatObserver.sharedInstance(this).unRegisterObserved(this);

        System.gc();
        super.onDestroy();
    }



    /**
     * Guarda boolean in OnPause indicando que en el momento en el que me habilita de nuevo
     * el onResume no me borre el adaptador de los mensajes del chat
     */
    @Override
    protected void onPause() {
        // pauseChat stays true until onResume, and refreshAdapter skips attaching new chat
        // adapters meanwhile.
        super.onPause();
        pauseChat=true;
    }

    /**
     * Añade icono de Twitter en el actionbar
     * @param menu
     * @return
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        if (!hasTag.equals("")){
            menu.add(0, R.id.tweet, 0, "Twitter").setIcon(R.drawable.icono_twitter).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Acción a realizar en función del icono seleccionado del actionbar
	 * @param item
	 * @return
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home clears the reto in the application before finishing, the same as onBackPressed with
		// both drawers closed. The aceptar item is consumed with no action, and the tweet item
		// opens the timeline for hasTag.
		switch (item.getItemId()) {

			case android.R.id.home:
                ((MibeliaApplication) Retodetails.this.getApplication()).setReto(null, Retodetails.this);
                Retodetails.this.finish();
                overridePendingTransition(R.anim.scale_arriba, R.anim.push_right_out);
				return true;
			case R.id.aceptar:
				
				
			return true;
            case R.id.tweet:
                Intent intent = new Intent(this, VVTwitterTimelineActivity.class);
                intent.putExtra("hashtag",hasTag);
                startActivity(intent);
                return true;
			default:
			return super.onOptionsItemSelected(item);
		}
	}

    /**
     * Metodo que crea el slideMenu derecha amigos
     */
    private void crearSlideMenuDerecha(){

        nombreAdm= (TextView) findViewById(R.id.name);
        fechaAdm= (TextView) findViewById(R.id.fecha);
        mensajeAdm= (TextView) findViewById(R.id.mensaje);
        imagenAdm= (ImageView) findViewById(R.id.imagen);
        generalAdm = (RelativeLayout) findViewById(R.id.listfriends);

        txt_abajo = (TextView) findViewById(R.id.txt_abajo);
        txt_abajo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumps to the last chat row and marks the list as pinned, so later refreshes stop
                // restoring the old position.
                mRightDrawerView.setSelection(adapter_chat.getCount() -1);
                mueveScroll=true;
            }
        });
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mLeftDrawerView = (ListView) findViewById(R.id.left_drawer);
        mRightDrawerView = (ListView) findViewById(R.id.right_drawer);
        menu_izq=(RelativeLayout) findViewById(R.id.rl_menu_iz);
        menu_der=(RelativeLayout) findViewById(R.id.rl_menu_der);

        // Rows fill from the bottom, so a short chat rests against the input field, as chat views
        // usually do.
        mRightDrawerView.setStackFromBottom(true);
        mRightDrawerView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The list is at its end when the visible rows reach the total. For example, first
                // 10 plus 5 visible equals 15 total, so it pins and hides the jump-down text;
                // first 8 with 5 visible out of 15 unpins it.
                if (firstVisibleItem + visibleItemCount == totalItemCount){
                    mueveScroll=true;
                    txt_abajo.setVisibility(View.GONE);
                }else{
                    mueveScroll=false;
                }
            }
        });
        noContenido = (TextView) findViewById(R.id.noContenido1);
        noContenido1 = (TextView) findViewById(R.id.noContenido);

        edit= (EditText) findViewById(R.id.chat_text);
        edit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter reaches onKey for both key down and key up. The first sends and clears the
                // field, so the second sees an empty message and only gets consumed.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    String msg = edit.getText().toString().trim();
                    // Text that is blank after trim is never sent, though Enter is still consumed.
                    if (!msg.equals("")) {
                        sendMsgChat(msg);
                        edit.setText("");
                    }
                    return true;
                }
                return false;
            }
});

        enviar=(Button) findViewById(R.id.chat_send);
        enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = edit.getText().toString().trim();
                if (!msg.equals("")) {
                    sendMsgChat(msg);
                    edit.setText("");

                    // Only the send button hides the soft keyboard; sending with Enter leaves it
                    // open.
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edit.getWindowToken(),0);
                }
            }
        });

        // Four layouts by secuencial and tiene_info_extra: 0/0 locks both drawers closed and hides
        // both buttons; 0/1 keeps only the info drawer; 1/0 keeps only the chat drawer and loads
        // its history; any other pair keeps both and loads history and carteles.
        if (reto.getSecuencial()==0 && reto.getTiene_info_extra()==0){
            btn_chat_der.setVisibility(View.GONE);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            this.btn_info_izq.setVisibility(View.GONE);

        }else if (reto.getSecuencial()==0 && reto.getTiene_info_extra()==1){
            btn_chat_der.setVisibility(View.GONE);
            // Only the right (chat) drawer is locked here, so the left info drawer can still be
            // swiped open.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);

            menu_der.setVisibility(View.GONE);
            this.btn_info_izq.setVisibility(View.VISIBLE);
            try {
                cartelesExtra.clear();
                // carteles_extra is a JSON array string. Each entry maps url_informacion to the
                // message constructor, texto to the phrase, titulo to the name, img to the image,
                // and tipo_informacion to the numeric fecha slot read by the cartel adapter.
                JSONArray array = new JSONArray(reto.getCarteles_extra());
                if (array.length()>0){
                    noContenido1.setVisibility(View.GONE);
                    for (int j=0;j<array.length();j++){
                        JSONObject json= array.getJSONObject(j);
                        MensajeChat cartel=new MensajeChat(json.getString("url_informacion"));
                        cartel.setFrase(json.getString("texto_informacion"));
                        cartel.setNombrePersona(json.getString("titulo_informacion"));
                        cartel.setImg(json.getString("img_informacion"));
                        cartel.setFecha(Double.parseDouble(json.getString("tipo_informacion")));
                        cartelesExtra.add(cartel);
                    }

                }else{
                    noContenido1.setVisibility(View.VISIBLE);
                }

            } catch (JSONException e) {e.printStackTrace(); }
            // The adapter is set even after a parse error, showing whatever carteles were read
            // before it.
            adapter_info = new CartelExtraRetodetail(this, cartelesExtra, mDrawerLayout);
            mLeftDrawerView.setAdapter(adapter_info);
        }else if(reto.getSecuencial()==1 && reto.getTiene_info_extra()==0){
            btn_chat_der.setVisibility(View.VISIBLE);
            this.btn_info_izq.setVisibility(View.GONE);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
            // Chat history loads in the background; cogerMensajesChat clears the list first and
            // attaches the adapter when the fetch succeeds.
            new cogerMensajesChat().execute();

        }else{
            btn_chat_der.setVisibility(View.VISIBLE);
            this.btn_info_izq.setVisibility(View.VISIBLE);
            new cogerMensajesChat().execute();
            try {
                cartelesExtra.clear();
                JSONArray array = new JSONArray(reto.getCarteles_extra());
                if (array.length()>0){
                    noContenido1.setVisibility(View.GONE);
                    for (int j=0;j<array.length();j++){
                        JSONObject json= array.getJSONObject(j);
                        MensajeChat cartel=new MensajeChat(json.getString("url_informacion"));
                        cartel.setFrase(json.getString("texto_informacion"));
                        cartel.setNombrePersona(json.getString("titulo_informacion"));
                        cartel.setImg(json.getString("img_informacion"));
                        cartel.setFecha(Double.parseDouble(json.getString("tipo_informacion")));
                        cartelesExtra.add(cartel);
                    }

                }else{
                    noContenido1.setVisibility(View.VISIBLE);
                }

            } catch (JSONException e) {e.printStackTrace(); }
            adapter_info = new CartelExtraRetodetail(this, cartelesExtra, mDrawerLayout);
            mLeftDrawerView.setAdapter(adapter_info);
        }



    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only with both drawers hidden does it clear the
        // application's reto and finish.
        if (!mLeftDrawerView.isShown() && !mRightDrawerView.isShown()) {

            ((MibeliaApplication) Retodetails.this.getApplication()).setReto(null, Retodetails.this);

            overridePendingTransition(R.anim.scale_arriba, R.anim.push_right_out);
            Retodetails.this.finish();
        } else {
            mDrawerLayout.closeDrawers();
        }
    }

    /**
     * Metodo onCreate de la aplicacion
     * @param savedInstanceState
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        reto = ((MibeliaApplication) this.getApplication()).getReto(this);
        if (reto == null) {
            this.finish();
        } else {

            this.setContentView(R.layout.retodetails_lista);

            // The header is inflated apart from the content view and added to the list later, so
            // its views are looked up through header and not through the activity.
            View header = LayoutInflater.from(this).inflate(R.layout.retodetails, null);
            img_portada = (ImageView) header.findViewById(R.id.img_portada);
            // The same image loads twice: blurred through target as the backdrop here, and plain
            // into img below.
            Picasso.with(this).load(Utils.urlImage + reto.getImg()).placeholder(R.drawable.placeholder_retodetail_big).into(target);

            settings = getSharedPreferences("preferences", MODE_PRIVATE);
            editor = settings.edit();
            // Clears the popup flag on entry. Otherwise a value left true by an earlier screen
            // would block carteles and make validacion_socket drop every result.
            editor.putBoolean("mostrando_Cartelon_Socket", false);
            editor.commit();

            settingsTuto = getSharedPreferences("preferences_tutorial", MODE_PRIVATE);
            editorTuto = settingsTuto.edit();



            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(this.getApplication().getResources().getDrawable(R.drawable.transparencia));
            getSupportActionBar().setTitle(getResources().getString(R.string.detalle_juego));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);

            // A cartel_informacion of 1 shows the information popup 700 ms after entry.
            if(reto.getCartel_informacion()==1){
                mostrarCartelInformacion();
            }

            this.tuto = (Button) findViewById(R.id.tuto);
            this.lv = (ListView) findViewById(R.id.lista);

            this.btn_chat_der = (ImageView) findViewById(R.id.btn_chat_der);
            this.btn_chat_der.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
            });
            this.btn_info_izq = (ImageView) findViewById(R.id.btn_chat_iza);
            this.btn_info_izq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            });
            // Must run after both drawer buttons above are assigned, since crearSlideMenuDerecha
            // hides or shows them.
            crearSlideMenuDerecha();

            boton_socket_ll = (LinearLayout) findViewById(R.id.boton_socket_general);
            progres_socket = (ProgressBar) findViewById(R.id.progress);
            boton_socket = (TextView) findViewById(R.id.boton_socket);

            // canplay is refreshed again in onResume from the reto read there.
            this.canplay = reto.getCanplay();
            builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.atencion)).setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (reto.getUser_points() > Math.abs(reto.getPuntos())) {
                                reto.setUsuario_apuntado(1);
                                iniciarJoin();
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_tienes_suficientes), Toast.LENGTH_LONG).show();
                            }

                        }
                    }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            // One dialog serves the later tasks; each sets its own text before showing it.
            pd = new VVProgressFragmentDialog();
            pd.setText(R.string.cargando);
            this.img = (ImageView) header.findViewById(R.id.imagen);
            this.seguir_reto_tuto = (TextView) header.findViewById(R.id.seguir_reto_tuto);
            this.celda = (LinearLayout) header.findViewById(R.id.celda);
            Picasso.with(this).load(Utils.urlImage + reto.getImg()).placeholder(R.drawable.placeholder).into(img);
            // Copies exactly num_acciones pruebas, so the pruebas array must hold at least that
            // many entries.
            for (int i = 0; i < reto.getNum_acciones(); i++) {
                arryPrue.add(reto.getPruebas()[i]);
            }

            if (reto.getSecuencial() == 1) {
                // Registers before joining so the join_room_status reply reaches this screen; the
                // client is read back from the shared observer after connecting.
                WSChatObserver.sharedInstance(this).connect();
                WSChatObserver.sharedInstance(this).registerObserved(this);
                client = WSChatObserver.sharedInstance(this).getClient();
                joinRoom();
                // Listens to the TV so the timed pruebas open in step with the broadcast.
                runAudioRec = new AudioRecThread(this, this, settings.getString("userID", "Unknown user"));
                // The recognition runs on its own thread and reports through
                // resultAudiorecognition; runAudioRec is kept so failures can ask it to record
                // again.
                t = new Thread(runAudioRec);
                t.start();
            }

            if (reto.getCerrado() == 0) {
                // An open reto (cerrado 0) shows the celda but keeps it from taking clicks.
                this.celda.setClickable(false);
                this.celda.setEnabled(false);
                this.celda.setVisibility(View.VISIBLE);
            }

            // Added before setAdapter, which older Android versions require for header views.
            lv.addHeaderView(header);

            adapter = new RetoDetailsAdap(this, arryPrue);
            lv.setAdapter(adapter);

            this.btn_cupon = (Button) findViewById(R.id.cupon);
            this.btn_cupon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cupon is filled by isVisibleCupon and onResume; the button is only visible
                    // when it is non-empty.
                    Intent intent = new Intent(Retodetails.this, WebViewNews.class).putExtra("url", cupon);
                    startActivity(intent);
                }
            });
            this.titulo = (TextView) header.findViewById(R.id.titulo);
            titulo.setText(reto.getTitulo());
            rl_btn_seguir_reto = (RelativeLayout) header.findViewById(R.id.rl_seguir_reto);
            btn_seguir_reto = (CheckBox) header.findViewById(R.id.seguir_reto);
            btn_seguir_reto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Every tap sends the follow request; onPostExecute flips the local flag or
                    // restores the checkbox.
                    new seguirReto().execute();
                }
            });
            img_second = (ImageView) header.findViewById(R.id.img_second);
            ll_ranking = (LinearLayout) findViewById(R.id.ll_ranking);


            /*-----------------------MIRAR SI HA GANADO O ACABADO EL RETO----------------------------*/
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (reto.getCerrado() == 1) {

                        boolean retoAcabado = false;

                        if (reto.getSecuencial() == 0) {
                            for (int i = 0; i < reto.getPruebas().length; i++) {
                                if (reto.getPruebas()[i].getPrueba_estado_usuario() == 3 || reto.getPruebas()[i].getPrueba_estado_usuario() == 0) {
                                    retoAcabado = false;
                                    break;
                                } else {
                                    retoAcabado = true;
                                }
                            }
                        } else {
                            for (int i = 0; i < reto.getPruebas().length; i++) {
                                if (reto.getPruebas()[i].getPrueba_estado_usuario() == 0) {
                                    retoAcabado = false;
                                    break;
                                } else {
                                    retoAcabado = true;
                                }
                            }
                        }

                        if (retoAcabado) {
                            // Request code 1 routes the result to the final-screen branch of
                            // onActivityResult, which may load the next reto.
                            startActivityForResult(new Intent(Retodetails.this, RedesSocialesFinal.class).putExtra("texto", reto.getMsg_social()).putExtra("photo", reto.getImg()).putExtra("reto", reto).putExtra("textoFinal", reto.getMsg_fin()).putExtra("ganado", true), 1);

                        }
                    }
                }
            }, 300);
            /*-----------------------FIN MIRAR SI HA GANADO O ACABADO EL RETO----------------------------*/

            /*------------------------------------------------------TUTORIALES-----------------------------------------------------*/
            if (reto.getTipo_reto().contains("final")) {
                // The instructions page for final retos opens once; the preference is marked right
                // after starting it.
                if (!settingsTuto.getBoolean("tuto_detail_final", false)) {

                    Intent intent = new Intent(this, VVWebViewActivity.class);
                    intent.putExtra("url", Utils.urlInstrucciones + settings.getString("userID", "Unknown user"));
                    startActivity(intent);

                    editorTuto.putBoolean("tuto_detail_final", true);
                    editorTuto.commit();
                }
            }

            // Secuencial tutorial chain: a showcase on the chat button, then after two nested 300
            // ms delays it marks second2 and, when info extra exists, showcases the info button
            // and marks second3 once that is hidden.
            if (reto.getSecuencial() == 1) { //Second
                if (!settingsTuto.getBoolean("tuto_detail_second2", false)) {
                    final ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
                    co.hideOnClickOutside = false;
                    tuto.setVisibility(View.VISIBLE);

                    //Iniciaimos cadena de tutorial
                    final ShowcaseView sv = ShowcaseView.insertShowcaseView(btn_chat_der, Retodetails.this, getResources().getString(R.string.tuto_detail_second2_tit), getResources().getString(R.string.tuto_detail_second2), co, false);
                    sv.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            editorTuto.putBoolean("tuto_detail_second2", true);
                                            editorTuto.commit();

                                            if (reto.getTiene_info_extra() == 1) {
                                                //Iniciaimos cadena de tutorial
                                                final ShowcaseView sv = ShowcaseView.insertShowcaseView(btn_info_izq, Retodetails.this, getResources().getString(R.string.tuto_detail_second3_tit), getResources().getString(R.string.tuto_detail_second3), co, false);
                                                sv.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {
                                                    @Override
                                                    public void onShowcaseViewHide(ShowcaseView showcaseView) {

                                                        new Handler().postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Runs on the UI thread explicitly, though the
                                                                // enclosing Handler already posts there.
                                                                Retodetails.this.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        tuto.setVisibility(View.GONE);
                                                                        editorTuto.putBoolean("tuto_detail_second3", true);
                                                                        editorTuto.commit();
                                                                    }
                                                                });

                                                            }
                                                        }, 100);


                                                    }

                                                    @Override
                                                    public void onShowcaseViewShow(ShowcaseView showcaseView) {

                                                    }
                                                });
                                            } else {
                                                tuto.setVisibility(View.GONE);
                                            }


                                        }
                                    }, 300);


                                }
                            }, 300);
                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {

                        }
                    });

                }
                // Evaluated right after the first chain is inserted, when second2 is still false,
                // so this branch only runs on later visits where the chat step was already seen.
                if (settingsTuto.getBoolean("tuto_detail_second2", false)) {
                    if (!settingsTuto.getBoolean("tuto_detail_second3", false)) {

                        if (reto.getTiene_info_extra() == 1) {
                            tuto.setVisibility(View.VISIBLE);
                            //Iniciaimos cadena de tutorial
                            final ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
                            co.hideOnClickOutside = false;
                            // Unlike the chained showcases, this one passes true as the last
                            // argument.
                            final ShowcaseView sv = ShowcaseView.insertShowcaseView(btn_info_izq, Retodetails.this, getResources().getString(R.string.tuto_detail_second3_tit), getResources().getString(R.string.tuto_detail_second3), co, true);
                            sv.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {
                                @Override
                                public void onShowcaseViewHide(ShowcaseView showcaseView) {
                                    tuto.setVisibility(View.GONE);
                                    editorTuto.putBoolean("tuto_detail_second3", true);
                                    editorTuto.commit();
                                }

                                @Override
                                public void onShowcaseViewShow(ShowcaseView showcaseView) {

                                }
                            });
                        }
                    }
                }


            } else {

                // Non-secuencial tutorials run only after tuto_detail_normal1 is set. A visible
                // coupon first gets the premio showcase, whose hide handler may then chain the
                // info-button showcase; without a coupon only the info-button step is offered.
                if (isVisibleCupon()) {//Salen tutoriales relacionados con el premio
                    if (settingsTuto.getBoolean("tuto_detail_normal1", false)) {
                        if (!settingsTuto.getBoolean("tuto_detail_normal_premio", false)) {

                            final ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
                            co.hideOnClickOutside = false;
                            final ShowcaseView sv = ShowcaseView.insertShowcaseView(btn_cupon, Retodetails.this, getResources().getString(R.string.tuto_detail_normal_premio_tit), getResources().getString(R.string.tuto_detail_normal_premio), co, true);
                            sv.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {
                                @Override
                                public void onShowcaseViewHide(ShowcaseView showcaseView) {
                                    editorTuto.putBoolean("tuto_detail_normal_premio", true);
                                    editorTuto.commit();

                                    // The info step runs only if it has not been seen and the reto
                                    // has extra information; each completion hides tuto after 100
                                    // ms.
                                    if (!settingsTuto.getBoolean("tuto_detail_normal_extra", false)) {
                                        if (reto.getTiene_info_extra() == 1) {
                                            tuto.setVisibility(View.VISIBLE);
                                            //Iniciaimos cadena de tutorial
                                            final ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
                                            co.hideOnClickOutside = false;
                                            final ShowcaseView sv = ShowcaseView.insertShowcaseView(btn_info_izq, Retodetails.this, getResources().getString(R.string.tuto_detail_second3_tit), getResources().getString(R.string.tuto_detail_second3), co, false);
                                            sv.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {
                                                @Override
                                                public void onShowcaseViewHide(ShowcaseView showcaseView) {
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            tuto.setVisibility(View.GONE);
                                                            editorTuto.putBoolean("tuto_detail_normal_extra", true);
                                                            editorTuto.commit();
                                                        }
                                                    }, 100);


                                                }

                                                @Override
                                                public void onShowcaseViewShow(ShowcaseView showcaseView) {

                                                }
                                            });
                                        }
                                    }

                                }

                                @Override
                                public void onShowcaseViewShow(ShowcaseView showcaseView) {

                                }
                            });

                        } else {
                            // The premio step was already seen, so only the info-button step
                            // remains to offer.
                            if (!settingsTuto.getBoolean("tuto_detail_normal_extra", false)) {
                                if (reto.getTiene_info_extra() == 1) {
                                    tuto.setVisibility(View.VISIBLE);
                                    //Iniciaimos cadena de tutorial
                                    final ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
                                    co.hideOnClickOutside = false;
                                    final ShowcaseView sv = ShowcaseView.insertShowcaseView(btn_info_izq, Retodetails.this, getResources().getString(R.string.tuto_detail_second3_tit), getResources().getString(R.string.tuto_detail_second3), co, false);
                                    sv.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {
                                        @Override
                                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    tuto.setVisibility(View.GONE);
                                                    editorTuto.putBoolean("tuto_detail_normal_extra", true);
                                                    editorTuto.commit();
                                                }
                                            }, 100);


                                        }

                                        @Override
                                        public void onShowcaseViewShow(ShowcaseView showcaseView) {

                                        }
                                    });
                                }
                            }
                        }
                    }
                } else {
                    // No coupon: only the info-button step is offered, under the same preference
                    // and info-extra conditions as above.
                    if (settingsTuto.getBoolean("tuto_detail_normal1", false)) {
                        if (!settingsTuto.getBoolean("tuto_detail_normal_extra", false)) {
                            if (reto.getTiene_info_extra() == 1) {
                                tuto.setVisibility(View.VISIBLE);
                                //Iniciaimos cadena de tutorial
                                final ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
                                co.hideOnClickOutside = false;
                                final ShowcaseView sv = ShowcaseView.insertShowcaseView(btn_info_izq, Retodetails.this, getResources().getString(R.string.tuto_detail_second3_tit), getResources().getString(R.string.tuto_detail_second3), co, false);
                                sv.setOnShowcaseEventListener(new ShowcaseView.OnShowcaseEventListener() {
                                    @Override
                                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                tuto.setVisibility(View.GONE);
                                                editorTuto.putBoolean("tuto_detail_normal_extra", true);
                                                editorTuto.commit();
                                            }
                                        }, 100);


                                    }

                                    @Override
                                    public void onShowcaseViewShow(ShowcaseView showcaseView) {

                                    }
                                });
                            }
                        }
                    }
                }
            }
            /*------------------------------------------------------FIN TUTORIALES-----------------------------------------------------*/
        }

    }


    /*-------------------------COMPROBAR QUE EL PREMIO ES VISIBLE O NO-----------------------------------*/
    private boolean isVisibleCupon() {
        // Also caches the coupon in cupon as a side effect. Null and empty both give false: ""
        // gives false, any other text gives true.
        boolean resul = false;
        if (reto.getCupon() != null) {
            this.cupon = reto.getCupon();
            if (cupon.equals("")) {
                resul = false;
            } else {
                resul = true;
            }

        }
        return resul;
    }
    /*-------------------------FIN COMPROBAR QUE EL PREMIO ES VISIBLE O NO-----------------------------------*/


    /*----------------------------ONRESUME DE ANDROID--------------------------------------------*/
    @Override
    protected void onResume() {
        // pauseChat is cleared first so chat refreshes attach adapters again. The reto is read
        // again because other screens may have replaced it in the application.
        super.onResume();
        pauseChat = false;

        this.reto = ((MibeliaApplication) this.getApplication()).getReto(this);
        if (reto != null) {
            // Settles at most one prueba per resume: the first non-NORMAL prueba with user state 0
            // in a non-secuencial reto and 0 attempts left. If the server accepts, its attempts
            // become -1 so it no longer matches, and the lost final screen opens.
            for (int i = 0; i < reto.getPruebas().length; i++) {
                // Null entries in the pruebas array are skipped here and when building the id
                // list.
                if(reto.getPruebas()[i]==null) continue;
                if (reto.getPruebas()[i].getTipo() == Prueba.tipoPrueba.NORMAL) continue;
                if (reto.getPruebas()[i].getPrueba_estado_usuario() == 0 && reto.getSecuencial() == 0 && reto.getPruebas()[i].getIntentos() == 0) {
                    final Prueba pru=reto.getPruebas()[i];
                    pd.setText(R.string.cargando);
                    final AsyncTask<Void, Void, Void> myTask = new QuitarIntentosReto(getApplicationContext(), reto.getPruebas()[i].getPrueba_id(), Integer.parseInt(reto.getPruebas()[i].getReto_id()), 0, 0, reto.getPruebas()[i], new QuitarIntentosRetoInterface() {
                        @Override
                        public void resQuitarIntentos(boolean res, String status, String why) {
                            // The dismiss is wrapped because the callback may arrive after the
                            // dialog's fragment state is gone.
                            if(pd!=null){
                                try{
                                    pd.dismiss();
                                }catch(Exception e){}
                            }
                            if (res == true) {
                                pru.setIntentos(-1);
                                startActivityForResult(new Intent(Retodetails.this, RedesSocialesFinal.class).putExtra("textoFinal", reto.getMsg_fin()).putExtra("ganado", false), 1);

                            }
                        }
                    });
                    pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            myTask.cancel(true);
                        }
                    });
                    // The dialog is skipped while finishing, but the task still runs.
                    if(!isFinishing()){
                        pd.show(getSupportFragmentManager(), "");
                    }
                    myTask.execute();
                    break;
                }
            }
            if(reto.getSecuencial()==1){
                // Reconnects on every resume and joins the room again from the callback, once the
                // observer has a client to send through.
                WSChatObserver.sharedInstance(this).connectWithCallback(new WSChatContainer.WSChatContainerInterface(){

                    @Override
                    public void connectionWithCallback() {
                        client = WSChatObserver.sharedInstance(Retodetails.this).getClient();
                        joinRoom();
                    }
                });
            }

            if (this.reto.getSeguidor() == 1) {
                btn_seguir_reto.setChecked(true);
            } else  {
                btn_seguir_reto.setChecked(false);
            }

            // The coupon button shows only for a non-null, non-empty coupon; the same test as
            // isVisibleCupon, applied to visibility.
            if (reto.getCupon() != null) {
                this.cupon = reto.getCupon();

                if (cupon.equals("")) {
                    btn_cupon.setVisibility(View.GONE);
                } else {
                    btn_cupon.setVisibility(View.VISIBLE);
                }
            }else {
                btn_cupon.setVisibility(View.GONE);
            }


            if (reto.getSecuencial() == 1){
                img_second.setVisibility(View.VISIBLE);
                rl_btn_seguir_reto.setVisibility(View.VISIBLE);
            }else{
                img_second.setVisibility(View.GONE);
                rl_btn_seguir_reto.setVisibility(View.GONE);
                // Non-secuencial retos recolour a visible coupon button with the bar colour.
                if (btn_cupon.getVisibility() == View.VISIBLE) {
                    btn_cupon.setBackgroundColor(getResources().getColor(R.color.barra));
                }
            }

            if (reto.getHasTag() != null) {
                this.hasTag = reto.getHasTag();
                invalidateOptionsMenu();
            }

            this.canplay = reto.getCanplay();
            ll_ranking.setVisibility(View.GONE);

            // Builds the id list, for example pruebas with ids 5 and 7 give [5,7];
            // enviarDatosServidor posts it when joining, so this must run before any join.
            descripciones = new ArrayList<String>();
            list = new ArrayList<Integer>();
            for (int i = 0; i < reto.getPruebas().length; i++) {
                if(reto.getPruebas()[i]!=null){
                    int pruebaid= reto.getPruebas()[i].getPrueba_id();
                    list.add(pruebaid);
                }
            }
            pruebas = new JSONArray(list);
            adapter.notifyDataSetChanged();
        } else {
            Retodetails.this.finish();
        }
    }
    /*----------------------------FIN ONRESUME DE ANDROID--------------------------------------------*/


    public void comenzarJuego(int position) {
        this.reto = ((MibeliaApplication) this.getApplication()).getReto(this);
        if (reto != null) {
            Prueba[] arrayPruebas = reto.getPruebas();
            prueba = arrayPruebas[position];
            if (prueba.getCanLock() == 1) {
                new comprobarLockedAs(prueba).execute();
            } else {
                sigueJuego(prueba);
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();
            finish();
        }

    }

    /*------------------sigue juego en función del lock a false o a true-------------------*/
    private void sigueJuego(Prueba prueba) {
        // Stores the prueba in the shared static so firstChallenge, run after a join, starts the
        // same one.
        Retodetails.prueba = prueba;
        if (prueba.getLocked() == 0) {
            lock = 0;
        } else {
            lock = 1;
            msg_lock = prueba.getMsg_locked();
        }

        // A user not yet joined goes through iniciarJoin, and the join task's success path starts
        // this prueba through firstChallenge using lock and the static prueba set above.
        if (this.reto.getUsuario_apuntado() == 0) {
            this.iniciarJoin();
        } else {
            try {
                String tipo = prueba.getTiporeto();
                if (lock == 0) {//cuando está desbloqueada
                    // The activity class is built from the package plus ".Retos.Reto" plus
                    // tiporeto, so a tiporeto of X loads <package>.Retos.RetoX; a missing class
                    // falls into the ClassNotFoundException handler below.
                    Class<?> cls = Class.forName(getPackageName() + ".Retos.Reto" + tipo);
                    intent = new Intent(this, cls);

                    pd.setText(R.string.cargando);
                    // The server call spends an attempt. On success a non-NORMAL prueba drops one
                    // attempt locally (3 becomes 2), the count is saved under intentosPrueba, and
                    // the prueba activity opens with request code 0.
                    final AsyncTask<Void, Void, Void> myTask = new QuitarIntentosReto(getApplicationContext(), prueba.getPrueba_id(), Integer.parseInt(prueba.getReto_id()), 0, 0, prueba, new QuitarIntentosRetoInterface() {
                        @Override
                        public void resQuitarIntentos(boolean res, String status, String why) {
                            if (res == true) {// si no ha dado error
                                if (prueba.getTipo() != Prueba.tipoPrueba.NORMAL) {//Si no es una prueba NORMAL se le quita el intento
                                    prueba.setIntentos(prueba.getIntentos() - 1);
                                    editor.putInt("intentosPrueba", prueba.getIntentos());
                                    editor.commit();
                                }
                                intent.putExtra("prueba", prueba);

                                if (pd != null) {
                                    pd.dismiss();
                                }
                                startActivityForResult(intent, 0);
                                overridePendingTransition(R.anim.scale_arriba_full, R.anim.scale_abajo_full);

                            } else {
                                if (pd != null) {
                                    pd.dismiss();
                                }
                                // On refusal, ERROR_BUG reloads the current reto, FINAL_ACABADA
                                // shows the reason and closes the screen, and any other status
                                // only shows the reason.
                                if (status.equalsIgnoreCase("ERROR_BUG")) {// Se ha producido un error
                                    cargarReto(0, false, "");
                                } else if (status.equalsIgnoreCase("FINAL_ACABADA")) {

                                    Toast.makeText(getApplicationContext(), why, Toast.LENGTH_LONG).show();
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), why, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                    pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            myTask.cancel(true);
                        }
                    });
                    if (!isFinishing()) {
                        pd.setText(R.string.cargando);
                        pd.show(getSupportFragmentManager(), "pd");
                    }
                    myTask.execute();
                } else {// Cuando está bloqueada
                    // A locked prueba only shows its lock message; no attempt is spent.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            new CustomDialog(Retodetails.this).textDialog(msg_lock).show();
                        };
                    });
                }
            } catch (ClassNotFoundException e) {

                e.printStackTrace();
                AlertDialog d = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, null).setIcon(R.drawable.icon)
                        .setMessage(Html.fromHtml(getResources().getString(R.string.reto_no_existe) + " <a href=\"https://market.android.com/details?id=" + getPackageName() + "&feature=search_result#?t=W251bGwsMSwyLDEsImNvbS5iZXJ2aW1vLkhvb3B0YXAiXQ..\">" + getResources().getString(R.string.descargala_aqui) + "</a>"))
                        .create();
                d.show();
                ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
/*------------------Fin del sigue juego en función del lock a false o a true-------------------*/

    private void iniciarJoin() {
        // The dialog's cancel stops the task before its network call completes; a cancelled task
        // never reaches onPostExecute.
        final AsyncTask<Void, Void, Void> myTask = new JoinRetoTask();
        pd.setText(R.string.apuntandose_reto);
        pd.show(getSupportFragmentManager(), "pd");
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                myTask.cancel(true);
            }
        });
        myTask.execute();
    }

    /**
     * Runs on the JoinRetoTask background thread. It posts user_id, reto_id and the pruebas id
     * array as a UTF-8 form, encodes the user id into the path, and reads only the first line of
     * the response as JSON.
     */
    private void enviarDatosServidor() {
        try {
            HttpPost post = new HttpPost(Utils.url + "masterchef_portugal/api/v/14/reto/Join/" + Uri.encode(getSharedPreferences("preferences",MODE_PRIVATE).getString("userID", "unknown user")));
            ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
            parame.add(new BasicNameValuePair("user_id", getSharedPreferences("preferences",MODE_PRIVATE).getString("userID", "unknown user")));
            parame.add(new BasicNameValuePair("reto_id", reto.getId()));
            parame.add(new BasicNameValuePair("pruebas", pruebas.toString()));
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, HTTP.UTF_8);
            post.setEntity(ent);
            HttpResponse res = HttpClientFactory.sharedInstance(this.getApplicationContext()).execute(post);
            BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
            // On a network or parse failure, error and fraseError get a fixed message, while
            // datos keeps its previous value.
            error = buf.readLine();
            JSONObject json = new JSONObject(error);
            // Any status besides OK stores why for the toast; datos stays as it was.
            if (json.getString("status").equals("OK")) {
                datos = true;
            } else {
                fraseError = json.getString("why");
            }
        } catch (IOException e) {
            e.printStackTrace();
            error = "Error al conectar con el servidor!";
            fraseError = error;
        } catch (Exception e) {
            e.printStackTrace();
            error = "Error desconocido!";
            fraseError = error;
        }
    }

    /**
     * Runs the join request off the UI thread, then on the UI thread either shows the refusal
     * reason or records the joined state and starts the pending prueba.
     */
    private class JoinRetoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            enviarDatosServidor();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            pd.dismiss();
            // The event is tracked whether or not the join succeeded.
            VVSAnalitycsTracker.trackEventWithData(Retodetails.this, VVSAnalitycsTracker.EVENT.PLAY_GAME, reto.getId());
            if (!datos) {
                Toast.makeText(getApplicationContext(), fraseError, Toast.LENGTH_LONG).show();
            } else {
                editor.putInt("estadoReto", 1);
                editor.commit();
                // Returns RESULT_OK with estado 1 to whichever screen opened this one, so it can
                // show the reto as joined.
                setResult(RESULT_OK, new Intent().putExtra("estado", 1));
                firstChallenge();
            }
        }
    }

    /**
     * Follows a successful join. It repeats sigueJuego's unlocked path but also marks the reto as
     * joined in memory once the attempt is spent; it relies on lock and the static prueba that
     * sigueJuego set before joining.
     */
    private void firstChallenge() {
        try {
            if (lock == 0) {//si está activada
                pd.setText(R.string.cargando);
                pd.show(getSupportFragmentManager(), "pd");
                editor.putInt("estadoReto", 1);
                editor.commit();
                String tipo = prueba.getTiporeto();
                Class<?> cls = Class.forName(getPackageName() + ".Retos.Reto" + tipo);
                intent = new Intent(this, cls);
                final AsyncTask<Void, Void, Void> myTask = new QuitarIntentosReto(getApplicationContext(), prueba.getPrueba_id(), Integer.parseInt(prueba.getReto_id()), 0, 0, prueba, new QuitarIntentosRetoInterface() {
                    @Override
                    public void resQuitarIntentos(boolean res, String status, String why) {
                        if (res == true) {
                            if (prueba.getTipo() != Prueba.tipoPrueba.NORMAL) {//Si no es una prueba NORMAL se le quita el intento
                                prueba.setIntentos(prueba.getIntentos() - 1);
                                editor.putInt("intentosPrueba", prueba.getIntentos());
                                editor.commit();
                            }

                            reto.setUsuario_apuntado(1);
                            intent.putExtra("prueba", prueba);
                            // Here the prueba activity starts before the dialog is dismissed, the
                            // reverse of the order in sigueJuego.
                            startActivityForResult(intent, 0);
                            if (pd != null) {
                                pd.dismiss();
                            }
                            overridePendingTransition(R.anim.scale_arriba_full, R.anim.scale_abajo_full);
                        } else {
                            // The refusal branches leave pd showing in this method; only the
                            // success branch dismisses it.
                            if (status.equalsIgnoreCase("ERROR_BUG")) {// Se ha producido un error
                                cargarReto(0, false, "");
                            } else if (status.equalsIgnoreCase("FINAL_ACABADA")) {
                                Toast.makeText(getApplicationContext(), why, Toast.LENGTH_LONG).show();

                                finish();
                            } else {

                                Toast.makeText(getApplicationContext(), why, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        myTask.cancel(true);

                    }
                });
                myTask.execute();

            } else {
                new CustomDialog(this).textDialog(msg_lock).show();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            AlertDialog d = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, null).setIcon(R.drawable.icon)
                    .setMessage(Html.fromHtml(getResources().getString(R.string.reto_no_existe) + " <a href=\"https://market.android.com/details?id=" + getPackageName() + "&feature=search_result#?t=W251bGwsMSwyLDEsImNvbS5iZXJ2aW1vLkhvb3B0YXAiXQ..\">" + getResources().getString(R.string.descargala_aqui) + "</a>"))
                    .create();
            d.show();
            ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Metodo que controla que sucede cuando acaba la activity abierta para mostrarla en el detalle
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The timeline library gets the first look at every result, and results it consumes skip
        // the rest.
        if(TwitterManager.getInstance().onActivityResult(requestCode, resultCode, intent)){
            return;
        }
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request 0 returns from a prueba. A finished reto hides the celda when there is
                // exactly one footer, then opens the won final screen with request code 1.
                case 0://vuelvo de la activity de ganaste

                    reto = ((MibeliaApplication) this.getApplication()).getReto(this);
                    if (reto != null) {
                        if (reto.getAcabado() == 1) {
                            if (lv.getFooterViewsCount() == 1) {
                                celda.setVisibility(View.GONE);
                            }

                            startActivityForResult(new Intent(Retodetails.this, RedesSocialesFinal.class).putExtra("texto", reto.getMsg_social()).putExtra("photo", reto.getImg()).putExtra("reto", reto).putExtra("textoFinal", reto.getMsg_fin()).putExtra("ganado", true), 1);

                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                        finish();
                    }

                    break;
                // Request 1 returns from the final screen. repetir loads the next reto with
                // lanzarSiguiente true so its first prueba starts at once; otherwise this screen
                // closes. A null result intent throws inside the try and is ignored, leaving the
                // screen open.
                case 1:
                    try {
                        boolean repetir = intent.getBooleanExtra("repetir", false);
                        if (repetir) {//Anadir nuevas pruebas
                            String siguienteReto = intent.getStringExtra("siguienteReto");
                            cargarReto(0, true, siguienteReto);//Si se llama a este metodo se le pasa tru para que despues de este entre en comenzar juego 0
                        } else {
                            finish();
                        }

                    } catch (Exception e) {
                    }


                    break;
            }
        }else {
            // A cancelled result carrying salir opens the lost final screen, with request code 1
            // so its result is handled above.
            if(intent!=null && intent.getBooleanExtra("salir",false)){
                if (lv.getFooterViewsCount() == 1) {
                    celda.setVisibility(View.GONE);
                }
                startActivityForResult(new Intent(this, RedesSocialesFinal.class).putExtra("textoFinal", reto.getMsg_fin()).putExtra("ganado", false), 1);
            }
        }
    }


    /**
     * Stores both flags in fields because retosRecieve reads them when GetReto reports back.
     * tipoMensaje 0 shows the loading text, any other value the new-pruebas text; an empty
     * siguienteReto reloads the current reto and anything else loads that id.
     */
    public void cargarReto(int tipoMensaje, boolean lanzarSiguientePrueba,String siguienteReto) {

        lanzarSiguiente=lanzarSiguientePrueba;
        tipoMensajeFinal=tipoMensaje;

        pdRepet = new VVProgressFragmentDialog();
        if (tipoMensaje == 0) {
            pdRepet.setText(R.string.cargando_reto);
        } else {
            pdRepet.setText(R.string.anade_nuevas_pruebas);
        }

        pdRepet.show(getSupportFragmentManager(), "pd");


        String idReto;
        if (siguienteReto.equals("")) {
            idReto = reto.getId();
        } else {
            idReto = siguienteReto;
        }

        String myID = settings.getString("userID", "Unknown user");
        // GetReto reports back through this activity's RetoInterface methods, retosRecieve or
        // retosRecieveError.
        final AsyncTask<Void, Void, Void> myTask = new GetReto<>(this, getApplicationContext(), idReto, myID);

        pdRepet.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                myTask.cancel(true);
            }
        });

        myTask.execute();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the reto so a recreated screen can restore it.
        outState.putParcelable("reto", reto);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void retosRecieve(RetoPremio nuevoReto) {
        if (pdRepet != null) {
            pdRepet.dismiss();
        }

        this.reto = nuevoReto;
        ((MibeliaApplication) this.getApplication()).setReto(reto, this);
        this.list.clear();
        this.descripciones.clear();
        titulo.setText(reto.getTitulo());
        for (int i = 0; i < reto.getPruebas().length; i++) {
            if(reto.getPruebas()[i]!=null){
                int pruebaid= reto.getPruebas()[i].getPrueba_id();
                list.add(pruebaid);
            }
        }
        pruebas = new JSONArray(list);

        // The reto's status becomes estadoReto in the shared preferences.
        int estado = reto.getStatus();
        editor.putInt("estadoReto", estado);
        editor.commit();
        this.arryPrue.clear();

        for (int i = 0; i < reto.getNum_acciones(); i++) {
            arryPrue.add(reto.getPruebas()[i]);
        }

        if (reto.getCerrado() == 0) {
            this.celda.setClickable(false);
            this.celda.setEnabled(false);
            // The celda is shown again only when the list has no footer.
            if (lv.getFooterViewsCount() == 0) {
                celda.setVisibility(View.VISIBLE);
            }
        }
        crearSlideMenuDerecha();
        this.adapter = new RetoDetailsAdap(this,  this.arryPrue);
        lv.setAdapter(adapter);

        // After a reload for new pruebas, scrolls to position 1, the first row after the header,
        // once the list has laid out.
        if (tipoMensajeFinal==1){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lv.post(new Runnable() {
                        @Override
                        public void run() {
                            lv.smoothScrollToPosition(1);
                        }
                    });
                }
            });
        }

        // Starts the first prueba only for non-secuencial retos reloaded with lanzarSiguiente.
        if (this.reto.getSecuencial() == 0) {
            if (lanzarSiguiente) {
                comenzarJuego(0);
            }
        }
    }

    @Override
    public void retosRecieveError() {
        pdRepet.dismiss();
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();
        finish();
    }


    /*----------------------------------------------CONEX VALIDACION LOCKED "CANLOCK" y TIPO T-------------------------------------*/
    private class comprobarLockedAs extends AsyncTask<Void, Void, Void> {
        private final Prueba prueba;

        public comprobarLockedAs(Prueba prueba) {
            this.prueba = prueba;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            pd.dismiss();
            if (datosLock) {
                sigueJuego(this.prueba);

            }
        }

        @Override
        protected void onPreExecute() {
            pd.setText(R.string.cargando);
            pd.show(getSupportFragmentManager(), "pd");
        }

        @Override
        protected Void doInBackground(Void... params) {
            comprobarLocked();
            return null;
        }
    }

    private void comprobarLocked() {
        try {
            // Reads the first response line and lets leerDatos update the static prueba; any
            // exception counts as a failed check.
            HttpGet get = new HttpGet(Utils.url + "masterchef_portugal/api/v/14/reto/DSCheck/" + prueba.getPrueba_id());
            HttpResponse res = HttpClientFactory.sharedInstance(this.getApplicationContext()).execute(get);
            BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
            datosLock = leerDatos(buf.readLine());
        } catch (Exception e) {
            e.printStackTrace();
            datosLock = false;
        }
    }

    /**
     * With status OK, copies locked and the optional msj_lock, desde and hasta onto the static
     * prueba and returns true. A response without locked, or anything that fails to parse, returns
     * false.
     */
    private boolean leerDatos(String sjson) {
        boolean resultado = false;
        JSONObject json;
        try {
            json = new JSONObject(sjson);
            if (json.getString("status").equals("OK")) {
                int locked = json.getInt("locked");
                prueba.setLocked(locked);
                if (!json.isNull("msj_lock")) {
                    String msj_lock = json.getString("msj_lock");
                    prueba.setMsg_locked(msj_lock);
                }
                if (!json.isNull("desde")) {
                    int desde = json.getInt("desde");
                    prueba.setDesdeLocked(desde);
                }
                if (!json.isNull("hasta")) {
                    int hasta = json.getInt("hasta");
                    prueba.setHastaLocked(hasta);
                }
                resultado = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultado;
    }



    /**
     * Points the static prueba at the socket prueba before the lock check, because comprobarLocked
     * reads that field.
     */
    private void lanzarPruebaSocket(Prueba prueba) {
        Retodetails.prueba = prueba;
        new comprobarLockedAs(prueba).execute();

    }



    /*------------------------------- METODOS PARA LA NUEVA PRUEBA RECIVIDA POR EL SOCKET --------------------------------------------*/

    /**
     * metodo que hace la llamada al get para saber los datos de la nueva prueba
     * @param idPrueba
     */
    private void getPruebaSocketSer(String idPrueba) {
        try {
            HttpGet get = new HttpGet(Utils.url + "masterchef_portugal/api/v/14/reto/NewPruebaSocket/"+idPrueba+"/" + Uri.encode(settings.getString("userID", "Unknown user")));
            HttpResponse res = HttpClientFactory.sharedInstance(this.getApplicationContext()).execute(get);
            BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
            resulta = getPruebaSocketLeer(buf.readLine());
        } catch (Exception e) {
            e.printStackTrace();
            resulta = false;
        }
    }

    /**
     * metodo que contiene la respuesta que devuelve el servidor con la prueba nueva
     * @param res
     * @return
     */
    private boolean getPruebaSocketLeer(String res) {
        JSONObject json;
        JSONArray jsonArray;
        boolean result = true;
        try {
            json = new JSONObject(res);
            if (json.getString("status").equals("OK")) {
                jsonArray = json.getJSONArray("prueba_data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    json = jsonArray.getJSONObject(i);
                    pruebaSocketRecivida = new Prueba();
                    // Reto id and language come from the current reto, not from the response.
                    pruebaSocketRecivida.setReto_id(reto.getId());
                    pruebaSocketRecivida.setLang(reto.getLang());
                    pruebaSocketRecivida.setImg_prueba(json.getString("img"));
                    pruebaSocketRecivida.setDescripcion(json.getString("action_desc"));
                    pruebaSocketRecivida.setTitulo(json.getString("titulo"));
                    pruebaSocketRecivida.setData(json.getJSONObject("data").toString());
                    // msg_lock sits inside the data object, unlike the other fields here.
                    if (!json.getJSONObject("data").isNull("msg_lock")) {
                        pruebaSocketRecivida.setMsg_locked(json.getJSONObject("data").getString("msg_lock"));
                    }
                    pruebaSocketRecivida.setPrueba_id(json.getInt("prueba_id"));
                    pruebaSocketRecivida.setTipoRanking(json.getInt("tipo"));
                    pruebaSocketRecivida.setRankingUrl(json.getString("ranking"));
                    pruebaSocketRecivida.setCanValidate(json.getInt("canValidate"));
                    if (!json.isNull("cerrado")) {
                        pruebaSocketRecivida.setCerrado(json.getInt("cerrado"));
                    }
                    pruebaSocketRecivida.setCanLock(json.getInt("canLock"));
                    if (!json.isNull("hasta")) {
                        pruebaSocketRecivida.setHastaLocked(json.getInt("hasta"));
                    }
                    if (!json.isNull("desde")) {
                        pruebaSocketRecivida.setDesdeLocked(json.getInt("desde"));
                    }
                    // The state starts as INDEFENIDO; the user's progress comes from
                    // estado_prueba_usuario.
                    pruebaSocketRecivida.setEstado(Prueba.estadoPrueba.INDEFENIDO);
                    pruebaSocketRecivida.setIntentos(json.getInt("intentos"));
                    pruebaSocketRecivida.setTiporeto(json.getString("action_type"));
                    // t_intentos picks the attempt type; purchased and shared become true only for
                    // the value 1.
                    pruebaSocketRecivida.setTipo(Prueba.tipoPrueba.getTipoPrueba(json.getInt("t_intentos")));
                    pruebaSocketRecivida.setGastarGastado(json.getInt("purchased")==1);
                    pruebaSocketRecivida.setComodinGastado(json.getInt("shared")==1);
                    pruebaSocketRecivida.setPrecio_gastar(json.getInt("precio_intento"));
                    pruebaSocketRecivida.setPrueba_estado_usuario(json.getInt("estado_prueba_usuario"));
                    pruebaSocketRecivida.setPuntos(json.getInt("puntos_prueba"));
                }
            } else {
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }
        /*----------------------------------------------FIN CONEX VALIDACION LOCKED "CANLOCK" y TIPO T-------------------------------------*/

    /*-----------------------------------------------CONEX PARA SEGUIR RETO-----------------------------------------------------*/

    private class seguirReto extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            pd.dismiss();

                // The local flag is flipped after every completed request, whatever the server
                // answered; a failed request restores the checkbox instead.
                // onResume sets the checkbox from this flag again.
                if (!seguirOk) {
                    btn_seguir_reto.setChecked(reto.getSeguidor() == 1);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();
                } else if (reto.getSeguidor() == 0) {
                    reto.setSeguidor(1);
                } else {
                    reto.setSeguidor(0);
                }


        }

        @Override
        protected void onPreExecute() {
            pd.setText(R.string.cargando);
            pd.show(getSupportFragmentManager(), "pd");
        }

        @Override
        protected Void doInBackground(Void... params) {
            seguirRetoServer();
            return null;
        }

    }
    // Por el momento no tiene valor que active el boton para que se vea que lo esta siguiendo
    private void seguirRetoServer() {
        // The response is opened and closed without being read; only the request itself matters.
        seguirOk = false;
        try {
            // Fires a GET with the encoded user id and the reto id in the path.
            HttpGet get = new HttpGet(Utils.url + "masterchef_portugal/api/v/14/user/SeguidorReto/" + Uri.encode(settings.getString("userID", "Unknown user")) + "/" + reto.getId());
            HttpResponse res = HttpClientFactory.sharedInstance(this.getApplicationContext()).execute(get);
            InputStreamReader inp = new InputStreamReader(res.getEntity().getContent());
            inp.close();
            seguirOk = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
        /*-----------------------------------------------FIN CONEX PARA SEGUIR RETO-----------------------------------------------------*/

    /*----------------------------------------------WEB SOCKET--------------------------------------------------------------*/

    @Override
    public void kickUser(JSONObject json) {
        // The ban is stored in the preferences file, where sendMsgChat checks it before every
        // send.
        editor.putInt("baneado", 1);
        editor.commit();

    }

    @Override
    public void new_prueba(JSONObject json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (reto.getId().equals(json.getString("reto_id"))){
                        arryPruebaSocket=json.getString("prueba_id");
                        mostrarCartelNuevaPrueba(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * metodo que genera el cartel que saldra para avisar de que hay una nueva prueba para sumar al reto
     * @param json
     */
    private void mostrarCartelNuevaPrueba(JSONObject json) {
        final String idLocal = arryPruebaSocket;
        if (alertDialogPrueba!= null && alertDialogPrueba.isShowing()) {
            alertDialogPrueba.dismiss();
        }

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_alertdialog_nuevaprueba,
                (ViewGroup) findViewById(R.id.layout_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

       alertDialogPrueba = builder.create();
        alertDialogPrueba.setCanceledOnTouchOutside(false);
        alertDialogPrueba.setView(layout, 0, 0, 0, 0);
        TextView texto = (TextView) layout.findViewById(R.id.texto);
        ImageView foto = (ImageView) layout.findViewById(R.id.foto);
        RelativeLayout rl_foto = (RelativeLayout) layout.findViewById(R.id.rl_foto);
        Button button = (Button) layout.findViewById(R.id.boton);
        Button button_can = (Button) layout.findViewById(R.id.boton_can);
        try {
            // The announcement fields live under aps: an img path and data.titulo; an empty img
            // hides the photo area.
            JSONObject jsonObject=json.getJSONObject("aps");
            if (!jsonObject.getString("img").equals("")) {
                Picasso.with(this).load(Utils.urlImage + jsonObject.getString("img")).into(foto);
            } else {
                rl_foto.setVisibility(View.GONE);
            }
            texto.setText(jsonObject.getJSONObject("data").getString("titulo"));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    alertDialogPrueba.dismiss();

                    // Open drawers are closed so the list is visible when the new row animates in.
                    if (mLeftDrawerView.isShown() || mRightDrawerView.isShown()){
                        mDrawerLayout.closeDrawers();
                    }

                    // This dismissal already queued the fetch through the dismiss listener; the
                    // flag makes the fetch's scroll step also launch the prueba.
                    lanzarPrueba=true;

                }
            });
            button_can.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialogPrueba.dismiss();
                }
            });

            // The dialog is created at once but only shown 700 ms later. One replaced before then
            // is never shown, and its prueba is fetched directly.
            final AlertDialog dialogo = alertDialogPrueba;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialogo == alertDialogPrueba) {
                        dialogo.show();
                    } else {
                        new getPruebaSocket(idLocal).execute();
                    }
                }
            }, 700);
            final Runnable r = new Runnable() {
                public void run() {
                    dialogo.dismiss();
                }
            };
            // The 15000 ms auto-close is removed when the dialog is dismissed sooner, so it does
            // not fire later on a closed dialog.
            final Handler handler = new Handler();
            handler.postDelayed(r, 15000);
            alertDialogPrueba.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    handler.removeCallbacks(r);
                    // Both buttons and the timeout reach here, so the prueba is added to the list
                    // however the dialog closes.
                    new getPruebaSocket(idLocal).execute();
                }
            });

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Metodo para el desbloqueo de la prueba
     * @param json
     */
    @Override
    public void desbloqueo_prueba(JSONObject json) {
        try {
            String prueba_id = json.getString("prueba_id");
            if (reto.getId().equals(json.getString("reto_id"))) {
                for (int i = 0; i < reto.getPruebas().length; i++) {
                    // Ids arrive as strings and are parsed on each comparison; a non-numeric id
                    // ends in the catch below.
                    if (reto.getPruebas()[i].getPrueba_id() == Integer.parseInt(prueba_id)) {
                        if (reto.getPruebas()[i].getPrueba_estado_usuario() == 3 || reto.getPruebas()[i].getPrueba_estado_usuario() == 0 || reto.getPruebas()[i].getCanLock()==1) {
                            reto.getPruebas()[i].setPrueba_estado_usuario(0);
                            reto.getPruebas()[i].setCanLock(0);
                            break;
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Metodo para el bloqueo de la prueba
     * @param json
     */
    @Override
    public void bloqueo_prueba(JSONObject json) {
        try {
            String prueba_id = json.getString("prueba_id");
            Log.e("VVS","prueba_id: "+prueba_id);
            // Matches on "item_id". The body then marks the matching prueba as locked and
            // lockable, so starting it checks with the server first.
            if (reto.getId().equals(json.getString("item_id"))) {
                for (int i = 0; i < reto.getPruebas().length; i++) {
                    if (reto.getPruebas()[i].getPrueba_id() == Integer.parseInt(prueba_id)) {
                        if (reto.getPruebas()[i].getPrueba_estado_usuario() == 3 || reto.getPruebas()[i].getPrueba_estado_usuario() == 0 || reto.getPruebas()[i].getCanLock()==1) {
                            reto.getPruebas()[i].setLocked(1);
                            reto.getPruebas()[i].setCanLock(1);
                            break;
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }else{
                // Logs both ids when the event names a different reto.
                Log.e("VVS", "el reto actual es: "+reto.getId());
                Log.e("VVS","el reto que llega es: "+json.getString("item_id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void finaliza_reto(JSONObject json) {
        if (!isFinishing()) {
            try {
                JSONObject jsonObject = json.getJSONObject("aps");
                if (reto.getId().equals(jsonObject.getString("item_id")))  {
                    runOnUiThread(new Runnable() {
                        // Belongs to the runnable and starts false, so a reto with no pruebas
                        // never opens the final screen here.
                        public boolean retoAcabado;

                        @Override
                        public void run() {
                            for (int i = 0; i < reto.getPruebas().length; i++) {
                                if (reto.getPruebas()[i].getPrueba_estado_usuario() == 0) {
                                    retoAcabado = false;
                                    break;
                                } else {
                                    retoAcabado = true;
                                }
                            }
                            if (retoAcabado) {
                                startActivityForResult(new Intent(Retodetails.this, RedesSocialesFinal.class).putExtra("texto", reto.getMsg_social()).putExtra("photo", reto.getImg()).putExtra("reto", reto).putExtra("textoFinal", reto.getMsg_fin()).putExtra("ganado", true), 1);
                            }
                            Animation anim = AnimationUtils.loadAnimation(Retodetails.this, R.anim.fade_off);
                            anim.setDuration(600);
                            celda.startAnimation(anim);
                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    celda.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                        }
                    });

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Fetches one socket-announced prueba and adds it to the top of the list. onPreExecute swaps
     * pd for a fresh dialog; onPostExecute adds the prueba, writes the rows back into the reto,
     * scrolls, animates the new row once and may launch it. A failed fetch closes the screen.
     */
    private class getPruebaSocket extends AsyncTask<Void, Void, Void> {

        private String idPrueba;

        private getPruebaSocket(String idPrueba) {
            this.idPrueba=idPrueba;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
                pd.dismiss();
                if (resulta) {
                    //Si viene vacio la ejecuta la primera vez, si no la esta ejecutando no
                        primeraVez = false;
                        if (pruebaSocketRecivida.getCerrado() == 1) {
                            celda.setVisibility(View.GONE);
                        }

                        // Skips ids already in the list: rows [4,7] and new id 7 give false, so
                        // nothing is inserted. An empty list keeps true, and null rows are passed
                        // over.
                        boolean anado = true;
                        for (int i = 0; i < arryPrue.size(); i++) {
                            if (arryPrue.get(i) != null) {
                                if (arryPrue.get(i).getPrueba_id() == pruebaSocketRecivida.getPrueba_id()) {
                                    anado = false;
                                    break;
                                } else {
                                    anado = true;
                                }
                            }
                        }

                        if (anado) {
                            arryPrue.add(0, pruebaSocketRecivida);
                        }

                        // The reto's pruebas become exactly the list rows, including the new one
                        // at index 0.
                        Prueba[] arr = new Prueba[arryPrue.size()];
                        for (int i = 0; i < arryPrue.size(); i++) {
                            arr[i] = arryPrue.get(i);
                        }
                        reto.setPruebas(arr);

                        final int id_prueb = reto.getPruebas()[0].getPrueba_id();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                        // Waits 500 ms after the data change before scrolling to
                                        // position 1, so the new row has been laid out.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                lv.smoothScrollToPosition(1);
                                                // Replaces any earlier scroll listener on the list.
                                                // It fires on each scroll, but primeraVez limits the
                                                // animation and launch to the first time the new
                                                // prueba is the first visible item.
                                                lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                                                    @Override
                                                    public void onScrollStateChanged(AbsListView absListView, int i) {

                                                    }

                                                    @Override
                                                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                                        if (reto.getPruebas()[firstVisibleItem].getPrueba_id() == id_prueb) {
                                                            if (!primeraVez) {
                                                                primeraVez = true;
                                                                View v = lv.getChildAt(firstVisibleItem + 1);
                                                                Animation anim = AnimationUtils.loadAnimation(Retodetails.this, R.anim.push_right_in_celda);
                                                                anim.setDuration(600);
                                                                if (v != null) {
                                                                    v.startAnimation(anim);
                                                                }
                                                                if (lanzarPrueba) {
                                                                    lanzarPrueba = false;
                                                                    // Launches 600 ms later, after the 600 ms slide-in
                                                                    // animation, reading pruebaSocketRecivida at that
                                                                    // moment.
                                                                    new Handler().postDelayed(new Runnable() {
                                                                        @Override
                                                                        public void run() {

                                                                            lanzarPruebaSocket(pruebaSocketRecivida);

                                                                        }
                                                                    }, 600);
                                                                }
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }, 500);
                                    }
                                });

                            }
                        });

                } else {
                    Toast.makeText(getApplicationContext(), "Se ha producido un error al visualizar la nueva prueba, vuelve a intentarlo", Toast.LENGTH_LONG).show();
                    finish();
                }


        }

        @Override
        protected void onPreExecute() {
            pd = new VVProgressFragmentDialog();
            pd.setText(R.string.anade_nuevas_pruebas);
            pd.show(getSupportFragmentManager(), "pd");
        }

        @Override
        protected Void doInBackground(Void... params) {
            getPruebaSocketSer(this.idPrueba);


            return null;
        }
    }
    /*----------------------------------CARTELON DE INFORMACION SI HAY QUE ENSEÑARLO AL ENTRAR----------------------------------------------*/
    private void mostrarCartelInformacion() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_alertdialog_informacion,
                (ViewGroup) findViewById(R.id.layout_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setView(layout, 0, 0, 0, 0);
        TextView titulo = (TextView) layout.findViewById(R.id.titulo);
        final TextView texto = (TextView) layout.findViewById(R.id.texto);
        final ImageView foto = (ImageView) layout.findViewById(R.id.foto);
        RelativeLayout rl_foto = (RelativeLayout) layout.findViewById(R.id.rl_foto);
        Button button = (Button) layout.findViewById(R.id.boton);
        try {
            JSONObject json= new JSONObject(reto.getData_cartel_informacion());
            titulo.setText(json.getString("titulo_informacion"));
            texto.setText(json.getString("texto_informacion"));
            if (!json.getString("img_informacion").equals("")) {
                Picasso.with(this).load(Utils.urlImage + json.getString("img_informacion")).into(foto);
            } else {
                rl_foto.setVisibility(View.GONE);
            }
            final int tipo=json.getInt("tipo_informacion");
            if (tipo==0){
                button.setText(getResources().getString(R.string.continuar));
            }else {
                button.setText(getResources().getString(R.string.ir_a_web));
            }
            final String url_inf= json.getString("url_informacion");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    alertDialog.dismiss();
                    if (tipo!=0){
                        Intent i=new Intent(Retodetails.this,WebViewCartelones.class);
                        i.putExtra("url",url_inf);
                        i.putExtra("titulo",titulo.getText());
                        startActivity(i);
                    }

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialog.show();
            }
        }, 700);
    }
    /*----------------------------------FIN CARTELON DE INFORMACION SI HAY QUE ENSEÑARLO AL ENTRAR----------------------------------------------*/


    /*--------------------------- CHAT --------------------------------------------*/

    /**
     * Join User cuando empieza un segundo screen
     */
    public void joinRoom() {
        // Sends join_room with the reto id as room and the stored user id; the server's answer
        // arrives in join_room_status.
        JSONObject msgJSON = new JSONObject();
        try {
            msgJSON.put("func", "join_room");
            msgJSON.put("room", reto.getId());
            msgJSON.put("user_id", settings.getString("userID", "Unknown user"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The client is read again from the shared observer each time, since a reconnect may
        // replace it; with no client nothing is sent.
        client= WSChatObserver.sharedInstance(this).getClient();
        if (client != null) {
            client.send(msgJSON.toString());
        }
    }

    //left room sale del second screen
    public void leftRoom() {
        // Uses the last stored client without reading it again from the observer.
        JSONObject msgJSON = new JSONObject();
        try {
            msgJSON.put("func", "left_room");
            msgJSON.put("room", reto.getId());
            msgJSON.put("user_id", settings.getString("userID", "Unknown user"));
        } catch (Exception e) {
        }


        if (client != null) {
            client.send(msgJSON.toString());
        }
    }

    /**
     * Enviar msg si el usuario no está baneado
     * @param mensaje
     */
    public void sendMsgChat(String mensaje) {
        // A baned user (baneado set by kickUser) only gets a toast. Otherwise the text goes out
        // with the room, user id and the stored timezone, which defaults to 0.
        if (settings.getInt("baneado", 0) == 0) {
            JSONObject msgJSON = new JSONObject();
            int timezone= getSharedPreferences("preferences", MODE_PRIVATE).getInt("timezone",0);
            try {
                msgJSON.put("func", "msg_room_send");
                msgJSON.put("texto", mensaje);
                msgJSON.put("room", reto.getId());
                msgJSON.put("user_id",settings.getString("userID", "Unknown user"));
                msgJSON.put("tz", timezone);
            } catch (Exception e) {
            }

            if (client != null) {
                client.send(msgJSON.toString());
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.baneado), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void join_room_status(JSONObject json) {
        try {
            int num_pru;
            if (!json.getString("status").equals("OK")) {
                joinRoom();

            } else {//si el second screen tiene más pruebas que el detalle del reto, recarga el reto
                num_pru = json.getInt("num_pruebas");
                if (num_pru > arryPrue.size()) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cargarReto(1, false, "");
                            boton_socket_ll.setVisibility(View.GONE);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /*----------------------------------------ANUNCIOS NUEVOS ---------------------------------------*/

    @Override
    public void msg_admin(final JSONObject json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (json.getBoolean("quitar_msg_admin")) {
                        generalAdm.setVisibility(View.GONE);
                    } else {
                        generalAdm.setVisibility(View.VISIBLE);
                        Picasso.with(Retodetails.this).load(Utils.urlImage+json.getString("img_small")).placeholder(R.drawable.placeholder_retos_desact).into(imagenAdm);
                        nombreAdm.setText(json.getString("username"));
                        mensajeAdm.setText(json.getString("texto"));
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        if(json.getDouble("timestamp")!=0){
                            String s = sdf.format(new Date((long)json.getDouble("timestamp")));
                            fechaAdm.setText(s);
                        }else{
                            fechaAdm.setText("");
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }


    /**
     * Msg recibidos del chat
     * @param json
     */
    @Override
    public void msg_room_get(JSONObject json) {
        try {
            MensajeChat msg=new MensajeChat(json.getString("user_id"));
            msg.setFrase(json.getString("texto"));
            msg.setFecha(json.getDouble("timestamp"));
            msg.setNombrePersona(json.getString("username"));
            msg.setImg(json.getString("img"));

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The first visible row and its pixel offset are captured before the adapter
                    // is replaced, so the reader's place can be restored.
                    int index = mRightDrawerView.getFirstVisiblePosition();
                    View v = mRightDrawerView.getChildAt(0);
                    int top = (v == null) ? 0 : v.getTop();


                    synchronized (mensajes) {
                        mensajes.add(msg);
                    }

                    if (mensajes.size() > 0) {
                        noContenido.setVisibility(View.GONE);
                    } else {
                        noContenido.setVisibility(View.VISIBLE);
                    }

                    synchronized (mensajes) {
                        refreshAdapter(mensajes,index,top);
                    }
                }
            });


            if (!actualizandoChat){
                actualizandoChat=true;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int index = mRightDrawerView.getFirstVisiblePosition();
                        View v = mRightDrawerView.getChildAt(0);
                        int top = (v == null) ? 0 : v.getTop();
                        refreshAdapter(mensajes, index, top);
                    }
                }, 100);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new chat adapter on every call. While paused it is not attached, so the list keeps
     * its earlier adapter. When the reader is not at the bottom, the saved row and offset are
     * restored and the jump-down text appears.
     */
    synchronized public void refreshAdapter(final ArrayList<MensajeChat> mensajes, final int index, final int top){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter_chat= new ChatAdapterRetodetail(Retodetails.this,mensajes);

                if (!pauseChat){//Si no esta en el second screen para que no me lo cree en cada onResume
                    mRightDrawerView.setAdapter(adapter_chat);
                }


                if (!mueveScroll) {
                    mRightDrawerView.setSelectionFromTop(index, top);
                    txt_abajo.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Socket para las cartes extra
     * @param json
     */
    @Override
    public void cartel_socket(final JSONObject json) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (reto.getId().equals(json.getString("item_id"))) {
                        MensajeChat cartel=new MensajeChat(json.getString("url_informacion"));
                        cartel.setFrase(json.getString("texto_informacion"));
                        cartel.setNombrePersona(json.getString("titulo_informacion"));
                        cartel.setImg(json.getString("img_informacion"));
                        cartel.setFecha(Double.parseDouble(json.getString("tipo_informacion")));

                        cartelesExtra.add(cartel);

                        adapter_info= new CartelExtraRetodetail(Retodetails.this,cartelesExtra,mDrawerLayout);
                        mLeftDrawerView.setAdapter(adapter_info);


                        /**
                         * Si tenemos un editor para enseñar si se esta mostrando el cartel que sino
                         * nos crea una cola de carteles y each 15 sg sale un cartel
                         */
                        if (!settings.getBoolean("mostrando_Cartelon_Socket",false)){
                            editor.putBoolean("mostrando_Cartelon_Socket",true);
                            editor.commit();
                            LayoutInflater inflater = getLayoutInflater();
                            View layout = inflater.inflate(R.layout.custom_alertdialog_informacion, (ViewGroup) findViewById(R.id.layout_root));
                            AlertDialog.Builder builder = new AlertDialog.Builder(Retodetails.this);
                            final AlertDialog alertDialog_info_extra= builder.create();
                            // The window animation must be set before show to apply to the
                            // opening.
                            alertDialog_info_extra.getWindow().getAttributes().windowAnimations = R.style.CustomAlertDialog;
                            alertDialog_info_extra.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    editor.putBoolean("mostrando_Cartelon_Socket", false);
                                    editor.commit();
                                }
                            });
                            alertDialog_info_extra.setView(layout, 0, 0, 0, 0);
                            final TextView titulo = (TextView) layout.findViewById(R.id.titulo);
                            final TextView texto = (TextView) layout.findViewById(R.id.texto);
                            final ImageView foto = (ImageView) layout.findViewById(R.id.foto);
                            RelativeLayout rl_foto = (RelativeLayout) layout.findViewById(R.id.rl_foto);
                            Button button = (Button) layout.findViewById(R.id.boton);
                            final String url_inf;
                            final int tipo;
                            try {
                                titulo.setText(json.getString("titulo_informacion"));
                                texto.setText(json.getString("texto_informacion"));
                                if (!json.getString("img_informacion").equals("")) {
                                    Picasso.with(Retodetails.this).load(Utils.urlImage + json.getString("img_informacion")).into(foto);
                                } else {
                                    rl_foto.setVisibility(View.GONE);
                                }

                                url_inf= json.getString("url_informacion");
                                tipo=json.getInt("tipo_informacion");
                                if (tipo==0){
                                    button.setText(getResources().getString(R.string.continuar));
                                }else {
                                    button.setText(getResources().getString(R.string.ir_a_web));
                                }
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        alertDialog_info_extra.dismiss();
                                        if (tipo!=0){
                                            Intent i=new Intent(Retodetails.this,WebViewCartelones.class);
                                            i.putExtra("url",url_inf);
                                            i.putExtra("titulo",titulo.getText());
                                            startActivity(i);
                                        }

                                    }
                                });

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            alertDialog_info_extra.show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (alertDialog_info_extra.isShowing()){
                                        alertDialog_info_extra.dismiss();
                                    }
                                }
                            }, 15000);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Socket que devuelve el estado de la validación de la prueba
     * @param json
     */
    @Override
    public void validacion_socket(JSONObject json) {
        try {
            if (settings.getBoolean("mostrando_Cartelon_Socket",false)){
                return;
            }

            if (reto.getId().equals(json.getString("item_id"))) {

                String prueba_id = json.getString("prueba_id");
                String resultado_valida = json.getString("resultado_validacion");


                for (int i = 0; i < reto.getPruebas().length; i++) {
                    if (reto.getPruebas()[i].getPrueba_id() == Integer.parseInt(prueba_id)) {
                        reto.getPruebas()[i].setPrueba_estado_usuario(Integer.parseInt(resultado_valida));
                        break;
                    }
                }


                runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();

                        // The flag is raised before the dialog is built and is lowered by the
                        // dismiss listener or when this screen is created again. Every close path
                        // goes through dismiss, including the 15000 ms timeout.
                        editor.putBoolean("mostrando_Cartelon_Socket", true);
                        editor.commit();

                        LayoutInflater inflater = getLayoutInflater();
                        View layout = inflater.inflate(R.layout.custom_alertdialog_informacion, (ViewGroup) findViewById(R.id.layout_root));
                        AlertDialog.Builder builder = new AlertDialog.Builder(Retodetails.this);
                        final AlertDialog alertDialog_info_extra= builder.create();
                        alertDialog_info_extra.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                editor.putBoolean("mostrando_Cartelon_Socket", false);
                                editor.commit();
                            }
                        });
                        alertDialog_info_extra.setView(layout, 0, 0, 0, 0);
                        final TextView titulo = (TextView) layout.findViewById(R.id.titulo);
                        final TextView texto = (TextView) layout.findViewById(R.id.texto);
                        final ImageView foto = (ImageView) layout.findViewById(R.id.foto);
                        RelativeLayout rl_foto = (RelativeLayout) layout.findViewById(R.id.rl_foto);
                        Button button = (Button) layout.findViewById(R.id.boton);

                        try {
                            titulo.setText(json.getString("titulo_informacion"));
                            texto.setText(json.getString("texto_informacion"));
                            // This popup tests img_informacion with isNull, where the other popups
                            // compare it with an empty string.
                            if (!json.isNull("img_informacion")) {
                                Picasso.with(Retodetails.this).load(Utils.urlImage + json.getString("img_informacion")).into(foto);
                            } else {
                                rl_foto.setVisibility(View.GONE);
                            }
                            button.setText(getResources().getString(R.string.continuar));
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    alertDialog_info_extra.dismiss();
                                }
                            });


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        alertDialog_info_extra.show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (alertDialog_info_extra.isShowing()){
                                    alertDialog_info_extra.dismiss();
                                }
                            }
                        }, 15000);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * FIN Socket que devuelve el estado de la validación de la prueba
     */

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {

    }

    /*--------------------------------- FIN CHAT --------------------------------------------*/



    /*------------------------------- METODOS PARA LA NUEVA PRUEBA RECIVIDA POR EL AUDIO --------------------------------------------*/


    /**
     * Resultado del reconocimiento de audio
     */
    @Override
    public void resultAudiorecognition(JSONObject res) {
        if (countDownAudio!=null){
            countDownAudio.cancel();
        }
        try {
            if (res.getString("status").equals("OK")) {
                if (res.getInt("hay_contenido") == 1) {
                    JSONArray jsonArray = new JSONArray(res.getString("eventos"));
                    JSONObject json = jsonArray.getJSONObject(0);
                    String tipo = json.getString("tipo_evento");
                    final int tiempo_para_prueba = json.getInt("tiempo_restante");
                    final JSONObject jsonFinal = json.getJSONObject("data");

                    if (tipo.equals("prueba")){
                        // tiempo_restante is in seconds: 12 gives 12000 ms, and the equal tick
                        // interval leaves only onFinish to act. A value of 0 finishes almost at
                        // once.
                        countDownAudio= new CountDownTimer(tiempo_para_prueba*1000,tiempo_para_prueba*1000) {
                            public void onTick(long millisUntilFinished) {}
                            public void onFinish() {
                               try{
                                   if (!isFinishing()){
                                       // The dialog is built from the event's data object, so that
                                       // object must carry prueba_id and an aps block for
                                       // mostrarCartelNuevaPrueba to read.
                                       arryPruebaSocket=jsonFinal.getString("prueba_id");
                                       mostrarCartelNuevaPrueba(jsonFinal);
                                       Toast.makeText(Retodetails.this, "Añado prueba ahora",Toast.LENGTH_LONG).show();
                                   }
                                } catch (Exception e) {}
                            }
                        }.start();
                    }
                }
            }else{
                if (contadorFallo<2) {
                    runAudioRec.vuelveAGrabar();
                    contadorFallo = contadorFallo + 1;
                } else {
                    if(!isFinishing()){
                        Toast.makeText(this, "Vaya, No hay manera. ¿Podrías comprobar que estas viendo MasterChef y tu micro está activado?",Toast.LENGTH_LONG).show();
                    }
                    contadorFallo=0;
                }
            }
        } catch (JSONException e) {e.printStackTrace();}
    }


    /*----------------------------------- FIN METODOS PARA LA NUEVA PRUEBA RECIVIDA POR EL AUDIO --------------------------------------------*/

    @Override
    protected void onStart() {
        super.onStart();
        // Secuencial retos log an extra analytics event each time the screen starts.
        if (reto.getSecuencial() == 1) {
            VVSAnalitycsTracker.trackEvent(this, VVSAnalitycsTracker.EVENT.SECOND_SCREEN);
        }
    }

    /*------------------------------- METODOS PARA CARGAR LOS MENSAJES DEL SECOND SCREEN --------------------------------------------*/

    private class cogerMensajesChat extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (resulta) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mensajes.size() > 0) {
                            noContenido.setVisibility(View.GONE);
                        } else {
                            noContenido.setVisibility(View.VISIBLE);
                        }

                        adapter_chat = new ChatAdapterRetodetail(Retodetails.this, mensajes);
                        mRightDrawerView.setAdapter(adapter_chat);

                    }
                });
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mensajes.clear();

        }

        @Override
        protected Void doInBackground(Void... params) {
            getMensajesChat();


            return null;
        }
    }



    /**
     * Fetches the whole message list for the room in one GET. On an exception resulta keeps its
     * previous value, so onPostExecute may still attach the adapter.
     */
    private void getMensajesChat() {
        try {
            HttpGet get = new HttpGet(Utils.url + "Second_Screen/chat_room/get_msg.php?appName=masterchef_portugal&room=" + this.reto.getId());
            HttpResponse res = HttpClientFactory.sharedInstance(this.getApplicationContext()).execute(get);
            BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
            resulta = leerMensajesChat(buf.readLine());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when status is OK and every message parsed. Messages appended before a
     * failing entry stay in the list, and a parse failure returns false.
     */
    private boolean leerMensajesChat(String res) {

        JSONObject json;
        JSONArray jsonArray;
        boolean result = false;
        Log.e("VVS", "leermensajeschat: "+res);
        try {
            json = new JSONObject(res);
            if (json.getString("status").equals("OK")) {
                // mensajes arrives as a JSON string holding an array, so it is parsed a second
                // time.
                jsonArray= new JSONArray(json.getString("mensajes"));
                for (int i=0;i<jsonArray.length();i++){
                    json= jsonArray.getJSONObject(i);

                    MensajeChat msg=new MensajeChat(json.getString("user_id"));
                    msg.setFrase(json.getString("texto"));
                    msg.setFecha(json.getDouble("timestamp"));
                    msg.setNombrePersona(json.getString("username"));
                    msg.setImg(json.getString("img"));

                    synchronized (mensajes) {
                        mensajes.add(msg);
                    }
                }
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /*------------------------------- FIN METODOS PARA CARGAR LOS MENSAJES DEL SECOND SCREEN --------------------------------------------*/
}
