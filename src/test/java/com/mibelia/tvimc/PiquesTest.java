/*
 * Drives the friend-duel feature end to end under Robolectric. Helpers seed two befriended users
 * and their duels, either straight into the shared backend Store or through the backend's
 * v/14/pique endpoints via call. Screens such as Principal, NuevoPique, Versus, VersusHistorico
 * and each duel game are then launched and tapped as a user would. Every Store access happens
 * inside synchronized(store), and reads hand back deep copies or plain ints. The usual order is
 * friends, then send/accept/play on the server side, then signedIn, then opening a screen, with
 * decided checking both players' results and the 20-point transfer at the end.
 */
package com.mibelia.tvimc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mibelia.tvimc.backend.BackendServer;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.backend.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Duels between friends ("piques"), two users of the stand-in. */
public class PiquesTest extends JobTestBase {

    /** The duel screens keep their state in statics: each test starts without an earlier test's. */
    @Before
    public void noEarlierDuels() throws Exception {
        // duelsTab waits for adapter and piquesActivity to become non-null, so a value left over
        // from an earlier test would let that wait pass before the new screen had loaded its list.
        Piques.adapter = null;
        Piques.piquesActivity = null;
        Piques.piqueGeneral = null;
        Piques.actualizaVer = false;
    }

    /** Two new users who are friends; returns {me, friend}. */
    private static String[] friends() throws Exception {
        // newUser hands back the user id as a string, which is parsed to an int below to build the
        // friendship key.
        String a = newUser("Yo"), b = newUser("Rival");
        Store st = BackendServer.store();
        synchronized (st) {
            int x = Integer.parseInt(a), y = Integer.parseInt(b);
            // The smaller id comes first, so the key is the same whichever user is passed as a:
            // ids 7 and 3 give "3-7" either way.
            st.friends.add(Math.min(x, y) + "-" + Math.max(x, y));
        }
        return new String[]{a, b};
    }

    /** A duel sent by from to to on the game, through the stand-in; returns its md5. */
    private static String send(String from, String to, int game, int points) throws Exception {
        // The response's md5 is the handle every later check uses to find this duel in st.piques.
        // The rejection test shows the sender is charged at once: 100 points minus a bet of 30
        // leaves 70.
        return json(call("v/14/pique/Send/" + from, "user_id", from, "pique_id", "" + game, "friend_id", to,
                "puntos", "" + points, "mensaje", "venga", "rv", "0")).get("md5").getAsString();
    }

    private static JsonObject pique(String md5) {
        Store st = BackendServer.store();
        synchronized (st) {
            // deepCopy gives the caller a snapshot, so the backend can keep changing its own
            // object while assertions read the copy.
            return st.piques.get(md5).deepCopy();
        }
    }

    /** The duels the user sent, as the stand-in keeps them. */
    private static java.util.List<JsonObject> sentBy(String uid) {
        Store st = BackendServer.store();
        synchronized (st) {
            java.util.List<JsonObject> l = new java.util.ArrayList<JsonObject>();
            // A duel is counted as sent by uid when its "a" value equals that id, the same id that
            // was passed as from to send.
            for (JsonObject pq : st.piques.values()) if (pq.get("a").getAsString().equals(uid)) l.add(pq.deepCopy());
            return l;
        }
    }

    private static int points(String uid) {
        Store st = BackendServer.store();
        synchronized (st) {
            // Reads the points property of the backend's user record, not the number shown on
            // screen.
            return st.user(Integer.parseInt(uid)).get("points").getAsInt();
        }
    }

    /** The games section from the drawer, on its duels tab, once the list has loaded. */
    private Principal duelsTab() throws Exception {
        Principal p = launch(Principal.class, null);
        // Opens the games section the same way a drawer tap does, by passing the JUEGOS entry's
        // ordinal.
        p.onNavigationItemSelected(Principal.NAVIGATION_ITEM.JUEGOS.ordinal(), -1);
        // The games fragment is added asynchronously, so the pager only exists after the looper
        // has run.
        waitFor("games section", () -> p.findViewById(R.id.pager) != null);
        ((ViewPager) p.findViewById(R.id.pager)).setCurrentItem(1);
        // Page 1 is the duels tab. The wait also needs piquesDisponibles, because the points
        // header and the list are filled only after the list request comes back.
        waitFor("duels list", () -> Piques.piquesActivity != null && Piques.piquesActivity.isVisible()
                && Piques.adapter != null && Piques.piquesDisponibles != null);
        return p;
    }

    @Test
    public void myDuelsShowInTheDuelsTabAndOpen() throws Exception {
        String[] u = friends();
        // Here the friend sends the duel, so the signed-in user u[0] has not been charged yet and
        // still shows the starting 100 points.
        String md5 = send(u[1], u[0], 1, 20);
        signedIn(u[0], "Yo");
        Principal p = duelsTab();
        waitFor("the duel", () -> Piques.adapter.getCount() == 1);
        TextView pts = (TextView) Piques.piquesActivity.getView().getRootView().findViewById(R.id.puntosDisponibles);
        assertTrue(pts.getText().toString().startsWith("100"));
        assertEquals("Rival", Piques.adapter.getItem(0).getAmigo().getNombre());
        android.widget.ListView list = Piques.piquesActivity.getListView();
        // performItemClick calls the list's item listener directly, with no row view. The listener
        // must both start Versus and point Piques.piqueGeneral at the tapped duel, and the two
        // asserts below check each.
        list.performItemClick(null, 2, 0);
        Intent next = started(p);
        assertEquals(Versus.class.getName(), next.getComponent().getClassName());
        assertEquals(md5, Piques.piqueGeneral.getMd5());
    }

