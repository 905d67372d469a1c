package com.mibelia.tvimc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mibelia.tvimc.Utilities.FacebookAPI;
import com.mibelia.tvimc.Utilities.HttpClientFactory;
import com.mibelia.tvimc.Utilities.SQLiteHelper;
import com.mibelia.tvimc.Utilities.WSChatObserver;
import com.mibelia.tvimc.backend.BackendServer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;

import org.apache.http.client.HttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Shared host for the job tests: the backend stand-in on this machine, the app under Robolectric,
 * and the few steps every job test repeats (a user of the stand-in, the signed-in preferences as the
 * app's login writes them, starting a screen as Android does, waiting for background work).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    protected Application app;

    @Before
    public void startHost() throws Exception {
        BackendServer.ensureStarted();
        app = RuntimeEnvironment.getApplication();
        freshProcess();
    }

    @After
    public void endSessions() {
        try {
            waitForBackgroundWork();
        } catch (Throwable leftover) {
            // results of a screen the test has already closed: they must not reach the next test
        }
        FacebookAPI.logOut();
    }

    /**
     * All test classes share one process (one sandbox), and the app keeps sessions in statics that a
     * new process would not have: the shared Apache client (whose pooled connections stay leased by
     * answers the app never reads), the chat socket session and its observers, the chat store,
     * Picasso bound to the former application, the image loader that screens set up, the current
     * screens. Each test starts as a fresh process would.
     */
    private static void freshProcess() throws Exception {
        for (String name : new String[]{"sharedClient", "sharedClientPar"}) {
            HttpClient client = (HttpClient) setStatic(HttpClientFactory.class, name, null);
            if (client != null) client.getConnectionManager().shutdown();
        }
        WSChatObserver socket = (WSChatObserver) setStatic(WSChatObserver.class, "sharedInstance", null);
        if (socket != null) socket.disconnect();
        WSChatObserver.chatConected = false;
        WSChatObserver.observed.clear();
        WSChatObserver.observedFragment.clear();
        WSChatObserver.stackNotificaciones.clear();
        WSChatObserver.stackNotificacionesTexto.clear();
        setStatic(WSChatObserver.class, "_callback", null);
        setStatic(WSChatObserver.class, "_callbackUser", null);
        setStatic(SQLiteHelper.class, "sharedInstance", null);
        setStatic(SQLiteHelper.class, "database", null);
        setStatic(Picasso.class, "singleton", null);
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
        Principal.principalActivity = null;
        Principal.viewNoti = null;
        Principal.cheked = false;
        Piques.adapter = null;
        Piques.piquesActivity = null;
        Piques.piqueGeneral = null;
        Piques.actualizaVer = false;
    }

    /** Sets a static field of the app's and returns its former value. */
    protected static Object setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        Object old = f.get(null);
        f.set(null, value);
        return old;
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("preferences", 0);
    }

    /** Calls the backend stand-in directly (setup and checks only): form POST, the first line of the answer. */
    protected static String call(String path, String... keyValues) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(com.mibelia.tvimc.Utilities.Utils.url + path).openConnection();
        c.setDoOutput(true);
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        OutputStream out = c.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        out.close();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        return body.toString("UTF-8").split("\n")[0];
    }

    protected static JsonObject json(String line) {
        return JsonParser.parseString(line).getAsJsonObject();
    }

    /** Registers a new user on the stand-in and returns its id. */
    protected static String newUser(String name) throws Exception {
        JsonObject r = json(call("masterchef_portugal/api/v/14/user/Registro", "name", name,
                "email", name.toLowerCase() + System.nanoTime() + "@example.com", "password", "secreto1",
                "lang", "es", "birth", "1990-01-01", "gender", "0", "fb_id", "", "mac", "test"));
        return r.get("id_user").getAsString();
    }

    /** The preferences the app's login writes (IniciarSesion.leerDatos and its handler). */
    protected void signedIn(String id, String name) {
        prefs().edit().putString("userID", id).putString("userName", name).putBoolean("login", true)
                .putBoolean("soyInvitado", false).putInt("checkboxPiques", 1).putInt("checkboxAmigos", 1).commit();
    }

    /** Starts an activity as Android does: one that finishes in onCreate goes no further. */
    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Start.launch(type, intent);
    }

    /** The next activity the given one started (fails when there is none). */
    protected static Intent started(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) fail("no activity started from " + from.getClass().getSimpleName());
        return next;
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (Boolean.TRUE.equals(condition.call())) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(25);
        }
    }

    /** Waits until the app's background tasks are done and their results delivered, as a user waits for a screen to load. */
    protected static void waitForBackgroundWork() throws Exception {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("background work", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        ShadowLooper.idleMainLooper();
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        if (v == null) fail("no view " + a.getResources().getResourceEntryName(id));
        v.performClick();
        ShadowLooper.idleMainLooper();
    }
}
