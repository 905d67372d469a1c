/*
 * Exercises the social screens against BackendServer under Robolectric: profiles, friend requests,
 * invitations, badges, rankings, coupons and the private chat. Each test checks what the screen
 * shows and what lands in the backend's Store. Setup goes through backend calls such as call() and
 * befriend(), or writes into the Store directly. Checks go through state(), which reads the Store
 * under its lock while server threads write to it. Chat tests connect Peer WebSocket clients as
 * the other user; peers collects them so closePeers() can close them after each test, and
 * freshChat() empties the local chat database before each test. Started activities are picked from
 * the shadow with startedOf() and launched from those intents.
 */
package com.mibelia.tvimc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.google.gson.JsonObject;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Objects.Badget;
import com.mibelia.tvimc.Objects.JuegoPique;
import com.mibelia.tvimc.Objects.MensajeChat;
import com.mibelia.tvimc.Objects.Pique;
import com.mibelia.tvimc.Objects.User;
import com.mibelia.tvimc.Utilities.FacebookAPI;
import com.mibelia.tvimc.Utilities.SQLiteHelper;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.WSChatObserver;
import com.mibelia.tvimc.backend.BackendServer;
import com.mibelia.tvimc.backend.Store;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Friends, profiles, chat, badges, rankings and coupons. */
public class FriendsTest extends JobTestBase {

    // ------------------------------------------------------------------ helpers

    private static void befriend(String a, String b) throws Exception {
        // a sends the request and b accepts it. The ids swap between user_id and friend_id because
        // each call is made as the acting user.
        call("v/14/friend/add", "user_id", a, "friend_id", b);
        call("v/14/friend/accept", "user_id", b, "friend_id", a);
    }

    /** Runs the condition against the live backend state under its lock. */
    private static boolean state(java.util.function.Predicate<Store> p) {
        // The Store is shared with the server threads and synchronized on itself, so the predicate
        // sees a consistent state.
        Store st = BackendServer.store();
        synchronized (st) {
            return p.test(st);
        }
    }

    /** The next started activity of that class (others started on the way are skipped). */
    private static Intent startedOf(Activity from, Class<?> type) {
        // Started intents are consumed in order. Any of another class, or with no component such
        // as a chooser, are dropped and will not be seen by later calls.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        // fail() throws, so the return below is never reached.
        fail("no " + type.getSimpleName() + " started from " + from.getClass().getSimpleName());
        return null;
    }

    /** The list row at an adapter position (header rows counted), laid out as shown. */
    private static View row(AbsListView list, int position) {
        // Measures and lays out the list at 480 by 4000 pixels so rows become child views. A
        // position that does not fit fails with "no row".
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // Child index is the adapter position minus the first visible one. With the list scrolled
        // to the top, position 3 is child 3, header rows included.
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        if (v == null) fail("no row " + position);
        return v;
    }

    private static int positionOf(AdapterView<?> list, String text) {
        Adapter a = list.getAdapter();
        // A null adapter gives -1. Amigo items match on their name and others on their string
        // form, and the first item containing the text wins.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object o = a.getItem(i);
            String s = o instanceof Amigo ? ((Amigo) o).getNombre() : String.valueOf(o);
            if (s != null && s.contains(text)) return i;
        }
        return -1;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Perfil openOwnProfile(String uid, String name) throws Exception {
        signedIn(uid, name);
        final Principal principal = launch(Principal.class, null);
        // The drawer header's rl view opens the own profile section.
        click(principal, R.id.rl);
        final Fragment f = principal.getSupportFragmentManager().findFragmentByTag(
                "" + Principal.NAVIGATION_ITEM.PERFIL.ordinal());
        assertNotNull(f);
        // Polled until the profile name arrives from the backend, which means the profile data has
        // loaded.
        waitFor("profile", () -> text(f.getView(), R.id.perfil_nombre).equals(name));
        return (Perfil) f;
    }

    /** My profile, its friends tab, then the profile of the friend of that name (a dialog). */
    private Perfil openFriendsProfile(String me, String myName, final String friendName) throws Exception {
        Perfil mine = openOwnProfile(me, myName);
        // Switches the profile to its friends tab, whose list is filled asynchronously.
        mine.getView().findViewById(R.id.perfil_tab_amigos).performClick();
        final AbsListView amigos = (AbsListView) mine.getView().findViewById(R.id.perfil_lista_amigos);
        waitFor("my friends", () -> amigos.getAdapter() != null);
        int pos = positionOf(amigos, friendName);
        // Clicked with the laid-out row view and the position as both position and id.
        amigos.performItemClick(row(amigos, pos), pos, pos);
        // Running posted work lets the friend's profile fragment be added before it is looked up.
        ShadowLooper.idleMainLooper();
        // The friend's profile is a fragment tagged "perfil" in the fragment manager of the own
        // profile's host.
        final Perfil suyo = (Perfil) mine.getFragmentManager().findFragmentByTag("perfil");
        waitFor("friend's profile", () -> text(suyo.getView(), R.id.perfil_nombre).equals(friendName));
        return suyo;
    }

    // ------------------------------------------------------------------ K. friends and profiles

