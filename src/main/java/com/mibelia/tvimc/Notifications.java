/*
 * Builds and posts Android status-bar notifications for several kinds of incoming push payload
 * (news, chat, pique, badge, friend request and reto), each posted under a fixed notify id so a
 * newer one replaces the older one of the same kind. Each New* method takes a title from the JSON
 * "titulo" key or a string resource, increments a static per-kind counter, and wraps an intent to
 * Principal in a TaskStackBuilder PendingIntent. It then either builds the notification itself or
 * downloads an image and hands it to cargarImgTipo. The static counters, amigos_id and the public
 * static intent fields are shared by every instance, and chat messages are also written to the
 * local SQLite user table.
 */
package com.mibelia.tvimc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Objects.Badget;
import com.mibelia.tvimc.Objects.User;
import com.mibelia.tvimc.Utilities.SQLiteHelper;
import com.mibelia.tvimc.Utilities.Utils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Notifications {
    /**
     * Used for resources, system services, the image loader setup and the SQLite helper, so it
     * must stay valid for as long as this object is used.
     */
    Context context;
    /**
     * These are the notify() ids, and the request codes of their tap targets. The "type" extras
     * on the Principal intents follow a separate scheme: a friend request uses id 0 but type 2,
     * and a reto uses id 5 but type 0.
     */
    private static final int NEW_FRIEND = 0;
    private static final int NEW_NEWS = 1;
    private static final int NEW_PIQUE = 2;
    private static final int NEW_CHAT = 3;
    private static final int NEW_BADGE = 4;
    private static final int NEW_RETO = 5;
    /**
     * Shared scratch field that most New* methods overwrite before building; NewReto uses its own
     * local instead.
     */
    private String titulo;
    private String username;
    private String img;
    private String chanel;
    /**
     * Static per-kind counters that this class only ever increments, so badge numbers keep growing
     * across instances for the life of the process.
     */
    public static int numAmigos;
    public static int numNews;
    public static int numPiques;
    public static int numChats;
    public static int numBadges;
    public static boolean firstime = true;
    /**
     * Set by NewChat in the single-friend case, alongside the same Amigo put in the intent extras.
     */
    public static Amigo amigoIntent;
    public static Badget badgeIntent;
    public static boolean newIntent;
    private Notification notification;
    boolean sound;
    NotificationManager mNotificationManager;
    private int currentapiVersion;
    private Amigo amg;
    private Badget badge;
    /**
     * Distinct friend ids that have sent chats; once it holds two or more, NewChat switches to a
     * summary notification.
     */
    public static ArrayList<String> amigos_id=new ArrayList<String>();
    private String friend_id;
    private String url;
    private static int numRetos;
    public static boolean newReto;
    NotificationCompat.Builder notificationBuild;
    /**
     * Stays null until discoverStyle finds the platform's notification text, or is set to black if
     * that probe throws.
     */
    private Integer mNotifyTextColor = null;  
    private float mNotifyTextSize = 11;
    private Integer mNotifyTitleColor = null;
    private float mNotifyTitleSize = 12;
    /**
     * Marker strings placed in a probe notification; recurseGroup finds them by their shared
     * "SearchFor" prefix.
     */
    private final String TEXT_SEARCH_TEXT = "SearchForText";
    private final String TEXT_SEARCH_TITLE = "SearchForTitle";
    /**
     * When sound is true, every notification gets the default sound, vibration and lights; when
     * false, setDefaults(0) turns them off.
     */
    public Notifications(Context context, boolean sound){
        this.context = context;
        this.sound = sound;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        discoverStyle();
        
        //Creacion de la configuracion inicial para el image loader 

        File cacheDir = StorageUtils.getOwnCacheDirectory(context.getApplicationContext(), "/MTC/.nomedia/");
        // Images are cached in memory and on disc, with the placeholder drawable shown while
        // loading.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().showStubImage(R.drawable.placeholder).build();
        // Ten loader threads, a memory cache for images up to 480x800, weak references in memory,
        // and an unbounded disc cache in the directory above.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
        .threadPoolSize(10).memoryCacheExtraOptions(480, 800)
        .memoryCache(new WeakMemoryCache())
        .discCache(new UnlimitedDiscCache(cacheDir))
        .defaultDisplayImageOptions(defaultOptions).build();
        ImageLoader.getInstance().init(config);
    }
    /**
     * Shares notify id NEW_NEWS with NewNews, so one replaces the other in the status bar; its
     * intent carries no extras.
     */
    public void NewOther(String text, String clase, JSONObject json){
        int icon = R.drawable.icono_notification_push ;
        CharSequence tickerText = text;
        long when = System.currentTimeMillis();      
       
        
        try {
        	// A null payload and a payload without "titulo" both end in the same default news
        	// title.
        	if(json!=null){
        		titulo = json.getString("titulo");
        	}else{
        		titulo = context.getResources().getString(R.string.nuevo_noticia);
                }
        } catch (JSONException e) {
        	 titulo = context.getResources().getString(R.string.nuevo_noticia);
        }
        // The counter is raised here, but this method never shows it as a number on the
        // notification.
        numNews++;
        newIntent = true;
        Intent notificationIntent = new Intent(context, Principal.class);
        /* Stack builder para la notificacion */
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(Principal.class);
        stackBuilder.addNextIntent(notificationIntent);
        // FLAG_ONE_SHOT lets the tap target fire only once, and FLAG_CANCEL_CURRENT cancels any
        // earlier PendingIntent with request code NEW_NEWS before creating this one.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(NEW_NEWS, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);    
        
        notificationBuild = new NotificationCompat.Builder(context)
        									.setSmallIcon(icon)
        									.setContentTitle(titulo)
        									.setContentText(tickerText)
        									.setWhen(when)
        									.setContentIntent(pendingIntent);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(pendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        if (sound) {
        	notificationBuild.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        	
	    }else{
	    	notificationBuild.setDefaults(0);
		
	   }
        
        notificationBuild.setAutoCancel(true); 
        mNotificationManager.notify(NEW_NEWS, notificationBuild.build());
    }
    /**
     * json must not be null: the first getString would throw a NullPointerException, which neither
     * catch handles.
     */
    public void NewChat(String text, String clase, JSONObject json){
        CharSequence tickerText = text;
        long when = System.currentTimeMillis();      
        numChats++;
        User usr;
        String[] arg=new String[1];
        // If a key is missing, the fields read after the failing one keep the values from the
        // previous call. If "friend_id" itself is missing, arg[0] stays null and friend_id keeps
        // its old value.
        try {
			friend_id = json.getString("friend_id");
			arg[0]=friend_id;
	        username = json.getString("username");
	        img = json.getString("image");
	        chanel = json.getString("channel");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
        // The title is read on its own so that a missing "titulo" still gets a default.
        try {
			titulo = json.getString("titulo");
		} catch (JSONException e) {
			titulo=context.getResources().getString(R.string.nuevo_mensaje);
		}
        // If the helper reports this friend as already stored, only the last time, image and last
        // text are updated; otherwise a new User row is inserted.
        if(SQLiteHelper.sharedHelper(context).getUser(arg)){
        	ContentValues cv=new ContentValues();
        	cv.put("last", when);
        	cv.put("image", img);
        	cv.put("lastext",text);
        	SQLiteHelper.sharedHelper(context).updateUser(cv, arg);
        }else{
     	   try {
     		   // A non-numeric friend_id makes parseInt throw. The catch below swallows it, so no
     		   // row is inserted, but the notification is still posted.
     		   usr=new User(Integer.parseInt(friend_id));
     		   usr.setName(username);
     		   usr.setImage(img);
     		   usr.setLasText(text);
     		   usr.setChanel_id(chanel);
     		   usr.setLastTimeComent(when);
     		   SQLiteHelper.sharedHelper(context).insertUser(usr);
     		   
     	   }catch(Exception e){
     		   e.printStackTrace();
     	   }
        }
        amg=new Amigo(friend_id);
		// The contains check keeps amigos_id free of duplicates, so its size counts distinct
		// senders rather than messages.
		if(!amigos_id.contains(friend_id))
			amigos_id.add(friend_id);
		amg.setNombre(username);
		amg.setImage(img);
        url=Utils.urlImage+img;
        currentapiVersion = Build.VERSION.SDK_INT; 
       
        // Example: messages from ids "7", "7" and "9" give numChats 3 and amigos_id size 2, so
        // this summary branch shows the string filled with {"3","2"}.
        if(amigos_id.size()>1){
        	Intent notificationIntent = new Intent(context, Principal.class).putExtra("tipo", "chatGenereal").putExtra("type", 6);
    		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    		stackBuilder.addParentStack(Principal.class);
    		stackBuilder.addNextIntent(notificationIntent);
    		// FLAG_UPDATE_CURRENT keeps any existing PendingIntent for NEW_CHAT but replaces its
    		// extras with this intent's.
    		PendingIntent pendingIntent = stackBuilder.getPendingIntent(NEW_CHAT, PendingIntent.FLAG_UPDATE_CURRENT);    
    		Bitmap loadedImage=getBitmapFromURL(url);
    		
    		 String [] arg1={""+numChats,""+amigos_id.size()};
    		 // Utils.stringFormat fills the resource's placeholders with the message count and the
    		 // friend count, in that order.
    		 String frase=Utils.stringFormat(context.getResources().getString(R.string.hay_x_mensajes_x_amigos), arg1);
    		 notificationBuild = new NotificationCompat.Builder(context)
	        									.setSmallIcon(R.drawable.icono_notification_push)
	        									.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.icono_notification_push))
	        									.setContentText(frase)
	        									.setWhen(when)
	        									.setContentIntent(pendingIntent);
        	notificationBuild.setAutoCancel(true); 
        	notificationBuild.setNumber(numChats);
    		notificationBuild.setContentTitle(context.getResources().getString(R.string.hay_nuevos_msg));
	    	if(sound)
	    		notificationBuild.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
	    	else
	    		notificationBuild.setDefaults(0);
    		notificationBuild.setAutoCancel(true); 
    		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    		mNotificationManager.notify(NEW_CHAT, notificationBuild.build());
    		// Closes the shared helper after posting; the single-friend path closes it in
    		// cargarImgTipo instead.
    		SQLiteHelper.sharedHelper(context).close();
    		
        	
        }
        else{
        	// In the single-friend case the Amigo is published in the static field and also put in
        	// the intent, which requires Amigo to be Serializable or Parcelable.
        	amigoIntent=amg;
    		Intent notificationIntent = new Intent(context, Principal.class).putExtra("tipo", "chatAmigo").putExtra("amigo", amg).putExtra("type", 6);
    		// FLAG_ACTIVITY_CLEAR_TOP makes a running Principal receive the intent after the
    		// activities above it are cleared, rather than starting a new copy on top.
    		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
    		stackBuilder.addParentStack(Principal.class);
    		stackBuilder.addNextIntent(notificationIntent);
    		PendingIntent pendingIntent = stackBuilder.getPendingIntent(NEW_CHAT, PendingIntent.FLAG_UPDATE_CURRENT);    
    		Bitmap loadedImage=getBitmapFromURL(url);
    		cargarImgTipo(pendingIntent, text, when, NEW_CHAT, titulo, loadedImage);
        }
    }
    /**
     * Downloads and decodes an image on the calling thread, so the call blocks until the download
     * ends; it returns null if the download fails or the data cannot be decoded.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        Bitmap myBitmap=null;
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, so it is handled by
            // the same catch and yields null.
            URL url = new URL(strURL);
            connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                myBitmap = BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return myBitmap;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
    /**
     * Tapping opens Principal with type 5 and the item id; the shared NEW_NEWS id means only the
     * latest news is shown.
     */
    public void NewNews(String text, String clase, JSONObject json, String _id){
        int icon = R.drawable.icono_notification_push ;
        CharSequence tickerText = text;
        long when = System.currentTimeMillis();      
       
        try {
        	if(json!=null){
        		titulo = json.getString("titulo");
        	}else{
        		titulo = context.getResources().getString(R.string.nuevo_noticia);
                }
        } catch (JSONException e) {
        	 titulo = context.getResources().getString(R.string.nuevo_noticia);
        }
        numNews++;
        newIntent = true;
        Intent notificationIntent = new Intent(context, Principal.class).putExtra("type", 5).putExtra("item_id", _id);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(Principal.class);
        stackBuilder.addNextIntent(notificationIntent);
        // FLAG_UPDATE_CURRENT replaces the extras, so the single news notification always opens
        // the newest _id.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(NEW_NEWS, PendingIntent.FLAG_UPDATE_CURRENT );    
        
        notificationBuild = new NotificationCompat.Builder(context)
        									.setSmallIcon(icon)
        									.setContentTitle(titulo)
        									.setContentText(tickerText)
        									.setWhen(when)
        									.setContentIntent(pendingIntent);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(pendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
         
        if (sound){
        	notificationBuild.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
	   }else{
		   notificationBuild.setDefaults(0);
	   }
        notificationBuild.setAutoCancel(true); 
        
        // The count appears only from the second item on: the third news of the process shows the
        // number 3, while the first shows none.
        if (numNews>1){
        	notificationBuild.setNumber(numNews);
       }
        mNotificationManager.notify(NEW_NEWS, notificationBuild.build());
        
    }
    /**
     * When there is no usable "titulo", the default title depends on whether text contains "ha
     * rechazado". That check is made both for a null payload and for a missing key.
     */
    public void NewPique(String text, String clase, JSONObject json, String url, String _id){
        int icon = R.drawable.icono_notification_push ;
        CharSequence tickerText = text;
        long when = System.currentTimeMillis();      
       
        try {
        	if(json!=null){
        		titulo = json.getString("titulo");
        	}else if(text.contains("ha rechazado")){
        		 titulo = context.getResources().getString(R.string.pique_rechazado);
        	}else{
        		 titulo = context.getResources().getString(R.string.nuevo_pique);
        	}
        } catch (JSONException e) {
        	if(text.contains("ha rechazado")){
       		 titulo = context.getResources().getString(R.string.pique_rechazado);
        	}else{
       		 titulo = context.getResources().getString(R.string.nuevo_pique);
        	}
       }
        
        
        numPiques++;
        
        // The url parameter is the path after Utils.urlImage; the full address goes into the
        // field, which the parameter shadows here.
        this.url=Utils.urlImage+url;
        notificationBuild = new NotificationCompat.Builder(context)
        									.setSmallIcon(icon)
        									;
     
        // Type 1 with the item id; the notify id and request code are NEW_PIQUE.
        Intent notificationIntent = new Intent(context, Principal.class).putExtra("type", 1).putExtra("item_id", _id);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(Principal.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(NEW_PIQUE, PendingIntent.FLAG_UPDATE_CURRENT );    
        
        notificationBuild.setContentIntent(pendingIntent);
        // A failed download gives null, which cargarImgTipo passes straight to setLargeIcon.
        Bitmap loadedImage=getBitmapFromURL(this.url);
        cargarImgTipo(pendingIntent,tickerText.toString(), when,NEW_PIQUE, titulo, loadedImage);
      
        
    
    }
    /**
     * Unlike the other methods, this one does not check json for null, so a null payload throws a
     * NullPointerException at getString.
     */
    public void NewBadget(String text, String clase, JSONObject json, String url, String _id){
    	numBadges++;
        currentapiVersion = Build.VERSION.SDK_INT; 
        int icon = R.drawable.icono_notification_push ;
        CharSequence tickerText = text;
        long when = System.currentTimeMillis();      
        
        try {
			titulo = json.getString("titulo");
		} catch (JSONException e) {
			titulo=context.getResources().getString(R.string.nuevo_badget);
		}
       
        this.url=Utils.urlImage+url;
        String []amigos=new String[1];
        // The Badget is built from the full image URL plus fixed empty and zero arguments, and is
        // then published in the static badgeIntent.
        badge=new Badget(this.url, amigos, "", 0, 0,0,"","","");
        badgeIntent=badge;
        notificationBuild = new NotificationCompat.Builder(context)
        									.setSmallIcon(icon)
        									;
        Intent notificationIntent = new Intent(context, Principal.class).putExtra("type", 3).putExtra("item_id", _id);
        // CLEAR_TOP is set here, as in NewChat, but not in the news, pique, friend or reto
        // intents.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(Principal.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(NEW_BADGE, PendingIntent.FLAG_UPDATE_CURRENT );    
        notificationBuild.setContentIntent(pendingIntent);
        Bitmap loadedImage=getBitmapFromURL(this.url);
        cargarImgTipo(pendingIntent,tickerText.toString(), when,NEW_BADGE, titulo, loadedImage);
        
    	
    }
    /**
     * A friend request is posted under notify id and request code NEW_FRIEND (0), but its intent
     * type extra is 2.
     */
    public void NewFriend(String text, String clase, JSONObject json, String url, String _id){
    	int icon = R.drawable.icono_notification_push ;
        CharSequence tickerText = text;
        long when = System.currentTimeMillis();      
       
        try {
        	if(json!=null){
        		titulo = json.getString("titulo");
        	}else{
        		titulo = context.getResources().getString(R.string.nuevo_peticion);
                }
        } catch (JSONException e) {
        	 titulo = context.getResources().getString(R.string.nuevo_peticion);
        }
        numAmigos++;
        
        // Like the pique and badge methods, this prefixes the relative image path with
        // Utils.urlImage and downloads it before posting.
        this.url=Utils.urlImage+url;
        notificationBuild = new NotificationCompat.Builder(context)
        									.setSmallIcon(icon)
        									;
        Intent notificationIntent = new Intent(context, Principal.class).putExtra("type", 2).putExtra("item_id", _id);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(Principal.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(NEW_FRIEND, PendingIntent.FLAG_UPDATE_CURRENT );    
        notificationBuild.setContentIntent(pendingIntent);
        Bitmap loadedImage=getBitmapFromURL(this.url);
		cargarImgTipo(pendingIntent,tickerText.toString(), when,NEW_FRIEND, titulo, loadedImage);

    	
    }
    /**
     * Uses a local titulo that shadows the field, so the shared field is left unchanged. numRetos
     * is private, unlike the other counters.
     */
    public void NewReto(String text, String clase, JSONObject json, String _id){
        int icon = R.drawable.icono_notification_push ;
        CharSequence tickerText = text;
        long when = System.currentTimeMillis();      
       
        numRetos++;
        String titulo;
        try {
        	if(json!=null){
        		titulo = json.getString("titulo");
        	}else{
        		titulo = context.getResources().getString(R.string.nuevo_reto);
                }
        } catch (JSONException e) {
        	 titulo = context.getResources().getString(R.string.nuevo_reto);
        }
        // Public static flag raised for other code to read; this class never clears it.
        newReto=true;
        // A reto carries type 0 but is posted under notify id and request code NEW_RETO (5).
        Intent notificationIntent = new Intent(context, Principal.class).putExtra("type", 0).putExtra("item_id", _id);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(Principal.class);
        stackBuilder.addNextIntent(notificationIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(NEW_RETO,  PendingIntent.FLAG_UPDATE_CURRENT );    
        
        notificationBuild = new NotificationCompat.Builder(context)
        									.setSmallIcon(icon)
        									.setContentTitle(titulo)
        									.setContentText(tickerText)
        									.setWhen(when)
        									.setContentIntent(pendingIntent) ;
        
       
        if (sound) {
        	notificationBuild.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
	    	
	   }else{
		   notificationBuild.setDefaults(0);
	   }
        
        notificationBuild.setAutoCancel(true); 
        // As with news, the number is shown only once at least two retos have arrived.
        if (numRetos>1)
        	notificationBuild.setNumber(numRetos);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(pendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NEW_RETO, notificationBuild.build());
        
    }
    /**
     * Builds the notification with a large image and posts it under the id tipo. The notify id
     * doubles as the kind that selects which counter is shown.
     */
    public void cargarImgTipo(PendingIntent pendingIntent, String text, long when, int tipo, String titulo,Bitmap loadedImage){
    	
    	 // Replaces any builder the caller created, so only the pending intent passed in reaches
    	 // the posted notification.
    	 notificationBuild = new NotificationCompat.Builder(context)
	        									.setSmallIcon(R.drawable.icono_notification_push)
	        									.setLargeIcon(loadedImage)
	        									.setContentText(text)
	        									.setWhen(when)
	        									.setContentIntent(pendingIntent);
    	notificationBuild.setAutoCancel(true); 
    	// Only badge, chat, friend and pique ids pick a counter; any other tipo gets no number.
    	// Example: a third friend request has numAmigos 3, so the notification shows 3.
    	if(tipo==NEW_BADGE){
    		if(numBadges>1)	
    	     		notificationBuild.setNumber(numBadges);
    	}
    		
    	else if(tipo==NEW_CHAT){
    		if(numChats>1)
    			notificationBuild.setNumber(numChats);
    	}
    		
    	else if(tipo==NEW_FRIEND){
    		if(numAmigos>1)
    			notificationBuild.setNumber(numAmigos);
    	}
    		
    	else if(tipo==NEW_PIQUE){
    		 if(numPiques>1)
     				notificationBuild.setNumber(numPiques);
    	}
    		
    	
    	notificationBuild.setContentTitle(titulo);
    	if(sound)
    		notificationBuild.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
    	else
    		notificationBuild.setDefaults(0);
    	notificationBuild.setAutoCancel(true); 
    	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	mNotificationManager.notify(tipo, notificationBuild.build());
    	// The SQLite helper is closed only after a chat, matching the database writes NewChat made
    	// before calling here.
    	if(tipo==NEW_CHAT)
    		SQLiteHelper.sharedHelper(context).close();
    
    	
    }
    /**
     * Returns the colour found by discoverStyle, or black if the probe threw.
     */
    public int getTextColor() {
		return mNotifyTextColor;
	}

	/**
	 * In scaled pixels (sp) after discoverStyle has run, or the initial 11 if the text view was
	 * never found.
	 */
	public float getTextSize() {
		return mNotifyTextSize;
	}
	public int getTitleColor() {
		return mNotifyTitleColor;
	}

	/**
	 * The same as getTextSize but for the title; the initial value is 12.
	 */
	public float getTitleSize() {
		return mNotifyTitleSize;
	}
	/**
	 * Walks the view tree depth-first, looking for the marker texts. It returns true as soon as
	 * both the text and the title colour are known.
	 */
	private boolean recurseGroup(ViewGroup gp)
	{    
		final int count = gp.getChildCount();
	    for (int i = 0; i < count; ++i) 
	    {
	        if (gp.getChildAt(i) instanceof TextView)
	        {                
	            TextView textView = (TextView) gp.getChildAt(i);                
	            final String text = textView.getText().toString();                

	            // Any TextView whose text starts with "SearchFor" is one of the two markers; the
	            // exact match below decides which one.
	            if (text.startsWith("SearchFor"))
	            {                    
	            	// Display metrics are needed to turn the pixel size returned by getTextSize
	            	// into scaled pixels.
	            	DisplayMetrics metrics = new DisplayMetrics();
	            	WindowManager wmgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	            	wmgr.getDefaultDisplay().getMetrics(metrics);
	            	// Found the text view.
	            	if ( TEXT_SEARCH_TEXT.equals(text) )
	            	{                        
	            		mNotifyTextColor = textView.getTextColors().getDefaultColor();
	            		mNotifyTextSize = textView.getTextSize();
	            		// Example: 33 px at scaledDensity 3.0 becomes 11 sp.
	            		mNotifyTextSize = mNotifyTextSize/metrics.scaledDensity;
	            	}
	            	else 
	            	{                        
	            		// Found the title text view.
	            		mNotifyTitleColor = textView.getTextColors().getDefaultColor();
	            		mNotifyTitleSize = textView.getTextSize();
	            		mNotifyTitleSize = mNotifyTitleSize/metrics.scaledDensity;
	            	}                               
	            	// Found the text views.                        
	            	if ( mNotifyTitleColor != null &&
	            			mNotifyTextColor != null )            
	            	{
	            		return true;
	            	}
	            }                                
	        } 
	        else if ( gp.getChildAt(i) instanceof ViewGroup )
	        {                
	            // A true result from a nested group ends the whole search at once.
	            if (recurseGroup((ViewGroup)gp.getChildAt(i)) ) 	                    
	            	return true;
	        }                                                        
	    }            
	    // If the tree has no markers, the colours stay null and the sizes keep their initial
	    // values.
	    return false;
	}
	
	/**
	 * Probes the platform's default notification layout to learn its text and title styles. Only
	 * the constructor calls it, once per instance, and it does nothing if the text colour is
	 * already known.
	 */
	private void discoverStyle()
	{
        if( mNotifyTextColor == null )
        {      
    		try
    		{
	            Notification notify = new Notification();
	            // Fills the probe notification's standard layout with the two marker strings as
	            // title and text, with no tap target.
	            notify.setLatestEventInfo(context, TEXT_SEARCH_TITLE,TEXT_SEARCH_TEXT, null );               
	            LinearLayout group = new LinearLayout(context);               
	            // Inflates the notification's RemoteViews into real views, using a throwaway
	            // LinearLayout as parent, so the TextViews can be inspected.
	            ViewGroup event = (ViewGroup) notify.contentView.apply( context, group );
	            recurseGroup(event);
	            group.removeAllViews();                         
    		}
    		catch ( Exception e )
    		{
    	        // Any exception during the probe sets both colours to black, while the sizes keep
    	        // their defaults.
    	        mNotifyTextColor = android.graphics.Color.BLACK;
    	        mNotifyTitleColor = android.graphics.Color.BLACK;
    		}
        }
	}

}