    /** Picks game, friend (list of all friends) and bet in NuevoPique, as a user taps them. */
    private static void fillDuel(NuevoPique np, int game, String bet) throws Exception {
        // Each click swaps the list adapter, and the type and count checks tell the games list (9
        // entries) apart from the friends list (the single friend made by friends).
        click(np, R.id.tipoJuego);
        waitFor("games", () -> np.getListAdapter() instanceof com.mibelia.tvimc.Adapters.ArrayListJuegoPiqueAdapter
                && np.getListAdapter().getCount() == 9);
        np.getListView().performItemClick(null, game, 0);
        click(np, R.id.filtro_amigos);
        waitFor("friends", () -> np.getListAdapter() instanceof com.mibelia.tvimc.Adapters.ArrayListFriendAdapterPique
                && np.getListAdapter().getCount() == 1);
        // Picks the one friend. Its row sits at position 1 of this list, just as the game was
        // picked by its position.
        np.getListView().performItemClick(null, 1, 0);
        ((EditText) np.findViewById(R.id.puntosApostados)).setText(bet);
        // Lets the bet field's handlers and any delayed posts run, so the bet is settled before
        // the caller taps play.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void challengeAFriendFromTheDuelsTab() throws Exception {
        String[] u = friends();
        signedIn(u[0], "Yo");
        Principal p = duelsTab();
        // The new-duel button is looked up from the fragment's root view, and the tap must start
        // NuevoPique, not fill in a duel on the spot.
        Piques.piquesActivity.getView().getRootView().findViewById(R.id.nuevoPique).performClick();
        Intent next = started(p);
        assertEquals(NuevoPique.class.getName(), next.getComponent().getClassName());
        NuevoPique np = launch(NuevoPique.class, next);
        // Game 4 with a bet of 25 leaves the challenger with 100 - 25 = 75 once the send goes
        // through.
        fillDuel(np, 4, "25");
        click(np, R.id.jugar);
        // The screen finishing is the sign that the send request has completed.
        waitFor("sent", np::isFinishing);
        assertEquals(75, points(u[0]));
        JsonObject pq = sentBy(u[0]).get(0);
        assertEquals(4, pq.get("game").getAsInt());
        assertEquals(25, pq.get("points").getAsInt());
        assertEquals(u[1], pq.get("b").getAsString());
        // Sending returns to the duels tab, whose list must refresh to include the new duel
        // without any manual reload.
        waitFor("the duel listed", () -> Piques.adapter.getCount() == 1);
        assertEquals("Rival", Piques.adapter.getItem(0).getAmigo().getNombre());
    }

    @Test
    public void aFriendSearchWithNoMatchListsNoGames() throws Exception {
        String[] u = friends();
        signedIn(u[0], "Yo");
        Principal p = duelsTab();
        Piques.piquesActivity.getView().getRootView().findViewById(R.id.nuevoPique).performClick();
        NuevoPique np = launch(NuevoPique.class, started(p));
        click(np, R.id.tipoJuego);
        waitFor("games", () -> np.getListAdapter() instanceof com.mibelia.tvimc.Adapters.ArrayListJuegoPiqueAdapter
                && np.getListAdapter().getCount() == 9);
        EditText search = (EditText) np.findViewById(R.id.buscador_amigo);
        // The search text is typed while the games list is shown. Switching to the friends filter
        // below must still list the single friend, so the "zz" search is not applied there.
        search.setText("zz");
        click(np, R.id.amigo);
        click(np, R.id.filtro_amigos);
        waitFor("friends", () -> np.getListAdapter() instanceof com.mibelia.tvimc.Adapters.ArrayListFriendAdapterPique
                && np.getListAdapter().getCount() == 1);
        // A search with no match typed while the friends list is shown must empty that list and
        // leave the adapter type as it is.
        search.setText("qqq");
        assertTrue(np.getListAdapter() instanceof com.mibelia.tvimc.Adapters.ArrayListFriendAdapterPique);
        assertEquals(0, np.getListAdapter().getCount());
    }

    private static void accept(String uid, String fid, int game, int points) throws Exception {
        // Accepting sends the same points as the original bet, and the acceptor's balance drops by
        // that amount (100 to 80 in acceptADuelThenPlayMyTurn).
        call("v/14/pique/Accept/" + uid, "user_id", uid, "friend_id", fid, "game_id", "" + game, "points", "" + points);
    }

    private static String play(String uid, String fid, int game, String mark) throws Exception {
        // The mark travels as a string inside the params JSON, next to type "pique", just as the
        // game screens post it.
        return call("v/14/pique/Play/" + uid, "user_id", uid, "friend_id", fid, "game_id", "" + game,
                "params", "{\"type\":\"pique\",\"mark\":\"" + mark + "\"}");
    }

    /** Opens the only duel of the signed-in user from the duels tab, as a tap on its row does. */
    private Versus openFromList() throws Exception {
        Principal p = duelsTab();
        waitFor("the duel", () -> Piques.adapter.getCount() == 1);
        // Same row position as in myDuelsShowInTheDuelsTabAndOpen. The Versus screen is launched
        // from the intent the tap started.
        Piques.piquesActivity.getListView().performItemClick(null, 2, 0);
        return launch(Versus.class, started(p));
    }

    @Test
    public void acceptADuelThenPlayMyTurn() throws Exception {
        String[] u = friends();
        String md5 = send(u[1], u[0], 1, 20);
        signedIn(u[0], "Yo");
        Versus v = openFromList();
        Button boton = (Button) v.findViewById(R.id.aceptarPique);
        TextView prompt = (TextView) v.findViewById(R.id.aceptarPiqueTxt);
        // For a duel the user has not accepted, the main button offers to accept, and the prompt
        // names the challenger in upper case.
        assertEquals(v.getString(R.string.acepto_pique), boton.getText().toString());
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(v.getString(R.string.acepta_el_pique) + " RIVAL?", prompt.getText().toString());
        click(v, R.id.aceptarPique);
        // The accept request runs asynchronously, so the test polls the backend copy of the duel
        // until its "sb" value reaches 2 before checking the charge.
        waitFor("accepted", () -> pique(md5).get("sb").getAsInt() == 2);
        assertEquals(80, points(u[0]));
        waitFor("play button", () -> v.getString(R.string.juega).equals(boton.getText().toString())
                && Piques.piqueGeneral.getIntentos() == 3);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(v.getString(R.string.juega_con) + " RIVAL", prompt.getText().toString());
        click(v, R.id.aceptarPique);
        // Pressing play starts the game for duel game 1, and the backend's "ib" value for this
        // duel is expected to be 2 afterwards.
        waitFor("game started", () -> shadowOf(v).peekNextStartedActivity() != null);
        assertEquals(com.mibelia.tvimc.JuegosPiques.Retobuzzpique.class.getName(),
                started(v).getComponent().getClassName());
        assertEquals(2, pique(md5).get("ib").getAsInt());
    }

    /** Android brings a duel screen back after the app's process was gone: no current duel, the screen closes. */
    @Test
    public void aDuelScreenRestoredWithoutItsDuelCloses() throws Exception {
        signedIn(newUser("Yo"), "Yo");
        // @Before left Piques.piqueGeneral null, and a plain intent carries no duel, so both
        // screens must finish during launch rather than show an empty duel.
        assertTrue(launch(Versus.class, new Intent(app, Versus.class)).isFinishing());
        assertTrue(launch(VersusHistorico.class, new Intent(app, VersusHistorico.class)).isFinishing());
    }