    @Test
    public void ownProfileFromDrawerHeaderShowsPointsBadgesAndWays() throws Exception {
        String me = newUser("Perfa");
        Perfil perfil = openOwnProfile(me, "Perfa");
        View v = perfil.getView();
        // A new user starts with 100 points, formatted through the app's perfil_puntos string.
        assertEquals(app.getString(R.string.perfil_puntos, 100), text(v, R.id.perfil_puntos));
        final int shown = ((AdapterView<?>) v.findViewById(R.id.perfil_grid)).getAdapter().getCount();
        // The grid shows one cell for every badge the Store defines.
        assertTrue(state(st -> st.badges.size() == shown));
        Activity host = perfil.getActivity();
        v.findViewById(R.id.perfil_amigos).performClick();
        assertEquals(me, startedOf(host, Amigos.class).getStringExtra("id"));
        v.findViewById(R.id.perfil_cupones).performClick();
        startedOf(host, CuponesConseguidos.class);
        v.findViewById(R.id.perfil_ranking).performClick();
        startedOf(host, RankingJuegos.class);
        v.findViewById(R.id.perfil_favoritas).performClick();
        startedOf(host, RecetasFavoritas.class);
        v.findViewById(R.id.perfil_foto).performClick();
        // The photo button asks for an image with ACTION_GET_CONTENT and waits for a result.
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A real 64 by 64 PNG is served for the picked URI, so the app can decode what it reads
        // from the content resolver.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(host.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        final int uid = Integer.parseInt(me);
        // The upload is complete once the Store's files map holds "img" plus the user's new urlimg
        // path.
        waitFor("new photo", () -> state(st -> st.files.containsKey("img" + st.user(uid).get("urlimg").getAsString())));
        waitForBackgroundWork();
        // The preferences keep the full image URL, Utils.urlImage followed by the path the Store
        // recorded.
        assertTrue(state(st -> prefs().getString("urlimg", "").equals(Utils.urlImage + st.user(uid).get("urlimg").getAsString())));
        // The profile background is set from the new photo.
        assertNotNull(((ImageView) v.findViewById(R.id.perfil_fondo)).getDrawable());
    }

    @Test
    public void friendsProfileShowsActivityFriendsAndLeadsToDuels() throws Exception {
        String me = newUser("Perfb"), friend = newUser("Amigob"), other = newUser("Otrob");
        befriend(me, friend);
        // The friend also befriends other, so the friend's list holds exactly two people: me and
        // other.
        befriend(friend, other);
        final Perfil suyo = openFriendsProfile(me, "Perfb", "Amigob");
        waitFor("friend's friends", () -> ((AdapterView<?>) suyo.getView().findViewById(R.id.perfil_lista_amigos)).getAdapter() != null);
        View v = suyo.getView();
        // The friends button is hidden on another user's profile.
        assertEquals(View.GONE, v.findViewById(R.id.perfil_amigos).getVisibility());
        AdapterView<?> actividad = (AdapterView<?>) v.findViewById(R.id.perfil_actividad);
        assertTrue(actividad.getAdapter().getCount() > 0);
        AdapterView<?> susAmigos = (AdapterView<?>) v.findViewById(R.id.perfil_lista_amigos);
        assertEquals(2, susAmigos.getAdapter().getCount());
        assertTrue(positionOf(susAmigos, "Otrob") >= 0 && positionOf(susAmigos, "Perfb") >= 0);
        v.findViewById(R.id.perfil_retar).performClick();
        Intent duel = startedOf(suyo.getActivity(), NuevoPique.class);
        assertEquals(friend, ((Amigo) duel.getParcelableExtra("user")).getId());
        // The duel intent carries the friend as an Amigo and 100 points.
        assertEquals(100, duel.getIntExtra("puntos", 0));
        v.findViewById(R.id.perfil_historico).performClick();
        assertEquals(friend, startedOf(suyo.getActivity(), PiquesHistoricos.class).getStringExtra("id"));
    }

    @Test
    public void friendsScreenAcceptsRejectsAndFiltersRequests() throws Exception {
        // f is already a friend and b and c send requests, so the list shows three entries.
        final String me = newUser("Amigc"), b = newUser("Pideb"), c = newUser("Pidec"), f = newUser("Yaamigo");
        befriend(me, f);
        call("v/14/friend/add", "user_id", b, "friend_id", me);
        call("v/14/friend/add", "user_id", c, "friend_id", me);
        signedIn(me, "Amigc");
        final Amigos screen = launch(Amigos.class, new Intent(app, Amigos.class).putExtra("id", me));
        waitFor("friends and requests", () -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 3);
        AbsListView list = screen.getListView();
        int pb = positionOf(list, "Pideb");
        row(list, pb).findViewById(R.id.aceptar).performClick();
        waitFor("accepted", () -> state(st -> st.isFriend(Integer.parseInt(me), Integer.parseInt(b))));
        waitForBackgroundWork();
        // The toast is the ya_eres_amigo string, then the new friend's name and "!!!".
        assertEquals(app.getString(R.string.ya_eres_amigo) + " Pideb!!!", ShadowToast.getTextOfLatestToast());
        int pc = positionOf(list, "Pidec");
        row(list, pc).findViewById(R.id.rechazar).performClick();
        // Store.requests keys a pending request as "sender>receiver", so a rejection removes c +
        // ">" + me.
        waitFor("rejected", () -> !state(st -> st.requests.contains(c + ">" + me)));
        assertFalse(state(st -> st.isFriend(Integer.parseInt(me), Integer.parseInt(c))));
        waitFor("request row gone", () -> positionOf(screen.getListView(), "Pidec") < 0);
        ((EditText) screen.findViewById(R.id.buscador_amigo)).setText("yaam");
        ListAdapter filtered = screen.getListAdapter();
        assertEquals(1, filtered.getCount());
        assertEquals(f, ((Amigo) filtered.getItem(0)).getId());
        // The screen's menu button leads to the invite screen.
        shadowOf(screen).clickMenuItem(R.id.menu_amigo_boton);
        startedOf(screen, InvitarAmigos.class);
    }

