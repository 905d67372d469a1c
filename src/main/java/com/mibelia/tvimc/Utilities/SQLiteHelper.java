package com.mibelia.tvimc.Utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mibelia.tvimc.Objects.MensajeChat;
import com.mibelia.tvimc.Objects.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives process-wide access to the chat history database "DB". The database handle and the
 * instance are static and shared by every caller.
 */
public class SQLiteHelper {

	private static SQLiteDatabase database;
	private static SQLiteHelper sharedInstance;
	private String[] allColumnsUser = { "user_id", "username", "image",
			"last", "channel_id", "lastext" };

	private String[] allColumnsMsg = { "message_id", "texto", "fecha", "type",
			"state", "channel_id" };

	/**
	 * Retorna la instancia compartida del helper
	 * 
	 * @param context
	 *            contexto de la actividad
	 * @return SQLiteHelper
	 */
	public static SQLiteHelper sharedHelper(Context context) {
		// The first call opens the database and creates both tables. Later calls only reopen the
		// file if close() or borrarDB left it closed.
		if (sharedInstance == null) {
			try {
				database = context.openOrCreateDatabase("DB",
						Context.MODE_PRIVATE, null);
				// create tables
				createTables("CREATE TABLE IF NOT EXISTS users (user_id INT(11), username VARCHAR(40), image VARCHAR(200), last DOUBLE(20), channel_id VARCHAR(20), lastext TEXT, PRIMARY KEY(user_id));");
				createTables("CREATE TABLE IF NOT EXISTS messages (message_id VARCHAR(40), texto TEXT, fecha DOUBLE(20), type INT(1), state INT(1), channel_id VARCHAR(20), PRIMARY KEY(message_id), FOREIGN KEY(channel_id) REFERENCES users(channel_id) ON DELETE CASCADE);");
				sharedInstance = new SQLiteHelper();
			} catch (Exception e) {
			}
		} else {
			if (!database.isOpen()) {
				try {
					database = context.openOrCreateDatabase("DB",
							Context.MODE_PRIVATE, null);

				} catch (Exception e) {
				}
			}
		}
		// If opening failed, a new helper is returned anyway. With no open database every method
		// does nothing and returns an empty list, false or null.
		return sharedInstance != null ? sharedInstance : new SQLiteHelper();
	}

	/**
	 * Cierra la db
	 */
	public void close() {
		if (database != null) {
			if (database.isOpen())
				database.close();
		}
	}

	/**
	 * Cre las tablas que almacenarn el historial de los chat
	 * 
	 * @param query
	 */
	private static void createTables(String query) {
		if (database != null) {
			if (database.isOpen()) {
				database.execSQL(query);
			}
		}
	}

	/**
	 * Borra todas las tablas de la base de datos
	 */
	public void borrarDB() {
		// Clearing sharedInstance makes the next sharedHelper call recreate the tables. The reopen
		// path alone would open the file without creating them again.
		if (database != null && database.isOpen()) {
			database.execSQL("DROP TABLE IF EXISTS users");
			database.execSQL("DROP TABLE IF EXISTS messages");
			database.close();
			sharedInstance = null;
		}
	}

	/**
	 * Guarda un usuario en la DB
	 * 
	 * @param user
	 */
	public void insertUser(User user) {
		if (database != null) {
			if (database.isOpen()) {
				ContentValues values = new ContentValues();
				values.put("user_id", user.getUser_id());
				values.put("username", user.getName());
				values.put("image", user.getImage());
				values.put("last", user.getLastTimeComent());
				values.put("channel_id", user.getChanel_id());
				values.put("lastext", user.getLasText());
				// SQLiteDatabase.insert returns -1 on a duplicate primary key instead of throwing,
				// so inserting an existing user_id leaves the stored row unchanged.
				database.insert("users", null, values);
			}
		}
	}

	/**
	 * Inserta un mensaje
	 * 
	 * @param msg
	 */
	public void insertMesagge(MensajeChat msg) {
		if (database != null) {
			if (database.isOpen()) {
				ContentValues values = new ContentValues();
				values.put("message_id", msg.getId());
				values.put("texto", msg.getFrase());
				values.put("fecha", msg.getFecha());
				values.put("type", msg.getPersona());
				values.put("state", msg.getStatus());
				values.put("channel_id", msg.getChanel_id());
				// A message_id that is already stored is ignored the same way.
				database.insert("messages", null, values);
			}
		}
	}

