/*
 * Robolectric tests that drive the challenge screens end to end against the in-process
 * BackendServer: the challenge lists, the challenge page, the games opened from it, the result
 * pop-up, the end screen and the events pushed over the live socket. Each test seeds server state
 * through putReto, join, call or operator, creates a signed-in user with user, opens screens with
 * open, launch or next, then waits with waitFor until the app reaches the expected state. Server
 * state is read back through part, joined, points and seguidor, each under the store's lock. user
 * must run before any helper that reads uid. Challenges made visible for one test are hidden again
 * in a finally block, so later tests see the same lists.
 */
package com.mibelia.tvimc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.espiandev.showcaseview.ShowcaseView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mibelia.tvimc.Conections.GetReto;
import com.mibelia.tvimc.Interfaces.RetoInterface;
import com.mibelia.tvimc.Objects.Prueba;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.Retos.Retopregunta;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.WSChatObserver;
import com.mibelia.tvimc.backend.BackendServer;
import com.mibelia.tvimc.backend.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Challenges ("retos"), their pruebas, the result pop-up and the live second screen. */
public class RetosTest extends JobTestBase {

    /**
     * A hidden challenge of the stand-in for the rules (not listed, so no other test sees it):
     * a prueba whose attempts can be bought with points (GASTAR), one with a lifeline (COMODIN),
     * two free-answer ones, and one of a game type this build has no screen for.
     */
    private static final String REGLAS = "{'id':96,'oculto':1,'title':'Reglas','subtitle':'s','desc':'Pruebas de reglas','img':'/retos/1.png',"
            + "'brand':'Programa','brand_id':1,'tipo_reto':'general','time':'1 día','puntos':0,'cupon':3,'hashtag':'#Reglas',"
            + "'carteles':[{'titulo_informacion':'Cómo se juega','texto_informacion':'Responde antes de que acabe el tiempo','img_informacion':'',"
            + "'tipo_informacion':'0','url_informacion':''},{'titulo_informacion':'Bases','texto_informacion':'Las bases del concurso',"
            + "'img_informacion':'/carteles/bases.png','tipo_informacion':'1','url_informacion':'@/web/bases'}],'pruebas':["
            + "{'id':9601,'type':'pregunta','titulo':'Comprar intento','desc':'d','t_intentos':2,'intentos':1,'precio':10,'puntos':20,'tipo':1,"
            + "'data':{'type':'normal','preguntas':['¿Color del cielo?'],'respuestasm':[['azul']],'nota':'Bien','notano':'Mal'}},"
            + "{'id':9602,'type':'pregunta','titulo':'Comodín','desc':'d','t_intentos':1,'intentos':2,'precio':10,'puntos':20,'tipo':1,"
            + "'data':{'type':'normal','preguntas':['¿Color de la hierba?'],'respuestasm':[['verde']],'nota':'Bien','notano':'Mal'}},"
            + "{'id':9603,'type':'pregunta','titulo':'Opina','desc':'d','t_intentos':0,'intentos':0,'precio':0,'puntos':10,'tipo':0,"
            + "'data':{'type':'cuestionario','preguntas':['¿Qué cocinarías?'],'nota':'Gracias'}},"
            + "{'id':9604,'type':'pregunta','titulo':'Opina más','desc':'d','t_intentos':0,'intentos':0,'precio':0,'puntos':10,'tipo':3,"
            + "'data':{'type':'cuestionario','preguntas':['¿Y de postre?'],'nota':'Gracias'}},"
            + "{'id':9605,'type':'realidadvirtual','titulo':'Nueva','desc':'d','t_intentos':0,'intentos':0,'precio':0,'puntos':10,'tipo':0,'data':{}}]}";

    /** A hidden one-prueba challenge with a coupon: playing it finishes the challenge. */
    private static final String RAPIDO = "{'id':97,'oculto':1,'title':'Rápido','subtitle':'s','desc':'Una sola prueba','img':'/retos/1.png',"
            + "'brand':'Programa','brand_id':1,'tipo_reto':'general','time':'1 día','puntos':0,'cupon':5,'pruebas':["
            + "{'id':9701,'type':'pregunta','titulo':'Opina','desc':'d','t_intentos':0,'intentos':0,'precio':0,'puntos':10,'tipo':0,"
            + "'data':{'type':'cuestionario','preguntas':['¿Tu plato favorito?'],'nota':'Gracias'}}]}";

    /** A hidden live (second-screen) challenge, rebuilt for each test that drives it. */
    private static final String DIRECTO = "{'id':95,'oculto':1,'secondscreen':1,'title':'Directo de prueba','subtitle':'s','desc':'En directo',"
            + "'img':'/retos/5.png','brand':'Programa','brand_id':1,'tipo_reto':'directo','time':'Hoy','puntos':0,"
            + "'carteles':[{'titulo_informacion':'Receta de hoy','texto_informacion':'Mira la receta','img_informacion':'',"
            + "'tipo_informacion':'0','url_informacion':''}],'pruebas':["
            + "{'id':9501,'type':'pregunta','titulo':'Tu opinión','desc':'d','canValidate':1,'t_intentos':0,'intentos':0,'precio':0,'puntos':10,'tipo':0,"
            + "'data':{'type':'cuestionario','preguntas':['¿Qué cocinarías?']}},"
            + "{'id':9502,'type':'pregunta','titulo':'Relámpago','desc':'d','canLock':1,'bloqueada':1,'t_intentos':0,'intentos':0,'precio':0,"
            + "'puntos':30,'tipo':1,'data':{'type':'cuestionario','msg_lock':'Espera al presentador','preguntas':['¿Cuánto dura?']}},"
            + "{'id':9503,'type':'pregunta','titulo':'Foto del plató','desc':'d','abierta':0,'t_intentos':0,'intentos':0,'precio':0,'puntos':30,"
            + "'tipo':1,'data':{'type':'cuestionario','preguntas':['¿Qué plato ha salido?']}}]}";

    /**
     * Id of the user made by user(); the store keys per-user records as uid + "/" + id, so every
     * store reader below depends on it being set first.
     */
    private String uid;

    // ------------------------------------------------------------------ stand-in state

    private static void putReto(String json) {
        // JsonParser parses leniently, which is what lets the single-quoted JSON constants of this
        // class be read.
        JsonObject r = JsonParser.parseString(json).getAsJsonObject();
        Store st = BackendServer.store();
        // Writes happen under the store object's own monitor, the same lock the readers in this
        // class take, so a reader never sees a challenge whose pruebas are only half stored.
        synchronized (st) {
            int id = r.get("id").getAsInt();
            // Putting the same id again replaces the record, and each prueba is overwritten by id,
            // so a test gets the constant's state and not one changed by an earlier test; per-user
            // records stay, but each test uses a new user.
            st.retos.put(id, r);
            for (JsonElement e : r.getAsJsonArray("pruebas")) {
                JsonObject p = e.getAsJsonObject();
                // Pruebas live in one flat map keyed only by prueba id, so each is tagged with its
                // challenge id before it is stored.
                p.addProperty("reto_id", id);
                st.pruebas.put(p.get("id").getAsInt(), p);
            }
        }
    }

