/*
 * Runs the screen for creating a pique: the user picks a game, then a friend, then a bet in
 * points, and sends it. Four tab buttons (game, friend, points, summary) switch the panels and
 * slide the triangulo marker under the active tab. After each pick the code jumps to the first
 * step still missing, testing reto, then amigo, then the bet text, in that order. Games come from
 * the ListGames endpoint through getJuegos, and friends arrive in friendsRecieve from
 * GetFriendsMinePique. comprobarDatos enables the play button once all three parts are valid, and
 * EnviarPique posts the pique and broadcasts it. Intent extras can prefill the friend, when opened
 * from a profile, or the whole pique.
 */
package com.mibelia.tvimc;

import android.net.Uri;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Adapters.ArrayListFriendAdapterPique;
import com.mibelia.tvimc.Adapters.ArrayListJuegoPiqueAdapter;
import com.mibelia.tvimc.Conections.GetFriendsMinePique;
import com.mibelia.tvimc.Customs.ListActivityChatABS;
import com.mibelia.tvimc.Interfaces.FriendsInterface;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Objects.AmigoList;
import com.mibelia.tvimc.Objects.JuegoPique;
import com.mibelia.tvimc.Objects.Pique;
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements FriendsInterface so that each GetFriendsMinePique request started here reports back
 * through friendsRecieve or friendsError.
 */
public class NuevoPique extends ListActivityChatABS implements FriendsInterface{
	
	/**
	 * Latest slide animation set on triangulo; animateSlider replaces it on each tab change.
	 */
	private TranslateAnimation mAnimationTrans;
	
	private TextView txt_noAmigos;
	
	private TextView maxPuntos;
	
	private TextView minPuntos;
	
	private ImageView tipoJuego;
	
	private ImageView amigobtn;
	
	private ImageView btn_puntos;
	
	private ImageView btn_mensaje;
	
	private ImageView triangulo;
	
	/**
	 * Holds the bet as text; every check parses it again on demand instead of keeping a number
	 * field.
	 */
	private EditText puntosApostados;
	
	private Button jugar;
	
	private RelativeLayout llfiltros;
	
	/**
	 * Selected friend, null until one is taken from the list, the profile extra or the pique
	 * extra; comprobarDatos needs it and reto to be non-null before enabling play.
	 */
	private Amigo amigo = null;
	
	/**
	 * Selected game, taken from the games list or from piqueExtra.
	 */
	private JuegoPique reto = null;
	
	private ListView list;
	
	private LinearLayout ll_puntos;
	
	private LinearLayout ll_mensaje;
	
	private LinearLayout ll1;
	
	private LinearLayout lljuego;
	
	private LinearLayout llamigo;
	
	private LinearLayout llpuntos;
	
	/**
	 * posAnterior records which tab the marker is on: 0 summary, 1 game, 2 friend, 3 points, and
	 * it starts at 0 by default. posXact is the start x for the next slide, read from the left
	 * edge of the button that posAnterior names.
	 */
	private int posXact, posAnterior;
	
	private AlphaAnimation alpha, alpha2;
	
	private ArrayListFriendAdapterPique adapterAmigo;
	
	private ArrayListFriendAdapterPique adapterAmigoBusqueda;
	
	private ArrayListJuegoPiqueAdapter adapterJuego;
	
	/**
	 * Friend row that had been selected before, found through posAntAmigo so its level can be
	 * reset to 0.
	 */
	private Amigo amigoAnt;
	
	private SharedPreferences settings;
	
	/**
	 * Id of the chosen game, passed to every GetFriendsMinePique request; null until a game is
	 * picked.
	 */
	private String gameID;
	
	/**
	 * Friend id copied just before sending; amigoId below is the one used in the ListGames
	 * request.
	 */
	private String amigo_id = "";
	
	private String amigoId = "";
	
	/**
	 * Game row that had been selected before, found through posAnt so its selected flag can be
	 * cleared.
	 */
	private JuegoPique retoAnt;
	
	private Button filtro_online;
	
	private Button filtro_amigos;
	
	private ImageView filtro_online_color;
	
	private ImageView filtro_amigos_color;
	
	private ImageView img_juego;
	
	private ImageView img_amigo;
	
	private ImageView img_puntos;
	
	private TextView txt_juego;
	
	private TextView txt_amigo;
	
	private TextView txt_puntos;
	
	/**
	 * Points of the friend just picked, compared against the user's own cap.
	 */
	private int amigPuntos;
	
	/**
	 * Games from the last ListGames response; leerDatos replaces it, and it stays null until a
	 * response parses as JSON.
	 */
	private ArrayList<JuegoPique> piquesDisponibles;
	
	private String juego_id;
	
	/**
	 * Result flag shared by both background tasks: written on the worker thread and read in
	 * onPostExecute.
	 */
	private boolean datos;
	
	/**
	 * Message shown when a send fails; reset to the generic error before each send and replaced by
	 * the server's why field.
	 */
	private String why;
	
	private String puntos;
	
	/**
	 * Value returned by a successful send and stored in the Pique that is broadcast.
	 */
	private String md5;
	
	/**
	 * Limits the ADD_PIQUE broadcast to one per activity instance.
	 */
	private boolean enviado;
	
	/**
	 * True when the extras say the screen was opened from a friend's profile; after a send it
	 * decides between going to Principal and finishing.
	 */
	private boolean perfilAmigo;
	
	private String mensajeTxt;
	
	/**
	 * Search mode for buscador_amigo, assigned only "juego" or "amigo"; the points and summary
	 * tabs leave it unchanged.
	 */
	private String selected;
	
	/**
	 * Set once a friend list has arrived; before that, typing in friend mode filters nothing.
	 */
	private boolean tengoFriends;
	
	private AmigoList friends;
	
	private AmigoList friendsBusqueda;
	
	/**
	 * Position of the last clicked row, counting the header row.
	 */
	private int pos;
	
	/**
	 * List positions of the previously picked game and friend, or -1 when none, used to clear the
	 * old row's selection mark.
	 */
	private int posAnt, posAntAmigo;
	
	private ProgressDialog pd;
	
	/**
	 * The user's own points from the extras; stays 0 when the "puntos" extra is missing.
	 */
	private int misPuntos;
	
	/**
	 * Highest allowed bet: starts at the lower of misPuntos and 50, and a friend with fewer points
	 * lowers it further.
	 */
	private int limitePuntos;
	
	/**
	 * Lowest allowed bet, set to 10 in onCreate; several checks compare with the literal 10
	 * instead.
	 */
	private int minimoPuntos;
	
	/**
	 * Counts how often comprobarDatos has enabled jugar; the enable-and-fade runs only while it is
	 * 0.
	 */
	private int count;

	/**
	 * Main-thread handler for the delayed fade-ins of the tab buttons and the one-second
	 * auto-advance after a valid bet.
	 */
	final Handler mHandler = new Handler();
	
	/**
	 * Search row added above the list items, so every list position is shifted by one.
	 */
	private View header;
	
	private EditText buscador_amigo;
	
	/**
	 * Becomes true when the first games request finishes; search in game mode is ignored before
	 * that.
	 */
	private boolean cargaJuego;
	