    @Test
    public void aRejectedRequestStaysGoneAfterAcceptingAnother() throws Exception {
        final String me = newUser("Amigr"), b = newUser("Aceptr"), c = newUser("Rechr");
        call("v/14/friend/add", "user_id", b, "friend_id", me);
        call("v/14/friend/add", "user_id", c, "friend_id", me);
        signedIn(me, "Amigr");
        final Amigos screen = launch(Amigos.class, new Intent(app, Amigos.class).putExtra("id", me));
        waitFor("requests", () -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 2);
        AbsListView list = screen.getListView();
        // Rejecting first checks that the reload after the later acceptance does not bring the
        // rejected request back.
        row(list, positionOf(list, "Rechr")).findViewById(R.id.rechazar).performClick();
        waitFor("request row gone", () -> positionOf(screen.getListView(), "Rechr") < 0);
        row(list, positionOf(list, "Aceptr")).findViewById(R.id.aceptar).performClick();
        waitFor("accepted", () -> state(st -> st.isFriend(Integer.parseInt(me), Integer.parseInt(b))));
        waitForBackgroundWork();
        assertEquals(app.getString(R.string.ya_eres_amigo) + " Aceptr!!!", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, positionOf(screen.getListView(), "Rechr"));
        // Only the accepted friend remains.
        assertEquals(1, screen.getListAdapter().getCount());
    }

    private InvitarAmigos openInvite(String me, String name) throws Exception {
        signedIn(me, name);
        final InvitarAmigos screen = launch(InvitarAmigos.class, null);
        // The suggestions adapter signals that the screen's first load is complete.
        waitFor("suggestions", () -> screen.getListAdapter() instanceof com.mibelia.tvimc.Adapters.ArrayListSugeridosAdapter);
        // Laying out row 0 fails early when the list shows nothing.
        row(screen.getListView(), 0);
        return screen;
    }

    @Test
    public void inviteScreenSendsRequestsFromSearchAndSuggestions() throws Exception {
        final String me = newUser("Busca"), f = newUser("Puente"), g = newUser("Sugerida");
        // nanoTime makes the name unique to this run, so the search finds exactly one user.
        final String wanted = "Zq" + (System.nanoTime() % 100000);
        final String x = newUser(wanted);
        befriend(me, f);
        // f links me to g, so g is suggested as a friend of a friend.
        befriend(f, g);
        final InvitarAmigos screen = openInvite(me, "Busca");
        AbsListView list = screen.getListView();
        assertEquals("Sugerida", ((com.mibelia.tvimc.Objects.AmigoSugerido) screen.getListAdapter().getItem(0)).getName());
        // Child 2 is the first suggestion's row, since the list shows two rows before it.
        row(list, 2).findViewById(R.id.button_find_friends_search).performClick();
        waitFor("request to the suggestion", () -> state(st -> st.requests.contains(me + ">" + g)));
        ((EditText) screen.findViewById(R.id.buscador_amigo)).setText(wanted.toLowerCase());
        click(screen, R.id.btn_amigo);
        waitFor("search result", () -> screen.getListAdapter() instanceof com.mibelia.tvimc.Adapters.ArrayListFriendSearchAdapter);
        assertEquals(1, screen.getListAdapter().getCount());
        // The search result takes the same row slot the first suggestion had.
        row(screen.getListView(), 2).findViewById(R.id.button_find_friends_search).performClick();
        waitFor("request to the found user", () -> state(st -> st.requests.contains(me + ">" + x)));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.peticion_amigo_enviada), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookTabInvitesFriendsThroughAppRequests() throws Exception {
        InvitarAmigos screen = openInvite(newUser("Facein"), "Facein");
        // Cleared so the wait below sees only the action this test triggers.
        Facebook.lastAction = null;
        click(screen, R.id.inv_face);
        click(screen, R.id.btn_invitar);
        Intent login = shadowOf(screen).getNextStartedActivity();
        // A login activity is started only when no session exists; launching it lets the flow
        // reach the requests dialog.
        if (login != null) launch(FacebookAPI.FBLoginAct.class, login);
        waitFor("app requests dialog", () -> "apprequests".equals(Facebook.lastAction));
        assertEquals(app.getString(R.string.amigo_quiere_invitar), Facebook.lastParameters.getString("message"));
    }

