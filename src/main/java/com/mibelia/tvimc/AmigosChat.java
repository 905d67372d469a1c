/*
 * Lets the user pick a friend from a downloaded list and returns the choice to the calling screen
 * as the activity result. onCreate sets up the shared image loader and adds a search box as a list
 * header. It then starts GetFriends with the stored user ID, and the friendsRecieve and
 * friendsError callbacks either fill the list or show a no-friends panel. Typing in the search box
 * refills friendsBusqueda from friends and switches the list to its adapter. A pending list and
 * its adapter are updated when a friend-adding screen returns successfully.
 */
package com.mibelia.tvimc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibelia.tvimc.Adapters.ArrayListFriendAdapter;
import com.mibelia.tvimc.Conections.GetFriends;
import com.mibelia.tvimc.Customs.ListActivityChatABS;
import com.mibelia.tvimc.Interfaces.FriendsInterface;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Objects.AmigoList;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

public class AmigosChat extends ListActivityChatABS implements FriendsInterface { 

	private ListView list;
	private AmigoList friends;
	private AmigoList friendsBusqueda;
	private ArrayList<Amigo> pendingFriends;
	private ArrayListFriendAdapter adapter;
	private ArrayListFriendAdapter adapterAmigoBusqueda;
	private ArrayListFriendAdapter pendingAdapter;
	private EditText buscador_amigo;
	private TextView tv;
	private LinearLayout ll;
	private LinearLayout ll_cargar;
	private SharedPreferences settings;
	private Amigo amigo;
	private View header;


	/**
	 * Request codes for screens started from here; onActivityResult acts only on AÑADIR_AMIGO, and
	 * only when the result is RESULT_OK.
	 */
	static final int AÑADIR_AMIGO = 0;
	static final int SOCIALMAP = 1;
	static final int BUSCAR = 2;

	@Override
	protected void onDestroy(){
		// Empties the image loader's process-wide memory cache when the screen goes away; the disk
		// cache under the MasterChef directory is kept.
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean status = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			status = true;
			break;
		default:
			status = super.onOptionsItemSelected(item);
		}
		