	/**
	 * Verifica sie existe o no un usuario en la db
	 * 
	 * @param user_id
	 * @return boolean
	 */
	public boolean getUser(String[] user_id) {
		boolean result = false;
		if (database != null) {
			if (database.isOpen()) {
				List<User> users = new ArrayList<User>();
				// The array fills the single ? placeholder, so it must hold exactly one value, for
				// example {"42"}.
				Cursor cursor = database.query("users", allColumnsUser,
						"user_id = ?", user_id, null, null, null);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					User usr = cursorToUser(cursor);
					users.add(usr);
					cursor.moveToNext();
				}
				cursor.close();
				if (users.size() > 0) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Borra un usuario de la db
	 * 
	 * @param user_id
	 */
	public void deleteUser(String[] user_id) {
		if (database != null) {
			if (database.isOpen()) {
				database.delete("users", "user_id = ?", user_id);
			}
		}
	}

	/**
	 * Borra todos los mensajes de un chat
	 * 
	 * @param channel_id
	 */
	public void deleteMsgs(String[] channel_id) {
		if (database != null) {
			if (database.isOpen()) {
				database.delete("messages", "channel_id = ?", channel_id);
			}
		}
	}

	/**
	 * Obtiene todos los usuarios de la db
	 */
	public ArrayList<User> getAllUsers() {
		ArrayList<User> users = new ArrayList<User>();
		if (database != null) {
			if (database.isOpen()) {
				Cursor cursor = database.query("users", allColumnsUser, null,
						null, null, null, "last DESC");
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					User usr = cursorToUser(cursor);
					users.add(usr);
					cursor.moveToNext();
				}
				cursor.close();
			}
		}
		return users;
	}

	/**
	 * Convierte un cursor en un usuario
	 * 
	 * @param cursor
	 * @return
	 */
	private User cursorToUser(Cursor cursor) {
		// Column indexes follow the order of allColumnsUser. Badges and status are not stored and
		// always come back as "0" and 0.
		User usr = new User(cursor.getInt(0));
		usr.setName(cursor.getString(1));
		usr.setImage(cursor.getString(2));
		usr.setLastTimeComent(cursor.getDouble(3));
		usr.setChanel_id(cursor.getString(4));
		usr.setLasText(cursor.getString(5));
		usr.setBadges("0");
		usr.setStatus(0);
		return usr;
	}

	/**
	 * Obtiene un mensaje por id
	 * 
	 * @param msg_id
	 * @return
	 */
	public MensajeChat getMsg(String[] msg_id) {
		MensajeChat chat = null;
		if (database != null) {
			if (database.isOpen()) {
				Cursor cursor = database.query("messages", allColumnsMsg,
						"message_id = ?", msg_id, null, null, null);
				// An id that is not stored returns null.
				if (cursor.moveToFirst()) {
					chat = cursorToMessage(cursor);
				}
				cursor.close();
			}
		}
		return chat;
	}

	/**
	 * obtiene todos los mensajes de un chat
	 * 
	 * @param chanel_id
	 * @return
	 */
	public ArrayList<MensajeChat> getAllMsgs(String[] chanel_id) {
		ArrayList<MensajeChat> msgs = new ArrayList<MensajeChat>();
		if (database != null) {
			if (database.isOpen()) {
				Cursor cursor = database.query("messages", allColumnsMsg,
						"channel_id = ?", chanel_id, null, null, "fecha DESC");
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					MensajeChat msg = cursorToMessage(cursor);
					msgs.add(msg);
					cursor.moveToNext();
				}
				cursor.close();
			}
		}
		return msgs;
	}

	/**
	 * Obtiene los mensajes más recientes de un chat, hasta el límite dado
	 * 
	 * @param chanel_id
	 * @param limit
	 * @return
	 */
	public ArrayList<MensajeChat> getLimitedMsgs(String[] chanel_id,
			String limit) {
		ArrayList<MensajeChat> msgs = new ArrayList<MensajeChat>();
		if (database != null) {
			if (database.isOpen()) {
				// limit is the SQL LIMIT text. With "20" this returns the 20 newest messages of
				// the channel, newest first.
				Cursor cursor = database.query("messages", allColumnsMsg,
						"channel_id = ?", chanel_id, null, null, "fecha DESC",
						limit);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					MensajeChat msg = cursorToMessage(cursor);
					msgs.add(msg);
					cursor.moveToNext();
				}
				cursor.close();
			}
		}
		return msgs;
	}

	/**
	 * Convierte un cursor en un mensaje
	 * 
	 * @param cursor
	 * @return
	 */
	private MensajeChat cursorToMessage(Cursor cursor) {
		// Column indexes follow the order of allColumnsMsg.
		MensajeChat msg = new MensajeChat(cursor.getString(0));
		msg.setFrase(cursor.getString(1));
		msg.setFecha(cursor.getDouble(2));
		msg.setPersona(cursor.getInt(3));
		msg.setStatus(cursor.getInt(4));
		msg.setChanel_id(cursor.getString(5));

		return msg;
	}

	/**
	 * Borra todos los mensajes de un chat
	 * 
	 * @param chanel_id
	 */
	public void deleteAllMsgsChanel(String[] chanel_id) {
		if (database != null) {
			if (database.isOpen()) {
				database.delete("messages", "channel_id = ?", chanel_id);
			}
		}
	}

	/**
	 * Actualiza un mensaje en base de datos
	 * 
	 * @param values
	 * @param msg_id
	 */
	public void updateMsg(ContentValues values, String[] msg_id) {
		if (database != null) {
			if (database.isOpen()) {
				// The keys in values must be column names of messages. Only the row with that
				// message_id changes.
				database.update("messages", values, "message_id = ?", msg_id);
			}
		}
	}

	/**
	 * Actualiza un usuario en base de datos
	 * 
	 * @param values
	 * @param user_id
	 */
	public void updateUser(ContentValues values, String[] user_id) {
		if (database != null) {
			if (database.isOpen()) {
				database.update("users", values, "user_id = ?", user_id);
			}
		}
	}
}
