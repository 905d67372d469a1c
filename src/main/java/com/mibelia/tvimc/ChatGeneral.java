/*
 * Lists the conversations stored on the device and keeps that list current. Each onResume and each
 * incoming message reloads the list from SQLiteHelper, building a fresh adapter every time. A
 * tapped row's User is turned into an Amigo and passed to Chat as the "friend" extra. A friend
 * chosen in AmigosChat comes back as the "amigo" extra and opens Chat the same way. The screen is
 * registered with WSChatObserver from onCreate until onDestroy.
 */
package com.mibelia.tvimc;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mibelia.tvimc.Adapters.ArrayListChatGeneral;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Objects.User;
import com.mibelia.tvimc.Utilities.SQLiteHelper;
import com.mibelia.tvimc.Utilities.UtilsSocket;
import com.mibelia.tvimc.Utilities.WSChatContainer;
import com.mibelia.tvimc.Utilities.WSChatObserver;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The conversations kept on the device, latest first. A tap opens the Chat with that user; the
 * button picks a friend in AmigosChat to start a new one. A message that arrives refreshes the list.
 */
public class ChatGeneral extends WSChatContainer {

	/**
	 * Request code for the AmigosChat pick; onActivityResult only acts on this code.
	 */
	private static final int ELEGIR_AMIGO = 1;

	private ListView lista;
	private TextView vacio;
	/**
	 * Replaced as a whole on each reload. The click listener reads it, so positions match the
	 * adapter built from the same list.
	 */
	private ArrayList<User> conversaciones = new ArrayList<User>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_general);
		// Set here and again in onResume, so the shared value names this screen every time it
		// becomes visible.
		UtilsSocket.contextActual = this;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.chat_general_titulo));

		lista = (ListView) findViewById(R.id.lista_conversaciones);
		vacio = (TextView) findViewById(R.id.chat_general_vacio);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				User user = conversaciones.get(position);
				// The User's numeric id becomes the Amigo's string id; only the name and image are
				// copied over.
				Amigo amigo = new Amigo(String.valueOf(user.getUser_id()));
				amigo.setNombre(user.getName());
				amigo.setImage(user.getImage());
				abrirChat(amigo);
			}
		});
		findViewById(R.id.nueva_conversacion).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(ChatGeneral.this, AmigosChat.class), ELEGIR_AMIGO);
			}
		});
		// Registered from creation, so messages that arrive while another screen is on top still
		// reload this list; onDestroy unregisters it.
		WSChatObserver.sharedInstance(this).registerObserved(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		UtilsSocket.contextActual = this;
		cargarConversaciones();
	}

	@Override
	public void onDestroy() {
		WSChatObserver.sharedInstance(this).unRegisterObserved(this);
		super.onDestroy();
	}

	private void cargarConversaciones() {
		// Re-reads every stored user on each call instead of patching the old list.
		conversaciones = SQLiteHelper.sharedHelper(getApplicationContext()).getAllUsers();
		lista.setAdapter(new ArrayListChatGeneral(this, conversaciones));
		// The empty-state text shows only when there are no conversations.
		vacio.setVisibility(conversaciones.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private void abrirChat(Amigo amigo) {
		startActivity(new Intent(this, Chat.class).putExtra("friend", amigo));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one with no data, opens nothing.
		if (requestCode == ELEGIR_AMIGO && resultCode == RESULT_OK && data != null) {
			abrirChat((Amigo) data.getExtras().get("amigo"));
		}
	}

	/**
	 * WSChatObserver stores the message before calling observers, off the UI thread.
	 */
	@Override
	public void new_msg(JSONObject messageObject) {
		// Reloading replaces the ListView adapter, which must happen on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cargarConversaciones();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow just closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