    /** The stand-in's record of this user in a prueba (estado, intentos, purchased, shared), or an empty one. */
    private JsonObject part(int pid) {
        Store st = BackendServer.store();
        synchronized (st) {
            // Records are keyed as uid/pid, for example "12/9601" for user 12 in prueba 9601.
            JsonObject p = st.part.get(uid + "/" + pid);
            // A deep copy is returned so the caller reads a snapshot taken under the lock; an
            // absent record comes back as an empty object, on which num gives -1 for every key.
            return p == null ? new JsonObject() : p.deepCopy();
        }
    }

    private int num(JsonObject o, String key) {
        // -1 marks a missing key, so a test can tell "never set" from 0, as
        // exitWithoutAnswerFailsThePruebaOnceNoAttemptIsLeft does for estado.
        return o.has(key) ? o.get(key).getAsInt() : -1;
    }

    private boolean joined(int reto) {
        Store st = BackendServer.store();
        synchronized (st) {
            JsonObject j = st.joined.get(uid + "/" + reto);
            // True only when a join record exists and its apuntado flag is 1; a user who never
            // joined gives false.
            return j != null && j.get("apuntado").getAsInt() == 1;
        }
    }

    private int points() {
        Store st = BackendServer.store();
        synchronized (st) {
            // The tests expect a balance of 100 before anything is won: one 10-point prueba must
            // give 110 and one 10-point purchase 90.
            return st.user(Integer.parseInt(uid)).get("points").getAsInt();
        }
    }

    // ------------------------------------------------------------------ app side

    /** A new signed-in user; with tutorialsSeen the showcase tutorials of the challenge page are marked as seen. */
    private void user(String name, boolean tutorialsSeen) throws Exception {
        // newUser and signedIn come from JobTestBase; uid is set here first because signedIn and
        // every store reader use it.
        uid = newUser(name);
        signedIn(uid, name);
        if (tutorialsSeen) {
            // Without these flags the challenge page shows its showcase tutorials over the list;
            // commit writes synchronously, so the flags are stored before any page reads them.
            // Only challengePageShowsPruebasAttemptsDrawersTwitterAndTutorial passes false and
            // then dismisses the first tutorial itself.
            app.getSharedPreferences("preferences_tutorial", 0).edit().putBoolean("tuto_detail_normal1", true)
                    .putBoolean("tuto_detail_normal_premio", true).putBoolean("tuto_detail_normal_extra", true)
                    .putBoolean("tuto_detail_second2", true).putBoolean("tuto_detail_second3", true)
                    .putBoolean("tuto_detail_final", true).commit();
        }
    }

    /** The socket session of earlier tests is closed by JobTestBase; the screens they observed are dropped. */
    private void freshSocket() {
        // WSChatObserver keeps its state in static fields that outlive a test; clearing the lists
        // and resetting chatConected means a later wait on chatConected can only be met by this
        // test's connection.
        WSChatObserver.observed.clear();
        WSChatObserver.observedFragment.clear();
        WSChatObserver.chatConected = false;
    }

    /** The challenge page as the program opens it: reto/Get, the current challenge set, then Retodetails. */
    private Retodetails open(int retoId) throws Exception {
        // One-element array so the anonymous callback can hand its result out of the inner class.
        final RetoPremio[] got = {null};
        new GetReto<RetoInterface>(new RetoInterface() {
            public void retosRecieve(RetoPremio reto) {
                got[0] = reto;
            }

            // The error path leaves got[0] null, so the wait below fails instead of opening a page
            // with no challenge.
            public void retosRecieveError() {
            }
        }, app, "" + retoId, uid).execute();
        waitFor("reto " + retoId, () -> got[0] != null);
        ((MibeliaApplication) app).setReto(got[0], app);
        // Retodetails is started with no extras and relies on the challenge stored with setReto
        // just before, so these two steps must run in this order.
        return launch(Retodetails.class, new Intent(app, Retodetails.class));
    }

    /** The list row of prueba index i (the header is row 0), scrolled into view. */
    private static View row(Retodetails d, int i) {
        ListView lv = (ListView) d.findViewById(R.id.lista);
        // Position i + 1 skips the header row at 0.
        lv.setSelection(i + 1);
        // Idling lets the list lay out the scrolled rows before getChildAt is read.
        ShadowLooper.idleMainLooper();
        // getChildAt counts from the first visible row: i = 3 with rows from position 2 on screen
        // gives child 4 - 2 = 2.
        View row = lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
        assertNotNull("row " + i, row);
        return row;
    }