	/**
	 * Numeric ids, not list positions, of the selected game and friend, -1 when none; they are
	 * handed to the adapter constructors.
	 */
	private int posJuego, posAmigo;
	
	/**
	 * Games whose names match the search text; cleared and refilled on each keystroke in game
	 * mode.
	 */
	private ArrayList<JuegoPique> piquesDisponiblesBusqueda = new ArrayList<JuegoPique>();
	
	/**
	 * Pique passed in the extras; when present, completaPique prefills the screen and the send
	 * carries rv=1.
	 */
	private Pique piqueExtra;
	
	/**
	 * Friend passed in the extras as "user"; also handed to the Pique built after a successful
	 * send.
	 */
	private Amigo _user;
	
	/**
	 * The four tab handlers are kept in fields so other code can switch tabs by calling onClick
	 * directly.
	 */
	private View.OnClickListener clickJuego;
	
	private View.OnClickListener clickAmigo;
	
	private View.OnClickListener clickPuntos;
	
	private View.OnClickListener clickResumen;
	
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Frees the bitmaps the shared ImageLoader holds in memory before the activity goes; the disc
	 * cache is left as it is.
	 */
	@Override
	protected void onDestroy() {
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}
	
	/**
	 * The action bar home button closes this screen; any other item goes to the superclass.
	 */
	@Override 
    public boolean onOptionsItemSelected(MenuItem item) { 
        boolean ret = true; 
        switch ( item.getItemId() ) {
        case android.R.id.home:
            finish();
            break;
        default: 
            ret = super.onOptionsItemSelected(item); 
            break; 
        } 
        return ret; 
    } 
	
