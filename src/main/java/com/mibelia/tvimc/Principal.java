/*
 * Hosts the main screen: a side drawer whose entries choose which section fragment fills
 * fragment_content, an action bar with a notification badge, and routing for launches that carry
 * extras. onCreate sends users without the "login" preference to Login; otherwise it registers for
 * push messages, builds the drawer and opens the first section. Every section change goes through
 * onNavigationItemSelected, which queues operations on the shared transaction field ft and raises
 * doCommit. onPostResume then commits ft and refreshes the menu and the drawer highlight. Drawer
 * clicks only record a position, and the action runs once the drawer has closed. Static fields
 * expose the live instance, its context and the badge counts to other classes, and each onResume
 * requests fresh counts, which arrive in notificationsRecieve.
 */
package com.mibelia.tvimc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.espiandev.showcaseview.ShowcaseView;
import com.google.android.gcm.GCMRegistrar;
import com.mibelia.tvimc.Adapters.NavigationListAdapter;
import com.mibelia.tvimc.Conections.GetNotifications;
import com.mibelia.tvimc.Interfaces.NotificationsInterface;
import com.mibelia.tvimc.Interfaces.RetoInterface;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Objects.NotificacionEspecial;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.Utilities.LauncherMasterChef;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsLauncher;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.mibelia.tvimc.Utilities.WSChatObserver;
import com.mibelia.tvimc.VVS.Activities.VVPrefsActivity;
import com.mibelia.tvimc.VVS.Activities.VVWebViewActivity;
import com.mibelia.tvimc.VVS.Analitycs.VVSAnalitycsTracker;
import com.squareup.picasso.Picasso;

public class Principal extends ActionBarActivity implements NotificationsInterface, RetoInterface, ShowcaseView.OnShowcaseEventListener {