    private static void tapPrueba(Retodetails d, int i) {
        // The tap goes to the row's prueba image, not the row; idling afterwards runs the work the
        // click posted.
        row(d, i).findViewById(R.id.img_prueba).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A finger pulling the list down from its top and letting go. */
    private static void pull(View v) {
        // Every event shares down time t; the 40 moves go from y 30 to 810 in steps of 20, each
        // timed y / 10 ms after t, and the release comes at t + 100, a straight 800 px drag down
        // at x 100.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 810; y += 20) v.dispatchTouchEvent(MotionEvent.obtain(t, t + y / 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 810, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void advance(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task due in that span,
        // which is how countdowns and delayed dialogs are reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The next screen the activity started, launched as Android does. */
    private static <T extends Activity> T next(final Activity from, Class<T> type) throws Exception {
        // Waits until the activity has recorded a start, takes that intent with started, checks
        // its target class, then brings the screen up with launch so it runs its own lifecycle.
        waitFor("a screen from " + from.getClass().getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent i = started(from);
        assertEquals(type.getName(), i.getComponent().getClassName());
        return launch(type, i);
    }

    private static int pruebaOf(Activity game) {
        // Reads back the Prueba parcel the challenge page put in the game's intent under "prueba".
        return ((Prueba) game.getIntent().getParcelableExtra("prueba")).getPrueba_id();
    }

    /** Types an answer in the open-question game and sends it with the keyboard's Done. */
    private static void answer(Retopregunta g, String text) {
        EditText e = (EditText) g.findViewById(R.id.respuesta);
        e.setText(text);
        // Calling onEditorAction with IME_ACTION_DONE runs the same handler as the keyboard's Done
        // key, which is what sends the answer.
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
    }

    /** The end-of-prueba pop-up once shown, with the labels of its visible buttons. */
    private static Dialog popup(String... labels) throws Exception {
        // A dialog counts only if it is showing and has boton1, so loading dialogs and other
        // pop-ups are passed over.
        waitFor("the result pop-up", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.boton1) != null;
        });
        Dialog d = ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        // Visible button labels are joined with "|" in the order boton1, boton2, boton3; labels
        // (comodin, repetir, sal) match only a pop-up showing all three buttons in that order.
        for (int id : new int[]{R.id.boton1, R.id.boton2, R.id.boton3}) {
            TextView b = (TextView) d.findViewById(id);
            if (b.getVisibility() == View.VISIBLE) shown.append(shown.length() > 0 ? "|" : "").append(b.getText());
        }
        assertEquals(String.join("|", labels), shown.toString());
        return d;
    }

    private String str(int id) {
        return app.getString(id);
    }

    /** Joins the challenge on the stand-in, as the page's join does. */
    private void join(int reto) throws Exception {
        // Posts a join with an empty pruebas list and requires status OK, so a refused join stops
        // the test here.
        assertEquals("OK", json(call("masterchef_portugal/api/v/14/reto/Join/" + uid, "user_id", uid, "reto_id", "" + reto,
                "pruebas", "[]")).get("status").getAsString());
    }

    private static JsonObject operator(String action, String... kv) {
        java.util.Map<String, String> m = new java.util.HashMap<String, String>();
        // Arguments are read as key, value pairs; an odd trailing key is dropped by the i + 1
        // bound and a repeated key keeps its last value, so ("room", "95", "texto", "Hi") gives
        // {room=95, texto=Hi}.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return BackendServer.operator(action, m);
    }

    /** The live challenge open on its page, its socket joined to the room. */
    private Retodetails live(String name) throws Exception {
        // The order matters: the challenge is put again first, then a new user is made, then the
        // socket state is cleared before join and open, so chatConected can only turn true through
        // this page's connection.
        putReto(DIRECTO);
        user(name, true);
        freshSocket();
        join(95);
        Retodetails d = open(95);
        waitFor("socket", () -> WSChatObserver.chatConected);
        return d;
    }

    // ------------------------------------------------------------------ challenge lists, the weekly game

    @Test
    public void allChallengesListedWithLocationAndOpen() throws Exception {
        // The list opens with tutorials marked seen so no showcase covers it.
        user("Lista", true);
        final Principal p = launch(Principal.class, null);
        // The network provider is enabled with a known last position before the section opens, so
        // the location the app reports can be checked on the user's record later.
        LocationManager lm = (LocationManager) p.getSystemService(Context.LOCATION_SERVICE);
        Location loc = new Location(LocationManager.NETWORK_PROVIDER);
        loc.setLatitude(38.72);
        loc.setLongitude(-9.14);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, loc);
        p.onNavigationItemSelected(Principal.NAVIGATION_ITEM.JUEGOS.ordinal(), -1);
        // The fragment is reached through its static instance, so the wait needs the instance, its
        // adapter and at least one row.
        waitFor("all challenges", () -> RetosTodosFragment.instanceTodos != null && RetosTodosFragment.instanceTodos.adapter != null
                && RetosTodosFragment.instanceTodos.adapter.getCount() > 0);
        RetosTodosFragment todos = RetosTodosFragment.instanceTodos;
        assertEquals("Cocina rápida", todos.adapter.getItem(0).getTitulo());
        ListView lv = (ListView) todos.getView().findViewById(android.R.id.list);
        int live = 0;
        while (!"5".equals(todos.adapter.getItem(live).getId())) live++;
        // getView is called directly with no recycled view, so the row is inspected without
        // scrolling the list.
        ImageView banner = (ImageView) todos.adapter.getView(live, null, lv).findViewById(R.id.alaire_banderola);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(R.drawable.banderola_directo, shadowOf(banner.getDrawable()).getCreatedFromResId());
        final Store st = BackendServer.store();
        // The latitude is compared as the string "38.72", the value set above.
        waitFor("location sent", () -> {
            synchronized (st) {
                JsonObject u = st.user(Integer.parseInt(uid));
                return u.has("location") && u.getAsJsonObject("location").get("lat").getAsString().equals("38.72");
            }
        });
        // pull to refresh brings what the stand-in published since
        final int before = todos.adapter.getCount();
        // Challenge 9 is made visible, so the pull must bring exactly one more item; the finally
        // block hides it again even when the wait fails.
        synchronized (st) {
            st.retos.get(9).addProperty("oculto", 0);
        }
        try {
            pull(todos.getView().findViewById(R.id.lista));
            waitFor("refreshed list", () -> todos.adapter.getCount() == before + 1);
        } finally {
            synchronized (st) {
                st.retos.get(9).addProperty("oculto", 1);
            }
        }
        // List positions are one ahead of adapter indexes (the header sits at 0), so position 1 is
        // the first challenge.
        lv.performItemClick(null, 1, 0);
        waitFor("challenge page", () -> shadowOf(p).peekNextStartedActivity() != null);
        assertEquals(Retodetails.class.getName(), started(p).getComponent().getClassName());
        // The page reads its challenge from the application object, so that is where the tapped id
        // is checked.
        assertEquals("1", ((MibeliaApplication) app).getReto(app).getId());
    }

    @Test
    public void newChallengePushShowsButtonThatAddsItOnTop() throws Exception {
        user("Nuevo", true);
        freshSocket();
        Principal p = launch(Principal.class, null);
        p.onNavigationItemSelected(Principal.NAVIGATION_ITEM.JUEGOS.ordinal(), -1);
        // The push is sent only once the socket is up, so the button's wait has a connection to
        // receive it.
        waitFor("all challenges", () -> RetosTodosFragment.instanceTodos != null && RetosTodosFragment.instanceTodos.adapter != null
                && WSChatObserver.chatConected);
        RetosTodosFragment todos = RetosTodosFragment.instanceTodos;
        View button = todos.getView().findViewById(R.id.boton_socket_general);
        try {
            // A positive "sent" in the operator's reply is required before waiting on the button.
            assertTrue(operator("new_reto", "reto_id", "9").get("sent").getAsInt() > 0);
            waitFor("new challenge button", () -> button.getVisibility() == View.VISIBLE);
            button.performClick();
            // The pushed challenge must be placed at adapter index 0, above the ones already
            // listed.
            waitFor("challenge added", () -> "9".equals(todos.adapter.getItem(0).getId()));
            assertEquals("Reto sorpresa", todos.adapter.getItem(0).getTitulo());
            assertEquals(View.GONE, button.getVisibility());
        } finally {
            // Challenge 9 is set hidden again in finally so later list tests see the same count.
            synchronized (BackendServer.store()) {
                BackendServer.store().retos.get(9).addProperty("oculto", 1);
            }
        }
    }