	/**
	 * Resets the selection state, builds views and listeners, then applies the profile or pique
	 * extras. The prefill calls sit at the end because they call the tab handlers and fill the
	 * summary views, and both are only assigned further down.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		count = 0;
		amigo = null;
		reto = null;
		selected = "juego";
		posAnt = -1;
		posAntAmigo = -1;
		cargaJuego = false;
		posJuego = -1;
		posAmigo = -1;
		
		setContentView(R.layout.nuevo_pique_nuevo);
		// Stores this activity in the static UtilsSocket.contextActual field.
		UtilsSocket.contextActual = this;
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.crear_pique_m));
		
		// RESTO DEL LADO IZQUIERDO
        getSupportActionBar().setLogo(R.drawable.transparencia);
		
        //IMAGE LOADER
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/MasterChef/.nomedia/");
		// Images are kept in memory and on disc, and show the placeholder while they load.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.cacheOnDisc()
			.showStubImage(R.drawable.placeholder)
			.build();
		// Global loader settings: 10 threads, bitmaps in the memory cache capped at 480 by 800,
		// weak-reference memory cache, and an unbounded disc cache in cacheDir.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
		.threadPoolSize(10)
		.memoryCacheExtraOptions(480, 800)
		.memoryCache(new WeakMemoryCache())
		.discCache(new UnlimitedDiscCache(cacheDir))
		.defaultDisplayImageOptions(options)
		.build();
		ImageLoader.getInstance().init(config);
		
		// Private preferences holding the userID sent with every request.
		settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		
		Bundle extras = getIntent().getExtras();
        if(extras != null) {
        	// If "puntos" is missing, unboxing the null throws, so user and perfilAmigo are not
        	// read either and misPuntos stays 0.
        	try {
        		misPuntos = (Integer) extras.get("puntos");
        		_user = (Amigo) extras.get("user");
        		perfilAmigo = extras.getBoolean("perfilAmigo");
	        } catch (Exception e) {
	        	
	        }
        }
		
        if(extras != null) {
        	try {
        		// Read in a separate try so that a missing or wrongly typed pique cannot undo the
        		// values above; any failure leaves piqueExtra null.
        		piqueExtra = (Pique) extras.get("pique");
	        } catch (Exception e) {
	        	piqueExtra = null;
	        }
        }
        
        // Caps the bet at 50: with 80 own points the limit is 50, with 30 it is 30.
        if (misPuntos > 50) {
        	limitePuntos = 50;
        } else {
        	limitePuntos = misPuntos;
        }
        minimoPuntos = 10;
        
		tipoJuego = (ImageView) findViewById(R.id.tipoJuego);
		amigobtn = (ImageView) findViewById(R.id.amigo);
		btn_puntos = (ImageView) findViewById(R.id.btn_puntos);
		btn_mensaje = (ImageView) findViewById(R.id.btn_mensaje);
		puntosApostados = (EditText) findViewById(R.id.puntosApostados);
		jugar = (Button) findViewById(R.id.jugar);
		triangulo = (ImageView) findViewById(R.id.triangulo);
		txt_noAmigos = (TextView) findViewById(R.id.txt_noamigos);
		ll1 = (LinearLayout) findViewById(R.id.linearLayout1);
		
		// Play starts disabled, held at half opacity by a 10 ms animation that keeps its end
		// state; comprobarDatos later enables it and fades it in.
		jugar.setEnabled(false);
		alpha2 = new AlphaAnimation(0.5F, 0.5F);
		alpha2.setDuration(10);
		alpha2.setFillAfter(true);
		jugar.setAnimation(alpha2);
		
		maxPuntos = (TextView) findViewById(R.id.maxPuntos);
		minPuntos = (TextView) findViewById(R.id.minPuntos);
		
		maxPuntos.setText(limitePuntos+"");
		minPuntos.setText(minimoPuntos+"");
		
		llfiltros = (RelativeLayout) findViewById(R.id.ll_filtros);
		filtro_online = (Button) findViewById(R.id.filtro_online);
		filtro_amigos = (Button) findViewById(R.id.filtro_amigos);
		filtro_online_color = (ImageView) findViewById(R.id.filtro_online_color);
		filtro_amigos_color = (ImageView) findViewById(R.id.filtro_amigos_color);
        
        list = getListView();
        
        // The search box is a list header, so it scrolls with the items and offsets their
        // positions by one.
        header = LayoutInflater.from(getApplicationContext()).inflate(R.layout.buscador, null);
        list.addHeaderView(header);
        
        buscador_amigo = (EditText) header.findViewById(R.id.buscador_amigo);
        
        // Clears the search, highlights the online filter and asks GetFriendsMinePique for online
        // users of gameID; the reply reaches friendsRecieve or friendsError, and both dismiss pd.
        filtro_online.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buscador_amigo.setText("");
				filtro_online_color.setVisibility(View.VISIBLE);
		        filtro_online.setTextColor(Color.parseColor("#3d3d3d"));
		        filtro_amigos_color.setVisibility(View.INVISIBLE);
		        filtro_amigos.setTextColor(Color.parseColor("#9c9c9c"));
		        // Obtenemos usuarios online
		        if (pd != null) {
		        	// pd is replaced just below and the callbacks dismiss only the newest one, so
		        	// an older dialog still showing is closed here.
		        	pd.dismiss();
		        }
		        pd = new ProgressDialog(NuevoPique.this);
				pd.setMessage(getResources().getString(R.string.buscando_gente_online));
				
				if (!isFinishing()) {
					pd.show();
				}
				
				@SuppressWarnings("all")
				GetFriendsMinePique<NuevoPique> gfm = new GetFriendsMinePique<NuevoPique>(NuevoPique.this, settings.getString("userID", "no user"), 1, gameID, "online");
				gfm.execute();
			}
		});
        
        // Same flow as the online filter, but it highlights the friends filter and requests the
        // "friends" list.
        filtro_amigos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buscador_amigo.setText("");
				filtro_online_color.setVisibility(View.INVISIBLE);
				filtro_amigos.setTextColor(Color.parseColor("#3d3d3d"));
		        filtro_amigos_color.setVisibility(View.VISIBLE);
		        filtro_online.setTextColor(Color.parseColor("#9c9c9c"));
		        // Obtenemos amigos
		        if (pd != null) {
		        	pd.dismiss();
		        }
		        pd = new ProgressDialog(NuevoPique.this);
				pd.setMessage(getResources().getString(R.string.buscando_amigos));
				
				if (!isFinishing()) {
					pd.show();
				}
				
				@SuppressWarnings("all")
				GetFriendsMinePique<NuevoPique> gfm = new GetFriendsMinePique<NuevoPique>(NuevoPique.this, settings.getString("userID", "no user"), 1, gameID, "friends");
				gfm.execute();
			}
		});
        
	    // Filters the list in the mode named by selected, by case-insensitive substring match on
	    // the name. An empty query matches every item, so the setText("") calls in the tab
	    // handlers bring back the full list.
	    buscador_amigo.addTextChangedListener(new TextWatcher() {
	    	private ArrayListJuegoPiqueAdapter adapterJuegoBus;
	    	
	    	private boolean fallo = true;
	    	
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
                // Friend search does nothing until a friend list has arrived.
                if (selected.equals("amigo")) {
                	if (tengoFriends) {
                		friendsBusqueda.clear();
                        
                        if (friends != null) {

	                        for (int i = 0; i < friends.size(); i++) {
	                        	if (friends.get(i).getNombre().toLowerCase().contains(s.toString().toLowerCase())) {
	                        		friendsBusqueda.add(friends.get(i));
	                        	}
	                        }
	                        
                        } else {
                        	if (!isFinishing()) {
                        		Toast.makeText(NuevoPique.this, getResources().getString(R.string.no_encontrado_amigos), Toast.LENGTH_LONG).show();
                        	}
                        }
	                    
                        // fallo makes the no-match toast show once per run of failed searches, and
                        // a successful match re-arms it. The empty case shows adapterAmigoBusqueda,
                        // whose list is now empty.
                        if ( friendsBusqueda == null || friendsBusqueda.size() == 0 ) {
	                    	setListAdapter(adapterAmigoBusqueda);
	                    	buscador_amigo.requestFocus();
							
							if (fallo) {
								fallo = false;
								Toast.makeText(NuevoPique.this, getResources().getString(R.string.no_encontrado_amigos), Toast.LENGTH_LONG).show();
							}
	                    } else {
	                    	//******** Buscado por nombre **********//
	                    	fallo = true;
	                        setListAdapter(adapterAmigoBusqueda);
	                        buscador_amigo.requestFocus();
	                    }
                    }
                } else if (selected.equals("juego")) {
                	// Game search does nothing until a games request has finished once.
                	if (cargaJuego) {
	                	piquesDisponiblesBusqueda.clear();
	                	if (piquesDisponibles != null) {
		                    for (int i = 0; i < piquesDisponibles.size(); i++) {
		                    	if (piquesDisponibles.get(i).getNombre().toLowerCase().contains(s.toString().toLowerCase())) {
		                    		piquesDisponiblesBusqueda.add(piquesDisponibles.get(i));
		                    	}
		                    }
	                	} else {
	                		if (!isFinishing()) {
		                		Toast.makeText(NuevoPique.this, getResources().getString(R.string.no_encontrado_juegos), Toast.LENGTH_LONG).show();
	                		}
	                	}
	                    // Buscamos juegos
                        if ( piquesDisponiblesBusqueda == null || piquesDisponiblesBusqueda.size() == 0 ) {
	                    	// Unlike friend search, every keystroke with no match shows the toast
	                    	// again.
	                    	setListAdapter(adapterJuegoBus);
	                    	buscador_amigo.requestFocus();
							if (!isFinishing()) {
								Toast.makeText(NuevoPique.this, getResources().getString(R.string.no_encontrado_juegos), Toast.LENGTH_LONG).show();
							}
	                    } else {
	                    	// A new adapter over the matches is built on each keystroke that finds
	                    	// something, with posJuego passed through.
	                    	adapterJuegoBus = new ArrayListJuegoPiqueAdapter(NuevoPique.this, piquesDisponiblesBusqueda, posJuego);
	                        setListAdapter(adapterJuegoBus);
	                        buscador_amigo.requestFocus();
	                    }
	                }
                }
			}
	    });
		
        ll_puntos = (LinearLayout) findViewById(R.id.ll_puntosApostados);
        ll_mensaje = (LinearLayout) findViewById(R.id.ll_mensaje);
        
        friends = new AmigoList();
        friendsBusqueda = new AmigoList();
        
        // One 3 s fade-in shared by the tab buttons: btn_mensaje gets it now, and the other three
        // become visible and take it at 700, 1400 and 2100 ms.
        alpha = new AlphaAnimation(0F, 1F);
		alpha.setDuration(3000);
		alpha.setFillAfter(true);
		
		btn_mensaje.setAnimation(alpha);
		alpha.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {}
		});
		
		// Retrasamos las animaciones de aparición de botones
		mHandler.postDelayed(new Runnable() {
			public void run() {
				tipoJuego.setVisibility(View.VISIBLE);
				tipoJuego.setAnimation(alpha);
			}
		}, 700);
		
		mHandler.postDelayed(new Runnable() {
			public void run() {
				amigobtn.setVisibility(View.VISIBLE);
				amigobtn.setAnimation(alpha);
			}
		}, 1400);
		
		mHandler.postDelayed(new Runnable() {
			public void run() {
				btn_puntos.setVisibility(View.VISIBLE);
				btn_puntos.setAnimation(alpha);
			}
		}, 2100);
		
		// Keeps the bet inside minimoPuntos and limitePuntos and moves the flow on once the bet is
		// valid.
		puntosApostados.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Only values of two or more characters are checked, so a first digit can be
				// typed. With limit 50, "57" becomes "50" and "09" becomes "10". Each rewrite runs
				// this watcher again, and it settles after at most two rewrites, for example "09"
				// to "10" to "5" when the limit is 5.
				if (puntosApostados.getText().toString().length() > 1) {
					if ( puntosApostados.getText().toString().equals("") || !(Integer.parseInt(puntosApostados.getText().toString()) >= 10) ) {
							puntosApostados.setText(minimoPuntos+"");
					} else {
						int puntosElegidos = Integer.parseInt(puntosApostados.getText().toString());
						if ( puntosElegidos > limitePuntos ) {
							puntosApostados.setText(limitePuntos+"");
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Fires on user typing and also on the rewrites made in afterTextChanged and
				// completaPique.
				if ( !puntosApostados.getText().toString().equals("") ) {
					
					if (Integer.parseInt(puntosApostados.getText().toString()) >= 10) {
						btn_puntos.setImageResource(R.drawable.pique_pts_ok);
						
						// One second later, opens the first missing step, tested as game, then
						// friend, then bet; with all three set it opens the summary. The summary
						// row then shows the bet text as it reads at that moment.
						mHandler.postDelayed( new Runnable() {
							public void run() {
								if ( reto == null ) {
									clickJuego.onClick(tipoJuego);
								} else if ( amigo == null ) {
									clickAmigo.onClick(amigobtn);
								} else if ( puntosApostados.getText().toString().equals("") ) {
									clickPuntos.onClick(btn_puntos);
								} else {
									if ( Integer.parseInt(puntosApostados.getText().toString()) < minimoPuntos ) {
										clickPuntos.onClick(btn_puntos);
									} else {
										clickResumen.onClick(btn_mensaje);
									}
								}
								img_puntos.setImageResource(R.drawable.pique_pts_sel);
								txt_puntos.setText(puntosApostados.getText().toString());
							}
						}, 1000);
					} else {
						// A bet below 10 marks the points step as unfinished in both the tab icon
						// and the summary row.
						btn_puntos.setImageResource(R.drawable.pique_pts_sel);
						img_puntos.setImageResource(R.drawable.pique_pts);
						txt_puntos.setText(getResources().getString(R.string.selecciona_la_apuesta));
					}
					comprobarDatos();
				}
			}
		});
		
		// Click en Juego
		clickJuego = new View.OnClickListener() {
			// Game tab: sets selected before clearing the search box, so the clear filters games
			// and not friends, then starts a new games request, resets icons of unfinished steps
			// and slides the marker here.
			@Override
			public void onClick(View v) {
				
				txt_noAmigos.setVisibility(View.GONE);
		        list.setVisibility(View.VISIBLE);
		        ll1.setVisibility(View.VISIBLE);
		        llfiltros.setVisibility(View.GONE);
				selected = "juego";
				buscador_amigo.setText("");
				
				InputMethodManager imm = (InputMethodManager) NuevoPique.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(puntosApostados.getWindowToken(), 0);
				
				new getJuegos().execute();
				
				if ( reto == null ) {
					tipoJuego.setImageResource(R.drawable.pique_juego_sel);
				}
				if ( amigo == null ) {
					amigobtn.setImageResource(R.drawable.pique_amigos);
				}
				// An empty bet or one below minimoPuntos resets the points icon; a valid bet keeps
				// its current icon.
				if ( puntosApostados.getText().toString().equals("") ) {
					btn_puntos.setImageResource(R.drawable.pique_pts);
				} else {
					if ( Integer.parseInt(puntosApostados.getText().toString()) < minimoPuntos ) {
						btn_puntos.setImageResource(R.drawable.pique_pts);
					}
				}
				
				if ( !puntosApostados.getText().toString().equals("") ) {
					// The summary icon turns ok only with a game, a friend and a bet above
					// minimoPuntos, so 11 or more here, while the summary tab accepts 10.
					if ( reto != null && amigo != null && Integer.parseInt(puntosApostados.getText().toString()) > minimoPuntos ) {
						btn_mensaje.setImageResource(R.drawable.pique_resumen_ok);
					} else {
						btn_mensaje.setImageResource(R.drawable.pique_resumen);
					}
				} else {
					btn_mensaje.setImageResource(R.drawable.pique_resumen);
				}
				
				// When the marker is already on this tab, no branch matches and posXact keeps its
				// previous value.
				if (posAnterior == 0) {
					posXact = btn_mensaje.getLeft();
				} else if (posAnterior == 2) {
					posXact = btn_puntos.getLeft();
				} else if (posAnterior == 3) {
					posXact = btn_mensaje.getLeft();
				}
				
				// The target is this button's left edge minus a fixed offset; each tab uses its
				// own offset.
				int posXvoy = tipoJuego.getLeft() - 21;
				animateSlider(posXvoy, posXact);
				posAnterior = 1;
				
				list.setVisibility(View.VISIBLE);
				
				// Shows the games from the previous response right away while getJuegos fetches a
				// new list.
				if (piquesDisponibles != null) {
					adapterJuego = new ArrayListJuegoPiqueAdapter(NuevoPique.this, piquesDisponibles, posJuego);
					setListAdapter(adapterJuego);
				}
			}
		};
		tipoJuego.setOnClickListener(clickJuego);
		
		// Click en Amigos
		clickAmigo = new View.OnClickListener() {
			// Friend tab: switches search to "amigo", shows the filters reset to online, requests
			// online users for gameID, and shows adapters over the current friend lists until
			// friendsRecieve replaces them.
			@Override
			public void onClick(View v) {
				
				txt_noAmigos.setVisibility(View.GONE);
		        list.setVisibility(View.VISIBLE);
		        ll1.setVisibility(View.VISIBLE);
				selected = "amigo";
				buscador_amigo.setText("");
				header.setVisibility(View.VISIBLE);
				if (adapterJuego != null) {
					adapterJuego.notifyDataSetChanged();
				}
				llfiltros.setVisibility(View.VISIBLE);
				filtro_online_color.setVisibility(View.VISIBLE);
		        filtro_online.setTextColor(Color.parseColor("#3d3d3d"));
		        filtro_amigos_color.setVisibility(View.INVISIBLE);
		        filtro_amigos.setTextColor(Color.parseColor("#9c9c9c"));
		        
				InputMethodManager imm = (InputMethodManager) NuevoPique.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(puntosApostados.getWindowToken(), 0);
				
				if ( reto == null ) {
					tipoJuego.setImageResource(R.drawable.pique_juego);
				}
				if ( amigo == null ) {
					amigobtn.setImageResource(R.drawable.pique_amigos_sel);
				}
				if ( puntosApostados.getText().toString().equals("") ) {
					btn_puntos.setImageResource(R.drawable.pique_pts);
				} else {
					if ( Integer.parseInt(puntosApostados.getText().toString()) < minimoPuntos ) {
						btn_puntos.setImageResource(R.drawable.pique_pts);
					}
				}
				
				if ( !puntosApostados.getText().toString().equals("") ) {
					if ( reto != null && amigo != null && Integer.parseInt(puntosApostados.getText().toString()) > minimoPuntos ) {
						btn_mensaje.setImageResource(R.drawable.pique_resumen_ok);
					} else {
						btn_mensaje.setImageResource(R.drawable.pique_resumen);
					}
				} else {
					btn_mensaje.setImageResource(R.drawable.pique_resumen);
				}
				
				if (posAnterior == 0) {
					posXact = btn_mensaje.getLeft();
				} else if (posAnterior == 1) {
					posXact = tipoJuego.getLeft();
				} else if (posAnterior == 3) {
					posXact = btn_mensaje.getLeft();
				}
				
				int posXvoy = amigobtn.getLeft() - 15;
				animateSlider(posXvoy, posXact);
				posAnterior = 2;
				
		    	list.setVisibility(View.VISIBLE);
				
		    	if (pd != null) {
		    		pd.dismiss();
		    	}
		    	pd = new ProgressDialog(NuevoPique.this);
				pd.setMessage(getResources().getString(R.string.buscando_amigos));
				
				if (!isFinishing()) {
					pd.show();
				}
				
				// This tab requests "online" users every time, which matches the filter highlight
				// set above.
				@SuppressWarnings("all")
				GetFriendsMinePique<NuevoPique> gfm = new GetFriendsMinePique<NuevoPique>(NuevoPique.this, settings.getString("userID", "no user"), 1, gameID, "online");
				gfm.execute();
				
				adapterAmigo = new ArrayListFriendAdapterPique(NuevoPique.this, friends, posAmigo);
				adapterAmigoBusqueda = new ArrayListFriendAdapterPique(NuevoPique.this, friendsBusqueda, posAmigo);
				setListAdapter(adapterAmigo);
			}
		};
		amigobtn.setOnClickListener(clickAmigo);
		
		// Puntos
		clickPuntos = new View.OnClickListener() {
			// Points tab: hides the list and filters, shows the bet panel, forces the soft
			// keyboard open and focuses the bet input.
			@Override
			public void onClick(View v) {
				
				txt_noAmigos.setVisibility(View.GONE);
		        list.setVisibility(View.VISIBLE);
		        ll1.setVisibility(View.VISIBLE);
				list.setVisibility(View.GONE);
				ll_mensaje.setVisibility(View.GONE);
				ll_puntos.setVisibility(View.VISIBLE);
				llfiltros.setVisibility(View.GONE);
				
				InputMethodManager imm = (InputMethodManager) NuevoPique.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				
				puntosApostados.requestFocus();
				
				if ( reto == null ) {
					tipoJuego.setImageResource(R.drawable.pique_juego);
				}
				if ( amigo == null ) {
					amigobtn.setImageResource(R.drawable.pique_amigos);
				}
				if ( puntosApostados.getText().toString().equals("") ) {
					btn_puntos.setImageResource(R.drawable.pique_pts_sel);
				} else {
					if ( Integer.parseInt(puntosApostados.getText().toString()) < minimoPuntos ) {
						btn_puntos.setImageResource(R.drawable.pique_pts_sel);
					}
				}
				
				if ( !puntosApostados.getText().toString().equals("") ) {
					if ( reto != null && amigo != null && Integer.parseInt(puntosApostados.getText().toString()) > minimoPuntos ) {
						btn_mensaje.setImageResource(R.drawable.pique_resumen_ok);
					} else {
						btn_mensaje.setImageResource(R.drawable.pique_resumen);
					}
				} else {
					btn_mensaje.setImageResource(R.drawable.pique_resumen);
				}
				
				if (posAnterior == 0) {
					posXact = btn_mensaje.getLeft();
				} else if (posAnterior == 1) {
					posXact = tipoJuego.getLeft();
				} else if (posAnterior == 2) {
					posXact = amigobtn.getLeft();
				}
				
				int posXvoy = btn_puntos.getLeft() - 8;
				animateSlider(posXvoy, posXact);
				posAnterior = 3;
			}
		};
		btn_puntos.setOnClickListener(clickPuntos);
		
		// Mensaje
		clickResumen = new View.OnClickListener() {
			// Summary tab: hides the keyboard, filters, list and bet panel and shows the message
			// panel.
			@Override
			public void onClick(View v) {
				
				txt_noAmigos.setVisibility(View.GONE);
		        list.setVisibility(View.VISIBLE);
		        ll1.setVisibility(View.VISIBLE);
				InputMethodManager imm = (InputMethodManager) NuevoPique.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(puntosApostados.getWindowToken(), 0);
				
				llfiltros.setVisibility(View.GONE);
				
				btn_mensaje.setImageResource(R.drawable.pique_resumen_sel);
				
				if ( reto == null ) {
					tipoJuego.setImageResource(R.drawable.pique_juego);
				}
				if ( amigo == null ) {
					amigobtn.setImageResource(R.drawable.pique_amigos);
				}
				if ( puntosApostados.getText().toString().equals("") ) {
					btn_puntos.setImageResource(R.drawable.pique_pts);
				} else {
					if ( Integer.parseInt(puntosApostados.getText().toString()) < minimoPuntos ) {
						btn_puntos.setImageResource(R.drawable.pique_pts);
					}
				}
				
				if ( !puntosApostados.getText().toString().equals("") ) {
					// Subtracting one lets a bet of exactly 10 count as complete here.
					if ( reto != null && amigo != null && Integer.parseInt(puntosApostados.getText().toString()) > minimoPuntos - 1 ) {
						btn_mensaje.setImageResource(R.drawable.pique_resumen_ok);
					} else {
						btn_mensaje.setImageResource(R.drawable.pique_resumen_sel);
					}
				} else {
					btn_mensaje.setImageResource(R.drawable.pique_resumen_sel);
				}
				
				list.setVisibility(View.GONE);
				ll_puntos.setVisibility(View.GONE);
				ll_mensaje.setVisibility(View.VISIBLE);
				
				if (posAnterior == 1) {
					posXact = tipoJuego.getLeft();
				} else if (posAnterior == 2) {
					posXact = amigobtn.getLeft();
				} else if (posAnterior == 3) {
					posXact = btn_puntos.getLeft();
				}
				
				int posXvoy = btn_mensaje.getLeft() - 4;
				animateSlider(posXvoy, posXact);
				posAnterior = 0;
			}
		};
		btn_mensaje.setOnClickListener(clickResumen);
		
		// Play sends the pique; enviarDatos checks the bet again before any request.
		jugar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enviarDatos();
			}
		});
		
		// The summary rows also act as shortcuts back to each step.
		lljuego = (LinearLayout) findViewById(R.id.ll_res_juego);
		img_juego = (ImageView) findViewById(R.id.img_juego);
		txt_juego = (TextView) findViewById(R.id.txt_juego);
		lljuego.setOnClickListener(clickJuego);
		
		llamigo = (LinearLayout) findViewById(R.id.ll_res_amigo);
		img_amigo = (ImageView) findViewById(R.id.img_amigo);
		txt_amigo = (TextView) findViewById(R.id.txt_amigo);
		llamigo.setOnClickListener(clickAmigo);
		
		llpuntos = (LinearLayout) findViewById(R.id.ll_res_puntos);
		img_puntos = (ImageView) findViewById(R.id.img_puntos);
		txt_puntos = (TextView) findViewById(R.id.txt_puntos);
		llpuntos.setOnClickListener(clickPuntos);
		
		// Opened from a friend's profile: that friend is picked in advance.
		if ( _user != null && perfilAmigo ) {
			piqueDesdePerfilAmigo();
		}
		
		// Runs after the profile case, so when both extras are present the pique's friend replaces
		// the profile friend.
		if ( piqueExtra != null ) {
			completaPique();
		}
		
	}
	
	/**
	 * Prefills friend, game and bet from piqueExtra, lowering limitePuntos when the friend has
	 * fewer points, then opens the summary. Unlike a list pick, it does not check the friend's
	 * points against 10 or the game's status. Setting the bet text fires the bet watcher, which
	 * can enable play and, one second later, reopen the summary.
	 */
	private void completaPique() {
		amigo = piqueExtra.getAmigo();
		
		if ( amigo.getPuntos() < limitePuntos ) {
			limitePuntos = amigo.getPuntos();
		}
		
		maxPuntos.setText(limitePuntos+"");
		
		//********* INICIO REPITO******** \\
		
		tipoJuego = (ImageView) findViewById(R.id.tipoJuego);
		// Looks the views up again by the same ids and resets play to disabled and dimmed before
		// the bet is written below.
		amigobtn = (ImageView) findViewById(R.id.amigo);
		btn_puntos = (ImageView) findViewById(R.id.btn_puntos);
		btn_mensaje = (ImageView) findViewById(R.id.btn_mensaje);
		puntosApostados = (EditText) findViewById(R.id.puntosApostados);
		jugar = (Button) findViewById(R.id.jugar);
		triangulo = (ImageView) findViewById(R.id.triangulo);
		txt_noAmigos = (TextView) findViewById(R.id.txt_noamigos);
		ll1 = (LinearLayout) findViewById(R.id.linearLayout1);
		
		jugar.setEnabled(false);
		alpha2 = new AlphaAnimation(0.5F, 0.5F);
		alpha2.setDuration(10);
		alpha2.setFillAfter(true);
		jugar.setAnimation(alpha2);
		
		maxPuntos = (TextView) findViewById(R.id.maxPuntos);
		minPuntos = (TextView) findViewById(R.id.minPuntos);
		
		maxPuntos.setText(limitePuntos+"");
		
		// The friend's image URL is Utils.urlImage plus the image path; once loaded it is rounded
		// and shown on the friend button.
		ImageLoader.getInstance().loadImage(Utils.urlImage+amigo.getImage(), null, null, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) { }
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				Bitmap bmp = Utils.getRoundedCornerBitmap(loadedImage);
				amigobtn.setImageBitmap(bmp);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) { }
		});
		
		img_amigo.setImageResource(R.drawable.pique_amigos_sel);
		txt_amigo.setText(amigo.getNombre());
		
		reto = piqueExtra.getJuego();
		
		ImageLoader.getInstance().loadImage(Utils.urlImage+reto.getImagen(), null, null, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) { }
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				Bitmap bmp = Utils.getRoundedCornerBitmap(loadedImage);
				tipoJuego.setImageBitmap(bmp);
				img_juego.setImageResource(R.drawable.pique_juego_sel);
				txt_juego.setText(reto.getNombre());
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) { }
			});
	
		puntosApostados.setText( piqueExtra.getPoints() );
		btn_puntos.setImageResource(R.drawable.pique_pts_sel);
		btn_mensaje.setImageResource(R.drawable.pique_resumen_ok);
		// Goes straight to the summary tab.
		clickResumen.onClick(btn_mensaje);
		
		//******* FIN REPITO ****** \\
		
	}
	
	/**
	 * Picks the profile friend in advance when they have at least 10 points; otherwise only a
	 * toast is shown, though amigo stays set to that friend.
	 */
	private void piqueDesdePerfilAmigo() {
		
		amigo = _user;
		
		if ( amigo.getPuntos() >= 10 ) { 
			
			// When called from onCreate, posAntAmigo is still -1, so no earlier row is cleared.
			if (posAntAmigo >= 0) {
				amigoAnt = (Amigo) getListView().getAdapter().getItem(posAntAmigo);
				amigoAnt.setLevel(0);
			}
			
			posAntAmigo = -1;
			// amigoId is part of the ListGames path, so the games list that follows is fetched for
			// this friend.
			amigoId = amigo.getId();
			
			if ( amigo.getPuntos() < limitePuntos ) {
				limitePuntos = amigo.getPuntos();
			}
			
			maxPuntos.setText(limitePuntos+"");
			
			ImageLoader.getInstance().loadImage(Utils.urlImage+amigo.getImage(), null, null, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) { }
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					Bitmap bmp = Utils.getRoundedCornerBitmap(loadedImage);
					amigobtn.setImageBitmap(bmp);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) { }
			});
			
			img_amigo.setImageResource(R.drawable.pique_amigos_sel);
			txt_amigo.setText(amigo.getNombre());
			
			// From onCreate reto is still null, so this opens the game tab and starts the games
			// request.
			if ( reto == null ) {
				clickJuego.onClick(tipoJuego);
			} else if (puntosApostados.getText().toString().equals("")) {
				clickPuntos.onClick(btn_puntos);
			} else {
				if ( Integer.parseInt( puntosApostados.getText().toString() ) < minimoPuntos ) {
					clickPuntos.onClick(btn_puntos);
				} else {
					clickResumen.onClick(btn_mensaje);
				}
			}
			
			// Throws NumberFormatException if the friend id is not numeric; nothing here catches
			// it.
			posAmigo = Integer.parseInt(amigo.getId());
			
			adapterAmigo = new ArrayListFriendAdapterPique(NuevoPique.this, friends, posAmigo);
			setListAdapter(adapterAmigo);
			
			comprobarDatos();
		} else {
			if (!isFinishing()) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.amigo_10_puntos), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return super.onKeyDown(keyCode, event);
    }

	public void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) NuevoPique.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(puntosApostados.getWindowToken(), 0);
	}
	
	/**
	 * Slides triangulo horizontally from posXact to posXvoy over 250 ms and keeps it there. Both
	 * are offsets from its layout position: from 300 to 100 it starts drawn 300 px right and ends
	 * 100 px right.
	 */
	private void animateSlider(int posXvoy, int posXact) {
		mAnimationTrans = new TranslateAnimation(posXact, posXvoy , 0, 0);
		mAnimationTrans.setDuration(250);
		mAnimationTrans.setFillAfter(true);
		triangulo.setAnimation(mAnimationTrans);
	}
	
	/**
	 * Handles a pick from whichever adapter is showing; the item's type decides between game and
	 * friend. getItem is called on the ListView's own adapter, which wraps the header, so position
	 * maps to the right item. Any exception, such as a non-numeric status or id, is printed and
	 * the rest of the pick is skipped.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		pos = position;
		
		try {
			if (getListView().getAdapter().getItem(position) instanceof JuegoPique) {
				reto = (JuegoPique) getListView().getAdapter().getItem(position);
				// Only games with status "1" can be picked; any other status shows a toast and the
				// selection is not marked.
				if (Integer.parseInt(reto.getStatus()) == 1) {
					if (posAnt >= 0) {
						retoAnt = (JuegoPique) getListView().getAdapter().getItem(posAnt);
						retoAnt.setSelected(0);
					}
					posAnt = pos;
					
					// Later friend requests are filtered by this game id.
					gameID = reto.getId();
					
					ImageLoader.getInstance().loadImage(Utils.urlImage+reto.getImagen(), null, null, new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String imageUri, View view) { }
						
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }
						
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							Bitmap bmp = Utils.getRoundedCornerBitmap(loadedImage);
							tipoJuego.setImageBitmap(bmp);
							img_juego.setImageResource(R.drawable.pique_juego_sel);
							txt_juego.setText(reto.getNombre());
						}
						
						@Override
						public void onLoadingCancelled(String imageUri, View view) { }
					});
					
					comprobarDatos();
					
					// Moves on to the first missing step: friend, then bet, then summary.
					if (amigo == null) {
						clickAmigo.onClick(amigobtn);
					}  else {
						if (puntosApostados.getText().toString().equals("")) {
							clickPuntos.onClick(btn_puntos);
						} else {
							if ( Integer.parseInt( puntosApostados.getText().toString() ) < minimoPuntos ) {
								clickPuntos.onClick(btn_puntos);
							} else {
								clickResumen.onClick(btn_mensaje);
							}
						}
					}
					
					// The list is rebuilt over all games, so a pick made from search results shows
					// the full list again.
					posJuego = Integer.parseInt(reto.getId());
					adapterJuego = new ArrayListJuegoPiqueAdapter(NuevoPique.this, piquesDisponibles, posJuego);
					setListAdapter(adapterJuego);
				} else {
					if (!isFinishing()) {
						Toast.makeText(this, getResources().getString(R.string.ya_estas_picandote), Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// Any item that is not a game is treated as a friend.
				amigo = (Amigo) getListView().getAdapter().getItem(position);
				
				// Friends need at least 10 points. Status 1 can be picked, while status 2 and
				// every other status each show their own toast.
				if ( amigo.getPuntos() >= 10 ) {	
					if ( amigo.getStatus() == 1 ) {
						if (posAntAmigo >= 0) {
							amigoAnt = (Amigo) getListView().getAdapter().getItem(posAntAmigo);
							amigoAnt.setLevel(0);
						}
						
						posAntAmigo = pos;
						amigoId = amigo.getId();
						
						// Read before the cap is recomputed below.
						amigPuntos = amigo.getPuntos();
						
						if ( amigo != null ) {
							// Sets the bet cap from the friend's points, never above the user's own
							// points or 50. Worked cases with 20 own points: friend 35 gives 20,
							// friend 20 gives 20, friend 12 gives 12.
							if ( amigPuntos >= Math.min(misPuntos, 50) ) {
								limitePuntos = Math.min(misPuntos, 50);
							} else {
								limitePuntos = amigo.getPuntos();
							}
							maxPuntos.setText(limitePuntos+"");
							
							if ( !puntosApostados.getText().toString().equals("") ) {
								if ( Integer.parseInt(puntosApostados.getText().toString()) > limitePuntos ) {
									puntosApostados.setText(limitePuntos+"");
								}
							}
						} else {
							maxPuntos.setText(limitePuntos+"");
						}
						
						ImageLoader.getInstance().loadImage(amigo.getImage(), null, null, new ImageLoadingListener() {
							
							@Override
							public void onLoadingStarted(String imageUri, View view) { }
							
							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }
							
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								Bitmap bmp = Utils.getRoundedCornerBitmap(loadedImage);
								amigobtn.setImageBitmap(bmp);
							}
							
							@Override
							public void onLoadingCancelled(String imageUri, View view) { }
						});
						
						img_amigo.setImageResource(R.drawable.pique_amigos_sel);
						txt_amigo.setText(amigo.getNombre());
						
						if ( reto == null ) {
							clickJuego.onClick(tipoJuego);
						} else if (puntosApostados.getText().toString().equals("")) {
							clickPuntos.onClick(btn_puntos);
						} else {
							if ( Integer.parseInt( puntosApostados.getText().toString() ) < minimoPuntos ) {
								clickPuntos.onClick(btn_puntos);
							} else {
								clickResumen.onClick(btn_mensaje);
							}
						}
						
						// The friend list is rebuilt from friends, so a pick made from search
						// results shows the full list again.
						posAmigo = Integer.parseInt(amigo.getId());
						
						adapterAmigo = new ArrayListFriendAdapterPique(NuevoPique.this, friends, posAmigo);
						setListAdapter(adapterAmigo);
						
						comprobarDatos();
					} else if (amigo.getStatus() == 2 ) {
						if (!isFinishing()) {
							Toast.makeText(this, getResources().getString(R.string.amigo_no_version), Toast.LENGTH_LONG).show();
						}
					} else {
						if (!isFinishing()) {
							Toast.makeText(this, getResources().getString(R.string.ya_estas_picandote), Toast.LENGTH_LONG).show();
						}
					}
				} else {
					if (!isFinishing()) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.amigo_10_puntos), Toast.LENGTH_LONG).show();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

    /**
     * Shifts the elements after del one place left, and the last slot keeps its old value:
     * ['a','b','c','d'] with del 1 becomes ['a','c','d','d'].
     */
    public void removeElement(char[] ar, int del) {
       System.arraycopy(ar, del + 1, ar, del, ar.length - 1 - del);
    }
    
    /**
     * Enables play and fades it from half to full opacity once a game, a friend and a bet of at
     * least 10 are present. count keeps this from running more than once.
     */
    private void comprobarDatos() {
		if ( reto != null && amigo != null ) {
			
			if ( !puntosApostados.getText().toString().equals("") ) {
				if ( Integer.parseInt(puntosApostados.getText().toString()) >= 10 ) {
					if ( count == 0 ) {
						jugar.setEnabled(true);
						alpha2 = new AlphaAnimation(0.5F, 1F);
						alpha2.setDuration(1000);
						alpha2.setFillAfter(true);
						jugar.setAnimation(alpha2);
						count ++;
					}
				}
			}
		}
	}
    
    /**
     * Copies the ids and bet into fields the worker thread reads, and sends only when the bet is
     * at least 10. It reads reto and amigo without a null check; comprobarDatos enables play only
     * after both are set.
     */
    private void enviarDatos() {
    	juego_id = reto.getId();
    	amigo_id = amigo.getId();
    	puntos = puntosApostados.getText().toString();
    	
    	if ( !puntos.equals("") ) {
        	if ( Integer.parseInt(puntos) >= 10 ) {
				new EnviarPique().execute();
        	} else {
        		if (!isFinishing()) {
            		Toast.makeText(this, getResources().getString(R.string.apostar_mas_de_10), Toast.LENGTH_LONG).show();
        		}
        	}
    	} else {
    		if (!isFinishing()) {
        		Toast.makeText(this, getResources().getString(R.string.apostar_mas_de_10), Toast.LENGTH_LONG).show();
    		}
    	}
    	
    }
    
	/**
	 * Runs on the EnviarPique worker thread. Only the first line of the response is read, so the
	 * JSON must arrive on one line. On an exception, datos stays false.
	 */
	private void enviarDatosServidor() {
		// Starts from failure: datos false and the generic message, so any error below leaves that
		// message for onPostExecute.
		datos = false;
		why = getResources().getString(R.string.producido_error);
		try {
			// POSTs to the send endpoint with the URL-encoded userID in the path; the fields go as
			// a UTF-8 form body.
			@SuppressWarnings("all")
			HttpPost post = new HttpPost(Utils.url+"v/14/pique/Send/"+Uri.encode(settings.getString("userID", "Unknown user")));

			// The userID goes in the body too, with "Unknown user" when it is missing from
			// preferences.
			ArrayList<NameValuePair> parame = new ArrayList<NameValuePair>();
			
			//USER ID
			parame.add(new BasicNameValuePair("user_id", settings.getString("userID", "Unknown user")));
			parame.add(new BasicNameValuePair("pique_id", juego_id));
			parame.add(new BasicNameValuePair("friend_id", amigo_id));
			parame.add(new BasicNameValuePair("puntos", puntos));
			parame.add(new BasicNameValuePair("mensaje", mensajeTxt));
			
			if ( piqueExtra != null ) {
				// rv is "1" for a screen prefilled from a pique extra and "0" otherwise.
				parame.add(new BasicNameValuePair("rv", "1"));
			} else {
				parame.add(new BasicNameValuePair("rv", "0"));
			}
			
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(parame, "UTF-8");
			post.setEntity(ent);
			HttpResponse res = HttpClientFactory.sharedInstance(getApplicationContext()).execute(post);
			
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
			String jsonres = buf.readLine();

			datos = leerDatos1(jsonres);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Stores md5 on OK, or why otherwise. Returns true only for an OK status that carries md5;
	 * a parse error or a missing field returns false.
	 */
	private boolean leerDatos1(String sjson) {
		String status, res;
		JSONObject json;
		
		try {
		 	json = new JSONObject(sjson);

			status = json.getString("status");
			
			if ( status.equals("OK") ) {
				res = json.getString("md5");
				md5 = res;
			} else {
				res = json.getString("why");
				why = res;
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
    
    /**
     * Shows a non-cancelable dialog while enviarDatosServidor runs on the worker thread, then
     * reports the result on the main thread.
     */
    private class EnviarPique extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(NuevoPique.this);
			pd.setMessage(getResources().getString(R.string.enviando_pique));
			pd.setCancelable(false);

			if (!isFinishing()) {
				pd.show();
			}
		}

		@Override
		protected Void doInBackground(Void...players) {
			enviarDatosServidor();
			return null;
		}

		/**
		 * On failure it shows why and stays on the screen, so the user can send again.
		 */
		protected void onPostExecute(Void unused) {
			pd.dismiss();

			if (!datos) {
				if (!isFinishing()) {
					Toast.makeText(getApplicationContext(), why, Toast.LENGTH_LONG).show();
				}
			} else {
				if (!isFinishing()) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.pique_enviado), Toast.LENGTH_SHORT).show();
				}
				// Builds the local Pique from the current selection, the bet and the md5 returned
				// by the server, for the ADD_PIQUE broadcast.
				Pique pique = new Pique("", amigo, _user, reto, "", 0, 1, ""+puntos, "", mensajeTxt, "", "", "", "", md5, 3, 0);
				
				if (!enviado) {
					enviado = true;
					sendBroadcast(new Intent().putExtra("pique", pique).setAction("ADD_PIQUE"));
				}
				
				// From a profile, returns to Principal, clearing the activities above it and
				// setting piqueCreado; otherwise just closes.
				if (perfilAmigo) {
					Intent intent = new Intent(NuevoPique.this, Principal.class)
					.putExtra("piqueCreado", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					finish();
				}
			}

		}

	}
    
    /**
     * Fetches the game list for this user and amigoId on the worker thread; with no friend chosen,
     * amigoId is empty and the path ends in a slash. On an exception datos keeps its previous
     * value.
     */
    private void obtenerDatosServidor(){
		try {
			@SuppressWarnings("all")
			HttpGet get = new HttpGet(Utils.url+"v/14/pique/ListGames/"+Uri.encode(settings.getString("userID", "Unknown user"))+"/"+amigoId);
			HttpResponse res = HttpClientFactory.sharedInstance(getApplicationContext()).execute(get);
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
			String jsonres = buf.readLine();
			datos = leerDatos(jsonres);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Parses the ListGames response into piquesDisponibles; returns false only while it is null. The list is
	 * replaced only once the text parses as JSON. A non-OK status leaves it empty, and a bad entry
	 * keeps the games read before it.
	 */
	private boolean leerDatos(String sjson) {
		String status, id, titulo, desc, img, retotipo, status2;
		JSONObject json;
		JSONArray array;
		JuegoPique pique;
		
		try {
		 	json = new JSONObject(sjson);
			piquesDisponibles = new ArrayList<JuegoPique>();

    		status = json.getString("status");
    		
    		if (status.equals("OK")) {
				array = new JSONArray(json.getString("result"));
				for (int i=0; i < array.length(); i++) {
					json = array.getJSONObject(i);
					id = json.getString("game_id");
					titulo = json.getString("name");
					desc = json.getString("desc");
					img = json.getString("img");
					retotipo = json.getString("type");
					status2 = json.getString("status");
					
					pique = new JuegoPique(id,titulo,desc,"",img,retotipo,status2,0);
					
					piquesDisponibles.add(pique);
				}
    		}
		} catch (Exception e) {
			e.printStackTrace();
			return piquesDisponibles != null;
		}
		
		return true;
	}
	
	/**
	 * Shows a loading dialog, fetches games on the worker thread, then shows them.
	 */
	private class getJuegos extends AsyncTask<Void, Void, Void> {
		
		private ProgressDialog pd;
		
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(NuevoPique.this);
	        pd.setMessage(getResources().getString(R.string.cargando_lista));
			if (!isFinishing()) {
				pd.show();
			}
		}
		
		@Override
		protected Void doInBackground(Void ... url) {
			obtenerDatosServidor();
			return null;
		}
		
		protected void onPostExecute(Void unused) {
			// Set before the result is checked, so game search is enabled even after a failed
			// load.
			cargaJuego = true;
			
			pd.dismiss();
            if (datos) {
            	// An empty list leaves the current adapter in place.
            	if (piquesDisponibles.size() != 0) {
                    getListView().setVisibility(View.VISIBLE);
                    adapterJuego = new ArrayListJuegoPiqueAdapter(NuevoPique.this, piquesDisponibles, posJuego);
                    setListAdapter(adapterJuego);
            	}
            } else {
            	if (!isFinishing()) {
                	Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();
            	}
            }
			super.onPostExecute(unused);
		}
	}
	
	/**
	 * Callback from GetFriendsMinePique; it dismisses the dialog of the request that started it,
	 * and only state 1 updates the lists. friends and friendsBusqueda are refilled with obj, and
	 * the adapter shown is built over obj itself.
	 */
	@Override
	public void friendsRecieve(ArrayList<Amigo> obj, int state) {
		pd.dismiss();
		
		if (state==1) {
			txt_noAmigos.setVisibility(View.GONE);
	        list.setVisibility(View.VISIBLE);
	        ll1.setVisibility(View.VISIBLE);
			friends.removeAll(friends);
			friends.addAll(obj);
			tengoFriends = true;
			friendsBusqueda.removeAll(friends);
			friendsBusqueda.addAll(obj);
			
			adapterAmigo = new ArrayListFriendAdapterPique(NuevoPique.this, obj, posAmigo);
	        adapterAmigoBusqueda = new ArrayListFriendAdapterPique(NuevoPique.this, friendsBusqueda, posAmigo);
	        setListAdapter(adapterAmigo);
		}
	}
	
	/**
	 * Shows the no-friends text and hides the list and its container; the message and state are
	 * not used.
	 */
	@Override
	public void friendsError(String msg, int state) {
		pd.dismiss();
		txt_noAmigos.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        ll1.setVisibility(View.GONE);
	}
	
}