		return status;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.amigos);
		UtilsSocket.contextActual = this;
		
		// CONFIG IMAGE LOADER
		// Create global configuration and initialize ImageLoader with this configuration
		File cacheDir = StorageUtils.getOwnCacheDirectory(getApplicationContext(), "/MasterChef/.nomedia/");

		// Friend pictures show the tapface drawable until they load, and are cached both in memory
		// and on disk.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.showStubImage(R.drawable.tapface)
				.build();

		// Ten loader threads, a weak-reference memory cache with decoded images capped at 480x800,
		// and an unbounded disk cache in cacheDir. The singleton is initialised before the
		// adapters below are created.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPoolSize(10)
				.memoryCacheExtraOptions(480, 800) // width, height
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.defaultDisplayImageOptions(defaultOptions)
				.build();

		ImageLoader.getInstance().init(config);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(getApplication().getResources().getDrawable(R.drawable.transparencia));
		getSupportActionBar().setTitle(getResources().getString(R.string.amigos_m));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);

		settings = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		tv = (TextView) findViewById(R.id.nofriends);
		ll = (LinearLayout) findViewById(R.id.no_amigos);
		ll_cargar = (LinearLayout) this.findViewById(R.id.progresCargandoRetos);

		list = getListView();
		
		/////// TITULO BUSCADOR /////////
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext()); 
		// The search box lives in a list header, so it scrolls with the rows and occupies position
		// 0 of the list.
		header = inflater.inflate(com.mibelia.tvimc.R.layout.buscador, null);
		list.addHeaderView(header);
		buscador_amigo = (EditText) header.findViewById(R.id.buscador_amigo);

		buscador_amigo.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consume the "enter" key
				boolean handled = false;
				// Returning true for both the down and up events of Enter keeps the box from
				// inserting a newline or firing an editor action; every other key is passed on.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					handled = true;
				} 
				return handled;
			}
		});

		buscador_amigo.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Rebuilds the filtered list from scratch on every keystroke by case-insensitive
				// substring match. Typing "MAR" keeps "Ana María" because "ana maría" contains
				// "mar". An empty query matches every name, which restores the full list.
				friendsBusqueda.clear();

				if (friends != null)
				{
					for (int i = 0 ; i < friends.size(); i++)
					{
						if (friends.get(i).getNombre().toLowerCase().contains(s.toString().toLowerCase()))
						{
							friendsBusqueda.add(friends.get(i));
						}
					}
				}
				else
				{
					if (!isFinishing())
					{
						Toast.makeText(AmigosChat.this, getResources().getString(R.string.no_encontrado_amigos), 
								Toast.LENGTH_LONG).show();		
					}
				}

				// Both branches switch the list to the filtered adapter and keep focus in the box;
				// an empty result only adds a not-found toast. The isFinishing checks avoid
				// toasting from a closing activity.
				if (friendsBusqueda == null || friendsBusqueda.size() == 0)
				{
					if (!isFinishing())
					{
						Toast.makeText(AmigosChat.this, getResources().getString(R.string.no_encontrado_amigos), 
								Toast.LENGTH_LONG).show();		
					}

					AmigosChat.this.setListAdapter(adapterAmigoBusqueda);
					buscador_amigo.requestFocus();
				}
				else
				{
					AmigosChat.this.setListAdapter(adapterAmigoBusqueda);
					buscador_amigo.requestFocus();
				}
			}
		});
		////////// FIN TITILE BUSCADOR ////////////


		friends = new AmigoList();
		friendsBusqueda = new AmigoList();
		pendingFriends = new ArrayList<Amigo>();

		adapter = new ArrayListFriendAdapter(AmigosChat.this, friends, null, null);
		adapterAmigoBusqueda = new ArrayListFriendAdapter(AmigosChat.this, friendsBusqueda, null, null);
		pendingAdapter = new ArrayListFriendAdapter(AmigosChat.this, pendingFriends, null, null);
		getListView().setAdapter(adapter);
		getListView().setAdapter(pendingAdapter);

		// Starts the friend download for the stored user ID, or "no user" when none is saved;
		// results come back through friendsRecieve or friendsError, and both hide the loading
		// panel.
		new GetFriends<AmigosChat>(this, settings.getString("userID", "no user")).execute();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			// Moves the friend last picked in onListItemClick from the pending list to the friends
			// list, then hides the no-friends panel.
			case AÑADIR_AMIGO:

				pendingFriends.remove(amigo);
				friends.add(amigo);
				ll.setVisibility(View.GONE);

				pendingAdapter.notifyDataSetChanged();
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Reads through the ListView's own adapter, which wraps the current one with the search
		// header. So position counts the header as row 0 and maps to the friend in whichever list,
		// full or filtered, is showing. The chosen friend goes back to the caller under the extra
		// "amigo".
		amigo = (Amigo) this.getListView().getAdapter().getItem(position);
		setResult(RESULT_OK, new Intent().putExtra("amigo", amigo));
		finish();
	}


	@Override
	public void friendsRecieve(ArrayList<Amigo> amigos, int status) {
		// Only status 1 is handled. friends and friendsBusqueda receive the downloaded entries,
		// and fresh adapters are built: the main one wraps the incoming list itself, while the
		// search one wraps friendsBusqueda, which the text watcher refills.
		if (status == 1)
		{
			friends.removeAll(friends);
			friends.addAll(amigos);
			friendsBusqueda.removeAll(friends);
			friendsBusqueda.addAll(amigos);
			adapter = new ArrayListFriendAdapter(AmigosChat.this, amigos, null, null);
			adapterAmigoBusqueda = new ArrayListFriendAdapter(AmigosChat.this, friendsBusqueda, null, null);

			setListAdapter(adapter);

			// An empty download shows the no-friends panel; the loading panel is hidden either
			// way.
			if (amigos.size() == 0)
			{
				ll.setVisibility(View.VISIBLE);
			}
			else
			{
				ll.setVisibility(View.GONE);
			}

			ll_cargar.setVisibility(View.GONE);
		}
	}

	@Override
	public void friendsError(String error, int status) {
		if (status == 1)
		{
			ll_cargar.setVisibility(View.GONE);
			ll.setVisibility(View.VISIBLE);
			// The marker "NO ONE" is replaced by the localized no-friends text; any other error
			// string is shown as received.
			if (error.equals("NO ONE"))
			{
				tv.setText(R.string._no_tienes_amigos_aun_);
			}
			else
				tv.setText(error);
		}
	}
}