    /** Opens the games section on its "my challenges" tab and waits until the tab has loaded. */
    private static RetosParticipoFragment myChallengesTab(Principal p) throws Exception {
        p.onNavigationItemSelected(Principal.NAVIGATION_ITEM.JUEGOS.ordinal(), -1);
        waitFor("games section", () -> JuegosFragment.instanceJuegos != null && JuegosFragment.instanceJuegos.getView() != null);
        ((ViewPager) JuegosFragment.instanceJuegos.getView().findViewById(R.id.pager)).setCurrentItem(1);
        final RetosParticipoFragment[] f = {null};
        // The tab's fragment is looked up on every check, since it only counts once its
        // adapterPendientes has been set.
        waitFor("my challenges", () -> {
            for (Fragment c : JuegosFragment.instanceJuegos.getChildFragmentManager().getFragments())
                if (c instanceof RetosParticipoFragment && ((RetosParticipoFragment) c).adapterPendientes != null) f[0] = (RetosParticipoFragment) c;
            return f[0] != null;
        });
        return f[0];
    }

    @Test
    public void challengesITakePartInTabOpensTheTappedOne() throws Exception {
        user("Participo", true);
        // Two joins give two pending challenges; the one at adapter index 0 must be challenge 2,
        // which list position 1 opens.
        join(2);
        join(3);
        Principal p = launch(Principal.class, null);
        RetosParticipoFragment f = myChallengesTab(p);
        assertEquals(2, f.adapterPendientes.getCount());
        assertEquals("Sonido y cámara", f.adapterPendientes.getItem(0).getTitulo());
        ListView lv = (ListView) f.getView().findViewById(android.R.id.list);
        lv.performItemClick(null, 1, 0);
        waitFor("challenge page", () -> shadowOf(p).peekNextStartedActivity() != null);
        assertEquals("2", ((MibeliaApplication) app).getReto(app).getId());
    }

    @Test
    public void challengesITakePartInTabRefreshesOnEachPull() throws Exception {
        user("Refresca", true);
        join(2);
        final RetosParticipoFragment f = myChallengesTab(launch(Principal.class, null));
        // Each round joins one more challenge and pulls: challenges 2 and 3 give 2 rows, then 2 to
        // 4 give 3, so count is reto - 1 and shows every pull reloads, not only the first.
        for (int reto = 3; reto <= 4; reto++) {
            join(reto);
            final int count = reto - 1;
            pull(f.getView().findViewById(R.id.lista));
            waitFor("refreshed list", () -> f.adapterPendientes.getCount() == count);
        }
    }