    public DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView navList;
    public final static String CAT = "Television";
    /**
     * Set to true only on the exit path of onBackPressed, just before the chat connection is
     * dropped.
     */
    public static boolean salgoApp = false;
    public static Boolean UNITY = false;
	private Bundle bundle;
	/**
	 * Static handle on the private "preferences" file, re-read in every onCreate; keys read here
	 * include login, soyInvitado, userID, urlimg and userName.
	 */
	private static SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private MasterChef frag;
	private JuegoSemanalActivity frag1;
	private Recetas frag2;
	private ConcursantesYjurado frag3;
	private JuegosFragment frag4;
	private ProgramasCompletos frag5;
	private Perfil frag7;
	/**
	 * Raised by onNavigationItemSelected and cleared by onPostResume, so ft is committed once per
	 * navigation; the framework's own onPostResume calls find it false and commit nothing, since
	 * committing one transaction twice throws.
	 */
	private boolean doCommit;
	private Noticias fragNoticias;
	private Noticias fragmentNoticias;
	/**
	 * Points at the current instance; set in onCreate and onResume, and cleared in onDestroy only
	 * while it still refers to that instance.
	 */
	private static Context appContext;
	private Bundle bundlePrinc;
    /**
     * Closes this screen when a "CERRAR_SESION" broadcast arrives; it is registered at the end of
     * sigueCreando and unregistered in onDestroy.
     */
    private BroadcastReceiver reciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("CERRAR_SESION")) {
                finish();
            }
        }
    };
	/**
	 * viewNoti is rebuilt on every onCreateOptionsMenu, so it always belongs to the latest menu.
	 */
	public static View viewNoti,viewChat;
	/**
	 * Written by notificationsRecieve; texto_noti reaches the screen only when
	 * invalidateOptionsMenu rebuilds the badge.
	 */
	public static int texto_noti, texto_chat, programa_terminado;
	public static String fecha; //Fecha de inicio
    public static boolean primeraVez;
    public static Principal principalActivity;
    public static double lat;
    public static double lon;
    //Bool para saber si se ha abierto desde una notificación
    public static boolean cheked;

    public static String GA_NAME_SCREEN;

    public static String APP = "Masterchef";

    /**
     * Back from any other section returns to the first section (ordinal 0); only from that section
     * does it ask whether to leave.
     */
    @Override
    public void onBackPressed() {
    	if(positionReal != NAVIGATION_ITEM.MASTERCHEF.ordinal()){
    		onNavigationItemSelected(NAVIGATION_ITEM.MASTERCHEF.ordinal(), -1);
    	}else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.atencion))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.si), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // When the app is no longer in the foreground and the chat socket is
                            // connected, salgoApp is flagged and the shared chat observer
                            // disconnected before the activity finishes.
                            if(!Utils.isAppInForeground(getApplicationContext()) && WSChatObserver.chatConected){
                                salgoApp = true;
                                WSChatObserver.sharedInstance(Principal.this).disconnect();
                            }
                            finish();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.setMessage(getResources().getString(R.string.seguro_salir));
            AlertDialog alert = builder.create();
            alert.show();
    	}
    }

    /**
     * subindex is written after the call because several branches reset it to -1; for example, a
     * call with subitem 2 leaves subindex at 2 even if the branch had cleared it.
     */
    public void setNavigationItem(int item, int subitem){
        onNavigationItemSelected(item, subitem);
        subindex = subitem;
    }
	/**
	 * Begins a new transaction in ft and sets the title and positionReal for the chosen ordinal.
	 * It adds the section's fragment, tagged with the ordinal as a string, only when no fragment
	 * carries that tag, then removes the other tagged fragments and commits through onPostResume.
	 * It returns false only for the preferences branch, which starts another activity instead;
	 * otherwise it returns true.
	 */
	public boolean onNavigationItemSelected(int itemPosition, int subItem) {
        doCommit = true;
        if(bundlePrinc == null){
        	bundlePrinc	= new Bundle();
        }
		// The same Bundle object is reused on every call and handed to several fragments, so each
		// of them sees "pos" set to 1.
		bundlePrinc.putInt("pos", 1);
        subindex = subItem;
		ft = this.getSupportFragmentManager().beginTransaction();

		if(itemPosition == NAVIGATION_ITEM.MASTERCHEF.ordinal()){
		    getSupportActionBar().setTitle(getResources().getString(R.string.masterchef));
			positionReal = NAVIGATION_ITEM.MASTERCHEF.ordinal();
			subindex = -1;
			// The tag "0" equals this item's ordinal, so the removal loop below treats it like
			// every other section.
			if(this.getSupportFragmentManager().findFragmentByTag("0") == null){
				frag= new MasterChef();
				ft.add(R.id.fragment_content, frag, "0");
			}

		}else if(itemPosition == NAVIGATION_ITEM.JUEGOS.ordinal()){
			getSupportActionBar().setTitle(getResources().getString(R.string.retos));
			positionReal = itemPosition;
			if(this.getSupportFragmentManager().findFragmentByTag(itemPosition + "") == null){
				// Both 0 and -1 mean "no sub-entry"; any other value is passed to newInstance so
				// the section opens on that entry.
				if(subItem != 0 && subItem != -1){
					new JuegosFragment();
					frag4 = JuegosFragment.newInstance(subItem);
				}else{
					frag4 = new JuegosFragment();
				}	
				frag4.setArguments(bundlePrinc);				
				ft.add(R.id.fragment_content, frag4,itemPosition +"");
			}
		}else if(itemPosition == NAVIGATION_ITEM.JUEGOS_SEMANA.ordinal()){
			getSupportActionBar().setTitle(getResources().getString(R.string.juego_semana));
			positionReal = itemPosition;
			
			if(this.getSupportFragmentManager().findFragmentByTag(itemPosition + "") == null){
				if(subItem != 0 && subItem != -1){
					frag1 = JuegoSemanalActivity.newInstance(subItem);
				}else{
					frag1 = JuegoSemanalActivity.newInstance();
				}				
				ft.add(R.id.fragment_content, frag1,itemPosition +"");				
			}
		}else if(itemPosition == NAVIGATION_ITEM.JUEGOS_RECETAS.ordinal()){
			getSupportActionBar().setTitle(getResources().getString(R.string.juego_recetas));
			positionReal = itemPosition;
			if(this.getSupportFragmentManager().findFragmentByTag(itemPosition + "") == null){

				if(subItem != 0 && subItem != -1){
					juegosRecetasFragment = new JuegosRecetasFragment();
					juegosRecetasFragment = JuegosRecetasFragment.newInstance(subItem);
				}else{
					juegosRecetasFragment = new JuegosRecetasFragment();
				}
				juegosRecetasFragment.setArguments(bundlePrinc);				
				ft.add(R.id.fragment_content, juegosRecetasFragment,itemPosition +"");
			}

		}else if(itemPosition == NAVIGATION_ITEM.RECETAS.ordinal()){
			getSupportActionBar().setTitle(getResources().getString(R.string.recetas));
			positionReal = itemPosition;			
			if(this.getSupportFragmentManager().findFragmentByTag(itemPosition + "") == null){
				Fragment frag2 = new Recetas();
                mDrawerLayout.closeDrawer(Gravity.START);
				// Unlike the other branches this uses replace, which first drops every fragment
				// already in the container, and it also closes the drawer itself.
				ft.replace(R.id.fragment_content, frag2,itemPosition +"");
			}
			
		}else if(itemPosition == NAVIGATION_ITEM.MOMENTOS.ordinal()){
			getSupportActionBar().setTitle(getResources().getString(R.string.momentos));
			positionReal = itemPosition;
			if(this.getSupportFragmentManager().findFragmentByTag(itemPosition + "") == null){ 
				frag5 = new Momentos();
				ft.add(R.id.fragment_content, frag5,itemPosition +"");			       
			}
		}else if(itemPosition == NAVIGATION_ITEM.PROGRAMAS_COMPLETOS.ordinal()){
			getSupportActionBar().setTitle(getResources().getString(R.string.programas));
			positionReal = itemPosition;
			if(this.getSupportFragmentManager().findFragmentByTag(itemPosition + "") == null){ 
				frag5 = new ProgramasCompletos();
				ft.add(R.id.fragment_content, frag5,itemPosition +"");			       
			}
		}else if(itemPosition == NAVIGATION_ITEM.MASTERCLASSES.ordinal()){
			getSupportActionBar().setTitle(getResources().getString(R.string.masterclasses));
			positionReal = itemPosition;
			if(this.getSupportFragmentManager().findFragmentByTag(itemPosition + "") == null){
				frag5 = new MasterClasses();
				ft.add(R.id.fragment_content, frag5,itemPosition +"");					       
			}
		}else  if(itemPosition == NAVIGATION_ITEM.NOTICIAS.ordinal()){
			getSupportActionBar().setTitle(getResources().getString(R.string.noticias));
			positionReal = itemPosition;
			if(this.getSupportFragmentManager().findFragmentByTag(itemPosition + "") == null){
				fragmentNoticias = new Noticias();
				subindex = -1;
				fragmentNoticias.setArguments(bundlePrinc);
				ft.add(R.id.fragment_content, fragmentNoticias,itemPosition +"");					       
			}
		}else if(itemPosition == NAVIGATION_ITEM.CONCURSANTES_JURADO.ordinal()){
			getSupportActionBar().setTitle(getResources().getString(R.string.concur_y_jurado));
			positionReal = itemPosition;
			if(this.getSupportFragmentManager().findFragmentByTag(itemPosition + "") == null){
				frag3 = new ConcursantesYjurado();
				subindex = -1;
				frag3.setArguments(bundlePrinc);
				ft.add(R.id.fragment_content, frag3,itemPosition +"");					       
			}
		}else if(itemPosition == NAVIGATION_ITEM.FOTOGALERIAS.ordinal()){
			getSupportActionBar().setTitle(getResources().getString(R.string.foto_galeria));
			positionReal = itemPosition;
			if(this.getSupportFragmentManager().findFragmentByTag(itemPosition + "") == null){
				Fragment fragFotoGal = new FotoGaleria();
				subindex = -1;
				fragFotoGal.setArguments(bundlePrinc);
				ft.add(R.id.fragment_content, fragFotoGal,itemPosition +"");					       
			}
		}else if(itemPosition == NAVIGATION_ITEM.PERFIL.ordinal()){
			getSupportActionBar().setTitle(getResources().getString(R.string.perfil));
			positionReal = itemPosition;
			if(this.getSupportFragmentManager().findFragmentByTag(itemPosition + "") == null){
				frag7 = new Perfil();
				subindex = -1;
				frag7.setArguments(bundlePrinc);
				ft.add(R.id.fragment_content, frag7,itemPosition +"");					       
			}
        }else if(itemPosition == NAVIGATION_ITEM.OPCIONES.ordinal()-1){
            mDrawerLayout.closeDrawer(navList);
            startActivity(new Intent(Principal.this, VVPrefsActivity.class));
            return false;
		}

		// values().length is 19, so the tags "0" through "19" are checked and every tagged
		// fragment except the one for positionReal is removed, leaving a single section in the
		// container.
		for(int i = 0;i <= NAVIGATION_ITEM.values().length;i++){
			if(i != positionReal){
				if(this.getSupportFragmentManager().findFragmentByTag(i + "") != null){
					ft.remove(this.getSupportFragmentManager().findFragmentByTag(i + ""));
				}
			}
		}        
        // Called directly so the transaction built above is committed immediately, because
        // doCommit was set at the top.
        onPostResume();
		return true;
	}

	/**
	 * Runs both from the framework after each resume and from onNavigationItemSelected. The
	 * header's selection image is shown only for the profile section, and the adapter is rebuilt
	 * with positionReal so the drawer marks the current entry.
	 */
	@Override
	protected void onPostResume() {            
            super.onPostResume();
            if(doCommit) 
            {
            	ft.commit();
                invalidateOptionsMenu();
                if(positionReal == NAVIGATION_ITEM.PERFIL.ordinal()){
                    cell_selec_cabecera.setVisibility(View.VISIBLE);
                }else {
                    cell_selec_cabecera.setVisibility(View.INVISIBLE);
                }
                NavigationListAdapter adapter = new NavigationListAdapter(principalActivity,getResources().getStringArray(R.array.locations), positionReal);
                navList.setAdapter(adapter);
            }
            doCommit = false;
        }

	/**
	 * Ordinals serve as drawer positions (list position minus the header) and as fragment tags, so
	 * reordering constants changes which entry opens which section; the separators and END have no
	 * branch of their own.
	 */
	public enum NAVIGATION_ITEM{
		MASTERCHEF, 
        SECOND_SCREEN,
        SEPARATOR1,
		JUEGOS,JUEGOS_SEMANA,JUEGOS_RECETAS,INSTRUCCIONES,
		SEPARATOR2,
		RECETAS, MOMENTOS,PROGRAMAS_COMPLETOS,MASTERCLASSES, 
        NOTICIAS, CONCURSANTES_JURADO, FOTOGALERIAS,
        PERFIL,
        SEPARATOR3,
        OPCIONES,
        END
    }
	private int posJuego;
	private FragmentTransaction ft;
	private JuegosRecetasFragment juegosRecetasFragment;
	private int subindex;
	/**
	 * Ordinal of the section on screen; its default of 0 is the first section.
	 */
	private int positionReal;
	private RelativeLayout rl_cabecera;
	private ImageView cell_selec_cabecera;
	public static ImageView img_menu;
	/**
	 * cliked and posPulsada carry a drawer tap over to onDrawerClosed, which acts on it once the
	 * drawer has finished closing.
	 */
	private boolean cliked;
	private int posPulsada;
	private boolean primera;
	
	
		public void updatePosJuegos(int posicion){
			posJuego = posicion;
		}
	
	
	public void finalizarApp(){
        finish();
	}
	

    /**
     * Hides this window before starting Login with CLEAR_TOP, then finishes, so Back from the
     * login screen cannot return here.
     */
    private void toLoginActivity() {
        setVisible(false);
        Intent intent = new Intent(this, Login.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    /**
     * Static entry point for other classes to rebuild this screen's action bar; it does nothing
     * while no instance is registered.
     */
    public static void actualizaBarra(){
    	 if (appContext != null) ((ActionBarActivity) appContext).invalidateOptionsMenu();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.menu_slide_principal);
        settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        editor = settings.edit();
		appContext = this;
        subindex = -1;
        // Without the login flag the rest of the setup is skipped and the screen goes straight to
        // Login.
        if (!settings.getBoolean("login", false)) {
            toLoginActivity();
        } else {
            // On tablets "/hd" is appended to the shared image base URL once; the endsWith check
            // stops repeated creates from appending it twice, so ".../img" becomes ".../img/hd"
            // and then stays that way.
            if (Utils.isTablet(this)) {
                if (!Utils.urlImage.endsWith("/hd"))
                    Utils.urlImage = Utils.urlImage + "/hd";
            }
            boolean[] options = {true, true, true, false};

            principalActivity = this;
            // Push registration runs only from API level 8 upward.
            if (Build.VERSION.SDK_INT >= 8) {
                GCMRegistrar.checkDevice(this);
                GCMRegistrar.checkManifest(this);
                GCMRegistrar.register(this, "GCM_SENDER_ID_PLACEHOLDER");
            }
            sigueCreando();
        }
	}
	
	/**
	 * crearSlideMenu has to run first: the navigation below commits through onPostResume, which
	 * uses navList and the header image the menu creates.
	 */
	private void sigueCreando(){
		//Carga el menú lateral
		crearSlideMenu();
		getSupportActionBar().setTitle(getResources().getString(R.string.masterchef));		
        getSupportActionBar().setIcon(getApplication().getResources().getDrawable(R.drawable.icono_));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
		bundle = getIntent().getExtras();

		// Extras mean the screen was opened with data, such as from a notification; the first
		// section is opened in both cases.
		if(bundle != null){
                onNavigationItemSelected(NAVIGATION_ITEM.MASTERCHEF.ordinal(),-1);
                // Guests get a toast and, 500 ms later, the internal login screen instead of the
                // notification's target.
                if (settings.getBoolean("soyInvitado", false)) {
                    Toast.makeText(appContext, "Debes estar registrado para poder jugar", Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(appContext, LoginInterno.class));
                            overridePendingTransition(R.anim.entra_sube, R.anim.scale_abajo);
                        }
                    }, 500);
                }else if(!cheked){
                    String tipo = bundle.getString("tipo");
                    int type = bundle.getInt("type");
                    // A chat notification (type 6) from one friend carries that friend and opens the chat;
                    // the summary of several senders opens the conversation list.
                    if ("chatAmigo".equals(tipo))
                        startActivity(new Intent(this, Chat.class).putExtra("friend", (Amigo) bundle.getParcelable("amigo")));
                    else if ("chatGenereal".equals(tipo))
                        startActivity(new Intent(this, ChatGeneral.class));
                    // Whatever chat screen was opened above, the extras are still wrapped as a
                    // NotificacionEspecial from "item_id" and the int "type" (0 when absent) and
                    // passed to UtilsLauncher, with the stored userID given as both of the last
                    // two arguments.
                    NotificacionEspecial act = new NotificacionEspecial();
                    act.setId(bundle.getString("item_id"));
                    act.setTipo(type);
                    UtilsLauncher ul = new UtilsLauncher();
                    ul.lanzarActividad(act, this, settings.getString("userID", "Unknown user"), settings.getString("userID", "Unknown user"));
                    cheked = true;
                }
                // Cleared so the same extras are not processed again.
                bundle = null;
            }else{
                    onNavigationItemSelected(NAVIGATION_ITEM.MASTERCHEF.ordinal(),-1);
            }

			// The receiver is registered only on this path, which is why onDestroy unregisters it
			// inside a try.
			IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("CERRAR_SESION");   
	        appContext.registerReceiver(reciever, intentFilter);

            mDrawerToggle.syncState();
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Aligns the drawer toggle icon with the drawer's restored open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Each resume re-registers this instance as the current context for the socket helper and for
     * the static accessors, then requests fresh notification counts.
     */
    @Override
    public void onResume() {
        super.onResume();
        UtilsSocket.contextActual = this;
        appContext = this;
        getNotis();
    }

    @Override
    protected void onStart() {
        super.onStart();
        VVSAnalitycsTracker.trackEvent(this, VVSAnalitycsTracker.EVENT.HOME);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

	/**
	 * Resets two display flags in preferences; unregisterReceiver is wrapped in a try because the
	 * receiver was never registered when onCreate went to Login, and unregistering an unknown
	 * receiver throws.
	 */
	@Override
	public void onDestroy(){
		editor.putBoolean("mostrandoCartel", false);
		editor.putBoolean("mostrando_Cartelon_Socket",false);
		editor.commit();
		try{
			unregisterReceiver(reciever);
		}catch(Exception e){}
		if(settings.getBoolean("login", false)){
			finalizarApp();
		}
		// Static references are cleared only when they still belong to this instance, so a newer
		// instance that has already taken over keeps its own.
		if(appContext == this) appContext = null;
		if(principalActivity == this) principalActivity = null;
		if(viewNoti != null && viewNoti.getContext() == this) viewNoti = null;
		if(img_menu != null && img_menu.getContext() == this) img_menu = null;
		super.onDestroy();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_principal, menu);
        // Builds a fresh badge showing the last texto_noti each time the menu is inflated; this is
        // how a new count from notificationsRecieve reaches the screen.
        viewNoti = LayoutInflater.from(this).inflate(R.layout.menu_badget_notificacion, null);

        ((TextView) viewNoti.findViewById(R.id.txt_noti)).setText(texto_noti + "");

        viewNoti.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Principal.this, CentroNotificaciones.class));
                overridePendingTransition(R.anim.entra_sube, R.anim.scale_abajo);
            }
        });

        // Item 0 of menu_principal is given the badge as its action view, so taps on it go to the
        // listener above.
        MenuItem noti = menu.getItem(0);
        noti.setActionView(viewNoti);

        return super.onCreateOptionsMenu(menu);
    }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
		 
		 
		 	// The home button toggles the drawer, closing it when open and opening it otherwise.
		 	case android.R.id.home:{
        		if (mDrawerLayout.isDrawerOpen(navList)) {
        			mDrawerLayout.closeDrawer(Gravity.START);
        		}else{
        			mDrawerLayout.openDrawer(Gravity.START);
        		}
        		return super.onOptionsItemSelected(item);
        	}
            // Consumed without action, since taps on the badge are handled by its own click
            // listener.
            case R.id.menu_notificaciones:
                return true;
            case R.id.menu_chat:{
				startActivity(new Intent(this, ChatGeneral.class));
				return true;
			}
        		
        	default:
        		return super.onOptionsItemSelected(item);
     }
	}

	  
	  @Override
	  protected void onSaveInstanceState(Bundle savedInstanceState) 
	  {
	    // Puts a fixed entry into the state bundle before the superclass saves the rest.
	    savedInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(savedInstanceState);
	  }
	  
	  /**
	   * Starts an asynchronous request for the stored userID, with appContext cast to both the
	   * callback interface and Activity; results come back through notificationsRecieve or
	   * notificationsError.
	   */
	  public void getNotis(){
		  new GetNotifications<NotificationsInterface>((NotificationsInterface) appContext, settings.getString("userID", "Unknown user"), (Activity) appContext).execute();	  							
	  }
		
	  /**
	   * The header view is added before any adapter is set, because older ListView versions reject
	   * addHeaderView after setAdapter; the header also shifts every entry down by one position.
	   */
	  private void crearSlideMenu(){

            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            navList = (ListView) findViewById(R.id.left_drawer);
            LayoutInflater inflacter = (LayoutInflater)principalActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = inflacter.inflate(R.layout.header_sliding_principal, null, true);
            navList.addHeaderView(v);

            NavigationListAdapter adapter = new NavigationListAdapter(principalActivity,getResources().getStringArray(R.array.locations), positionReal);
            navList.setAdapter(adapter);

            cell_selec_cabecera = (ImageView) v.findViewById(R.id.cell_selected);
            rl_cabecera = (RelativeLayout) v.findViewById(R.id.rl);
            rl_cabecera.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                    // Tapping the profile header closes the drawer and opens the profile section
                    // directly, without going through onDrawerClosed.
                    onNavigationItemSelected(NAVIGATION_ITEM.PERFIL.ordinal(), -1);
                }
            });
            img_menu = (ImageView) v.findViewById(R.id.photoProfile);
            TextView txt = (TextView) v.findViewById(R.id.nombre);

            // With no stored image URL the default picture is shown; otherwise Picasso loads the
            // URL into the header image.
            if(settings.getString("urlimg", "").equals("")){
                img_menu.setImageDrawable(getResources().getDrawable(R.drawable.tapface));
            }else{
                    Picasso.with(this).load(settings.getString("urlimg", "")).into(img_menu);
            }

            txt.setText(settings.getString("userName", ""));
            navList.setAdapter(adapter);
            // The two string resources are the toggle's accessibility descriptions for the open
            // and closed states.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.premiado, R.string.juegos) {
            @Override
            public void onDrawerClosed(View view)
            {
            if(cliked){
                int pos = posPulsada;
                cliked = false;

                // Positions below 17 are handled one by one: 1 launches the second-screen flow for
                // registered users and sends guests to login, 6 opens the instructions page with
                // userID appended, and the rest go to onNavigationItemSelected; 17 and above open
                // preferences.
                if(pos < NAVIGATION_ITEM.OPCIONES.ordinal()){
                    if(pos == NAVIGATION_ITEM.SECOND_SCREEN.ordinal()){
                        if(!settings.getBoolean("soyInvitado", false)){
                            Amigo am = new Amigo("");
                            am.setFecha("secondscreen");
                            LauncherMasterChef lm = new LauncherMasterChef();
                            lm.lanzarActividad(am, principalActivity, principalActivity.getSupportFragmentManager());
                        }else{
                            Toast.makeText(appContext, appContext.getResources().getString(R.string.debes_registrarte), Toast.LENGTH_SHORT).show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(new Intent(appContext, LoginInterno.class));
                                    overridePendingTransition(R.anim.entra_sube, R.anim.scale_abajo);
                                }
                            }, 500);
                        }
                    }else if(pos == NAVIGATION_ITEM.INSTRUCCIONES.ordinal()){
                        Intent intent = new Intent(Principal.this, VVWebViewActivity.class);
                        intent.putExtra("url",Utils.urlInstrucciones + settings.getString("userID", "Unknown user"));
                        startActivity(intent);
                    }else{
                        // For example, tapping list position 10 stores 9, which opens MOMENTOS;
                        // the separators 2 and 7 match no branch there, so only the removal loop
                        // runs and the current section stays.
                        onNavigationItemSelected(pos, -1);
                    }
                }else{
                    Principal.this.mDrawerLayout.closeDrawer(navList);
                    startActivity(new Intent(Principal.this, VVPrefsActivity.class));
                }
            }



            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cliked = true;
                // La cabecera ocupa la primera posición de la lista
                posPulsada = position - 1;
                mDrawerLayout.closeDrawer(navList);
            }

        });
	    }

    /**
     * Stores the counts and start date in the statics, saves the ban flag and rebuilds the menu so
     * the badge shows the new count. A non-zero puntos then shows the daily bonus dialog: with
     * puntos 50 and dias 3 it reads "¡50 PUNTOS POR VOLVER!" and names 3 days and 3 visits.
     */
    @Override
    public void notificationsRecieve(int news, int chat, int puntos, int dias,String fecha_inicio,int baneado,int programa_ter) {
        texto_noti = news;
        texto_chat = chat;
        fecha = fecha_inicio;
        programa_terminado = programa_ter;
        editor.putInt("baneado", baneado);
        editor.commit();
        invalidateOptionsMenu();
        if(puntos != 0) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.custom_alertdialog_bonodiario,
                    (ViewGroup) findViewById(R.id.layout_root));
            TextView resultado = (TextView) layout.findViewById(R.id.resultado);
            resultado.setText("¡" + puntos + " PUNTOS POR VOLVER!");
            TextView bono = (TextView) layout.findViewById(R.id.bono);
            bono.setText("En los últimos " + dias + " días has entrando "+ dias + " veces en " + getApplicationContext().getString(getApplicationInfo().labelRes)+ ", así que te regalamos ¡" + puntos + " puntos!");

            //Lanzamos el Dialog
            final Dialog alertDialog = new Dialog(this);
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.CustomAlertDialogPruebaFin;
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.setContentView(layout);
            // The dialog is shown only while the activity is not finishing, so no window is opened
            // for a screen that is closing.
            if (!isFinishing()){
                alertDialog.show();
            }
        }
    }

    /**
     * Errors are ignored; the badge keeps the counts from the last successful request.
     */
    @Override
	public void notificationsError(String mensaje) {

	}

	@Override
	public void onShowcaseViewHide(ShowcaseView showcaseView) {
        
    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {
        
    }

	/**
	 * The challenge callbacks are accepted and do nothing on this screen.
	 */
	@Override
	public void retosRecieve(RetoPremio reto) {}

	@Override
	public void retosRecieveError() {}
}
