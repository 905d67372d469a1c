/*
 * Keeps one process-wide WebSocket connection to the chat server and turns each incoming JSON
 * message into calls on the registered screens. sharedInstance reads the user id and time zone
 * from the "preferences" store, builds the client the first time a user id other than "0" is
 * stored, and connects. The socket listener looks up the public method named by the message's
 * "func" field and invokes it reflectively. Each handler walks the static observer lists,
 * forwarding to certain screen types or falling back to a toast, and some also build system
 * notifications, update the local user table or answer a pending user-data callback. Connection
 * state, callbacks and the last Activity live in static fields shared by all callers, so
 * sharedInstance must run before any instance method touches wsc.
 */
package com.mibelia.tvimc.Utilities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.mibelia.tvimc.JuegosFragment;
import com.mibelia.tvimc.Notifications;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Objects.User;
import com.mibelia.tvimc.Principal;
import com.mibelia.tvimc.Retodetails;
import com.mibelia.tvimc.RetosTodosFragment;

import java.lang.reflect.Method;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WSChatObserver {
    /**
     * Observers shared by every caller of sharedInstance(). Dispatch skips null entries.
     */
    // Copy-on-write: a dispatch on the socket thread walks the list as it was when it began, while
    // screens register and unregister on the main thread.
    public static CopyOnWriteArrayList<WSChatContainer> observed = new CopyOnWriteArrayList<WSChatContainer>();
    public static CopyOnWriteArrayList<WSChatContainerFragment> observedFragment = new CopyOnWriteArrayList<WSChatContainerFragment>();
    /**
     * Set to null by disconnect, which lets the next sharedInstance call build a new client and
     * socket.
     */
    private static WSChatObserver sharedInstance = null;
    private static String TAG = "WEBSOCKET";
    private static WebSocketClient wsc;
    /**
     * Set true in onConnect and false on disconnect or error. connectWithCallback reads it to call
     * back at once, and getUserDataWithCallback reads it to decide whether to send.
     */
    public static boolean chatConected = false;
    private static String usr_id;
    private static int timezone;
    /**
     * Overwritten by every sharedInstance call, so notifications, foreground checks, UI-thread
     * posts and database access use the Activity passed most recently.
     */
    public static Activity mContext;

    /**
     * At most one pending connect callback. onConnect calls it, and either unRegister method
     * clears it.
     */
    private static WSChatContainer.WSChatContainerInterface _callback;
    /**
     * The one caller waiting for a user_data reply. A new getUserDataWithCallback replaces it, and
     * user_data clears it after one reply.
     */
    private static WSChatContainer.WSChatContainerInterfaceUserData _callbackUser;
    /**
     * Scratch fields for new_msg, reset at the start of each call.
     */
    private long timestamp;
    private String img;
    /**
     * Set by disconnect so the listener's retry logic leaves a deliberate close alone. The next
     * successful connect clears it.
     */
    private static boolean forzarDesconexion = false;
    /**
     * Counts reconnect attempts since the last successful connect. onConnect resets it, and
     * retries stop once it reaches 5.
     */
    private static int intentosConex = 0;

    /**
     * Returns the single observer, creating and connecting it on first use. The preferences are
     * reread on every call, but the URL is fixed when the client is built, so a later user id or
     * time zone change has no effect until disconnect clears the instance. While no instance
     * exists and the stored user id is the default "0", nothing is created and null is returned.
     */
    public static WSChatObserver sharedInstance(Activity activity) {

        mContext = activity;
        usr_id = mContext.getSharedPreferences("preferences",
                Context.MODE_PRIVATE).getString("userID", "0");

        timezone = mContext.getSharedPreferences("preferences",
                Context.MODE_PRIVATE).getInt("timezone", 0);

        if (sharedInstance == null && !usr_id.equals("0")) {
            sharedInstance = new WSChatObserver();
            // Passed to the client as extra request headers. The cookie value is a fixed literal.
            List<BasicNameValuePair> extraHeaders = Arrays.asList(
                    new BasicNameValuePair("Cookie", "session=abcd")
            );

            // The user id and time zone go in the query string. For example, user id 42 and time
            // zone 1 give urlChat + "?user_id=42&tz=1".
            wsc = new WebSocketClient(URI.create(Utils.urlChat + "?user_id=" + usr_id + "&tz=" + timezone), new WebSocketClient.Listener() {

                public void onConnect() {

                    chatConected = true;
                    //Confirm that the connection was successful
                    forzarDesconexion = false;
                    intentosConex = 0;

                    // Only the latest stored connect callback runs. It stays set after running, so
                    // a later reconnect calls it again unless an unRegister call has cleared it.
                    if (_callback != null) {

                        _callback.connectionWithCallback();
                    }

                }


                @Override
                public void onMessage(String message) {


                    // The raw message is recorded as a Crashlytics key before parsing, so a crash
                    // report carries the last message received.
                    Crashlytics.setString("ws", message);
                    try {

                        JSONObject messageJSON = new JSONObject(message);
                        String func = messageJSON.getString("func");
                        // Check to see which function we have to execute
                        Object[] arglist = {messageJSON};
                        Class<?> clases[] = new Class[]{JSONObject.class };
                        // The "func" field of every incoming message names the public method of
                        // this class to run, so each public handler that takes one JSONObject is
                        // part of the wire protocol and must keep its name and signature.
                        // getMethod only finds public methods, so crearNotificaciones cannot be
                        // reached this way. An unknown name, a missing "func" or any exception
                        // from a handler is caught here and its stack trace printed.
                        Method mimetodo = WSChatObserver.class.getMethod(func, clases);
                        // If disconnect has set sharedInstance to null, invoking an instance
                        // handler throws, and the catch below handles it.
                        mimetodo.invoke(sharedInstance, arglist);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }

                @Override
                public void onMessage(byte[] data) {

                }


                @Override
                public void onDisconnect(int code, String reason) {
                    // Retry rule shared with onError. Unless disconnect forced the close, and only
                    // while Principal.salgoApp is false and Utils.isAppInForeground reports false,
                    // a reconnect is posted to run 3 seconds later, up to 5 attempts counted in
                    // intentosConex.
                    chatConected = false;
                    if (!forzarDesconexion) {
                        if (!Principal.salgoApp && !Utils.isAppInForeground(mContext)) {

                            if (!chatConected) {

                                if (intentosConex < 5) {
                                    // The counter goes up when the delayed task runs, not when it
                                    // is posted. For example, with intentosConex at 4 a retry is
                                    // posted and runs, setting 5, and the next failure posts
                                    // nothing.
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            intentosConex++;
                                            wsc.connect();
                                        }
                                    }, 3000);
                                }
                            }

                        }
                    }

                }

                @Override
                public void onError(final Exception error) {

                    // The error path runs the same retry rule as onDisconnect, but on the UI
                    // thread of mContext.
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            chatConected = false;
                            if (!forzarDesconexion) {
                                if (!Principal.salgoApp && !Utils.isAppInForeground(mContext)) {

                                    if (!chatConected) {

                                        if (intentosConex < 5) {
                                            mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    intentosConex++;
                                                    wsc.connect();
                                                }
                                            }, 3000);
                                        }
                                    }

                                }
                            }
                        }
                    });

                }

            }, extraHeaders);

            try {
                // The first connect starts here. If it throws, the exception is printed and the
                // instance is still returned, and it can be connected later with connect().
                wsc.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sharedInstance;
    }

    public WebSocketClient getClient() {
        return wsc;
    }

    /**
     * Builds a system notification from the "aps" object. "alert" and "sound" are required, and
     * "tipo", "img", "data" and "item_id" are optional. The sound value sets the Notifications
     * constructor flag, and tipo picks the kind: 1, 2, 3, 5 and 6 map to pique, friend, badget,
     * news and chat, 0 and 4 map to reto, and anything else, including a missing tipo (-1), maps
     * to other.
     */
    private void crearNotificaciones(JSONObject json) {
        try {

            JSONObject aps = json.getJSONObject("aps");
            String mensaje = aps.getString("alert");

            int tipo = -1;

            JSONObject payload = null;
            String clientId = "";
            String img = null;

            // isNull is true both for an absent key and for JSON null, so either case leaves the
            // default.
            if (!aps.isNull("tipo"))
                tipo = aps.getInt("tipo");


            if (!aps.isNull("img"))
                img = aps.getString("img");


            if (!aps.isNull("data"))
                payload = aps.getJSONObject("data");

            if (!aps.isNull("item_id"))
                clientId = aps.getString("item_id");


            // "sound" is required. Without it the JSONException ends the method and no
            // notification is built. Only "default" sets the true flag. A message without "img"
            // passes a null image.
            String sound = aps.getString("sound");

            if (sound.equals("default")) {
                if (tipo == 1) {
                    new Notifications(mContext, true).NewPique(mensaje, "pique", payload, img, clientId);
                } else if (tipo == 2) {
                    new Notifications(mContext, true).NewFriend(mensaje, "friend", payload, img, clientId);
                } else if (tipo == 5) {
                    new Notifications(mContext, true).NewNews(mensaje, "news", payload, clientId);
                } else if (tipo == 6) {
                    new Notifications(mContext, true).NewChat(mensaje, "chat", payload);
                } else if (tipo == 3) {
                    new Notifications(mContext, true).NewBadget(mensaje, "badget", payload, img, clientId);
                } else if (tipo == 0 || tipo == 4) {
                    new Notifications(mContext, true).NewReto(mensaje, "reto", payload, clientId);
                } else {
                    new Notifications(mContext, true).NewOther(mensaje, "defaul", payload);
                }
            } else {
                if (tipo == 1) {
                    new Notifications(mContext, false).NewPique(mensaje, "pique", payload, img, clientId);
                } else if (tipo == 2) {
                    new Notifications(mContext, false).NewFriend(mensaje, "friend", payload, img, clientId);
                } else if (tipo == 5) {
                    new Notifications(mContext, false).NewNews(mensaje, "news", payload, clientId);
                } else if (tipo == 6) {
                    new Notifications(mContext, false).NewChat(mensaje, "chat", payload);
                } else if (tipo == 3) {
                    new Notifications(mContext, false).NewBadget(mensaje, "badget", payload, img, clientId);
                } else if (tipo == 0 || tipo == 4) {
                    new Notifications(mContext, false).NewReto(mensaje, "reto", payload, clientId);
                } else {
                    new Notifications(mContext, false).NewOther(mensaje, "defaul", payload);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, unlike the other handlers. A reflective invoke ignores the receiver for a static
     * method, so this one also works after disconnect. It forwards to every non-null observer.
     */
    public static void join_room_status(JSONObject json) {

        for (WSChatContainer ws : observed) {
            if (ws != null) {
                ws.join_room_status(json);
            }
        }
    }

    ;

    /**
     * Relay: each non-null WSChatContainer receives the same JSONObject, in registration order.
     */
    public void msg_room_get(JSONObject json) {

        for (WSChatContainer ws : observed) {
            if (ws != null) {
                ws.msg_room_get(json);
            }
        }
    }

    ;


    /**
     * Relay to every non-null observer, like msg_room_get.
     */
    public void msg_admin(JSONObject json) {

        for (WSChatContainer ws : observed) {
            if (ws != null) {
                ws.msg_admin(json);
            }
        }
    }

    ;

    /**
     * Relay to every non-null observer, like msg_room_get.
     */
    public void kickUser(JSONObject json) {

        for (WSChatContainer ws : observed) {
            if (ws != null) {
                ws.kickUser(json);
            }
        }
    }

    public static ArrayList<JSONObject> stackNotificaciones = new ArrayList<JSONObject>();
    public static ArrayList<String> stackNotificacionesTexto = new ArrayList<String>();


    /**
     * Shows "texto_informacion", or a fixed default text when that field is missing. With no
     * observers one toast appears. Otherwise each Retodetails observer handles the message and
     * every other non-null observer raises its own toast, so two other screens registered give two
     * toasts.
     */
    public void cartel_socket(JSONObject json) {

        String mensaje = "Nueva información extra";
        try {
            mensaje = json.getString("texto_informacion");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (observed.size() < 1) {
            new UtilsSocket.DisplayToastSocket(mensaje, json);
        } else {
            for (WSChatContainer ws : observed) {
                if (ws != null) {

                    if (ws instanceof Retodetails) {
                        ws.cartel_socket(json);
                    } else {
                        new UtilsSocket.DisplayToastSocket(mensaje, json);
                    }
                }
            }
        }
    }


    /**
     * Same text source and routing as cartel_socket, forwarding to validacion_socket on
     * Retodetails observers.
     */
    public void validacion_socket(JSONObject json) {
        String mensaje = "Nueva información extra";
        try {
            mensaje = json.getString("texto_informacion");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (observed.size() < 1) {
            new UtilsSocket.DisplayToastSocket(mensaje, json);
        } else {
            for (WSChatContainer ws : observed) {
                if (ws != null) {
                    if (ws instanceof Retodetails) {
                        ws.validacion_socket(json);
                    } else {
                        new UtilsSocket.DisplayToastSocket(mensaje, json);
                    }

                }
            }
        }
    }

    /**
     * Reads the text from aps.alert instead of a top-level field. A missing aps or alert keeps the
     * default text without printing anything.
     */
    public void desbloqueo_prueba(JSONObject json) {
        String mensaje = "Novo jogo";
        try {
            JSONObject aps = json.getJSONObject("aps");
            mensaje = aps.getString("alert");
        } catch (Exception e) {

        }

        if (observed.size() < 1) {
            new UtilsSocket.DisplayToastSocket(mensaje, json);
        } else {
            for (WSChatContainer ws : observed) {
                if (ws != null) {
                    // Retodetails screens handle the message, and each other observer shows one
                    // toast.
                    if (!(ws instanceof Retodetails)) {
                        new UtilsSocket.DisplayToastSocket(mensaje, json);
                    } else {
                        ws.desbloqueo_prueba(json);
                    }

                }
            }
        }
    }

    /**
     * Same text source and routing as desbloqueo_prueba, forwarding to bloqueo_prueba.
     */
    public void bloqueo_prueba(JSONObject json) {

        String mensaje = "Novo jogo";
        try {
            JSONObject aps = json.getJSONObject("aps");
            mensaje = aps.getString("alert");
        } catch (Exception e) {

        }

        if (observed.size() < 1) {
            new UtilsSocket.DisplayToastSocket(mensaje, json);
        } else {
            for (WSChatContainer ws : observed) {
                if (ws != null) {
                    if (!(ws instanceof Retodetails)) {
                        new UtilsSocket.DisplayToastSocket(mensaje, json);
                    } else {
                        ws.bloqueo_prueba(json);
                    }

                }
            }
        }

    }

    /**
     * When Utils.isAppInForeground reports true, the message becomes a system notification and no
     * observer sees it. Otherwise it follows the toast-or-Retodetails routing used by
     * cartel_socket.
     */
    public void new_prueba(JSONObject json) {

        if (Utils.isAppInForeground(mContext)) {
            crearNotificaciones(json);
        } else {
            String mensaje = "Novo Jogo";
            JSONObject aps = new JSONObject();
            try {
                aps = json.getJSONObject("aps");
                mensaje = aps.getString("alert");
            } catch (Exception e) {

            }

            if (observed.size() < 1) {
                new UtilsSocket.DisplayToastSocket(mensaje, json);
            } else {
                for (WSChatContainer ws : observed) {
                    if (ws != null) {
                        if (ws instanceof Retodetails) {
                            ws.new_prueba(json);
                        } else {
                            new UtilsSocket.DisplayToastSocket(mensaje, json);
                        }

                    }
                }
            }
        }


    }

    /**
     * Created when the class is initialised, so it binds to the Looper of the thread that first
     * touches WSChatObserver. The reconnect tasks run on that thread.
     */
    private static Handler mHandler = new Handler();

    /**
     * Like new_prueba, but routes over the fragment list instead of the activity list. tipo 0 goes
     * to RetosTodosFragment observers and any other value goes to JuegosFragment observers, while
     * each other fragment and each null entry raises a toast. For example, with tipo 2 and one
     * JuegosFragment and one RetosTodosFragment registered, the first gets new_reto and the second
     * causes a toast.
     */
    public void new_reto(JSONObject json) {

        if (Utils.isAppInForeground(mContext)) {
            crearNotificaciones(json);
        } else {
            String mensaje = "Novo jogo";
            JSONObject aps;
            int tipo = 0;
            try {
                aps = json.getJSONObject("aps");
                // A missing tipo throws before alert is read, so tipo stays 0 and the default text
                // is used.
                tipo = aps.getInt("tipo");
                mensaje = aps.getString("alert");

            } catch (Exception e) {

            }

            if (observedFragment.size() < 1) {
                new UtilsSocket.DisplayToastSocket(mensaje, json);
            } else {
                if (tipo == 0) { //Social

                    for (WSChatContainerFragment ws : observedFragment) {
                        if (ws != null) {
                            if (ws instanceof RetosTodosFragment) {
                                ws.new_reto(json);
                            } else {
                                new UtilsSocket.DisplayToastSocket(mensaje, json);
                            }

                        } else {
                            new UtilsSocket.DisplayToastSocket(mensaje, json);
                        }

                    }
                } else {  //Juegos
                    for (WSChatContainerFragment ws : observedFragment) {
                        if (ws != null) {
                            if (ws instanceof JuegosFragment) {
                                ws.new_reto(json);
                            } else {
                                new UtilsSocket.DisplayToastSocket(mensaje, json);
                            }

                        } else {
                            new UtilsSocket.DisplayToastSocket(mensaje, json);
                        }

                    }
                }
            }
        }

    }

    ;


    /**
     * Acts only when isAppInForeground reports false. Otherwise the message is dropped with no
     * notification, unlike new_prueba and new_reto.
     */
    public void finaliza_reto(JSONObject json) {
        if (!Utils.isAppInForeground(mContext)) {
            String mensaje = "Novo jogo";
            JSONObject aps = new JSONObject();
            try {
                aps = json.getJSONObject("aps");
                mensaje = aps.getString("alert");
            } catch (Exception e) {

            }

            if (observed.size() < 1) {
                new UtilsSocket.DisplayToastSocket(mensaje, json);
            } else {
                for (WSChatContainer ws : observed) {
                    if (ws != null) {
                        if (ws instanceof Retodetails) {
                            ws.finaliza_reto(json);
                        } else {
                            new UtilsSocket.DisplayToastSocket(mensaje, json);
                        }

                    }
                }
            }
        }

    }

    ;

    public void registerObserved(WSChatContainer obs) {
        // The contains check keeps each observer once, so it is dispatched to once per message.
        if (!observed.contains(obs)) {
            observed.add(obs);
        }
    }

    /**
     * Same dedupe for the fragment list. The two lists are independent, and new_reto is the only
     * handler here that reads this one.
     */
    public void registerObservedFragment(WSChatContainerFragment obs) {
        if (!observedFragment.contains(obs)) {
            observedFragment.add(obs);
        }
    }


    /**
     * Needs wsc, which sharedInstance creates. Any exception from the client, including one caused
     * by a missing client, is printed.
     */
    public void connect() {
        try {
            wsc.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If already connected, the callback runs at once on the caller's thread. Otherwise it is
     * stored for onConnect and a connect is started, with any exception ignored. A second call
     * before the connection opens replaces the first callback.
     */
    public void connectWithCallback(WSChatContainer.WSChatContainerInterface callback) {


        if (chatConected) {
            callback.connectionWithCallback();
        } else {


            try {
                _callback = callback;
                wsc.connect();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Sets forzarDesconexion before disconnecting so the listener schedules no retries, then drops
     * the instance. wsc and the static observer lists stay as they are until the next
     * sharedInstance call replaces wsc.
     */
    public void disconnect() {
        try {
            forzarDesconexion = true;
            wsc.disconnect();
            sharedInstance = null;

        } catch (Exception e) {

        }
    }

    /**
     * Clears the shared connect callback whichever observer is removed, so a callback stored by
     * another screen is dropped too.
     */
    public void unRegisterObserved(WSChatContainer obs) {
        observed.remove(obs);
        _callback = null;
    }

    /**
     * Also clears the shared connect callback, even though fragments do not set it through this
     * class.
     */
    public void unRegisterObservedFragment(WSChatContainerFragment obs) {
        observedFragment.remove(obs);
        _callback = null;
    }

    /**
     * The callback is stored even when not connected, but the request is sent only while
     * chatConected. A reply carrying func "user_data" is dispatched to user_data below. With no
     * connection no request goes out, and the callback waits until a later call replaces it.
     */
    public void getUserDataWithCallback(final String channel, WSChatContainer.WSChatContainerInterfaceUserData callback) {

        _callbackUser = callback;

        if (chatConected) {
            JSONObject msgConfirmJSON = new JSONObject();
            try {
                msgConfirmJSON.put("func", "user_data");
                msgConfirmJSON.put("channel", channel);

                wsc.send(msgConfirmJSON.toString());
            } catch (Exception e) {


            }
        }
    }

    /**
     * Builds an Amigo from user_id, username, url_img and lock, and passes it as the second
     * argument with null as the first. Any missing field skips the callback, but the callback is
     * cleared either way, so each request is answered at most once.
     */
    public void user_data(JSONObject json) {
        if (_callbackUser != null) {
            Amigo a;


            try {

                a = new Amigo(json.getString("user_id"));
                a.setNombre(json.getString("username"));
                a.setImage(json.getString("url_img"));
                a.setStatus(json.getInt("lock"));
                _callbackUser.connectionWithUserData(null, a);

            } catch (Exception e) {
            }

            _callbackUser = null;
        }
    }

    /**
     * Relay to every non-null observer.
     */
    public void lock(JSONObject json) {
        for (WSChatContainer ws : observed) {
            if (ws != null) {
                ws.lock(json);
            }
        }
    }

    /**
     * Relay to every non-null observer.
     */
    public void unlock(JSONObject json) {
        for (WSChatContainer ws : observed) {
            if (ws != null) {
                ws.unlock(json);
            }
        }
    }


    /**
     * Relay to every non-null observer.
     */
    public void new_badges(JSONObject json) {
        for (WSChatContainer ws : observed) {
            if (ws != null) {
                ws.new_badges(json);
            }
        }
    }

    /**
     * Updates the local user table, then shows a toast and forwards to observers. userArray holds
     * the sender id as the selection argument for getUser and updateUser. A known user gets last,
     * image and lastext updated from whichever fields parsed.
     */
    public void new_msg(JSONObject json) {
        String[] userArray = new String[1];
        Calendar c;
        Date dt;
        timestamp = 0;
        img = null;

        try {
            userArray[0] = json.getString("user_id");
            c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
            // The date is parsed in the device's default time zone. If any field fails, timestamp
            // or img stays unset and is left out of the update.
            dt = sdf.parse(json.getString("fecha"));
            c.setTime(dt);
            timestamp = c.getTimeInMillis();
            img = json.getString("img");


        } catch (Exception e2) {

            e2.printStackTrace();
        }

        if (SQLiteHelper.sharedHelper(mContext).getUser(userArray)) {


            ContentValues values2 = new ContentValues();
            if (timestamp != 0) values2.put("last", timestamp);
            if (img != null) values2.put("image", img);
            try {
                values2.put("lastext", json.getString("texto"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            SQLiteHelper.sharedHelper(mContext).updateUser(values2, userArray);
        } else {
            // Unknown sender: store the user without the conversation
            try {
                // Integer.parseInt throws on a non-numeric user_id, which ends the insert just as
                // a missing field does.
                User usr = new User(Integer.parseInt(json.getString("user_id")));
                usr.setName(json.getString("username"));
                usr.setImage(json.getString("img"));
                usr.setLasText(json.getString("texto"));
                usr.setChanel_id(json.getString("channel"));
                usr.setLastTimeComent(timestamp);

                SQLiteHelper.sharedHelper(mContext).insertUser(usr);

            } catch (Exception e1) {
                e1.printStackTrace();
            }


        }

        // The toast text is "<username> dice: <texto>", so username u1 and texto hi give "u1 dice:
        // hi". A message without img, username or texto gets no toast and no Principal.getNotis
        // refresh, but observers below still receive it.
        try{
            json.getString("img");
            String mensaje = json.getString("username") + " dice: " + json.getString("texto");
            new UtilsSocket.DisplayToastSocket(mensaje, json);
            if(Principal.principalActivity != null){
                Principal.principalActivity.getNotis();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (WSChatContainer ws : observed) {
            if (ws != null) {
                ws.new_msg(json);
            }
        }
    }


    /**
     * Relay to every non-null observer.
     */
    public void new_msgs(JSONObject json) {
        for (WSChatContainer ws : observed) {
            if (ws != null) {
                ws.new_msgs(json);
            }
        }
    }

    /**
     * Relay to every non-null observer.
     */
    public void state_msg(JSONObject json) {
        for (WSChatContainer ws : observed) {
            if (ws != null) {
                ws.state_msg(json);
            }
        }
    }

    /**
     * Relay to every non-null observer.
     */
    public void friend_status(JSONObject json) {
        for (WSChatContainer ws : observed) {
            if (ws != null) {
                ws.friend_status(json);
            }
        }
    }
}