    @Test
    public void mailTabListsAddressBookAndSharesTheServersInviteText() throws Exception {
        RoboCursor contacts = new RoboCursor();
        // A fake contacts cursor with id, name and email columns is served for the email content
        // URI the app queries.
        contacts.setColumnNames(java.util.Arrays.asList(ContactsContract.Contacts._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA));
        contacts.setResults(new Object[][]{{"1", "Lucia", "lucia@mail.example"}, {"2", "Marcos", "marcos@mail.example"}});
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Email.CONTENT_URI, contacts);
        ResolveInfo whatsapp = new ResolveInfo();
        whatsapp.activityInfo = new ActivityInfo();
        whatsapp.activityInfo.packageName = "com.whatsapp";
        whatsapp.activityInfo.name = "com.whatsapp.ContactPicker";
        // Registers one app that handles text/plain ACTION_SEND; its package is the one the share
        // intent must target.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), whatsapp);
        String me = newUser("Correo");
        final InvitarAmigos screen = openInvite(me, "Correo");
        click(screen, R.id.inv_mail);
        waitFor("contacts", () -> screen.getListAdapter() instanceof com.mibelia.tvimc.Adapters.ArrayListContactAdapter
                && screen.getListAdapter().getCount() == 2);
        // Child 3 is the second contact, past two rows ahead of the contacts.
        assertEquals("marcos@mail.example", text(row(screen.getListView(), 3), R.id.userMail));
        // Clicking the mail tab again reloads the contacts without duplicating them, so the count
        // stays 2.
        click(screen, R.id.inv_mail);
        waitForBackgroundWork();
        assertEquals(2, screen.getListAdapter().getCount());
        click(screen, R.id.btn_invitar);
        // The invite is wrapped in a chooser whose EXTRA_INTENT holds the actual share intent.
        Intent chooser = started(screen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("Correo te invita a jugar", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text ends with the download link carrying the inviting user's id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/descargas.php?id=" + me));
    }

    // ------------------------------------------------------------------ M. badges

    /** Principal opened from a system notification (Notifications.NewBadget's extras). */
    private Principal fromNotification(int type, String itemId) {
        // A static flag shared by every Principal; it is cleared so the new instance acts on the
        // notification extras.
        Principal.cheked = false;
        return launch(Principal.class, new Intent(app, Principal.class).putExtra("type", type).putExtra("item_id", itemId));
    }

    @Test
    public void badgeGridShowsLevelsAndOpensMyBadgeDetail() throws Exception {
        String me = newUser("Logra");
        befriend(me, newUser("Logrb"));
        signedIn(me, "Logra");
        // Type 3 with item id "0" sends Principal to the badge grid for the signed-in user.
        Intent grid = startedOf(fromNotification(3, "0"), Badges.class);
        assertEquals(me, grid.getStringExtra("id"));
        final Badges badges = launch(Badges.class, grid);
        final AdapterView<?> lv = (AdapterView<?>) badges.findViewById(R.id.lista);
        waitFor("badge grid", () -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        int pos = -1;
        // Finds the badge with id "4". If several matched, the last one would be kept.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) if (((Badget) lv.getAdapter().getItem(i)).getId().equals("4")) pos = i;
        Badget sociable = (Badget) lv.getAdapter().getItem(pos);
        // One friend gives that badge status 1 and progress 20.
        assertEquals(1, sociable.getStatus());
        assertEquals(20, sociable.getProgres());
        lv.performItemClick(null, pos, pos);
        Intent detail = startedOf(badges, BadgesDetails.class);
        BadgesDetails screen = launch(BadgesDetails.class, detail);
        // The title joins the not-earned message, formatted with the progress, and the badge's
        // name.
        assertEquals(Utils.stringFormat(app.getString(R.string.tu_no_has_conseguido_el_logro), "20")
                + " Sociable", text(screen.getWindow().getDecorView(), R.id.titulo));
        assertEquals("Haz 1 amigo", text(screen.getWindow().getDecorView(), R.id.desc));
    }

    @Test
    public void friendsBadgeShowsTheirLevelAgainstMine() throws Exception {
        String me = newUser("Nivela"), friend = newUser("Nivelb");
        befriend(me, friend);
        befriend(friend, newUser("Nivelc"));
        for (int i = 0; i < 4; i++) befriend(me, newUser("Niveld" + i)); // my Sociable level 2, theirs 1
        Perfil suyo = openFriendsProfile(me, "Nivela", "Nivelb");
        final AbsListView grid = (AbsListView) suyo.getView().findViewById(R.id.perfil_grid);
        waitFor("friend's badges", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        int pos = 0;
        while (!text(row(grid, pos), R.id.textoEvento).equals("Sociable")) pos++;
        // The friend's progress on that badge is shown as a percentage.
        assertEquals("40%", text(row(grid, pos), R.id.txt_badget));
        grid.performItemClick(row(grid, pos), pos, pos);
        Intent detail = startedOf(suyo.getActivity(), BadgesDetailsAmigo.class);
        assertEquals(1, ((Badget) detail.getParcelableExtra("badget")).getStatus());
        final BadgesDetailsAmigo screen = launch(BadgesDetailsAmigo.class, detail);
        assertEquals(" " + app.getString(R.string.ha_conseguido_el_logro) + " Sociable " + app.getString(R.string.nivel) + " 1",
                text(screen.getWindow().getDecorView(), R.id.titulo));
        // The third level marker is hidden for this badge.
        assertEquals(View.GONE, screen.findViewById(R.id.bola3).getVisibility());
        waitFor("comparison", () -> !text(screen.getWindow().getDecorView(), R.id.txt_compara).isEmpty());
        // compara_logro is formatted with my level 2 first and the friend's level 1 second.
        assertEquals(app.getString(R.string.compara_logro, 2, 1), text(screen.getWindow().getDecorView(), R.id.txt_compara));
    }

    @Test
    public void badgeNotificationOpensTheBadgeFromTheServer() throws Exception {
        String me = newUser("Avisa");
        befriend(me, newUser("Avisb"));
        signedIn(me, "Avisa");
        // Item id "4" makes Principal fetch that badge from the backend before opening its detail,
        // so the start is polled.
        final Principal principal = fromNotification(3, "4");
        waitFor("badge detail", () -> {
            Intent i = shadowOf(principal).peekNextStartedActivity();
            return i != null && BadgesDetails.class.getName().equals(i.getComponent().getClassName());
        });
        Badget b = startedOf(principal, BadgesDetails.class).getParcelableExtra("badget");
        assertEquals("Sociable", b.getTitulo());
        assertEquals(1, b.getStatus());
        assertEquals("Haz 1 amigo", b.getDescripcion()[0]);
    }

    @Test
    public void sharingADuelReportsTheSharingBadge() throws Exception {
        final String me = newUser("Compa");
        signedIn(me, "Compa");
        // A duel is built locally with only the fields the share screen reads.
        Pique pique = new Pique("p1");
        pique.setMd5("p1");
        pique.setGame_status("1");
        JuegoPique juego = new JuegoPique("1");
        juego.setNombre("Buzz");
        pique.setJuego(juego);
        Amigo rival = new Amigo("2");
        rival.setNombre("Bruno");
        pique.setAmigo(rival);
        // logro "pique" tells the share screen that the object extra is a duel.
        Compartir screen = launch(Compartir.class, new Intent(app, Compartir.class).putExtra("logro", "pique").putExtra("object", pique));
        click(screen, R.id.comp_face);
        click(screen, R.id.compartir_enviar);
        // Store.badgeCount is keyed "user/badge". Sharing this duel counts one for badge 19 and
        // nothing for badge 21.
        waitFor("sharing badge counted", () -> state(st -> Integer.valueOf(1).equals(st.badgeCount.get(me + "/19"))));
        assertTrue(state(st -> !st.badgeCount.containsKey(me + "/21")));
    }

    // ------------------------------------------------------------------ N. rankings and coupons

    @Test
    public void rankingsListEveryRankingAndOpenOne() throws Exception {
        signedIn(newUser("Ranka"), "Ranka");
        final RankingJuegos screen = launch(RankingJuegos.class, new Intent(app, RankingJuegos.class));
        waitFor("rankings", () -> screen.getListView().getAdapter() != null && screen.getListView().getAdapter().getCount() > 1);
        AbsListView list = screen.getListView();
        int last = list.getAdapter().getCount() - 1;
        // The general ranking is the last entry in the list.
        assertEquals("Ranking general", ((JuegoPique) list.getAdapter().getItem(last)).getNombre());
        list.performItemClick(null, last, last);
        // It opens the web page at the base URL plus web/ranking/general.
        assertEquals(Utils.url + "web/ranking/general",
                startedOf(screen, WebViewNews.class).getStringExtra("url"));
    }

    @Test
    public void couponsWonAreListedAndOpen() throws Exception {
        final String me = newUser("Cupa");
        // Writes the won coupon straight into the Store under its lock. Comparing put's result
        // with null only turns the call into the boolean state() needs.
        state(st -> st.cupones.put(Integer.parseInt(me), new java.util.LinkedHashSet<Integer>(java.util.Arrays.asList(2))) == null);
        signedIn(me, "Cupa");
        final CuponesConseguidos screen = launch(CuponesConseguidos.class, new Intent(app, CuponesConseguidos.class));
        final AdapterView<?> lv = (AdapterView<?>) screen.findViewById(R.id.lista_concur);
        waitFor("coupons", () -> lv.getAdapter() != null);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Cena para dos", text(row((AbsListView) lv, 0), R.id.text));
        lv.performItemClick(null, 0, 0);
        // A coupon opens its web page at web/cupon/ plus the coupon id.
        assertEquals(Utils.url + "web/cupon/2",
                startedOf(screen, WebViewCartelones.class).getStringExtra("url"));
    }

    // ------------------------------------------------------------------ L. chat

    /** The other user of a chat: a plain WebSocket client of the stand-in's socket. */
    private static class Peer extends WebSocketClient {
        /**
         * A copy-on-write list, since the socket thread appends while the test thread iterates.
         */
        final List<JsonObject> got = new CopyOnWriteArrayList<JsonObject>();

        Peer(String uid) throws Exception {
            super(new URI(Utils.urlChat + "?user_id=" + uid + "&tz=0"));
            // Blocks up to 5 seconds and fails the test if the socket is not open by then.
            assertTrue(connectBlocking(5, TimeUnit.SECONDS));
        }

        @Override public void onOpen(ServerHandshake h) {}
        @Override public void onMessage(String m) { got.add(json(m)); }
        @Override public void onClose(int code, String reason, boolean remote) {}
        @Override public void onError(Exception e) {}

        /**
         * Waits for a message with this func and, when key is not null, that key equal to value.
         * The last match is returned.
         */
        JsonObject received(final String func, final String key, final String value) throws Exception {
            final JsonObject[] found = new JsonObject[1];
            waitFor(func, () -> {
                for (JsonObject o : got)
                    if (o.get("func").getAsString().equals(func) && (key == null || o.get(key).getAsString().equals(value))) found[0] = o;
                return found[0] != null;
            });
            return found[0];
        }

        void say(String msgId, String texto, String channel) {
            // The JSON is built by concatenation, so ids, text and channel must hold no quote or
            // backslash.
            send("{\"func\":\"msg\",\"msg_id\":\"" + msgId + "\",\"texto\":\"" + texto + "\",\"channel\":\"" + channel + "\",\"tz\":0}");
        }
    }

    /**
     * Every peer a test opens, closed after it by closePeers().
     */
    private final List<Peer> peers = new ArrayList<Peer>();

    private Peer peer(String uid) throws Exception {
        Peer p = new Peer(uid);
        peers.add(p);
        return p;
    }

    /**
     * A channel is the lower id, a dash and the higher, whatever the order of the ids: 12 and 7
     * give "7-12".
     */
    private static String channel(String a, String b) {
        int x = Integer.parseInt(a), y = Integer.parseInt(b);
        return Math.min(x, y) + "-" + Math.max(x, y);
    }

    /**
     * Returns the Store's state for that message, or -1 if the server has not stored it. The tests
     * wait on 1 once the server has the message and on 2 once the app has taken it.
     */
    private static int chatState(final String msgId) {
        Store st = BackendServer.store();
        synchronized (st) {
            for (JsonObject m : st.chat) if (m.get("msg_id").getAsString().equals(msgId)) return m.get("state").getAsInt();
        }
        return -1;
    }

    private static Amigo amigo(String id, String name) {
        Amigo a = new Amigo(id);
        a.setNombre(name);
        // The image path is only there to fill the field the chat header reads.
        a.setImage("/userprofiles/default.png");
        return a;
    }

    /** Each test starts with an empty chat database (JobTestBase drops the chat session and the banners). */
    @Before
    public void freshChat() throws Exception {
        // Empties the local chat database so stored conversations and messages from one test
        // cannot show up in another.
        SQLiteHelper.sharedHelper(app).borrarDB();
    }

    @After
    public void closePeers() throws Exception {
        for (Peer p : peers) p.closeBlocking();
    }

    /** Opens a chat as Android does. */
    private static Chat openChat(String friend, String name) {
        // The chat reads the friend it talks to from the "friend" extra.
        return launch(Chat.class, new Intent(RuntimeEnvironment.getApplication(), Chat.class).putExtra("friend", amigo(friend, name)));
    }

    private static String headerStatus(Chat chat) {
        View header = chat.getSupportActionBar().getCustomView();
        // The header's custom view is set only once the chat is ready, so "" is returned until
        // then.
        return header == null ? "" : text(header, R.id.status_friend);
    }

    @Test
    public void privateChatGetsHistoryDeliversReadsAndShowsOnline() throws Exception {
        final String me = newUser("Chata"), friend = newUser("Chatb");
        befriend(me, friend);
        final String ch = channel(me, friend);
        Peer other = peer(friend);
        // Sent before the user opens the chat, so it reaches the app as history.
        other.say("antes-" + ch, "Te escribi antes", ch);
        signedIn(me, "Chata");
        final Chat chat = openChat(friend, "Chatb");
        // The input is enabled once the chat is connected, and the header reports the friend
        // online while the peer's socket is open.
        waitFor("chat ready", () -> chat.findViewById(R.id.chat_text).isEnabled()
                && headerStatus(chat).equals(app.getString(R.string.en_linea)));
        waitFor("history delivered", () -> chatState("antes-" + ch) == 2);
        assertEquals("Te escribi antes", SQLiteHelper.sharedHelper(app).getMsg(new String[]{"antes-" + ch}).getFrase());
        // Taking the history message makes the app send its state back to the sender.
        other.received("state_msg", "msg_id", "antes-" + ch);

        ((EditText) chat.findViewById(R.id.chat_text)).setText("Hola Chatb");
        click(chat, R.id.chat_send);
        JsonObject got = other.received("new_msg", "texto", "Hola Chatb");
        final String id = got.get("msg_id").getAsString();
        assertEquals(ch, got.get("channel").getAsString());
        assertEquals("Chata", got.get("username").getAsString());
        // The peer marks the app's message read; the app stores state 2 for it.
        other.send("{\"func\":\"state_msg\",\"state\":2,\"channel\":\"" + ch + "\",\"msg_id\":\"" + id + "\"}");
        waitFor("read mark", () -> SQLiteHelper.sharedHelper(app).getMsg(new String[]{id}).getStatus() == 2);

        other.say("ahora-" + ch, "Y ahora", ch);
        waitFor("delivered to the open chat", () -> chatState("ahora-" + ch) == 2);
        // Messages from the friend are stored with persona 1.
        assertEquals(1, SQLiteHelper.sharedHelper(app).getMsg(new String[]{"ahora-" + ch}).getPersona());
        assertEquals(3, SQLiteHelper.sharedHelper(app).getAllMsgs(new String[]{ch}).size());

        // A second Chat instance shows what the first stored in the local database.
        final Chat again = openChat(friend, "Chatb");
        final AbsListView kept = (AbsListView) again.findViewById(R.id.lv);
        waitFor("kept conversation shown again", () -> {
            String shown = "";
            for (int i = 0; kept.getAdapter() != null && i < kept.getAdapter().getCount(); i++)
                if (kept.getAdapter().getItem(i) instanceof MensajeChat) shown += ((MensajeChat) kept.getAdapter().getItem(i)).getFrase() + "|";
            return shown.contains("Te escribi antes|") && shown.contains("Hola Chatb|") && shown.contains("Y ahora|");
        });

        // Closing the peer's socket turns the header to offline.
        other.closeBlocking();
        waitFor("offline", () -> headerStatus(chat).equals(app.getString(R.string.desconectado)));
    }

    private static List<String> shownMessages(AbsListView lv) {
        List<String> shown = new ArrayList<String>();
        // Only MensajeChat items count, so other rows in the list are ignored.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i) instanceof MensajeChat) shown.add(((MensajeChat) lv.getAdapter().getItem(i)).getFrase());
        return shown;
    }

    @Test
    public void olderMessagesStayWithTheNewestAfterPauseAndResume() throws Exception {
        final String me = newUser("Paga"), friend = newUser("Pagb");
        befriend(me, friend);
        final String ch = channel(me, friend);
        Peer other = peer(friend);
        for (int i = 0; i < 30; i++) {
            other.say("pag" + i + "-" + ch, "m" + i, ch);
            final String id = "pag" + i + "-" + ch;
            // Each message waits until the server has stored it, so all 30 exist before the chat
            // opens.
            waitFor("message at the server", () -> chatState(id) >= 1);
        }
        signedIn(me, "Paga");
        openChat(friend, "Pagb");
        // The first chat instance takes the whole history, ending with the 30th message.
        waitFor("history delivered", () -> chatState("pag29-" + ch) == 2);
        ActivityController<Chat> again = Robolectric.buildActivity(Chat.class,
                new Intent(app, Chat.class).putExtra("friend", amigo(friend, "Pagb"))).setup();
        final AbsListView lv = (AbsListView) again.get().findViewById(R.id.lv);
        // A new chat shows the newest 25 messages first.
        waitFor("newest page", () -> shownMessages(lv).size() == 25);
        ((android.view.ViewGroup) row(lv, 0)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(30, shownMessages(lv).size());
        again.pause().resume();
        // The private ProgressDialog is read by reflection to know when the reload after resume is
        // done.
        Field pd = Chat.class.getDeclaredField("pd");
        pd.setAccessible(true);
        final android.app.ProgressDialog loading = (android.app.ProgressDialog) pd.get(again.get());
        waitFor("reloaded", () -> !loading.isShowing());
        List<String> shown = shownMessages(lv);
        assertTrue(shown.contains("m29"));
        // After resume all 30 messages are still shown, newest included.
        assertEquals(30, shown.size());
    }

    private static void chatMenuButton(Chat chat, String expected) {
        // The header's user area opens a dialog whose first button blocks or unblocks, depending
        // on the current state.
        chat.getSupportActionBar().getCustomView().findViewById(R.id.rl_user).performClick();
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView boton = (TextView) menu.findViewById(R.id.boton1);
        assertEquals(expected, boton.getText().toString());
        boton.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void blockingAFriendStopsTheirMessagesUntilUnblocked() throws Exception {
        final String me = newUser("Bloqa"), friend = newUser("Bloqb");
        befriend(me, friend);
        final String ch = channel(me, friend);
        Peer other = peer(friend);
        signedIn(me, "Bloqa");
        final Chat chat = openChat(friend, "Bloqb");
        waitFor("chat ready", () -> chat.findViewById(R.id.chat_text).isEnabled());
        chatMenuButton(chat, app.getString(R.string.bloquear));
        // Store.locks keys a block as the blocking user, a slash and the channel.
        waitFor("blocked", () -> state(st -> st.locks.contains(me + "/" + ch)));
        // The chat's private bloked flag turns true once the server has confirmed the block.
        waitFor("block acknowledged", () -> {
            Field bloked = Chat.class.getDeclaredField("bloked");
            bloked.setAccessible(true);
            return bloked.getBoolean(chat);
        });
        other.say("bloq-" + ch, "No me lees", ch);
        // The server still answers the sender with a state_msg, yet nothing reaches the app's
        // database.
        other.received("state_msg", "msg_id", "bloq-" + ch);
        ShadowLooper.idleMainLooper();
        assertEquals(0, SQLiteHelper.sharedHelper(app).getAllMsgs(new String[]{ch}).size());
        chatMenuButton(chat, app.getString(R.string.desbloquear));
        waitFor("unblocked", () -> !state(st -> st.locks.contains(me + "/" + ch)));
        other.say("desbloq-" + ch, "Ya me lees", ch);
        waitFor("delivered after unblocking", () -> chatState("desbloq-" + ch) == 2);
        // The message sent while blocked stays at state 1, never delivered to the app.
        assertEquals(1, chatState("bloq-" + ch));
    }

    @Test
    public void pickingAFriendStartsANewConversation() throws Exception {
        String me = newUser("Elige"), uno = newUser("Unoe"), otro = newUser("Otroe");
        befriend(me, uno);
        befriend(me, otro);
        signedIn(me, "Elige");
        ChatGeneral general = launch(ChatGeneral.class, null);
        // The empty notice shows while no conversation is stored.
        assertEquals(View.VISIBLE, general.findViewById(R.id.chat_general_vacio).getVisibility());
        click(general, R.id.nueva_conversacion);
        // New conversation starts the friend picker for a result.
        Intent pick = shadowOf(general).getNextStartedActivityForResult().intent;
        final AmigosChat friends = launch(AmigosChat.class, pick);
        waitFor("friends to pick", () -> friends.getListView().getAdapter() != null && friends.getListView().getAdapter().getCount() == 3);
        int pos = positionOf(friends.getListView(), "Otroe");
        friends.getListView().performItemClick(row(friends.getListView(), pos), pos, pos);
        // Picking a friend sets the result and finishes the picker.
        assertTrue(friends.isFinishing());
        // The picker's result is handed back to ChatGeneral by hand, as Android does between the
        // two activities.
        shadowOf(general).receiveResult(pick, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());
        assertEquals(otro, ((Amigo) startedOf(general, Chat.class).getParcelableExtra("friend")).getId());
    }

    @Test
    public void conversationListShowsArrivingMessagesAndOpensTheChat() throws Exception {
        final String me = newUser("Lista"), friend = newUser("Listb");
        befriend(me, friend);
        String ch = channel(me, friend);
        Peer other = peer(friend);
        signedIn(me, "Lista");
        ChatGeneral general = launch(ChatGeneral.class, null);
        // Polled until the backend sees this user online, before the peer sends anything.
        waitFor("online", () -> state(st -> st.online(Integer.parseInt(me))));
        other.say("lista-" + ch, "Hola lista", ch);
        final AbsListView lista = (AbsListView) general.findViewById(R.id.lista_conversaciones);
        waitFor("conversation", () -> lista.getAdapter() != null && lista.getAdapter().getCount() == 1);
        View conversation = row(lista, 0);
        // The conversation row shows the sender's name and the last text.
        assertEquals("Listb", text(conversation, R.id.nombre));
        assertEquals("Hola lista", text(conversation, R.id.texto));
        assertEquals(View.GONE, general.findViewById(R.id.chat_general_vacio).getVisibility());
        lista.performItemClick(conversation, 0, 0);
        assertEquals(friend, ((Amigo) startedOf(general, Chat.class).getParcelableExtra("friend")).getId());
    }

    private static String bannerText(Activity a) {
        // Looked up from the root view, so a banner added over the content is found; "" while none
        // is shown.
        TextView t = (TextView) a.getWindow().getDecorView().getRootView().findViewById(R.id.toastText);
        return t == null ? "" : t.getText().toString();
    }

    @Test
    public void messageWhileElsewhereShowsBannerStoresItAndRefreshesCounter() throws Exception {
        final String me = newUser("Fuera"), friend = newUser("Fuerb");
        befriend(me, friend);
        String ch = channel(me, friend);
        Peer other = peer(friend);
        signedIn(me, "Fuera");
        // Lifecycle steps as a user would take them: home opens the conversation list, then comes
        // back to the front while the list's activity is destroyed.
        ActivityController<Principal> home = Robolectric.buildActivity(Principal.class).setup();
        waitForBackgroundWork();
        shadowOf(home.get()).clickMenuItem(R.id.menu_chat);
        Intent list = startedOf(home.get(), ChatGeneral.class);
        home.pause().stop();
        ActivityController<ChatGeneral> general = Robolectric.buildActivity(ChatGeneral.class, list).setup();
        waitFor("online", () -> state(st -> st.online(Integer.parseInt(me))));
        general.pause();
        home.restart().start().resume();
        general.stop().destroy();
        final Principal principal = home.get();
        ShadowLooper.idleMainLooper();
        // Set to -1 so the wait below can only pass on a count refreshed after the message.
        Principal.texto_noti = -1;
        other.say("fuera-" + ch, "Te busco", ch);
        // The banner reads as the sender's name, " dice: " and the message text.
        waitFor("banner", () -> bannerText(principal).equals("Fuerb dice: Te busco"));
        principal.getWindow().getDecorView().findViewById(R.id.ll).performClick();
        startedOf(principal, ChatGeneral.class);
        final Store st = BackendServer.store();
        // The counter must equal the Store's unread count for this user, read under its lock.
        waitFor("counter", () -> {
            synchronized (st) {
                return Principal.texto_noti == st.unread(Integer.parseInt(me), -1);
            }
        });
        // The message is also saved as the latest text of a stored conversation with the sender.
        User stored = SQLiteHelper.sharedHelper(app).getAllUsers().get(0);
        assertEquals(Integer.parseInt(friend), stored.getUser_id());
        assertEquals("Te busco", stored.getLasText());
        assertEquals(ch, stored.getChanel_id());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void storedConversationsKeepTheLatestFirstAndPageMessagesNewestFirst() {
        SQLiteHelper db = SQLiteHelper.sharedHelper(app);
        db.insertUser(user(7, "Siete", 1000, "viejo"));
        db.insertUser(user(9, "Nueve", 2000, "medio"));
        // A second insert for id 7 is ignored. Two users remain, and 7 keeps its first name and
        // time 1000, so 9 at 2000 lists first.
        db.insertUser(user(7, "Otro siete", 5000, "repetido"));
        assertEquals(9, db.getAllUsers().get(0).getUser_id());
        ContentValues last = new ContentValues();
        last.put("last", 3000d);
        last.put("lastext", "nuevo");
        // Raising 7's time to 3000 moves it ahead of 9 and replaces its last text.
        db.updateUser(last, new String[]{"7"});
        List<User> users = db.getAllUsers();
        assertEquals(2, users.size());
        assertEquals("Siete", users.get(0).getName());
        assertEquals("nuevo", users.get(0).getLasText());
        assertTrue(db.getUser(new String[]{"9"}));
        assertFalse(db.getUser(new String[]{"8"}));
        // Thirty messages in channel 7-9 at times 0 to 29000, with persona alternating 0 and 1.
        for (int i = 0; i < 30; i++) db.insertMesagge(new MensajeChat("m" + i, i % 2, "id" + i, i * 1000d, 0, "7-9"));
        // A newer message in another channel must not appear in 7-9's pages.
        db.insertMesagge(new MensajeChat("otro canal", 0, "x", 99999d, 0, "1-7"));
        // The limit is "offset,count" and pages are newest first. 0,25 gives m29 down to m5; 25,25
        // gives the five left, m4 down to m0.
        List<MensajeChat> page = db.getLimitedMsgs(new String[]{"7-9"}, "0,25");
        assertEquals(25, page.size());
        assertEquals("m29", page.get(0).getFrase());
        assertEquals("m5", page.get(24).getFrase());
        page = db.getLimitedMsgs(new String[]{"7-9"}, "25,25");
        assertEquals(5, page.size());
        assertEquals("m0", page.get(4).getFrase());
        ContentValues read = new ContentValues();
        read.put("state", 2);
        db.updateMsg(read, new String[]{"id3"});
        assertEquals(2, db.getMsg(new String[]{"id3"}).getStatus());
        // Updating the state keeps the rest: id3 was stored with persona 3 % 2 = 1.
        assertEquals(1, db.getMsg(new String[]{"id3"}).getPersona());
        db.borrarDB();
        assertEquals(0, SQLiteHelper.sharedHelper(app).getAllUsers().size());
    }

    private static User user(int id, String name, double last, String text) {
        User u = new User(id);
        u.setName(name);
        u.setImage("");
        u.setLastTimeComent(last);
        // The channel pairs the id with 8 in min-max order: 7 gives "7-8" and 9 gives "8-9".
        u.setChanel_id(Math.min(id, 8) + "-" + Math.max(id, 8));
        u.setLasText(text);
        return u;
    }

    @Test
    public void requestNoLongerPendingFailsAndNoFriendsIsSaid() throws Exception {
        final String me = newUser("Tarde"), b = newUser("Retira");
        call("v/14/friend/add", "user_id", b, "friend_id", me);
        signedIn(me, "Tarde");
        final Amigos screen = launch(Amigos.class, new Intent(app, Amigos.class).putExtra("id", me));
        waitFor("request", () -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 1);
        assertEquals(View.GONE, screen.findViewById(R.id.no_amigos).getVisibility());
        // The request is withdrawn on the backend while the screen still shows it.
        call("v/14/friend/reject", "user_id", me, "friend_id", b);
        row(screen.getListView(), 1).findViewById(R.id.aceptar).performClick();
        // Accepting a request that is no longer pending makes the app show the generic error
        // toast.
        waitFor("error", () -> app.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(state(st -> st.isFriend(Integer.parseInt(me), Integer.parseInt(b))));
        // The row stays in the list after the failure.
        assertEquals(1, screen.getListAdapter().getCount());

        signedIn(b, "Retira");
        final Amigos alone = launch(Amigos.class, new Intent(app, Amigos.class).putExtra("id", b));
        // b has no friends and no requests, so the screen shows the no-friends notice.
        waitFor("no friends", () -> alone.findViewById(R.id.no_amigos).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string._no_tienes_amigos_aun_), text(alone.getWindow().getDecorView(), R.id.nofriends));
    }
}