    @Test
    public void weeklyGamePagerLockedPageSaysWhyAndOpenOneOpensIt() throws Exception {
        user("Semana", true);
        // The instruccionesConcurso flag is set before launch so the weekly section opens with it
        // already recorded.
        prefs().edit().putBoolean("instruccionesConcurso", true).commit();
        Principal p = launch(Principal.class, null);
        p.onNavigationItemSelected(Principal.NAVIGATION_ITEM.JUEGOS_SEMANA.ordinal(), -1);
        waitFor("weekly games", () -> p.findViewById(R.id.txt_slider) != null);
        ViewPager pager = (ViewPager) p.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        // After moving to the second page the wait needs both pages laid out as pager children.
        waitFor("locked page", () -> pager.getChildCount() == 2);
        View locked = null, open = null;
        // Pages are told apart by title rather than by child index; the locked one must say why,
        // the other shows its place as "1 de 2".
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (text(page, R.id.txt_titulo).equals("Juego de la semana 2")) locked = page;
            else open = page;
        }
        assertEquals(View.VISIBLE, locked.findViewById(R.id.juego_semana_des).getVisibility());
        assertEquals("Disponible la próxima semana", text(locked, R.id.txt_bloqueo));
        assertEquals("1 de 2", text(open, R.id.txt_slider));
        // Tapping the open page must open challenge 6.
        open.findViewById(R.id.rl).performClick();
        waitFor("challenge page", () -> shadowOf(p).peekNextStartedActivity() != null);
        assertEquals(Retodetails.class.getName(), started(p).getComponent().getClassName());
        assertEquals("6", ((MibeliaApplication) app).getReto(app).getId());
    }

    // ------------------------------------------------------------------ the challenge page, joining, starting a prueba

    @Test
    public void challengePageShowsPruebasAttemptsDrawersTwitterAndTutorial() throws Exception {
        putReto(REGLAS);
        // false leaves the tutorials unseen so the showcase appears on this page.
        user("Pagina", false);
        Retodetails d = open(96);
        ShadowLooper.idleMainLooper();
        assertEquals("Reglas", text(d, R.id.titulo));
        View r0 = row(d, 0);
        assertEquals("Comprar intento", text(r0, R.id.titulo_prueba));
        // 9601 starts with intentos 1, shown as the row's attempt count.
        assertEquals("1", text(r0, R.id.intentos));
        // Row 2 is 9603, which has no attempts set, so its count is hidden.
        assertEquals(View.GONE, row(d, 2).findViewById(R.id.intentos).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_chat_iza).getVisibility());
        // The left drawer lists the two carteles of REGLAS; the right chat button and the coupon
        // button are hidden on this unfinished challenge.
        assertEquals(2, ((ListView) d.findViewById(R.id.left_drawer)).getAdapter().getCount());
        assertEquals(View.GONE, d.findViewById(R.id.btn_chat_der).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.cupon).getVisibility());
        assertNotNull(shadowOf(d).getOptionsMenu().findItem(R.id.tweet));
        // the first-time tutorial on the first prueba; its OK records it as seen
        ViewGroup content = (ViewGroup) d.findViewById(android.R.id.content);
        ShowcaseView sv = null;
        // The ShowcaseView is added into the activity's content frame, so it is searched for among
        // that frame's children.
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof ShowcaseView) sv = (ShowcaseView) content.getChildAt(i);
        assertNotNull(sv);
        // Child 1 of the showcase is taken as its OK button.
        sv.getChildAt(1).performClick();
        // The 200 ms advance lets the showcase's closing run before the preference is read.
        advance(200);
        assertTrue(app.getSharedPreferences("preferences_tutorial", 0).getBoolean("tuto_detail_normal1", false));
    }

    @Test
    public void joiningAndStartingAPruebaSpendsAnAttemptAndOpensItsGame() throws Exception {
        putReto(REGLAS);
        user("Empieza", true);
        Retodetails d = open(96);
        // Tapping 9601 joins the challenge and spends an attempt: intentos goes from 1 to 0 on the
        // server, the same 0 is kept locally as intentosPrueba, and estadoReto becomes 1.
        tapPrueba(d, 0);
        Retopregunta g = next(d, Retopregunta.class);
        assertEquals(9601, pruebaOf(g));
        assertTrue(joined(96));
        assertEquals(0, num(part(9601), "intentos"));
        assertEquals(0, prefs().getInt("intentosPrueba", -1));
        assertEquals(1, prefs().getInt("estadoReto", -1));
    }

    @Test
    public void aGameTypeWithoutScreenShowsGetTheApp() throws Exception {
        putReto(REGLAS);
        user("Desconocido", true);
        join(96);
        Retodetails d = open(96);
        // Index 4 is 9605, of type realidadvirtual: instead of a game the page shows an alert
        // beginning with reto_no_existe and starts nothing.
        tapPrueba(d, 4);
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(a.isShowing());
        assertTrue(shadowOf(a).getMessage().toString().startsWith(str(R.string.reto_no_existe)));
        assertTrue(shadowOf(d).peekNextStartedActivity() == null);
    }

    @Test
    public void timeLockedPruebaCountsDownAndRefusesToStart() throws Exception {
        user("Bloqueo", true);
        // Challenge 8 comes from the server's preset data; its prueba at index 1 must show the
        // locked banner.
        Retodetails d = open(8);
        View r = row(d, 1);
        assertEquals(View.VISIBLE, r.findViewById(R.id.ll_prueba_bloqueada).getVisibility());
        // Each check moves the clock one second, until the banner's countdown reads
        // prueba_bloqueada_durante followed by " 00:".
        waitFor("countdown", () -> {
            advance(1000);
            return text(r, R.id.txt_tiempo_banderola).startsWith(str(R.string.prueba_bloqueada_durante) + " 00:");
        });
        // Earlier toasts are cleared so the latest one is the tap's refusal.
        ShadowToast.reset();
        tapPrueba(d, 1);
        assertEquals("Esta pregunta se abre más tarde", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(d).peekNextStartedActivity() == null);
        // A refused tap must not join the challenge.
        assertFalse(joined(8));
    }

    // ------------------------------------------------------------------ finishing a prueba, the lifeline, the end of the challenge

    @Test
    public void finishedPruebaIsPostedAndTheNextOneOpens() throws Exception {
        putReto(REGLAS);
        user("Sigue", true);
        join(96);
        Retodetails d = open(96);
        // Index 2 is 9603, a free-answer prueba worth 10 points.
        tapPrueba(d, 2);
        Retopregunta g = next(d, Retopregunta.class);
        assertEquals(9603, pruebaOf(g));
        // The answer finishes it on the server: estado 1, "Pasta" kept as its first answer and
        // points from 100 to 110.
        answer(g, "Pasta");
        Dialog pop = popup(str(R.string.continuar));
        assertEquals(1, num(part(9603), "estado"));
        assertEquals("Pasta", part(9603).getAsJsonArray("respuestas").get(0).getAsString());
        assertEquals(110, points());
        // continuar is the only button; it makes the game start the next prueba, 9604, itself and
        // finish, and the local copy of prueba 2 then holds estado 1.
        pop.findViewById(R.id.boton1).performClick();
        Retopregunta g2 = next(g, Retopregunta.class);
        assertEquals(9604, pruebaOf(g2));
        assertTrue(g.isFinishing());
        assertEquals(1, ((MibeliaApplication) app).getReto(app).getPruebas()[2].getPrueba_estado_usuario());
    }

    @Test
    public void failedPruebaRepeatsThenLifelineBySharingThenSurrender() throws Exception {
        putReto(REGLAS);
        user("Comodin", true);
        join(96);
        Retodetails d = open(96);
        // Index 1 is 9602, which starts with 2 attempts; the tap spends one, leaving 1.
        tapPrueba(d, 1);
        Retopregunta g = next(d, Retopregunta.class);
        assertEquals(1, num(part(9602), "intentos"));
        answer(g, "rojo");
        // A wrong answer with an attempt left offers comodin, repetir and sal; repetir (boton2)
        // spends the last attempt, bringing intentos to 0.
        Dialog pop = popup(str(R.string.comodin), str(R.string.repetir), str(R.string.sal));
        pop.findViewById(R.id.boton2).performClick();
        // The attempt request runs in the background, so it must finish before its effect is
        // checked.
        waitForBackgroundWork();
        waitFor("attempt spent", () -> num(part(9602), "intentos") == 0 && !pop.isShowing());
        answer(g, "rojo");
        // With no attempt left only comodin and rendirse remain; comodin (boton1) opens Compartir
        // with ayuda set and the prueba as "object".
        Dialog pop2 = popup(str(R.string.comodin), str(R.string.rendirse));
        pop2.findViewById(R.id.boton1).performClick();
        Intent share = started(g);
        assertEquals(Compartir.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getBooleanExtra("ayuda", false));
        assertEquals(9602, ((Prueba) share.getParcelableExtra("object")).getPrueba_id());
        // The share screen's OK result is handed back by hand, after which the server must record
        // shared 1.
        shadowOf(g).receiveResult(share, Activity.RESULT_OK, new Intent());
        waitFor("lifeline used", () -> num(part(9602), "shared") == 1);
        waitForBackgroundWork(); // the screen's answer closes its loading dialog before the user answers again
        answer(g, "rojo");
        // With attempts and lifeline both used, only rendirse is left; it closes the game and
        // keeps intentosPrueba at 0.
        Dialog pop3 = popup(str(R.string.rendirse));
        pop3.findViewById(R.id.boton1).performClick();
        assertTrue(g.isFinishing());
        assertEquals(0, prefs().getInt("intentosPrueba", -1));
    }

    @Test
    public void noAttemptsLeftOffersSpendingPointsOnOne() throws Exception {
        putReto(REGLAS);
        user("Gasta", true);
        join(96);
        Retodetails d = open(96);
        // 9601's one attempt is spent on the tap, so the wrong answer offers rendirse or spending
        // the prueba's price, 10 points, on another.
        tapPrueba(d, 0);
        Retopregunta g = next(d, Retopregunta.class);
        answer(g, "verde");
        Dialog pop = popup(str(R.string.rendirse), str(R.string.gastar) + " 10 " + str(R.string.puntos));
        // Buying (boton2) sets purchased 1 and lowers points from 100 to 90.
        pop.findViewById(R.id.boton2).performClick();
        waitForBackgroundWork();
        waitFor("attempt bought", () -> num(part(9601), "purchased") == 1 && !pop.isShowing());
        assertEquals(90, points());
        answer(g, "verde");
        // After the bought attempt also fails only rendirse is offered.
        Dialog pop2 = popup(str(R.string.rendirse));
        pop2.findViewById(R.id.boton1).performClick();
        assertTrue(g.isFinishing());
    }

    @Test
    public void exitWithoutAnswerFailsThePruebaOnceNoAttemptIsLeft() throws Exception {
        putReto(REGLAS);
        user("Sale", true);
        join(96);
        Retodetails d = open(96);
        tapPrueba(d, 1);
        Retopregunta g = next(d, Retopregunta.class);
        answer(g, "rojo");
        // sal (boton3) closes the game with RESULT_CANCELED and spends nothing more: intentos
        // stays 1 and no estado is recorded.
        popup(str(R.string.comodin), str(R.string.repetir), str(R.string.sal)).findViewById(R.id.boton3).performClick();
        assertTrue(g.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(g).getResultCode());
        assertEquals(1, num(part(9602), "intentos"));
        assertFalse(part(9602).has("estado"));
    }

    @Test
    public void wonChallengeEndScreenOffersAndOpensTheNextChallenge() throws Exception {
        putReto(RAPIDO);
        user("Gana", true);
        Store st = BackendServer.store();
        synchronized (st) {
            // Challenge 97 is made visible only until the list has loaded and hidden again in
            // finally.
            st.retos.get(97).addProperty("oculto", 0);
        }
        Principal p = launch(Principal.class, null);
        p.onNavigationItemSelected(Principal.NAVIGATION_ITEM.JUEGOS.ordinal(), -1);
        try {
            waitFor("all challenges", () -> RetosTodosFragment.instanceTodos != null && RetosTodosFragment.instanceTodos.adapter != null
                    && RetosTodosFragment.instanceTodos.adapter.getCount() > 0);
        } finally {
            synchronized (st) {
                st.retos.get(97).addProperty("oculto", 1);
            }
        }
        RetosTodosFragment todos = RetosTodosFragment.instanceTodos;
        int i = 0;
        while (!"97".equals(todos.adapter.getItem(i).getId())) i++;
        ((ListView) todos.getView().findViewById(android.R.id.list)).performItemClick(null, i + 1, 0);
        Retodetails d = next(p, Retodetails.class);
        tapPrueba(d, 0); // its last prueba
        Retopregunta g = next(d, Retopregunta.class);
        answer(g, "Tortilla");
        popup(str(R.string.continuar)).findViewById(R.id.boton1).performClick();
        assertTrue(g.isFinishing());
        assertEquals(1, num(part(9701), "estado"));
        // Robolectric does not deliver a finished activity's result by itself, so the game's
        // result code and intent are passed to the page by hand.
        shadowOf(d).receiveResult(new Intent(d, Retopregunta.class), shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
        // The end screen must say "¡Enhorabuena!", show the 10 points of 9701 and offer repetir.
        RedesSocialesFinal fin = next(d, RedesSocialesFinal.class);
        assertEquals("¡Enhorabuena!", text(fin, R.id.txt_felicitacion));
        assertEquals("10", text(fin, R.id.puntosDisponibles));
        assertEquals(View.VISIBLE, fin.findViewById(R.id.repetir).getVisibility());
        click(fin, R.id.repetir);
        // After repetir the page must start the next challenge's first prueba, 101 in a Retoquiz,
        // switch to challenge 1 and join it.
        shadowOf(d).receiveResult(new Intent(d, RedesSocialesFinal.class), shadowOf(fin).getResultCode(), shadowOf(fin).getResultIntent());
        waitFor("first prueba of the next challenge", () -> shadowOf(d).peekNextStartedActivity() != null);
        Intent next = started(d);
        assertEquals(com.mibelia.tvimc.Retos.Retoquiz.class.getName(), next.getComponent().getClassName());
        assertEquals(101, ((Prueba) next.getParcelableExtra("prueba")).getPrueba_id());
        assertEquals("1", Retodetails.reto.getId());
        assertTrue(joined(1));
    }

    @Test
    public void endScreenWhenAPruebaRanOutOfAttempts() throws Exception {
        putReto(REGLAS);
        user("Final", true);
        join(96);
        // The Intent call spends 9601's only attempt with no lifeline or purchase before the page
        // opens.
        call("masterchef_portugal/api/v/14/reto/Intent/" + uid, "user_id", uid, "reto_id", "96", "prueba_id", "9601", "comodin", "0", "gastar", "0");
        Retodetails d = open(96);
        // The page goes straight to the end screen, and by then the server holds estado 4 for
        // 9601.
        RedesSocialesFinal fin = next(d, RedesSocialesFinal.class);
        assertEquals(4, num(part(9601), "estado"));
        assertEquals("¡Vaya!", text(fin, R.id.txt_felicitacion));
        assertEquals("No has superado Reglas", text(fin, R.id.texto_final));
        assertEquals(View.GONE, fin.findViewById(R.id.repetir).getVisibility());
        // compartir opens the ranking page of challenge 96, finishes the end screen and clears the
        // app's current challenge.
        click(fin, R.id.compartir);
        Intent web = started(fin);
        assertEquals(WebViewNews.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/web/ranking/96"));
        assertTrue(fin.isFinishing());
        assertEquals(null, ((MibeliaApplication) app).getReto(app));
        Intent back = shadowOf(fin).getResultIntent();
        // The end screen's result, handed back by hand, must make the page finish too.
        shadowOf(d).receiveResult(new Intent(d, RedesSocialesFinal.class), shadowOf(fin).getResultCode(), back);
        assertTrue(d.isFinishing());
    }

    // ------------------------------------------------------------------ the live challenge

    @Test
    public void followAndUnfollowTheLiveChallenge() throws Exception {
        Retodetails d = live("Sigo");
        CheckBox follow = (CheckBox) d.findViewById(R.id.seguir_reto);
        assertEquals(View.VISIBLE, d.findViewById(R.id.rl_seguir_reto).getVisibility());
        // Each click toggles following; the page's static challenge and the server's join record
        // must agree, first 1 then 0.
        follow.performClick();
        waitFor("following", () -> Retodetails.reto.getSeguidor() == 1);
        assertEquals(1, seguidor());
        follow.performClick();
        waitFor("not following", () -> Retodetails.reto.getSeguidor() == 0);
        assertEquals(0, seguidor());
    }

    private int seguidor() {
        Store st = BackendServer.store();
        synchronized (st) {
            // The join record for challenge 95 exists because live() joined it.
            return st.joined.get(uid + "/95").get("seguidor").getAsInt();
        }
    }

    @Test
    public void liveRoomChatAdminMessageAndKick() throws Exception {
        Retodetails d = live("Charla");
        // The message is sent again until "sent" is positive, that is until this user is in room
        // 95.
        waitFor("in the room", () -> operator("admin_msg", "room", "95", "texto", "¡Empezamos!").get("sent").getAsInt() > 0);
        final View admin = d.findViewById(R.id.rl_menu_der);
        waitFor("admin message", () -> admin.findViewById(R.id.listfriends).getVisibility() == View.VISIBLE);
        assertEquals("¡Empezamos!", text(admin, R.id.mensaje));
        ((EditText) d.findViewById(R.id.chat_text)).setText("Hola a todos");
        click(d, R.id.chat_send);
        final ListView chat = (ListView) d.findViewById(R.id.right_drawer);
        // The sent message counts only once it has come back from the room into the chat list.
        waitFor("my message back from the room", () -> chat.getAdapter() != null && chat.getAdapter().getCount() == 1);
        Store st = BackendServer.store();
        synchronized (st) {
            // The server's room 95 must hold it as its first message.
            assertEquals("Hola a todos", st.rooms.get("95").get(0).get("texto").getAsString());
        }
        // The kick must set the baneado preference to 1.
        operator("kick", "room", "95", "user_id", uid);
        waitFor("banned", () -> prefs().getInt("baneado", 0) == 1);
        ((EditText) d.findViewById(R.id.chat_text)).setText("¿Por qué?");
        click(d, R.id.chat_send);
        // Once banned, sending shows the baneado toast and nothing reaches the room, which still
        // holds one message.
        assertEquals(str(R.string.baneado), ShadowToast.getTextOfLatestToast());
        synchronized (st) {
            assertEquals(1, st.rooms.get("95").size());
        }
    }

    @Test
    public void livePruebaArrivesOverTheSocketAndOpens() throws Exception {
        Retodetails d = live("Nueva");
        // The page starts with two of DIRECTO's three pruebas; 9503, the one with abierta 0, is
        // added by the announcement.
        assertEquals(2, Retodetails.reto.getPruebas().length);
        operator("new_prueba", "prueba_id", "9503");
        // The clock moves in 250 ms steps until an announcement dialog with boton_can is showing.
        waitFor("announcement", () -> {
            advance(250);
            Dialog a = ShadowDialog.getLatestDialog();
            return a != null && a.isShowing() && a.findViewById(R.id.boton_can) != null;
        });
        Dialog a = ShadowDialog.getLatestDialog();
        assertEquals("Foto del plató", text(a.getWindow().getDecorView(), R.id.texto));
        // Accepting it adds 9503 in first place.
        a.findViewById(R.id.boton).performClick();
        waitFor("prueba added", () -> Retodetails.reto.getPruebas().length == 3);
        assertEquals(9503, Retodetails.reto.getPruebas()[0].getPrueba_id());
        // Up to ten 300 ms steps, at most 3 s of clock time, give the page time to start the game
        // itself; the loop stops once a start is recorded.
        for (int i = 0; i < 10 && shadowOf(d).peekNextStartedActivity() == null; i++) {
            advance(300);
            waitFor("idle", () -> true);
        }
        Retopregunta g = next(d, Retopregunta.class);
        assertEquals(9503, pruebaOf(g));
    }

    private void play9501() throws Exception {
        // Plays 9501 straight through the Play endpoint with the answer "Sopa", without the app.
        call("masterchef_portugal/api/v/14/reto/Play/" + uid, "user_id", uid, "reto_id", "95",
                "params", "{\"type\":\"pregunta-cuestionario\",\"id_prueba\":9501,\"data\":{\"respuestas\":[\"Sopa\"]}}");
    }

    @Test
    public void unlockPosterValidationAndLockArriveOverTheSocket() throws Exception {
        Retodetails d = live("Directo");
        // unlock: the locked prueba becomes playable on the open page
        assertEquals(3, Retodetails.reto.getPruebas()[1].getPrueba_estado_usuario());
        operator("desbloquear", "prueba_id", "9502");
        waitFor("unlocked", () -> Retodetails.reto.getPruebas()[1].getPrueba_estado_usuario() == 0);
        assertEquals(View.GONE, row(d, 1).findViewById(R.id.ll_prueba_bloqueada).getVisibility());
        // poster: shown at once and kept in the info drawer
        operator("cartel", "reto_id", "95", "titulo", "Ingredientes", "texto", "Apunta la lista");
        waitFor("poster", () -> ((ListView) d.findViewById(R.id.left_drawer)).getAdapter().getCount() == 2);
        Dialog poster = ShadowDialog.getLatestDialog();
        assertEquals("Ingredientes", text(poster.getWindow().getDecorView(), R.id.titulo));
        poster.findViewById(R.id.boton).performClick();
        ShadowLooper.idleMainLooper();
        // the show validates an answer that was waiting
        play9501();
        assertEquals(5, num(part(9501), "estado"));
        operator("validar", "prueba_id", "9501", "resultado", "1");
        waitFor("validated", () -> Retodetails.reto.getPruebas()[0].getPrueba_estado_usuario() == 1);
        assertEquals(1, num(part(9501), "estado"));
        assertEquals(110, points());
        // Closes the dialog the validation opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.boton).performClick();
        // locked again: the prueba can't be started and the page says why
        operator("bloquear", "prueba_id", "9502");
        waitFor("locked", () -> Retodetails.reto.getPruebas()[1].getLocked() == 1);
        ShadowToast.reset();
        tapPrueba(d, 1);
        waitFor("refused", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Espera al presentador", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void endOfTheLiveChallengeOverTheSocketOpensTheEndScreen() throws Exception {
        putReto(DIRECTO);
        user("Termina", true);
        freshSocket();
        join(95);
        // 9501 is played before the page opens; when finalizar arrives the end screen must be
        // started with ganado true.
        play9501();
        Retodetails d = open(95);
        waitFor("socket", () -> WSChatObserver.chatConected);
        operator("finalizar", "reto_id", "95");
        waitFor("end screen", () -> shadowOf(d).peekNextStartedActivity() != null);
        Intent fin = started(d);
        assertEquals(RedesSocialesFinal.class.getName(), fin.getComponent().getClassName());
        assertTrue(fin.getBooleanExtra("ganado", false));
    }

    @Test
    public void tvAudioSyncAnnouncesTheTimedPruebaAndOpensIt() throws Exception {
        putReto(DIRECTO);
        Store st = BackendServer.store();
        int before;
        synchronized (st) {
            // The challenge on air is saved and restored in finally so later tests keep it.
            before = st.directo;
            // hasta is set one second ahead, in epoch seconds.
            st.pruebas.get(9501).addProperty("hasta", System.currentTimeMillis() / 1000 + 1);
        }
        user("Audio", true);
        freshSocket();
        join(95);
        // Puts challenge 95 on air before the page opens.
        operator("directo", "reto_id", "95");
        try {
            Retodetails d = open(95);
            // the microphone's samples (the shadow recorder) are uploaded; the stand-in recognises the live show
            waitFor("announcement", () -> {
                advance(250);
                Dialog a = ShadowDialog.getLatestDialog();
                return a != null && a.isShowing() && a.findViewById(R.id.boton_can) != null;
            });
            Dialog a = ShadowDialog.getLatestDialog();
            // The announcement must name 9501, and accepting it must lead the page to start that
            // prueba's game.
            assertEquals("Tu opinión", text(a.getWindow().getDecorView(), R.id.texto));
            a.findViewById(R.id.boton).performClick();
            for (int i = 0; i < 10 && shadowOf(d).peekNextStartedActivity() == null; i++) {
                advance(300);
                waitFor("idle", () -> true);
            }
            assertEquals(9501, pruebaOf(next(d, Retopregunta.class)));
        } finally {
            // Restores the challenge that was on air before this test.
            operator("directo", "reto_id", "" + before);
        }
    }

    @Test
    public void infoPostersOpenAsDialogOrPage() throws Exception {
        putReto(REGLAS);
        user("Carteles", true);
        Retodetails d = open(96);
        ListView left = (ListView) d.findViewById(R.id.left_drawer);
        // getView is called directly with no recycled view, so each cartel row is built without
        // showing the drawer.
        View first = left.getAdapter().getView(0, null, left);
        // The tipo 0 cartel opens as a dialog and sets mostrando_Cartelon_Socket while it shows;
        // closing it clears the flag.
        first.findViewById(R.id.listfriends).performClick();
        Dialog poster = ShadowDialog.getLatestDialog();
        assertEquals("Responde antes de que acabe el tiempo", text(poster.getWindow().getDecorView(), R.id.texto));
        assertTrue(prefs().getBoolean("mostrando_Cartelon_Socket", false));
        poster.findViewById(R.id.boton).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(prefs().getBoolean("mostrando_Cartelon_Socket", true));
        // The tipo 1 cartel opens WebViewCartelones on a URL ending in /web/bases, with its title
        // passed as "titulo".
        left.getAdapter().getView(1, null, left).findViewById(R.id.listfriends).performClick();
        Intent page = started(d);
        assertEquals(WebViewCartelones.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("/web/bases"));
        assertEquals("Bases", page.getStringExtra("titulo"));
    }

    // ------------------------------------------------------------------ ranking, tutorial, coupon

    @Test
    public void pruebaRankingPageOrPhotoGalleryAndAChallengeLinkInIt() throws Exception {
        putReto(REGLAS);
        user("Ranking", true);
        Retodetails d = open(96);
        // Row 0 is 9601, whose ranking link opens ranking/96?prueba=9601; row 3 is 9604, tipo 3,
        // which opens the photo gallery for 9604 instead.
        row(d, 0).findViewById(R.id.ll_ranking_prueba).performClick();
        Intent web = started(d);
        assertEquals(WebViewNews.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/web/ranking/96?prueba=9601"));
        row(d, 3).findViewById(R.id.ll_ranking_prueba).performClick();
        Intent gallery = started(d);
        assertEquals(SocialFotos.class.getName(), gallery.getComponent().getClassName());
        assertEquals("9604", gallery.getStringExtra("prueba_id"));
        // a page link to another challenge opens that challenge
        WebViewNews page = launch(WebViewNews.class, web);
        android.webkit.WebView wv = (android.webkit.WebView) page.findViewById(R.id.webview);
        // The ranking page is launched and a link with loadReto=1 is fed to its WebViewClient,
        // which must open challenge 1's page.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, web.getStringExtra("url") + "&loadReto=1");
        waitFor("challenge page", () -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(Retodetails.class.getName(), started(page).getComponent().getClassName());
        assertEquals("1", ((MibeliaApplication) app).getReto(app).getId());
    }

    @Test
    public void gameTutorialShowsItsSplashImage() throws Exception {
        user("Tutorial", true);
        Retodetails d = open(3);
        tapPrueba(d, 1); // 302, contarpersonas
        Activity game = next(d, com.mibelia.tvimc.Retos.Retocontarpersonas.class);
        // A RoboMenuItem with id 0 is handed to the game as its tutorial item.
        game.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(0)); // its tutorial button
        TutorialesJuegos t = next(game, TutorialesJuegos.class);
        final ImageView img = (ImageView) t.findViewById(R.id.fotoCompleta);
        // The splash image loads asynchronously, so the wait needs a drawable before the tap that
        // must close the tutorial.
        waitFor("splash image", () -> img.getDrawable() != null);
        img.performClick();
        assertTrue(t.isFinishing());
    }

    @Test
    public void gameTutorialWhoseImageCannotBeFetchedClosesWithAnError() throws Exception {
        user("Tutorial", true);
        Retodetails d = open(3);
        tapPrueba(d, 1); // 302, contarpersonas
        Activity game = next(d, com.mibelia.tvimc.Retos.Retocontarpersonas.class);
        // The previous urlImage is kept and put back in finally so later tests load images as
        // before.
        Object server = setStatic(Utils.class, "urlImage", "http://127.0.0.1:1/img"); // the picture server cannot be reached
        try {
            game.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(0));
            TutorialesJuegos t = next(game, TutorialesJuegos.class);
            // With the image unreachable the tutorial must finish by itself and show
            // producido_error.
            waitFor("tutorial closed", t::isFinishing);
            assertEquals(t.getString(R.string.producido_error), ShadowToast.getTextOfLatestToast());
        } finally {
            setStatic(Utils.class, "urlImage", server);
        }
    }

    @Test
    public void couponOfAChallengeIsRedeemedOnItsPage() throws Exception {
        putReto(RAPIDO);
        user("Cupon", true);
        join(97);
        // 9701 is played and the challenge finished on the server before the page opens, so the
        // page opens on a won challenge.
        call("masterchef_portugal/api/v/14/reto/Play/" + uid, "user_id", uid, "reto_id", "97",
                "params", "{\"type\":\"pregunta-cuestionario\",\"id_prueba\":9701,\"data\":{\"respuestas\":[\"Sopa\"]}}");
        operator("finalizar", "reto_id", "97");
        Retodetails d = open(97);
        // The coupon button shows; tapping it opens cupon 5 of RAPIDO as /web/cupon/5.
        assertEquals(View.VISIBLE, d.findViewById(R.id.cupon).getVisibility());
        click(d, R.id.cupon);
        Intent web = started(d);
        assertEquals(WebViewNews.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/web/cupon/5"));
        // the won challenge, once closed, opens on its end screen: the points earned in it, and its button opens the coupon
        advance(300);
        // The end screen shows the 10 points of 9701, and its compartir opens the same coupon URL.
        RedesSocialesFinal fin = next(d, RedesSocialesFinal.class);
        assertEquals("10", text(fin, R.id.puntosDisponibles));
        click(fin, R.id.compartir);
        assertEquals(web.getStringExtra("url"), started(fin).getStringExtra("url"));
    }
}
