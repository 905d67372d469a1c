/*
 * Runs an invite-friends screen with three tabs chosen by pestaña: app users (suggestions plus a
 * name search), Facebook friends, and address-book e-mails shared through WhatsApp. On start,
 * GetMsgPersonalizado loads the share title and text, then chains into GetSugeridos to load
 * suggestions, and both tasks use the one dialog in pd. Each tab click starts an AsyncTask whose
 * onPostExecute swaps the list adapter and moves the triangulo arrow under that tab, using
 * width_3_2 measured in onWindowFocusChanged. Background reads report success through the shared
 * datos flag, which the matching onPostExecute reads.
 */
package com.mibelia.tvimc;

import android.content.Context;
import android.net.Uri;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Adapters.ArrayListContactAdapter;
import com.mibelia.tvimc.Adapters.ArrayListFriendSearchAdapter;
import com.mibelia.tvimc.Adapters.ArrayListSugeridosAdapter;
import com.mibelia.tvimc.Customs.ListActivityChatABS;
import com.mibelia.tvimc.Interfaces.RefreshListView;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Objects.AmigoSugerido;
import com.mibelia.tvimc.Objects.UserMail;
import com.mibelia.tvimc.Utilities.FacebookAPI;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements RefreshListView so that the suggestion and search adapters can call back when an
 * entry must leave the suggestion list. Both header views stay on the ListView while
 * setListAdapter swaps the adapter per tab.
 */
public class InvitarAmigos extends ListActivityChatABS implements RefreshListView
{
	private ImageView btn_amigo, inv_hoop, inv_face, inv_mail, triangulo;
	private TextView txt_invitar, noContenido, txt_face;
	private Button btn_invitar;
	
	private ProgressDialog pd, pd1;
	
	/**
	 * 0 selects app users, 1 Facebook and 2 address-book contacts. The key listener, text watcher
	 * and invite button all branch on it. Its default of 0 matches inv_hoop being selected in
	 * onCreate.
	 */
	private int pestaña;
	/**
	 * primeraVez limits arrow placement in onWindowFocusChanged to one run. datos is written on a
	 * background thread and read in onPostExecute. vez blocks a second Enter-key search until
	 * getFriendsBuscador finishes.
	 */
	private boolean primeraVez, datos, vez;
	/**
	 * Set by GetMsgPersonalizado, from the server or from the defaults. Used as the subject and
	 * body of both share intents.
	 */
	private String subject, tituloPerson;
	
	/**
	 * users holds the address-book rows shown by adapterMail. friendsBusqueda is the filtered
	 * subset built by the text watcher. friends receives the server search results.
	 */
	private ArrayList<UserMail> users = new ArrayList<UserMail>();
	private ArrayList<UserMail> usersFace = new ArrayList<UserMail>();
	private ArrayList<Amigo> friends = new ArrayList<Amigo>();
	private ArrayList<UserMail> friendsBusqueda = new ArrayList<UserMail>();
	
	/**
	 * leerDatos fills amigoSugListCopia on the background thread. GetSugeridos then copies it into
	 * amigoSugList on the UI thread and clears it, so the adapter's list is only replaced in
	 * onPostExecute.
	 */
	private ArrayList<AmigoSugerido> amigoSugList;
	private ArrayList<AmigoSugerido> amigoSugListCopia;
	private ArrayListContactAdapter adapterMail, adapterFace, adapterAmigoBusqueda;
	private ArrayListSugeridosAdapter<RefreshListView> adapterSug;
	
	private SharedPreferences settings;	
	