    /** My attempts were used up elsewhere (another phone): "play" is refused, and the loading dialog goes. */
    @Test
    public void playRefusedByTheServerClosesTheLoadingDialog() throws Exception {
        String[] u = friends();
        send(u[1], u[0], 1, 20);
        accept(u[0], u[1], 1, 20);
        signedIn(u[0], "Yo");
        Versus v = openFromList();
        // Three Intent calls made outside the app use up the user's attempts on the backend, while
        // the open Versus screen still offers play.
        for (int i = 0; i < 3; i++) call("v/14/pique/Intent", "user_id", u[0], "friend_id", u[1], "game_id", "1");
        click(v, R.id.aceptarPique);
        // The refusal shows the generic error toast. The loading dialog opened by the tap must be
        // dismissed, and no game activity may start.
        waitFor("refused", () -> v.getString(R.string.producido_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(v).getNextStartedActivity());
    }

    @Test
    public void rejectADuelRefundsTheChallenger() throws Exception {
        String[] u = friends();
        // The challenger's 30 points are taken when the duel is sent, so the refund after
        // rejection can be seen as 70 going back to 100.
        String md5 = send(u[1], u[0], 2, 30);
        assertEquals(70, points(u[1]));
        signedIn(u[0], "Yo");
        Versus v = openFromList();
        click(v, R.id.rechazar);
        // Rejecting asks for confirmation, and the positive button is what sends the rejection.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("rejected", v::isFinishing);
        assertEquals(1, pique(md5).get("rechazado").getAsInt());
        assertEquals(100, points(u[1]));
    }

    @Test
    public void finishedDuelSharesChatsAndRematches() throws Exception {
        String[] u = friends();
        // u[0] challenges and scores 120 against 90 in game 3, so u[0] wins. The result text is
        // formatted winner first, as "YO" over "RIVAL".
        send(u[0], u[1], 3, 20);
        accept(u[1], u[0], 3, 20);
        play(u[0], u[1], 3, "120");
        play(u[1], u[0], 3, "90");
        signedIn(u[0], "Yo");
        Versus v = openFromList();
        TextView texto = (TextView) v.findViewById(R.id.aceptarPiqueTxt);
        assertEquals(Utils.stringFormat(v.getString(R.string.x_gana_x), "YO", "RIVAL"), texto.getText().toString());
        click(v, R.id.compartir_versus);
        Intent share = started(v);
        assertEquals(Compartir.class.getName(), share.getComponent().getClassName());
        // The share screen receives the kind of achievement through the "logro" extra, with
        // "pique" for a duel.
        assertEquals("pique", share.getStringExtra("logro"));
        Compartir c = launch(Compartir.class, share);
        assertTrue(((TextView) c.findViewById(R.id.edit_compartir)).getText().toString()
                .startsWith(Utils.stringFormat(c.getString(R.string.he_ganado_al_x), "Juego web", "Rival")));
        shadowOf(v).clickMenuItem(R.id.menu_chat);
        Intent chat = started(v);
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        // Chat gets the friend as a parcelable Amigo whose id must be the opponent's user id.
        assertEquals(u[1], ((com.mibelia.tvimc.Objects.Amigo) chat.getParcelableExtra("friend")).getId());
        click(v, R.id.revancha);
        NuevoPique np = launch(NuevoPique.class, started(v));
        // The rematch screen opens with game and friend already chosen. Play is enabled once it
        // has loaded, and sending adds a second duel on the same game 3.
        waitFor("rematch ready", () -> np.findViewById(R.id.jugar).isEnabled());
        click(np, R.id.jugar);
        waitFor("rematch sent", np::isFinishing);
        assertEquals(2, sentBy(u[0]).size());
        assertEquals(3, sentBy(u[0]).get(1).get("game").getAsInt());
    }

    @Test
    public void duelOpensFromANotification() throws Exception {
        String[] u = friends();
        String md5 = send(u[1], u[0], 5, 15);
        signedIn(u[0], "Yo");
        // The extras mimic what a duel notification passes. Principal must open Versus on its own
        // for the duel whose md5 is given.
        Principal p = launch(Principal.class, new Intent(app, Principal.class).putExtra("type", 1).putExtra("item_id", md5));
        waitFor("duel opened", () -> shadowOf(p).peekNextStartedActivity() != null);
        assertEquals(Versus.class.getName(), started(p).getComponent().getClassName());
        assertEquals(md5, Piques.piqueGeneral.getMd5());
        assertEquals("Rival", Piques.piqueGeneral.getAmigo().getNombre());
        // The games section is also shown behind the duel, added under the tag of its JUEGOS
        // ordinal.
        assertTrue(p.getSupportFragmentManager().findFragmentByTag("" + Principal.NAVIGATION_ITEM.JUEGOS.ordinal()) != null);
    }

    /**
     * A duel the friend sent and has played already (mark friendMark) and that I accepted: opened from my
     * duels tab, "play" starts the duel game, which is returned running.
     */
    private <T extends android.app.Activity> T myTurn(String[] u, int game, String friendMark, Class<T> type) throws Exception {
        // The friend sends and plays first, u[0] accepts, so when u[0] opens the duel only u[0]'s
        // turn is left and play starts the game at once.
        send(u[1], u[0], game, 20);
        accept(u[0], u[1], game, 20);
        play(u[1], u[0], game, friendMark);
        signedIn(u[0], "Yo");
        Versus v = openFromList();
        click(v, R.id.aceptarPique);
        waitFor("game started", () -> shadowOf(v).peekNextStartedActivity() != null);
        Intent next = started(v);
        // The game activity class depends on the game number, so this assertion checks the mapping
        // for each game the callers use.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return launch(type, next);
    }

    /** Presses a button of the latest dialog (the game's end dialog: send my mark). */
    private static void dialogButton(int which) {
        // Idling afterwards lets the click's handlers and any request they post run before the
        // caller checks anything.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * After my mark was posted (null: a mark the game measured, such as seconds): the stand-in decided the duel
     * (my result 1 win / 0 lose / 2 draw), moved the bet of 20, and both players' duel lists show the result.
     */
    private void decided(String[] u, String myMark, String result) throws Exception {
        // A user_status of 3 on the current duel marks that the user's own result has been sent.
        waitFor("mark posted", () -> Piques.piqueGeneral.getUser_status() == 3);
        // Each player's list is fetched through the backend. Each player here has exactly one
        // duel, so element 0 is the decided one.
        JsonObject mine = json(call("v/14/pique/List/" + u[0], "user_id", u[0])).getAsJsonObject("result")
                .getAsJsonArray("piques").get(0).getAsJsonObject();
        JsonObject theirs = json(call("v/14/pique/List/" + u[1], "user_id", u[1])).getAsJsonObject("result")
                .getAsJsonArray("piques").get(0).getAsJsonObject();
        if (myMark != null) assertEquals(myMark, mine.get("user_mark").getAsString());
        assertEquals(result, mine.get("user_result").getAsString());
        // The friend's result mirrors mine: a draw stays 2, my win (1) is their loss (0), and my
        // loss (0) is their win (1).
        assertEquals(result.equals("2") ? "2" : result.equals("1") ? "0" : "1", theirs.get("user_result").getAsString());
        // Both started at 100 and bet 20, so the winner ends at 120, the loser at 80, and a draw
        // returns both to 100.
        assertEquals(result.equals("1") ? 120 : result.equals("2") ? 100 : 80, points(u[0]));
        assertEquals(result.equals("0") ? 120 : result.equals("2") ? 100 : 80, points(u[1]));
        assertEquals(result, Piques.piqueGeneral.getGame_status());
    }

    @Test
    public void html5DuelGame() throws Exception {
        String[] u = friends();
        com.mibelia.tvimc.JuegosPiques.Retohtml5pique g = myTurn(u, 3, "40", com.mibelia.tvimc.JuegosPiques.Retohtml5pique.class);
        android.webkit.WebView web = (android.webkit.WebView) g.findViewById(R.id.webview);
        // Game 3 loads the page under web/html5/2 in the WebView.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("web/html5/2"));
        // The game reports its end by navigating to an end URL carrying JSON data. Giving that URL
        // to the client's shouldOverrideUrlLoading hands in a score of 30, which loses to the
        // friend's 40.
        String end = Utils.url + "web/html5/2?end&data=" + java.net.URLEncoder.encode("{\"puntuacion\":\"30\"}", "UTF-8");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, end);
        decided(u, "30", "0");
    }

    @Test
    public void mastermindDuelGame() throws Exception {
        String[] u = friends();
        com.mibelia.tvimc.JuegosPiques.Retomastermindpique g = myTurn(u, 4, "2", com.mibelia.tvimc.JuegosPiques.Retomastermindpique.class);
        // Dismisses the dialog shown when the game starts, before any word is typed.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        EditText edit = (EditText) g.findViewById(R.id.edit);
        for (String word : new String[]{"sal", "ajo", "col"}) {
            // Letters are appended one at a time so the field's watchers see each keystroke, not a
            // single setText.
            for (char c : word.toCharArray()) edit.append("" + c);
            click(g, R.id.comprobar);
            if (!word.equals("col")) {
                // After a checked word that is not the last, two dialogs in a row have to be
                // confirmed before the next try.
                dialogButton(DialogInterface.BUTTON_POSITIVE);
                dialogButton(DialogInterface.BUTTON_POSITIVE);
            }
        }
        // The end dialog's neutral button sends the mark. Three tries ("col" on the third) give a
        // mark of 3 against the friend's 2, asserted as a win.
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        decided(u, "3", "1");
    }

    private static int shownRes(android.widget.ImageView v) {
        // Tells which image the view shows by the resource id the drawable was created from.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static void touch(android.view.View v, int action) {
        // A touch at (1, 1) with zero times and no meta state. Only the action matters to the
        // views tapped with it.
        touch(v, android.view.MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    private static void touch(android.view.View v, android.view.MotionEvent e) {
        v.dispatchTouchEvent(e);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void buzzDuelGame() throws Exception {
        String[] u = friends();
        // Every media file reports a 1000 ms duration, so sounds played by the game end under the
        // fake clock.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        android.hardware.SensorManager sm = (android.hardware.SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        android.hardware.Sensor acc = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        // The accelerometer must exist before the game starts, or the game has no sensor to listen
        // to.
        shadowOf(sm).addSensor(acc);
        com.mibelia.tvimc.JuegosPiques.Retobuzzpique g = myTurn(u, 1, "31", com.mibelia.tvimc.JuegosPiques.Retobuzzpique.class);
        click(g, R.id.empezar);
        android.widget.ImageView visor = (android.widget.ImageView) g.findViewById(R.id.imagenMuestra);
        // Held in an array so the lambda below can read the value changed in the loop. It starts
        // at the transparent image, so the first wait lasts until a real signal is shown.
        int[] last = {R.drawable.transparencia};
        for (int round = 0; round < 4; round++) {
            advanceUntil("next round", () -> shownRes(visor) != last[0]);
            int shown = last[0] = shownRes(visor);
            if (shown == R.drawable.buzz_visor_repetir) {
                // A reading of 30 on the x axis is the shake used to answer the repeat signal.
                shadowOf(sm).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(acc, new float[]{30, 0, 0}).build());
            } else {
                // Green maps to imagen1, red to imagen2, and any other image to imagen3. Only
                // ACTION_DOWN is sent.
                touch(g.findViewById(shown == R.drawable.buzz_visor_verde ? R.id.imagen1
                        : shown == R.drawable.buzz_visor_rojo ? R.id.imagen2 : R.id.imagen3), android.view.MotionEvent.ACTION_DOWN);
            }
        }
        advanceUntil("game over", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        // Answering all four rounds gives a mark of 31, equal to the friend's 31, so the duel is a
        // draw.
        decided(u, "31", "2");
    }

    /** My profile from the drawer's header, its friends tab, the friend's profile, its duel history. */
    private PiquesHistoricos historyFromFriendsProfile() throws Exception {
        Principal p = launch(Principal.class, null);
        // Tapping the drawer header (rl) opens the user's own profile under the PERFIL ordinal
        // tag.
        click(p, R.id.rl);
        waitFor("my profile", () -> p.getSupportFragmentManager().findFragmentByTag("" + Principal.NAVIGATION_ITEM.PERFIL.ordinal()) != null);
        Perfil mine = (Perfil) p.getSupportFragmentManager().findFragmentByTag("" + Principal.NAVIGATION_ITEM.PERFIL.ordinal());
        mine.getView().findViewById(R.id.perfil_tab_amigos).performClick();
        android.widget.ListView amigos = (android.widget.ListView) mine.getView().findViewById(R.id.perfil_lista_amigos);
        waitFor("my friends", () -> amigos.getAdapter() != null && amigos.getAdapter().getCount() == 1);
        // The friend's profile is added under the fixed tag "perfil", not an ordinal, so both
        // profiles can be told apart.
        amigos.performItemClick(null, 0, 0);
        waitFor("friend's profile", () -> p.getSupportFragmentManager().findFragmentByTag("perfil") != null);
        Perfil friend = (Perfil) p.getSupportFragmentManager().findFragmentByTag("perfil");
        friend.getView().findViewById(R.id.perfil_historico).performClick();
        PiquesHistoricos h = launch(PiquesHistoricos.class, started(p));
        // The history list is filled by a request, so the wait is for a non-empty adapter.
        waitFor("history", () -> h.getListAdapter() != null && h.getListAdapter().getCount() > 0);
        return h;
    }

    @Test
    public void duelHistoryFromAFriendsProfileReopensADuel() throws Exception {
        String[] u = friends();
        String md5 = send(u[1], u[0], 4, 20);
        accept(u[0], u[1], 4, 20);
        signedIn(u[0], "Yo");
        PiquesHistoricos h = historyFromFriendsProfile();
        assertEquals(1, h.getListAdapter().getCount());
        // Opening an accepted duel from the history and pressing play starts the game for duel
        // game 4, and moves the backend "ib" value to 2 just as it does from the duels tab.
        h.getListView().performItemClick(null, 1, 0);
        VersusHistorico v = launch(VersusHistorico.class, started(h));
        click(v, R.id.aceptarPique);
        waitFor("game started", () -> shadowOf(v).peekNextStartedActivity() != null);
        assertEquals(com.mibelia.tvimc.JuegosPiques.Retomastermindpique.class.getName(), started(v).getComponent().getClassName());
        assertEquals(md5, Piques.piqueGeneral.getMd5());
        assertEquals(2, pique(md5).get("ib").getAsInt());
    }

    @Test
    public void outOfAttemptsTheDuelIsSurrendered() throws Exception {
        String[] u = friends();
        String md5 = send(u[1], u[0], 2, 20);
        accept(u[0], u[1], 2, 20);
        // Three Intent calls on the backend use up all of u[0]'s attempts before the history is
        // opened.
        for (int i = 0; i < 3; i++) call("v/14/pique/Intent", "user_id", u[0], "friend_id", u[1], "game_id", "2");
        signedIn(u[0], "Yo");
        // The history is opened straight away with the friend's id in the "id" extra, without
        // going through the profiles.
        PiquesHistoricos h = launch(PiquesHistoricos.class, new Intent(app, PiquesHistoricos.class).putExtra("id", u[1]));
        waitFor("history", () -> h.getListAdapter() != null && h.getListAdapter().getCount() == 1);
        h.getListView().performItemClick(null, 1, 0);
        VersusHistorico v = launch(VersusHistorico.class, started(h));
        // Opening a duel with no attempts left surrenders it as soon as it is shown. The backend
        // stores "sb" 3 and "mb" "f", and the play button is hidden.
        waitFor("surrendered", () -> pique(md5).get("sb").getAsInt() == 3);
        assertEquals("f", pique(md5).get("mb").getAsString());
        assertEquals(View.GONE, v.findViewById(R.id.aceptarPique).getVisibility());
        // Once the friend plays, even a mark of 0 wins against the surrender, and they collect
        // both bets: 80 + 40 = 120.
        play(u[1], u[0], 2, "0");
        assertEquals("1", json(call("v/14/pique/List/" + u[1], "user_id", u[1])).getAsJsonObject("result")
                .getAsJsonArray("piques").get(0).getAsJsonObject().get("user_result").getAsString());
        assertEquals(120, points(u[1]));
    }

    @Test
    public void rejectingADuelFromTheHistoryShowsMyPointsOnTheDuelsTab() throws Exception {
        String[] u = friends();
        send(u[1], u[0], 2, 30);
        // 60 points, set after the friend's send, is what the duels tab must show once the
        // rejection sends the user back there.
        setPoints(u[0], 60);
        signedIn(u[0], "Yo");
        Principal p = duelsTab();
        PiquesHistoricos h = launch(PiquesHistoricos.class, new Intent(app, PiquesHistoricos.class).putExtra("id", u[1]));
        waitFor("history", () -> h.getListAdapter() != null && h.getListAdapter().getCount() == 1);
        h.getListView().performItemClick(null, 1, 0);
        VersusHistorico v = launch(VersusHistorico.class, started(h));
        click(v, R.id.rechazar);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("rejected", v::isFinishing);
        android.app.Instrumentation host = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming Principal stands in for returning to it after VersusHistorico
        // closes. The duels tab must then show the user's current balance.
        host.callActivityOnPause(p); // back on the duels tab
        host.callActivityOnResume(p);
        ShadowLooper.idleMainLooper();
        TextView pts = (TextView) Piques.piquesActivity.getView().getRootView().findViewById(R.id.puntosDisponibles);
        // The message argument prints the actual text if the check fails.
        assertTrue(pts.getText().toString(), pts.getText().toString().startsWith("60"));
    }

    @Test
    public void aRecycledHistoryRowShowsOnlyItsOwnDuel() throws Exception {
        String[] u = friends();
        // One duel is finished (120 against 90 on game 3) and a second, unaccepted one on game 6
        // is open, so the history holds two differently filled rows.
        send(u[0], u[1], 3, 20);
        accept(u[1], u[0], 3, 20);
        play(u[0], u[1], 3, "120");
        play(u[1], u[0], 3, "90");
        send(u[0], u[1], 6, 20);
        signedIn(u[0], "Yo");
        PiquesHistoricos h = launch(PiquesHistoricos.class, new Intent(app, PiquesHistoricos.class).putExtra("id", u[1]));
        waitFor("history", () -> h.getListAdapter() != null && h.getListAdapter().getCount() == 2);
        android.widget.ListAdapter a = h.getListAdapter();
        // The list order is not fixed, so the finished duel is found by user_status 3, and the
        // other index must be the open duel.
        int done = ((com.mibelia.tvimc.Objects.Pique) a.getItem(0)).getUser_status() == 3 ? 0 : 1, open = 1 - done;
        View row = a.getView(done, null, h.getListView());
        // The finished row shows the points won as "+ 20 pts".
        assertEquals("+ 20 " + h.getString(R.string.pts), ((TextView) row.findViewById(R.id.textoEvento2)).getText().toString());
        View fresh = a.getView(open, null, h.getListView());
        // Passing the finished row as convertView reuses it. Every text the adapter sets for the
        // open duel must replace the old values, so the reused row must match a freshly built one.
        View recycled = a.getView(open, row, h.getListView());
        for (int id : new int[]{R.id.textoEvento2, R.id.fecha})
            assertEquals(((TextView) fresh.findViewById(id)).getText().toString(), ((TextView) recycled.findViewById(id)).getText().toString());
    }

    private static void setPoints(String uid, int pts) {
        Store st = BackendServer.store();
        synchronized (st) {
            st.user(Integer.parseInt(uid)).addProperty("points", pts);
        }
    }

    @Test
    public void betLimits() throws Exception {
        String[] u = friends();
        // 8 points is below what a duel needs, so the new-duel button only shows a toast and
        // starts nothing.
        setPoints(u[0], 8);
        signedIn(u[0], "Yo");
        Principal p = duelsTab();
        View nuevo = Piques.piquesActivity.getView().getRootView().findViewById(R.id.nuevoPique);
        nuevo.performClick();
        assertEquals(p.getString(R.string.puntos_para_el_pique), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(p).getNextStartedActivity());
        setPoints(u[0], 30);
        // The list is reloaded by hand, so the header picks up the 30 points set directly in the
        // backend.
        Piques.piquesActivity.actualizaPiques();
        waitFor("30 points", () -> ((TextView) nuevo.getRootView().findViewById(R.id.puntosDisponibles)).getText().toString().startsWith("30"));
        nuevo.performClick();
        NuevoPique np = launch(NuevoPique.class, started(p));
        EditText bet = (EditText) np.findViewById(R.id.puntosApostados);
        // Bets are clamped as typed: 45 is cut to the balance of 30, and "07" is raised to 10.
        bet.setText("45");
        assertEquals("30", bet.getText().toString());
        bet.setText("07");
        assertEquals("10", bet.getText().toString());
        // fillDuel types 99, which is again cut to 30. The clamp holds after choosing a game and
        // friend too.
        fillDuel(np, 1, "99");
        assertEquals("30", bet.getText().toString());
        bet.setText("45");
        assertEquals("30", bet.getText().toString());
        // The balance drops on the backend after the bet was chosen. The send is refused with a
        // toast, the screen stays open, no points are taken and no duel is stored.
        setPoints(u[0], 20);
        click(np, R.id.jugar);
        waitFor("refused", () -> "No tienes puntos suficientes".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!np.isFinishing());
        assertEquals(20, points(u[0]));
        assertEquals(0, sentBy(u[0]).size());
    }

    @Test
    public void turnOrder() throws Exception {
        String[] u = friends();
        String md5 = send(u[0], u[1], 6, 20);
        signedIn(u[0], "Yo");
        Versus v = openFromList();
        // The challenger cannot act before the friend accepts. The button is hidden and the text
        // says it is waiting for the friend to accept.
        assertEquals(View.GONE, v.findViewById(R.id.aceptarPique).getVisibility());
        assertEquals(Utils.stringFormat(v.getString(R.string.esperando_x_acepte), "RIVAL"),
                ((TextView) v.findViewById(R.id.aceptarPiqueTxt)).getText().toString());
        // The backend refuses a mark before acceptance, takes the first one after, and refuses a
        // second mark from the same player.
        assertEquals("ERROR", json(play(u[0], u[1], 6, "30")).get("status").getAsString());
        accept(u[1], u[0], 6, 20);
        assertEquals("OK", json(play(u[0], u[1], 6, "30")).get("status").getAsString());
        assertEquals("ERROR", json(play(u[0], u[1], 6, "10")).get("status").getAsString());
        // Reloading the list refreshes Piques.piqueGeneral, which the open Versus screen then
        // shows as waiting for the friend to play.
        Piques.piquesActivity.actualizaPiques();
        waitFor("my mark in", () -> Piques.piqueGeneral.getUser_status() == 3);
        TextView texto = (TextView) v.findViewById(R.id.aceptarPiqueTxt);
        assertEquals(Utils.stringFormat(v.getString(R.string.esperando_x_juegue), "RIVAL"), texto.getText().toString());
        assertEquals(View.GONE, v.findViewById(R.id.aceptarPique).getVisibility());
        // After u[0]'s mark is in, the duel's "sb" value stays at 2, the same value it reached on
        // acceptance.
        assertEquals(2, pique(md5).get("sb").getAsInt());
    }

    @Test
    public void equalMarksDrawAndLowerTimeWinsThePuzzle() throws Exception {
        String[] u = friends();
        send(u[0], u[1], 1, 20);
        accept(u[1], u[0], 1, 20);
        // Game 1 (Buzz) with 50 against 50 is a draw. Game 6 (Puzzle) with 30 against 45 is won by
        // the lower mark.
        play(u[0], u[1], 1, "50");
        play(u[1], u[0], 1, "50");
        send(u[0], u[1], 6, 20);
        accept(u[1], u[0], 6, 20);
        play(u[0], u[1], 6, "30");
        play(u[1], u[0], 6, "45");
        signedIn(u[0], "Yo");
        duelsTab();
        waitFor("both duels", () -> Piques.adapter.getCount() == 2);
        android.widget.ListView list = Piques.piquesActivity.getListView();
        java.util.Set<String> badges = new java.util.HashSet<String>();
        for (int i = 0; i < 2; i++) {
            View row = Piques.adapter.getView(i, null, list);
            badges.add(((TextView) row.findViewById(R.id.textoEvento1)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textoEvento2)).getText());
        }
        // Each row's two texts are joined: the draw shows "=" and the win "+", each with the
        // 20-point bet.
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("Buzz = 20 pts", "Puzzle + 20 pts")), badges);
        // The draw returns both players to 100, and the puzzle win then moves 20: 120 and 80.
        assertEquals(120, points(u[0]));
        assertEquals(80, points(u[1]));
    }

    @Test
    public void simonDuelGame() throws Exception {
        String[] u = friends();
        com.mibelia.tvimc.JuegosPiques.Retosimonpique g = myTurn(u, 8, "5", com.mibelia.tvimc.JuegosPiques.Retosimonpique.class);
        View[] keys = {g.findViewById(R.id.tecla1_verde), g.findViewById(R.id.tecla2_amarillo),
                g.findViewById(R.id.tecla3_rojo), g.findViewById(R.id.tecla4_azul)};
        waitFor("images", () -> ((android.widget.ImageView) g.findViewById(R.id.tecla4)).getDrawable() != null);
        // The centre key starts the sequence once the key images have loaded.
        click(g, R.id.centro);
        for (int round = 1; round <= 3; round++) {
            java.util.List<Integer> shown = new java.util.ArrayList<Integer>();
            int lit = -1;
            // Polls every 50 ms for the lit key, a key whose background is not transparent, and
            // records it when it differs from the one seen last. Since dark steps reset lit to -1,
            // the same key shown twice in a row is still counted twice.
            while (shown.size() < round) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                int now = -1;
                for (int k = 0; k < 4; k++) {
                    if (keys[k].getBackground() != null && shadowOf(keys[k].getBackground()).getCreatedFromResId() != R.drawable.transparencia) now = k;
                }
                if (now != -1 && now != lit) shown.add(now);
                lit = now;
            }
            // Waits up to 40 × 50 ms = 2 s for the sequence to end, shown by the first key being
            // enabled again and dark.
            for (int t = 0; t < 40 && !(keys[0].isEnabled() && (keys[0].getBackground() == null
                    || shadowOf(keys[0].getBackground()).getCreatedFromResId() == R.drawable.transparencia)); t++) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            }
            if (round == 3) {
                // In round 3 the key after the first shown one is pressed, (k + 1) % 4, which is
                // never the right key. The game ends with a mark of 2 against the friend's 5, a
                // loss.
                touch(keys[(shown.get(0) + 1) % 4], android.view.MotionEvent.ACTION_UP);
            } else {
                for (int k : shown) touch(keys[k], android.view.MotionEvent.ACTION_UP);
            }
        }
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        decided(u, "2", "0");
    }

    /** Runs the main looper in steps of fake time until the condition holds (timers, delayed posts). */
    private static void advanceUntil(String what, Callable<Boolean> condition) throws Exception {
        // At most 600 steps of 50 ms, so 30 s of fake time, before failing. The short real sleep
        // gives work on other threads time to post back.
        for (int t = 0; t < 600; t++) {
            if (Boolean.TRUE.equals(condition.call())) return;
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(2);
        }
        throw new AssertionError("never came: " + what);
    }

    private static java.util.List<TextView> tiles(android.view.ViewGroup board) {
        java.util.List<TextView> l = new java.util.ArrayList<TextView>();
        // The board is rows of tiles, and only visible tiles are collected, so the list size
        // follows how many tiles the level uses.
        for (int r = 0; r < board.getChildCount(); r++) {
            android.view.ViewGroup row = (android.view.ViewGroup) board.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i).getVisibility() == View.VISIBLE) l.add((TextView) row.getChildAt(i));
            }
        }
        return l;
    }

    @Test
    public void retentivaDuelGame() throws Exception {
        String[] u = friends();
        com.mibelia.tvimc.JuegosPiques.Retoretentivapique g = myTurn(u, 7, "1", com.mibelia.tvimc.JuegosPiques.Retoretentivapique.class);
        android.view.ViewGroup board = (android.view.ViewGroup) g.findViewById(R.id.ll_general);
        for (int level = 1; level <= 2; level++) {
            advanceUntil("numbers shown", () -> !tiles(board).isEmpty() && tiles(board).get(0).getText().length() > 0);
            java.util.TreeMap<Integer, TextView> order = new java.util.TreeMap<Integer, TextView>();
            // The TreeMap keys are the shown numbers, so its values come out in ascending number
            // order, the order the taps must follow.
            for (TextView t : tiles(board)) order.put(Integer.parseInt(t.getText().toString()), t);
            advanceUntil("numbers hidden", () -> tiles(board).get(0).getText().length() == 0);
            java.util.List<TextView> taps = new java.util.ArrayList<TextView>(order.values());
            // Level 1 is tapped in full in the right order. Level 2 taps only the highest number
            // first, which is a wrong tap, so the game ends with a mark of 2, a win against the
            // friend's 1.
            if (level == 2) java.util.Collections.reverse(taps);
            for (TextView t : level == 2 ? taps.subList(0, 1) : taps) {
                t.performClick();
                // A pause between taps lets each tap's handling and animation finish before the
                // next.
                ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            }
        }
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        decided(u, "2", "1");
    }

    @Test
    public void parejasDuelGame() throws Exception {
        String[] u = friends();
        com.mibelia.tvimc.JuegosPiques.Retoparejaspique g = myTurn(u, 5, "100", com.mibelia.tvimc.JuegosPiques.Retoparejaspique.class);
        android.widget.GridView grid = (android.widget.GridView) g.findViewById(R.id.grid_parejas);
        // The grid has 16 cards, and the last one having a right edge above 0 shows layout has
        // happened, so the tap coordinates below are real.
        advanceUntil("cards dealt", () -> grid.getChildCount() == 16 && grid.getChildAt(15).getRight() > 0);
        java.util.Map<Object, Integer> seen = new java.util.HashMap<Object, Integer>();
        for (int i = 0; i < 16; i++) {
            View card = grid.getChildAt(i);
            // Cards with the same tag form a pair. The first of each pair is remembered, and when
            // the second turns up both are tapped one after another.
            Integer other = seen.remove(card.getTag());
            if (other == null) {
                seen.put(card.getTag(), i);
                continue;
            }
            for (View c : new View[]{grid.getChildAt(other), card}) {
                // Touches go to the grid at the centre of each card, so the grid's own touch
                // handling picks the card.
                touch(grid, android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN,
                        (c.getLeft() + c.getRight()) / 2f, (c.getTop() + c.getBottom()) / 2f, 0));
                ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            }
        }
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        // The mark here is measured by the game, so only the result is checked: a win against the
        // friend's 100.
        decided(u, null, "1");
    }

    @Test
    public void toposDuelGame() throws Exception {
        String[] u = friends();
        com.mibelia.tvimc.JuegosPiques.Retotopospique g = myTurn(u, 9, "0", com.mibelia.tvimc.JuegosPiques.Retotopospique.class);
        android.widget.GridView grid = (android.widget.GridView) g.findViewById(R.id.grid_topos);
        // Nine holes must be laid out before any centre can be computed.
        advanceUntil("holes laid out", () -> grid.getChildCount() == 9 && grid.getChildAt(8).getBottom() > 0);
        // The window-focus callback is called by hand, and the game does not run until it has been
        // called.
        g.onWindowFocusChanged(true);
        // 31000 / 100 = 310 steps of 100 ms, so 31 s of fake time. Each step, every hole whose
        // topo view has tag 0 is tapped at its centre.
        for (int t = 0; t < 31000 / 100; t++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            for (int i = 0; i < 9; i++) {
                View hole = grid.getChildAt(i);
                if (Integer.valueOf(0).equals(hole.findViewById(R.id.topo).getTag())) {
                    touch(grid, android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN,
                            (hole.getLeft() + hole.getRight()) / 2f, (hole.getTop() + hole.getBottom()) / 2f, 0));
                }
            }
        }
        // The extra 1.1 s lets the game's last timer fire and show the end dialog.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        decided(u, null, "1");
    }

    /** The shortest sequence of tile positions to tap (each next to the gap) that orders the board. */
    private static java.util.List<Integer> solve(int[] board, int size) {
        // Breadth-first search over board states kept as their Arrays.toString text. from records
        // each state's parent, and tap records the position tapped to reach it, so the first goal
        // dequeued is at the fewest taps.
        java.util.Map<String, String> from = new java.util.HashMap<String, String>();
        java.util.Map<String, Integer> tap = new java.util.HashMap<String, Integer>();
        java.util.ArrayDeque<int[]> queue = new java.util.ArrayDeque<int[]>();
        String start = java.util.Arrays.toString(board), goal = null;
        from.put(start, null);
        queue.add(board);
        while (!queue.isEmpty()) {
            int[] b = queue.poll();
            String key = java.util.Arrays.toString(b);
            int gap = 0;
            boolean done = true;
            for (int i = 0; i < b.length; i++) {
                // The gap is the largest value, b.length - 1. A board is solved when every
                // position i holds i.
                if (b[i] == b.length - 1) gap = i;
                if (b[i] != i) done = false;
            }
            if (done) { goal = key; break; }
            for (int p = 0; p < b.length; p++) {
                // A position can be tapped only when its Manhattan distance to the gap is 1. On 3
                // × 3 with the gap at 4 (centre) that is 1, 3, 5 and 7.
                if (Math.abs(p / size - gap / size) + Math.abs(p % size - gap % size) != 1) continue;
                // The tapped tile moves into the gap and the gap moves to the tapped position, on
                // a copy so the dequeued board stays unchanged.
                int[] n = b.clone();
                n[gap] = b[p];
                n[p] = b.length - 1;
                String nk = java.util.Arrays.toString(n);
                if (from.containsKey(nk)) continue;
                from.put(nk, key);
                tap.put(nk, p);
                queue.add(n);
            }
        }
        java.util.LinkedList<Integer> taps = new java.util.LinkedList<Integer>();
        // Walks parent links back from the goal and prepends each tap, so the list runs from the
        // start board. An already solved board gives an empty list.
        for (String k = goal; from.get(k) != null; k = from.get(k)) taps.addFirst(tap.get(k));
        return taps;
    }

    @Test
    public void puzzleDuelGame() throws Exception {
        String[] u = friends();
        com.mibelia.tvimc.JuegosPiques.Retopuzzlepique g = myTurn(u, 6, "999", com.mibelia.tvimc.JuegosPiques.Retopuzzlepique.class);
        com.mibelia.tvimc.Retos.TileView tiles = (com.mibelia.tvimc.Retos.TileView) g.findViewById(R.id.tile_view);
        // TileView keeps its board in the private tiles field, so it is read through reflection
        // once the puzzle has been shuffled and laid out.
        java.lang.reflect.Field shown = com.mibelia.tvimc.Retos.TileView.class.getDeclaredField("tiles");
        shown.setAccessible(true);
        advanceUntil("puzzle shuffled", () -> shown.get(tiles) != null && tiles.getWidth() > 0);
        android.app.Instrumentation host = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // The 5 s of fake time after resuming must count toward the mark, as the last assertion
        // checks.
        host.callActivityOnPause(g); // a call mid-game: the clock goes on once the player is back
        host.callActivityOnResume(g);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        int[] at = new int[2];
        tiles.getLocationInWindow(at);
        // One third of the shorter side is the cell size. Position p sits at column p % 3 and row
        // p / 3, and each tap lands in the cell's centre: p = 5 is column 2, row 1.
        int side = Math.min(tiles.getWidth(), tiles.getHeight()) / 3;
        // solve gets a clone, so the tile view's own array is never changed by the search.
        for (int p : solve(((int[]) shown.get(tiles)).clone(), 3)) {
            float x = at[0] + (p % 3) * side + side / 2f, y = at[1] + (p / 3) * side + side / 2f;
            for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
                // Down and up are sent to the activity, not the view, so the window's normal
                // dispatch routes them to the tile view by coordinates.
                g.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0));
            }
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
        assertTrue(tiles.isSolved());
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        decided(u, null, "1");
        assertTrue(Integer.parseInt(Piques.piqueGeneral.getUser_mark()) >= 5); // the seconds played after the call count
    }

    @Test
    public void contarPersonasDuelGame() throws Exception {
        String[] u = friends();
        com.mibelia.tvimc.JuegosPiques.Retocontarpersonaspique g = myTurn(u, 2, "0", com.mibelia.tvimc.JuegosPiques.Retocontarpersonaspique.class);
        android.view.ViewGroup entering = (android.view.ViewGroup) g.findViewById(R.id.ll), leaving = (android.view.ViewGroup) g.findViewById(R.id.ll2);
        EditText edit = (EditText) g.findViewById(R.id.edit);
        // Starts from the people already shown: entering minus leaving. Held in an array so the
        // listener can update it.
        int[] inside = {entering.getChildCount() - leaving.getChildCount()};
        for (android.view.ViewGroup street : new android.view.ViewGroup[]{entering, leaving}) {
            street.setOnHierarchyChangeListener(new android.view.ViewGroup.OnHierarchyChangeListener() {
                public void onChildViewAdded(View parent, View child) {
                    // Each child added to the entering row adds one person, and each added to the
                    // leaving row takes one away. Removals are ignored, so the count follows
                    // arrivals only.
                    inside[0] += parent == entering ? 1 : -1;
                }

                public void onChildViewRemoved(View parent, View child) {
                }
            });
        }
        advanceUntil("the count asked", () -> edit.getVisibility() == View.VISIBLE);
        // The first count is answered with the tracked number and checked. The second is left
        // unanswered for 10 s of fake time, so the game ends with a mark of 1, a win against the
        // friend's 0.
        edit.setText("" + inside[0]);
        click(g, R.id.comprobar);
        advanceUntil("next count", () -> edit.getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        dialogButton(DialogInterface.BUTTON_NEUTRAL);
        decided(u, "1", "1");
    }
}