	/**
	 * Half of inv_hoop's width. A tab's left edge plus this value gives the arrow centre, and the
	 * same value is used for inv_face and inv_mail.
	 */
	private int width_3_2;
	private EditText buscador_amigo;
	private View header2;
	private AmigoSugerido amigoSug;
	
	

	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// menu.add without an id gives the item id 0, so id == 0 matches the one item from
		// onCreateOptionsMenu. That item opens an unrestricted chooser, unlike the WhatsApp-only
		// path in initShareIntent.
		boolean res = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			this.finish();
		}  else if (id == 0) {
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, tituloPerson);
			i.putExtra(android.content.Intent.EXTRA_TEXT, subject);
			startActivity(Intent.createChooser(i, "Share via"));				
		}	else {
			res = super.onOptionsItemSelected(item);		
		}
		return res;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The title from R.string.ok is overwritten at once. The item keeps id 0, which
		// onOptionsItemSelected depends on.
		MenuItem item = menu.add(R.string.ok);
		item.setTitle(getResources().getString(R.string.otros_amigos))
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invitar_amigos);
        UtilsSocket.contextActual = this;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(getApplication().getResources().getDrawable(R.drawable.transparencia));	
		getSupportActionBar().setTitle(this.getResources().getString(R.string.invitar_amigos));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);		
		
		adapterAmigoBusqueda = new ArrayListContactAdapter(InvitarAmigos.this, friendsBusqueda);
		View header = LayoutInflater.from(this).inflate(R.layout.invitar_amigos_header, null);
		// Both headers are added before any adapter is set. The first holds the tab icons and the
		// second, header2, holds the search bar and the noContenido message.
		this.getListView().addHeaderView(header);
		
		header2 = LayoutInflater.from(getApplicationContext()).inflate(R.layout.buscador, null);
		this.getListView().addHeaderView(header2);
		buscador_amigo = (EditText)header2.findViewById(R.id.buscador_amigo);
		buscador_amigo.setSingleLine();
		buscador_amigo.setOnKeyListener(new View.OnKeyListener() 
		{		
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				boolean res = true;
				switch (keyCode) 
				{
					// The switch runs for both the key-down and key-up events of Enter. vez stops
					// the second event from starting another search while the first is still
					// running.
					case KeyEvent.KEYCODE_ENTER:
						if (pestaña == 0) {
							// btn_amigo is re-enabled either at once when the text is too short or
							// in getFriendsBuscador.onPostExecute. For example, "ab" is rejected
							// and "abc" searches.
							btn_amigo.setEnabled(false);
							if(buscador_amigo.getText().toString().trim().length() < 3){
								if(!isFinishing()){
									Toast.makeText(InvitarAmigos.this, getResources().getString(R.string.noUsuario), Toast.LENGTH_SHORT).show();
								}
								btn_amigo.setEnabled(true);
							}
							else if(!vez){
								new getFriendsBuscador().execute();
								vez = true;
							}
						}
						break;
					default:
						// Returning false for every other key lets the EditText process normal
						// typing.
						res = false;
						break;
				}
				return res;
			}
		});
		
		btn_amigo = (ImageView)header2.findViewById(R.id.btn_amigo);
		
		// The same "preferences" file supplies the userID used in each server request.
		settings = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		inv_hoop = (ImageView)header.findViewById(R.id.inv_hoop);
		inv_face = (ImageView)header.findViewById(R.id.inv_face);
		inv_mail = (ImageView)header.findViewById(R.id.inv_mail);
		triangulo = (ImageView)header.findViewById(R.id.inv_flecha);
		txt_invitar = (TextView)header.findViewById(R.id.inv_texto);
		noContenido = (TextView)header2.findViewById(R.id.noContenido);
		
		btn_invitar = (Button)findViewById(R.id.btn_invitar);
		txt_face = (TextView)findViewById(R.id.txt_face);
		txt_face.setTextColor(getResources().getColor(R.color.texto_oscuro));
		adapterMail = new ArrayListContactAdapter(this, users);
		adapterFace = new ArrayListContactAdapter(this, usersFace);
		
		amigoSugList = new ArrayList<AmigoSugerido>();
		amigoSugListCopia = new ArrayList<AmigoSugerido>();
		
		btn_amigo.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
	    		// Applies the same three-character minimum as the Enter key. Disabling the button
	    		// keeps further taps from starting searches until the results arrive.
	    		if (pestaña == 0) {
	    			btn_amigo.setEnabled(false);
	    			if(buscador_amigo.getText().toString().trim().length() < 3){
						if(!isFinishing()){
							Toast.makeText(InvitarAmigos.this, getResources().getString(R.string.noUsuario), Toast.LENGTH_SHORT).show();
						}
						btn_amigo.setEnabled(true);
					}
					else{
						new getFriendsBuscador().execute();
					}
		    	}
		   }
		});
		
		// Filters contacts only on tab 2, using a case-insensitive substring match on the name.
		// For example, "an" keeps "Ana" and "Juan". fallo limits the "not found" toast to once per
		// run of empty results and resets on the next match.
		buscador_amigo.addTextChangedListener(new TextWatcher() 
		{
			private boolean fallo = true;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (pestaña == 2) {
					friendsBusqueda.clear();
					if (users != null) {
						for (int i = 0; i < users.size(); i++) {
							if (users.get(i).getName().toLowerCase().contains(s.toString().toLowerCase())) {
								friendsBusqueda.add(users.get(i)); 
							}
						}
					}
					else {
						if(!isFinishing()){Toast.makeText(InvitarAmigos.this, getResources().getString(R.string.no_encontrado_amigos), Toast.LENGTH_LONG).show();}
					}
					if (friendsBusqueda == null || friendsBusqueda.size() == 0) {
						if (fallo) {
							fallo = false;
							Toast.makeText(InvitarAmigos.this, getResources().getString(R.string.no_encontrado_amigos), Toast.LENGTH_LONG).show();
						}
						// Both branches set adapterAmigoBusqueda, whose list is friendsBusqueda
						// mutated in place. An empty filter therefore shows an empty list.
						setListAdapter(adapterAmigoBusqueda);
						buscador_amigo.requestFocus();
					}
					else {
						fallo = true;
						InvitarAmigos.this.setListAdapter(adapterAmigoBusqueda);
						buscador_amigo.requestFocus();
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
				
		// Shows the search header and reloads suggestions from the server on each click.
		// GetSugeridos moves the arrow when it finishes.
		inv_hoop.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				pestaña = 0;
				noContenido.setVisibility(View.GONE);
				header2.setVisibility(View.VISIBLE);
				inv_hoop.setSelected(true);
				inv_face.setSelected(false);
				inv_mail.setSelected(false);
				InvitarAmigos.this.getListView().setVisibility(View.VISIBLE);
				btn_invitar.setVisibility(View.GONE);
				txt_face.setVisibility(View.GONE);
				txt_invitar.setText(getResources().getString(R.string.invitar_hoop).toUpperCase());
				new GetSugeridos().execute();
			}			
		});
		
		// GetFace has no background work. Its onPostExecute only switches to adapterFace and moves
		// the arrow under inv_face.
		inv_face.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				pestaña = 1;
				noContenido.setVisibility(View.GONE);
				header2.setVisibility(View.GONE);
				inv_hoop.setSelected(false);
				inv_face.setSelected(true);
				inv_mail.setSelected(false);
				txt_face.setVisibility(View.VISIBLE);
				btn_invitar.setVisibility(View.VISIBLE);
				btn_invitar.setBackgroundResource(R.drawable.boton_compartir_general);
				txt_invitar.setText(getResources().getString(R.string.invitar_face).toUpperCase());
				
				new GetFace().execute();
			}
		});
		
		inv_mail.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				pestaña = 2;
				header2.setVisibility(View.GONE);
				noContenido.setVisibility(View.GONE);
				inv_hoop.setSelected(false);
				inv_face.setSelected(false);
				inv_mail.setSelected(true);
				txt_face.setVisibility(View.VISIBLE);
				btn_invitar.setVisibility(View.VISIBLE);
				btn_invitar.setBackgroundResource(R.drawable.boton_whatsapp_general);
				txt_invitar.setText(getResources().getString(R.string.invita_whatsapp));
				
				// Reads the address book's e-mails into adapterMail.
				new contactsTask().execute();
			}
		});
		
		
		// On tab 1 the tap hands off to FacebookAPI.getFriends. On the other tabs it shows pd1 and
		// opens WhatsApp sharing, and initShareIntent dismisses pd1 on each of its paths.
		btn_invitar.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View arg0) 
			{
				if(pestaña == 1){
					FacebookAPI fbAPI = FacebookAPI.sharedSession(InvitarAmigos.this);
					fbAPI.getFriends(InvitarAmigos.this);
				}
				else {
			        pd1 = new ProgressDialog(InvitarAmigos.this);
					pd1.setMessage(getResources().getString(R.string.cargando));
					pd1.show();
					pd1.setContentView(R.layout.custom_progressdialog);
			        TextView tv1 = (TextView)pd1.findViewById(R.id.txt_progres);
		            tv1.setText(getResources().getString(R.string.cargando));
					
					// Lowercase, because initShareIntent compares it against lowercased package
					// and class names.
					initShareIntent("whatsapp");
				}
			}
		});	
		
		// Starts the chain: GetMsgPersonalizado shows pd and loads the share texts, then starts
		// GetSugeridos, which dismisses pd.
		new GetMsgPersonalizado().execute();
		inv_hoop.setSelected(true);
	}
	
	/**
	 * Pins the share intent to the first ACTION_SEND text/plain handler whose package or class
	 * name, lowercased, contains type. type must itself be lowercase to match. If no handler
	 * resolves at all, only the loading dialog is closed.
	 */
	private void initShareIntent(String type)
	{
		boolean found = false;
	    Intent share = new Intent(android.content.Intent.ACTION_SEND);
	    share.setType("text/plain");
	    // gets the list of intents that can be loaded.
	    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
	    if (!resInfo.isEmpty()){
	        for (ResolveInfo info : resInfo) {
	            // The first match in queryIntentActivities order wins. Setting the package then
	            // limits the chooser to that app's activities.
	            if (info.activityInfo.packageName.toLowerCase().contains(type) || 
	                    info.activityInfo.name.toLowerCase().contains(type) ) {
	            	share.putExtra(Intent.EXTRA_SUBJECT,  tituloPerson);
	        	    share.putExtra(Intent.EXTRA_TEXT,  subject);
	                share.setPackage(info.activityInfo.packageName);
	                found = true;
	                break;
	            }
	        }
	        if (!found) {
	        	pd1.dismiss();
	        	Toast.makeText(this, getResources().getString(R.string.no_whatsapp), Toast.LENGTH_LONG).show();
	            return;
	        }
	 
	        pd1.dismiss();
	        startActivity(Intent.createChooser(share, "Select"));
	    }
	    else
	    	pd1.dismiss();
	}
	
	/**
	 * Loads the suggestions in the background. On the first run pd is the dialog from
	 * GetMsgPersonalizado, and on later runs it is whichever dialog pd last referred to.
	 */
	public class GetSugeridos extends AsyncTask<Void, Void, Void> 
	{
		@Override
		protected void onPreExecute() 
		{}
		
		@Override
		protected Void doInBackground(Void... params) {
	
			// obtenerDatosServidor already catches its own exceptions and reports them through
			// datos.
			try{
				obtenerDatosServidor();		
			} catch (Exception e) {}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {			
			if(pd != null)
				pd.dismiss();
			if(datos){
				// On failure the current suggestions stay as they are and only the error toast
				// shows.
				amigoSugList = new ArrayList<AmigoSugerido>(amigoSugListCopia);
				amigoSugListCopia.clear();
				adapterSug = new ArrayListSugeridosAdapter<RefreshListView>(InvitarAmigos.this, amigoSugList, InvitarAmigos.this);
				InvitarAmigos.this.setListAdapter(adapterSug);
			}
			else if(!isFinishing()){
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.producido_error), Toast.LENGTH_LONG).show();
			}
			
			// Centres the arrow under the tab. With inv_hoop at left 0 and width 200, width_3_2 is
			// 100. A 20-pixel arrow then spans 90 to 110.
			int left = inv_hoop.getLeft() + width_3_2 - triangulo.getWidth()/2;
            int right = inv_hoop.getLeft() + width_3_2 + triangulo.getWidth()/2;
        	triangulo.layout(left, triangulo.getTop(), right, triangulo.getBottom());
		}
	}
	
	public class GetFace extends AsyncTask<Void, Void, Void> 
	{
		@Override
		protected void onPreExecute() 
		{}
		
		@Override
		protected Void doInBackground(Void... params) {		
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			InvitarAmigos.this.setListAdapter(adapterFace);
			int left = inv_face.getLeft() + width_3_2 - triangulo.getWidth()/2;
            int right = inv_face.getLeft() + width_3_2 + triangulo.getWidth()/2;
        	triangulo.layout(left, triangulo.getTop(), right, triangulo.getBottom());
		}
	}
	
	
	/**
	 * Runs on the background thread of GetSugeridos. The user id comes from preferences, with
	 * "Unknown User" as the fallback, and is not URL-encoded. Only the first line of the response
	 * is parsed. An exception sets datos to false.
	 */
	public void obtenerDatosServidor(){
		try{			
			//Creamos el objeto que conecta.
			HttpGet get = new HttpGet(Utils.url+"matching/sugerencias.php?user_id="+
										settings.getString("userID", "Unknown User"));
			HttpResponse res = HttpClientFactory.sharedInstance(getApplicationContext()).execute(get);
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
			String linea;
			try {
				linea = buf.readLine();
			} finally {
				buf.close();
			}
			// leerDatos fills amigoSugListCopia as a side effect. Its return value becomes datos
			// for GetSugeridos.onPostExecute.
			datos = leerDatos(linea);
		} catch (IOException e) {
			e.printStackTrace();
			datos = false;
		} catch (Exception e) {
			e.printStackTrace();
			datos = false;
		}
	}
	
	/**
	 * Expects an object whose "result" is an array, or a string holding one. Entries without a
	 * facebook_id become app users with a user_id and, when "image" is "1", an image URL. Other
	 * entries only get face_id. Any error clears the partial copy and returns false.
	 */
	public boolean leerDatos(String respuesta){
		try{			
			JSONObject json = new JSONObject(respuesta);	
			JSONArray sugeridosJSON = new JSONArray(json.getString("result"));
			for (int i = 0; i < sugeridosJSON.length(); i++) {
				json = sugeridosJSON.getJSONObject(i);
				amigoSug = new AmigoSugerido();
				amigoSug.setName(json.getString("username"));
				if(json.isNull("facebook_id")){
					amigoSug.setUsr_id(json.getString("user_id"));
					if(json.getString("image").equals("1")){
						amigoSug.setImaage("1");
						amigoSug.setUrl(Utils.urlImage+json.getString("urlimg"));
					}
					else
						amigoSug.setImaage("0");
				}
				else{
					amigoSug.setFace_id(json.getString("facebook_id"));
				}
				amigoSugListCopia.add(amigoSug);
			}
			
		}catch(Exception e){
			e.printStackTrace();
			amigoSugListCopia.clear();
			return false;
		}
		return true;
	}
	
	/**
	 * Reads one row per email address sorted by display name, so a contact with two addresses
	 * yields two entries, and skips empty addresses. The list replaces users on the UI thread.
	 */
	private ArrayList<UserMail> loadContacts() {
		final String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA };
		
		ArrayList<UserMail> contactos = new ArrayList<UserMail>();
		final Cursor cur = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
		
		if (cur.moveToFirst()) {
			do {
				
				String id = cur.getString(0);
				String name = cur.getString(1);
				String email = cur.getString(2);
				
				if (!email.equals("")) 
					contactos.add(new UserMail(name, id, email, false, null));
			}while (cur.moveToNext());
		}
		cur.close();
		return contactos;
	} 
	
	/**
	 * Runs on getFriendsBuscador's background thread. The search text is UTF-8 URL-encoded only
	 * when it is non-blank after trimming, and the untrimmed text is what gets sent. The user id
	 * is Uri-encoded.
	 */
	public void obtenerDatosServidorBuscador(){
		try{
			//Recuperamos la informacion guardada.
	    	SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
	    	String nombreBusco = "";
	    	if(buscador_amigo.getText().toString().trim().length() > 0)
				nombreBusco = URLEncoder.encode(buscador_amigo.getText().toString(), "UTF-8");
			
			//Creamos el objeto que conecta.
			HttpGet get = new HttpGet(Utils.url+"v/10/find_friends.php?id="+Uri.encode(settings.getString("userID", "Unknown user"))+"&find="+nombreBusco);
			HttpResponse res = HttpClientFactory.sharedInstance(getApplicationContext()).execute(get);
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
			String linea;
			try {
				linea = buf.readLine();
			} finally {
				buf.close();
			}
			datos = leerDatosBuscador(linea);
		} catch (IOException e) {
			e.printStackTrace();
			datos = false;
		} catch (Exception e) {
			e.printStackTrace();
			datos = false;
		}
	}
	
	/**
	 * A status of "no one" leaves friends empty but still returns true, so the "no matches" text
	 * is shown. Each element is read as a string and reparsed. A non-numeric "points" throws,
	 * which makes datos false. The other Amigo fields get fixed values.
	 */
	public boolean leerDatosBuscador(String respuesta){
		try{
			JSONObject json = new JSONObject(respuesta);
			if(!json.getString("status").equals("no one")){
				JSONArray array = new JSONArray(json.getString("result"));
				for (int i = 0; i < array.length(); i++) {
					json = new JSONObject(array.getString(i));
					friends.add(new Amigo(json.getString("id"), json.getString("username"), Integer.parseInt(json.getString("points")), 0, Amigo.Genero.Hombre, 1, Utils.urlImage+json.getString("urlimg"), 0, "", 0, 0, 0));
				}
			}
		} catch(Exception e){
			e.printStackTrace();
			datos = false;
			return false;
		}
		return true;
	}
	
	/**
	 * Shows pd before the share-text request. It leaves pd open, because the GetSugeridos started
	 * from onPostExecute dismisses it.
	 */
	public class GetMsgPersonalizado extends AsyncTask<Void, Void, Void> 
	{
		@Override
		protected void onPreExecute() 
		{
			pd = new ProgressDialog(InvitarAmigos.this);
			pd.setMessage(InvitarAmigos.this.getResources().getString(R.string.sugerencia_amigos));
			if(!isFinishing()){
		        pd.show();
		        pd.setContentView(R.layout.custom_progressdialog);
		        TextView tv1 = (TextView)pd.findViewById(R.id.txt_progres);
	            tv1.setText(getResources().getString(R.string.sugerencia_amigos));
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try{
				obtenerGetMsgPersonalizado();		
			} catch (Exception e) {}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) 
		{
			new GetSugeridos().execute();
		}
	}
	
	/**
	 * The user id is appended unencoded. datos is set here, but GetSugeridos, which runs next,
	 * overwrites it before reading it.
	 */
	public void obtenerGetMsgPersonalizado(){
		try{			
			//Creamos el objeto que conecta.
			HttpGet get = new HttpGet(Utils.url+"/v/14/user/ShareText/"+
										settings.getString("userID", "Unknown User"));
			HttpResponse res = HttpClientFactory.sharedInstance(getApplicationContext()).execute(get);
			BufferedReader buf = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));
			String linea;
			try {
				linea = buf.readLine();
			} finally {
				buf.close();
			}
			datos = leerDatosGetMsgPersonalizado(linea);
			
		} catch (IOException e) {
			e.printStackTrace();
			ponerTextoPorDefecto();
		} catch (Exception e) {
			e.printStackTrace();
			ponerTextoPorDefecto();
		}
	}
	
	/**
	 * Always returns true. A status other than "OK" or a parse error falls back to the default
	 * texts.
	 */
	public boolean leerDatosGetMsgPersonalizado(String respuesta){
		try{			
			JSONObject json = new JSONObject(respuesta);
			if(json.getString("status").equals("OK")){		
				tituloPerson = json.getString("title");
				subject = json.getString("subject");
			}
			else{
				ponerTextoPorDefecto();
			}
			
		}catch(Exception e){
			e.printStackTrace();
			ponerTextoPorDefecto();
		}
		return true;
	}
	
	/**
	 * Builds the default message from string resources with the stored userID appended.
	 */
	private void ponerTextoPorDefecto(){
		tituloPerson = getResources().getString(R.string.titulo_wasap);
		subject = getResources().getString(R.string.mensaje_wasap)+"http://www.app.example/descargas.php?id=" +settings.getString("userID", "Unknown User");
	}
	
	/**
	 * leidos carries the contacts from the background thread to onPostExecute, so users only
	 * changes on the UI thread.
	 */
	private class contactsTask extends AsyncTask<Void, Void, Void>
	{
		private ArrayList<UserMail> leidos;

		@Override
		protected void onPreExecute()
		{
			pd = new ProgressDialog(InvitarAmigos.this);
			pd.setMessage(getResources().getString(R.string.cargando_contactos));
			if(!isFinishing()){
		        pd.show();
		        pd.setContentView(R.layout.custom_progressdialog);
		        TextView tv1 = (TextView)pd.findViewById(R.id.txt_progres);
	            tv1.setText(getResources().getString(R.string.cargando_contactos));
			}
		}

		@Override
		protected Void doInBackground(Void... params) 
		{
			leidos = loadContacts();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			users.clear();
			users.addAll(leidos);
			// With no e-mail contacts, the search bar is hidden and the no_mail message is shown
			// in its place.
			if (users.size() == 0) {
				noContenido.setText(getResources().getString(R.string.no_mail));
				noContenido.setVisibility(View.VISIBLE);
				header2.setVisibility(View.GONE);
			}
			else {
				noContenido.setVisibility(View.GONE);
				header2.setVisibility(View.VISIBLE);
			}
			InvitarAmigos.this.setListAdapter(adapterMail);
			int left = inv_mail.getLeft() + width_3_2 - triangulo.getWidth()/2;
            int right = inv_mail.getLeft() + width_3_2 + triangulo.getWidth()/2;
        	triangulo.layout(left, triangulo.getTop(), right, triangulo.getBottom());
			if(pd != null)
				pd.dismiss();
		}
	}
	
	/**
	 * Called back from the adapters. Removes the entry from amigoSugList using equals, then
	 * rebuilds the adapter through Adap.
	 */
	@Override
	public void refreshListView(Amigo amigo)
	{
		amigoSugList.remove(amigo);
		new Adap(amigoSugList).execute();
	}
	
	@Override
	public void refreshListViewSugerido(AmigoSugerido amigo)
	{
		amigoSugList.remove(amigo);
		new Adap(amigoSugList).execute();		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		// Views have no size in onCreate, so the width is read once the window has focus. It is
		// recomputed on each focus change, but the arrow is placed only the first time.
		width_3_2 = inv_hoop.getWidth()/2;
		
		// On first focus, centre the arrow under the first tab
		if (!primeraVez) {
			txt_invitar.setText(getResources().getString(R.string.invitar_hoop).toUpperCase());
			int left = inv_hoop.getLeft() + width_3_2 - triangulo.getWidth()/2;
            int right = inv_hoop.getLeft() + width_3_2 + triangulo.getWidth()/2;
        	triangulo.layout(left, triangulo.getTop(), right, triangulo.getBottom());
			primeraVez = true;
		}
	}
	
	/**
	 * Searches app users by the typed name. onPreExecute clears friends so that results are not
	 * appended to a previous search.
	 */
	private class getFriendsBuscador extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			obtenerDatosServidorBuscador();
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			friends.clear();
			pd = new ProgressDialog(InvitarAmigos.this);
			pd.setCancelable(true);
			pd.setMessage(getResources().getString(R.string.cargando));
			if(!isFinishing()){
		        pd.show();
		        pd.setContentView(R.layout.custom_progressdialog);
		        TextView tv1 = (TextView)pd.findViewById(R.id.txt_progres);
	            tv1.setText(getResources().getString(R.string.cargando));
			}
		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			// datos false means the request or parse failed. That case shows the same "no matches"
			// text as an empty result.
			if(datos){
				ListView lvw = getListView();
				lvw.setTextFilterEnabled(true);
				if(friends.size() == 0){
					noContenido.setVisibility(View.VISIBLE);
					noContenido.setText(getResources().getString(R.string._no_existen_coincidencias_con_ese_nombre_));
				}
				else{
					noContenido.setVisibility(View.GONE);
					getListView().setVisibility(View.VISIBLE);
				}
			}
			else {
				noContenido.setVisibility(View.VISIBLE);
				noContenido.setText(getResources().getString(R.string._no_existen_coincidencias_con_ese_nombre_));
			}
			// The adapter is set whatever datos is, so it shows whatever friends holds.
			InvitarAmigos.this.setListAdapter(new ArrayListFriendSearchAdapter<>(InvitarAmigos.this, friends, InvitarAmigos.this));
			btn_amigo.setEnabled(true);
			// Releases the Enter-key guard set in the key listener.
			vez = false;
			if(pd != null)
				pd.dismiss();
		}
	}
	
	/**
	 * Does no background work, so onPostExecute runs right after on the UI thread and rebinds the
	 * suggestions. It keeps a reference to the list passed in, and the list is not copied.
	 */
	private class Adap extends AsyncTask<Void, Void, Void>
	{
		private ArrayList<AmigoSugerido> friends; 
		
		public Adap(ArrayList<AmigoSugerido> amigoSugList) 
		{
			friends = amigoSugList;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			InvitarAmigos.this.setListAdapter(new ArrayListSugeridosAdapter<RefreshListView>(InvitarAmigos.this, friends, InvitarAmigos.this));
		}
	}
}
