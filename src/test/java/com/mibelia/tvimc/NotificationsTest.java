/*
 * Drives the app's screens under Robolectric against the local BackendServer: each test creates
 * users on the backend, writes the signed-in preferences, launches screens, waits while idling the
 * main looper until background work lands, then checks both the UI (banners, posted notifications,
 * started intents) and the backend's store (notifications, users, media, tweets, reports). Push
 * tests hand intents to GCMIntentService with the process reported in front or in the background,
 * which decides between a banner and a system notification. Chat tests open the app's socket
 * session and a FriendSocket as the other party. Reads of BackendServer.store() lock on it and
 * copy what they return, because the server's threads change it.
 */
package com.mibelia.tvimc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.media.AudioManager;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mibelia.tvimc.Objects.Amigo;
import com.mibelia.tvimc.Objects.NotificacionEspecial;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.Objects.User;
import com.mibelia.tvimc.Utilities.FacebookAPI;
import com.mibelia.tvimc.Utilities.SQLiteHelper;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.Utilities.UtilsLauncher;
import com.mibelia.tvimc.Utilities.WSChatObserver;
import com.mibelia.tvimc.VVS.Activities.VVPrefsActivity;
import com.mibelia.tvimc.VVS.Activities.VVTwitterTimelineActivity;
import com.mibelia.tvimc.backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Notifications and push, social photos and sharing, preferences, Twitter, chat store. */
public class NotificationsTest extends JobTestBase {

    @Before
    public void freshStatics() {
        WSChatObserver.stackNotificaciones.clear();
        WSChatObserver.stackNotificacionesTexto.clear();
        WSChatObserver.observedFragment.clear();
        WSChatObserver.observed.clear();
        closeSocketSession();
        Principal.cheked = false;
        inFront(true);
        freshChatStore();
    }

    // ------------------------------------------------------------------ helpers

    /** The socket session is a static of WSChatObserver: one left open by an earlier test (another user) is closed. */
    private static void closeSocketSession() {
        // The session is read by reflection. Disconnect runs only when a session exists, but
        // chatConected is reset either way, so waits on it start from false.
        try {
            java.lang.reflect.Field f = WSChatObserver.class.getDeclaredField("sharedInstance");
            f.setAccessible(true);
            if (f.get(null) != null) ((WSChatObserver) f.get(null)).disconnect();
            WSChatObserver.chatConected = false;
        } catch (Exception e) {
            // Reflection failures become unchecked so that this can be called from a @Before
            // method that declares no exceptions.
            throw new RuntimeException(e);
        }
    }

    /** SQLiteHelper keeps its database in statics; each test has its own data folder. */
    private static void freshChatStore() {
        try {
            // Both statics are nulled so that the helper and database of the previous test's
            // application are not reused by the next SQLiteHelper.sharedHelper(app).
            for (String f : new String[]{"sharedInstance", "database"}) {
                java.lang.reflect.Field field = SQLiteHelper.class.getDeclaredField(f);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The app's process is in front (true) or in the background (false), as the host reports it. */
    private void inFront(boolean front) {
        // A single process entry under the app's package name. Its importance, FOREGROUND or
        // CACHED, is the value that reports the app as in front or in the background.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        p.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
    }

    /** Delivers an intent to GCMIntentService as the push service does (its worker thread runs it). */
    private static void deliver(Intent intent) {
        // create() runs onCreate and startCommand(0, 1) runs onStartCommand with start id 1. The
        // work itself runs on the service's worker thread, which is why callers follow this with
        // waitFor.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    private static Intent push(String aps) {
        // The push payload travels as a JSON string in the aps extra of a RECEIVE intent, the
        // shape every push in these tests uses.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("aps", aps);
    }

    private static JsonObject user(String id) {
        // The backend's request threads change the store, so the read locks on it and returns a
        // deep copy that later writes cannot alter.
        synchronized (BackendServer.store()) {
            return BackendServer.store().user(Integer.parseInt(id)).deepCopy();
        }
    }

    /**
     * Keeps the store's order, so get(0) is the user's first stored notification.
     */
    private static List<JsonObject> notificationsOf(String id) {
        List<JsonObject> l = new ArrayList<JsonObject>();
        synchronized (BackendServer.store()) {
            for (JsonObject n : BackendServer.store().notifications)
                if (n.get("user_id").getAsInt() == Integer.parseInt(id)) l.add(n.deepCopy());
        }
        return l;
    }

    private Principal principal(String id, String name) throws Exception {
        // The preferences are written before the launch so that the screen starts as this user's
        // home.
        signedIn(id, name);
        return launch(Principal.class, null);
    }

    /** The started activities of a screen, until one of the given class (fails when none comes). */
    private static Intent startedOf(final Activity from, final Class<?> type) throws Exception {
        // A one-slot array lets the lambda hand back the intent. Each poll drains every started
        // intent and keeps the last one of the wanted class, so intents for other screens started
        // earlier are dropped.
        final Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " started", () -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    // ------------------------------------------------------------------ notifications, push

    @Test
    public void notificationCentreMarksReadAndRoutesTheItem() throws Exception {
        String id = newUser("Nora");
        Principal home = principal(id, "Nora");
        // The first options-menu item's action view opens the notification centre. Robolectric
        // only records the started intent, so the test launches that screen itself.
        shadowOf(home).getOptionsMenu().getItem(0).getActionView().performClick();
        final CentroNotificaciones centre = launch(CentroNotificaciones.class, startedOf(home, CentroNotificaciones.class));
        final ListView list = ((PullToRefreshListView) centre.findViewById(R.id.lista)).getRefreshableView();
        // More than one row is needed because the click below uses position 1.
        waitFor("notifications listed", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        list.performItemClick(null, 1, 0);
        Intent web = startedOf(centre, WebViewNews.class);
        // The url is also the failure message, so a failure shows it; the url must end with the
        // signed-in user's id appended.
        assertTrue(web.getStringExtra("url"), web.getStringExtra("url").endsWith("/web/bienvenida&user_id=" + id));
        // After the tap, the user's first notification must reach status 1 on the backend.
        waitFor("read on the server", () -> notificationsOf(id).get(0).get("status").getAsInt() == 1);
    }

    @Test
    public void pushRegistrationStoresTheKey() throws Exception {
        String id = newUser("Pablo");
        principal(id, "Pablo");
        // Launching Principal starts a push registration service. That intent is fed back into
        // GCMIntentService, as if the push service had answered.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
        deliver(registration);
        // Waits until the backend user record has a pushkey, then checks it is the registration id
        // of the test environment, sent with platform android.
        waitFor("push key stored", () -> user(id).has("pushkey"));
        assertEquals("local-gcm-regid", user(id).get("pushkey").getAsString());
        assertEquals("android", user(id).get("plat").getAsString());
    }

    @Test
    public void pushInFrontShowsBannerThatRoutes() throws Exception {
        String id = newUser("Olga");
        final Principal home = principal(id, "Olga");
        // tipo 5 carries a full url as item_id.
        deliver(push("{\"alert\":\"Nueva receta\",\"tipo\":5,\"item_id\":\"" + Utils.url + "web/receta\",\"img\":\"\",\"sound\":\"default\"}"));
        final View[] banner = new View[1];
        // Searches the whole window tree for the banner's text view; the assignment inside the
        // lambda keeps it for the checks below.
        waitFor("banner", () -> (banner[0] = home.getWindow().getDecorView().getRootView().findViewById(R.id.toastText)) != null);
        assertEquals("Nueva receta", ((TextView) banner[0]).getText().toString());
        // In front, the push becomes an in-screen banner and no system notification is posted.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // Tapping the banner's container opens the news page at the pushed url, with the user id
        // appended.
        home.getWindow().getDecorView().findViewById(R.id.ll).performClick();
        Intent web = startedOf(home, WebViewNews.class);
        assertEquals(Utils.url + "web/receta&user_id=" + id, web.getStringExtra("url"));
    }

    /** The texts of the banners on a screen. */
    private static List<String> banners(View v) {
        // A depth-first walk that collects the text of every toastText view, so that tests can
        // check how many banners are up and which ones.
        List<String> l = new ArrayList<String>();
        if (v.getId() == R.id.toastText) l.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) l.addAll(banners(((android.view.ViewGroup) v).getChildAt(i)));
        return l;
    }

    @Test
    public void pushInFrontOffersTheNewChallengeInTheList() throws Exception {
        String id = newUser("Nico");
        Principal home = principal(id, "Nico");
        // Selects the JUEGOS drawer entry by its ordinal. The challenge list fragment is then
        // found through WSChatObserver.observedFragment, where it is registered.
        home.onNavigationItemSelected(Principal.NAVIGATION_ITEM.JUEGOS.ordinal(), -1);
        final RetosTodosFragment[] list = new RetosTodosFragment[1];
        waitFor("challenge list", () -> {
            for (Object f : WSChatObserver.observedFragment) if (f instanceof RetosTodosFragment) list[0] = (RetosTodosFragment) f;
            // Its view is required too, because the rows and the new-challenge button are looked
            // up in it.
            return list[0] != null && list[0].getView() != null;
        });
        final ListView rows = first(list[0].getView(), PullToRefreshListView.class).getRefreshableView();
        waitFor("challenges listed", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 2);
        // The row count before the push; the new challenge must add exactly one row.
        final int before = rows.getAdapter().getCount();
        deliver(push("{\"alert\":\"Nuevo reto\",\"tipo\":0,\"item_id\":\"2\",\"img\":\"\",\"sound\":\"default\"}"));
        final View button = list[0].getView().findViewById(R.id.boton_socket_general);
        // The push only reveals the button. The row is added when the button is pressed, and the
        // button is hidden again afterwards.
        waitFor("new challenge button", () -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        waitFor("challenge added", () -> rows.getAdapter().getCount() == before + 1);
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void pushInBackgroundPostsNotificationThatOpensTheChallenge() throws Exception {
        String id = newUser("Berta");
        signedIn(id, "Berta");
        // In the background, the push must become a system notification instead of a banner.
        inFront(false);
        deliver(push("{\"alert\":\"Nuevo reto\",\"tipo\":0,\"item_id\":\"1\",\"sound\":\"default\",\"data\":{\"titulo\":\"Reto\"}}"));
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // tipo 0 posts under notification id 5, as in the table of
        // backgroundPushOfEachKindPostsItsNotification.
        waitFor("notification", () -> shadowOf(nm).getNotification(5) != null);
        Intent open = tap(nm, 5);
        assertEquals(Principal.class.getName(), open.getComponent().getClassName());
        // Back in front, Principal started from the notification's intent goes on to the challenge
        // details and leaves challenge 1 as the current challenge.
        inFront(true);
        Principal home = launch(Principal.class, open);
        startedOf(home, Retodetails.class);
        assertEquals("1", ((MibeliaApplication) app).getReto(home).getId());
    }

    @Test
    public void badgeNotificationWithoutAnItemOpensTheBadgeList() throws Exception {
        String id = newUser("Bea");
        signedIn(id, "Bea");
        inFront(false);
        // The push has no item_id, so the tap must open the user's badge list rather than the
        // details of one badge.
        deliver(push("{\"alert\":\"Nueva insignia\",\"tipo\":3,\"img\":\"\",\"sound\":\"default\"}"));
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> shadowOf(nm).getNotification(4) != null);
        Intent open = tap(nm, 4);
        inFront(true);
        assertEquals(id, startedOf(launch(Principal.class, open), Badges.class).getStringExtra("id"));
    }

    @Test
    public void backgroundPushOfEachKindPostsItsNotification() throws Exception {
        signedIn(newUser("Mar"), "Mar");
        inFront(false);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // tipo, notification id, "type" extra of the Principal intent it opens (-1: none), item_id
        Object[][] kinds = {{0, 5, 0, "1"}, {1, 2, 1, "p1"}, {2, 0, 2, "44"}, {3, 4, 3, "2"}, {5, 1, 5, "http://n"}, {6, 3, 6, null}, {9, 1, -1, null}};
        // Each kind is delivered, then awaited until its notification's tap matches. For example,
        // {2, 0, 2, "44"} means tipo 2 posts notification 0, whose tap opens Principal with type 2
        // and item_id 44, while {9, 1, -1, null} posts notification 1 with no type extra.
        for (final Object[] k : kinds) {
            // Every push carries the same data block, which chat kinds read for the friend. A null
            // k[3] is concatenated as the text null, but opens then skips the item check.
            deliver(push("{\"alert\":\"aviso " + k[0] + "\",\"tipo\":" + k[0] + ",\"item_id\":\"" + k[3] + "\",\"img\":\"\",\"sound\":\"\","
                    + "\"data\":{\"titulo\":\"T\",\"friend_id\":\"77\",\"username\":\"Vera\",\"image\":\"\",\"channel\":\"7-77\"}}"));
            waitFor("notification " + k[0], () -> opens(nm, k));
        }
        // later pushes leave the earlier notifications' taps alone (news and other share one notification)
        for (Object[] k : kinds) if ((Integer) k[0] != 5) assertTrue("tap of " + k[0], opens(nm, k));
        // The chat push (tipo 6) is stored as a conversation whose last text is the alert. In the
        // background, no banner is left queued.
        assertEquals("aviso 6", conversations().get(0).getLasText());
        assertTrue(WSChatObserver.stackNotificaciones.isEmpty());
        inFront(true);
        // Tapping notification 3 opens the chat with friend 77, taken from the push's data.
        assertEquals("77", ((Amigo) startedOf(launch(Principal.class, tap(nm, 3)), Chat.class).getParcelableExtra("friend")).getId());
        // a second sender turns it into the summary, which opens the conversation list
        inFront(false);
        deliver(push("{\"alert\":\"hola\",\"tipo\":6,\"img\":\"\",\"sound\":\"\",\"data\":{\"friend_id\":\"78\",\"username\":\"Leo\",\"image\":\"\",\"channel\":\"7-78\"}}"));
        // A push from a second friend replaces notification 3. The wait polls for its intent's
        // tipo extra to change to the summary value.
        waitFor("summary", () -> "chatGenereal".equals(tap(nm, 3).getStringExtra("tipo")));
        inFront(true);
        // The summary's tap must reach the conversation list.
        startedOf(launch(Principal.class, tap(nm, 3)), ChatGeneral.class);
    }

    @Test
    public void pushWithoutAKindAfterADuelPushPostsTheGeneralNotification() throws Exception {
        signedIn(newUser("Gala"), "Gala");
        inFront(false);
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // both pushes reach the one running service, as pushes that arrive together do
        Robolectric.buildService(GCMIntentService.class, push("{\"alert\":\"pique\",\"tipo\":1,\"item_id\":\"p1\",\"sound\":\"\"}")).create()
                .startCommand(0, 1).withIntent(push("{\"alert\":\"aviso\",\"sound\":\"\"}")).startCommand(0, 2);
        // The push without tipo must still post notification 1, whose tap opens Principal without
        // a type extra, even right after a duel push; k[0] is unused by opens.
        waitFor("general notification", () -> opens(nm, new Object[]{null, 1, -1, null}));
    }

    /** The intent that a tap on notification id opens (null while there is none). */
    private static Intent tap(NotificationManager nm, int id) {
        // Robolectric's shadow keeps the notification posted under each id; the result is null
        // while none is posted.
        Notification n = shadowOf(nm).getNotification(id);
        if (n == null) return null;
        // A content PendingIntent may hold a stack of intents. The last one is the activity that
        // ends up in front, so it is the one returned.
        Intent[] opened = shadowOf(n.contentIntent).getSavedIntents();
        return opened[opened.length - 1];
    }

    /** Whether notification k[1] is there and its tap opens Principal with type k[2] and item k[3]. */
    private static boolean opens(NotificationManager nm, Object[] k) {
        // k[1] is the notification id, k[2] the expected int type extra, and k[3] the item id, or
        // null to skip that check. getIntExtra defaults to -1, so -1 also matches a missing extra.
        Intent open = tap(nm, (Integer) k[1]);
        if (open == null) return false;
        return open.getIntExtra("type", -1) == (Integer) k[2] && (k[3] == null || k[3].equals(open.getStringExtra("item_id")));
    }

    @Test
    public void utilsLauncherRoutesEachTypeToItsScreen() throws Exception {
        String id = newUser("Rita");
        Principal home = principal(id, "Rita");
        // lanzarActividad dispatches on the NotificacionEspecial tipo. Each call below is followed
        // by a check of the screen or fragment it opened.
        UtilsLauncher router = new UtilsLauncher();
        // Type 0 with item 0 swaps the home fragment to the games one under tag 3 instead of
        // starting an activity, so the looper is idled before the check.
        router.lanzarActividad(noti(0, "0"), home, id, id);
        ShadowLooper.idleMainLooper();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("3") instanceof JuegosFragment);
        router.lanzarActividad(noti(3, "0"), home, id, id);
        assertEquals(id, startedOf(home, Badges.class).getStringExtra("id"));
        // Type 7's item is reto/prueba, split at the slash into the two extras.
        router.lanzarActividad(noti(7, "2/207"), home, id, id);
        Intent photos = startedOf(home, SocialFotos.class);
        assertEquals("2", photos.getStringExtra("reto_id"));
        assertEquals("207", photos.getStringExtra("prueba_id"));
        router.lanzarActividad(noti(9, "0"), home, id, id);
        startedOf(home, ChatGeneral.class);
        // Type 4 with item 3 opens the challenge details and makes challenge 3 current. Type 8
        // then shares that current challenge, so the order of these calls matters.
        router.lanzarActividad(noti(4, "3"), home, id, id);
        startedOf(home, Retodetails.class);
        assertEquals("3", ((MibeliaApplication) app).getReto(home).getId());
        router.lanzarActividad(noti(8, "0"), home, id, id);
        assertEquals("3", ((RetoPremio) startedOf(home, Compartir.class).getParcelableExtra("object")).getId());
        // Type 3 with a non-zero item opens that badge's details instead of the list.
        router.lanzarActividad(noti(3, "1"), home, id, id);
        assertEquals("1", startedOf(home, BadgesDetails.class).getStringExtra("badge_id"));
    }

    private static NotificacionEspecial noti(int tipo, String itemId) {
        NotificacionEspecial n = new NotificacionEspecial();
        n.setTipo(tipo);
        n.setId(itemId);
        return n;
    }

    @Test
    public void socketSessionConnectsDispatchesAndReconnects() throws Exception {
        String id = newUser("Tino");
        final Principal home = principal(id, "Tino");
        // The session is tied to this screen; the finally block disconnects it so that an open
        // session does not reach the next test.
        final WSChatObserver session = WSChatObserver.sharedInstance(home);
        final boolean[] connected = new boolean[1];
        session.connectWithCallback(() -> connected[0] = true);
        try {
            // Both the callback and the static flag must report the connection.
            waitFor("connected", () -> connected[0] && WSChatObserver.chatConected);
            java.util.Map<String, String> p = new java.util.HashMap<String, String>();
            p.put("reto_id", "1");
            // BackendServer.operator sends a new_reto event for challenge 1 over the socket. The
            // banner shows that challenge's name from the backend's data.
            BackendServer.operator("new_reto", p);
            waitFor("banner", () -> home.getWindow().getDecorView().findViewById(R.id.toastText) != null);
            assertEquals("Nuevo reto: Cocina rápida", ((TextView) home.getWindow().getDecorView().findViewById(R.id.toastText)).getText().toString());
            // Dropping the client's connection directly, rather than through session.disconnect(),
            // leaves the session to reconnect by itself.
            session.getClient().disconnect();
            waitFor("dropped", () -> !WSChatObserver.chatConected);
            // the socket's thread schedules the retry (3 s later) after it marks the drop
            waitFor("reconnected", () -> {
                // Each poll advances the main looper's clock by one second, so the retry scheduled
                // three seconds later gets its turn.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return WSChatObserver.chatConected;
            });
        } finally {
            // Disconnecting in finally ends the session even when a wait fails.
            session.disconnect();
        }
        waitFor("closed", () -> !WSChatObserver.chatConected);
    }

    /** A friend's chat message; waits, without running the screen, until its banner is queued. */
    private static void messageWhileBusy(FriendSocket friend, String channel, String texto) throws Exception {
        // The msg_id joins the text and the channel, so each message gets its own id.
        friend.send("{\"func\":\"msg\",\"channel\":\"" + channel + "\",\"texto\":\"" + texto + "\",\"msg_id\":\"" + texto + "-" + channel + "\"}");
        long end = System.currentTimeMillis() + 20000;
        // Polls the queue without waitFor, which would idle the main looper and let a banner show.
        // Leaving the screen idle lets several messages queue up.
        while (!WSChatObserver.stackNotificacionesTexto.contains("Vale dice: " + texto)) {
            if (System.currentTimeMillis() > end) fail("no banner queued for " + texto);
            Thread.sleep(25);
        }
    }

    @Test
    public void chatMessagesArrivingTogetherShowTheirBannersOneAfterTheOther() throws Exception {
        // The channel is the signed-in user's id, a dash, then the friend's id.
        String id = newUser("Ines"), friend = newUser("Vale");
        final Principal home = principal(id, "Ines");
        final WSChatObserver session = WSChatObserver.sharedInstance(home);
        final boolean[] connected = new boolean[1];
        session.connectWithCallback(() -> connected[0] = true);
        FriendSocket vale = new FriendSocket(friend);
        try {
            waitFor("connected", () -> connected[0] && vale.isOpen());
            String channel = id + "-" + friend;
            // both arrive before the screen has shown the first banner
            messageWhileBusy(vale, channel, "uno");
            messageWhileBusy(vale, channel, "dos");
            View screen = home.getWindow().getDecorView().getRootView();
            // After one idle, only the first of the two queued banners is shown.
            ShadowLooper.idleMainLooper();
            assertEquals(Collections.singletonList("Vale dice: uno"), banners(screen));
            // the first banner goes six seconds later; the third arrives before the second shows
            for (int i = 0; i < 1000 && !banners(screen).isEmpty(); i++) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            messageWhileBusy(vale, channel, "tres");
            // 100 ms later the second banner shows, while the third waits in the queue.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            assertEquals(Collections.singletonList("Vale dice: dos"), banners(screen));
            // Each step of 6100 ms covers the six-second display time, so the next banner shows,
            // and after the last step none is left.
            ShadowLooper.idleMainLooper(6100, TimeUnit.MILLISECONDS);
            assertEquals(Collections.singletonList("Vale dice: tres"), banners(screen));
            ShadowLooper.idleMainLooper(6100, TimeUnit.MILLISECONDS);
            assertTrue(banners(screen).isEmpty());
        } finally {
            vale.close();
            session.disconnect();
        }
    }

    // ------------------------------------------------------------------ chat store

    @Test
    public void incomingChatMessagesAreStoredAsConversations() throws Exception {
        String id = newUser("Ugo"), friend = newUser("Vera");
        final Principal home = principal(id, "Ugo");
        final WSChatObserver session = WSChatObserver.sharedInstance(home);
        final boolean[] connected = new boolean[1];
        session.connectWithCallback(() -> connected[0] = true);
        FriendSocket vera = new FriendSocket(friend);
        try {
            waitFor("connected", () -> connected[0] && vera.isOpen());
            String channel = id + "-" + friend;
            vera.send("{\"func\":\"msg\",\"channel\":\"" + channel + "\",\"texto\":\"hola\",\"msg_id\":\"m1\"}");
            // getUser with the friend's id turns true once the friend's conversation row exists.
            waitFor("stored", () -> SQLiteHelper.sharedHelper(app).getUser(new String[]{friend}));
            vera.send("{\"func\":\"msg\",\"channel\":\"" + channel + "\",\"texto\":\"¿jugamos?\",\"msg_id\":\"m2\"}");
            // The second message updates that row's last text rather than adding a row, so there
            // is one conversation with the friend's name and channel.
            waitFor("last text", () -> "¿jugamos?".equals(conversations().get(0).getLasText()));
            assertEquals(1, conversations().size());
            assertEquals("Vera", conversations().get(0).getName());
            assertEquals(channel, conversations().get(0).getChanel_id());
        } finally {
            vera.close();
            session.disconnect();
        }
    }

    private List<User> conversations() {
        return SQLiteHelper.sharedHelper(app).getAllUsers();
    }

    /** The other side of a chat: a plain WebSocket client of the stand-in, signed in as a user. */
    private static class FriendSocket extends org.java_websocket.client.WebSocketClient {
        FriendSocket(String id) throws Exception {
            // Connects to the chat url as the given user with tz 0. connectBlocking returns once
            // the handshake is done or has failed, so callers check isOpen before use.
            super(new java.net.URI(Utils.urlChat + "?user_id=" + id + "&tz=0"));
            connectBlocking();
        }
        /**
         * The handlers are empty because this side only sends.
         */
        public void onOpen(org.java_websocket.handshake.ServerHandshake h) { }
        public void onMessage(String m) { }
        public void onClose(int code, String reason, boolean remote) { }
        public void onError(Exception e) { }
    }

    // ------------------------------------------------------------------ social photos, sharing

    /** A photo uploaded by the owner to a prueba of its own (the stand-in's record of an upload). */
    private static String photo(String owner, int prueba, int likes) {
        // Inserts straight into the store under its lock. next() gives a fresh id that becomes the
        // media id, and the stamp adds that id to the current time, so a later photo has a higher
        // stamp.
        synchronized (BackendServer.store()) {
            int mid = BackendServer.store().next();
            JsonObject m = JsonParser.parseString("{\"media_id\":" + mid + ",\"user_id\":" + owner + ",\"reto_id\":2,\"prueba_id\":" + prueba
                    + ",\"url\":\"@/img/fotos/" + mid + ".jpg\",\"time\":\"hace 1 minuto\",\"stamp\":" + (System.currentTimeMillis() + mid)
                    + ",\"seen\":0,\"likes\":[],\"comments\":[]}").getAsJsonObject();
            // Likes are ids counted from 1000; only their number matters here.
            for (int i = 0; i < likes; i++) m.getAsJsonArray("likes").add(1000 + i);
            BackendServer.store().media.put(mid, m);
            return "" + mid;
        }
    }

    private static JsonObject media(String mid) {
        synchronized (BackendServer.store()) {
            JsonObject m = BackendServer.store().media.get(Integer.parseInt(mid));
            return m == null ? null : m.deepCopy();
        }
    }

    /**
     * prueba ids come from the same counter as media ids, so each test's prueba has no photos but
     * its own.
     */
    private static int prueba() {
        synchronized (BackendServer.store()) {
            return BackendServer.store().next();
        }
    }

    @Test
    public void pruebaPhotosListRecentAndPopular() throws Exception {
        String id = newUser("Wanda"), owner = newUser("Xavi");
        signedIn(id, "Wanda");
        int prueba = prueba();
        // The liked photo is made first with two likes and the recent one second with none: the
        // recent order puts recent first and the popular order puts liked first.
        String liked = photo(owner, prueba, 2), recent = photo(owner, prueba, 0);
        final SocialFotos screen = launch(SocialFotos.class, new Intent().putExtra("reto_id", "2").putExtra("prueba_id", "" + prueba));
        final android.widget.GridView grid = (android.widget.GridView) screen.findViewById(R.id.grid);
        waitFor("recent photos", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertEquals(recent, ((Amigo) grid.getAdapter().getItem(0)).getId());
        final android.widget.ListAdapter before = grid.getAdapter();
        click(screen, R.id.filtro_populares);
        // Switching the filter installs a new adapter, which is detected by identity.
        waitFor("popular photos", () -> grid.getAdapter() != before);
        assertEquals(liked, ((Amigo) grid.getAdapter().getItem(0)).getId());
        grid.performItemClick(null, 0, 0);
        assertEquals(liked, startedOf(screen, SocialFotosDetail.class).getStringExtra("media_id"));
    }

    private ActivityController<SocialFotosDetail> openPhoto(String mid) throws Exception {
        // setup() runs create, start and resume. The controller is returned so that a test can
        // later pause, stop and destroy the screen.
        final ActivityController<SocialFotosDetail> c = Robolectric.buildActivity(SocialFotosDetail.class,
                new Intent().putExtra("media_id", mid)).setup();
        waitFor("photo shown", () -> c.get().getListView().getAdapter() != null);
        return c;
    }

    @Test
    public void photoDetailLikesCommentsAndOpensFullScreen() throws Exception {
        String id = newUser("Yago"), owner = newUser("Zoe");
        signedIn(id, "Yago");
        final String mid = photo(owner, prueba(), 0);
        ActivityController<SocialFotosDetail> c = openPhoto(mid);
        SocialFotosDetail screen = c.get();
        // The count on screen changes at once; the backend's like is only checked after the screen
        // is destroyed, at the end of the test.
        click(screen, R.id.likes);
        assertEquals("1", ((TextView) screen.findViewById(R.id.likesTxt)).getText().toString());
        ((android.widget.EditText) screen.findViewById(R.id.chat_text)).setText("¡Qué buena pinta!");
        click(screen, R.id.chat_send);
        waitFor("comment stored", () -> media(mid).getAsJsonArray("comments").size() == 1);
        // Two rows are the photo row plus the new comment at position 1.
        waitFor("comment listed", () -> screen.getListView().getAdapter().getCount() == 2);
        // A long press on the comment asks for confirmation. The negative answer keeps the
        // comment; the positive one deletes it on the backend and from the list.
        screen.getListView().getOnItemLongClickListener().onItemLongClick(screen.getListView(), null, 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, screen.getListView().getAdapter().getCount()); // answering no keeps it
        screen.getListView().getOnItemLongClickListener().onItemLongClick(screen.getListView(), null, 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("comment deleted", () -> media(mid).getAsJsonArray("comments").size() == 0);
        waitFor("comment unlisted", () -> screen.getListView().getAdapter().getCount() == 1);
        screen.findViewById(R.id.image).performClick();
        // The full-screen url is the site url followed by the stored path after its @/ prefix.
        assertEquals(Utils.url + "img/fotos/" + mid + ".jpg", startedOf(screen, SocialFotoCompleta.class).getStringExtra("foto"));
        // The like reaches the backend only after the screen has been paused, stopped and
        // destroyed.
        c.pause().stop().destroy();
        waitFor("like stored", () -> media(mid).getAsJsonArray("likes").size() == 1);
        assertEquals(Integer.parseInt(id), media(mid).getAsJsonArray("likes").get(0).getAsInt());
    }

    @Test
    public void aPhotoDeletedMeanwhileSaysSoAndCloses() throws Exception {
        String id = newUser("Bruno"), owner = newUser("Celia");
        signedIn(id, "Bruno");
        String mid = photo(owner, prueba(), 0);
        synchronized (BackendServer.store()) {
            // Removed before the screen opens, so the screen's load finds no photo.
            BackendServer.store().media.remove(Integer.parseInt(mid)); // its owner deleted it
        }
        final SocialFotosDetail screen = Robolectric.buildActivity(SocialFotosDetail.class, new Intent().putExtra("media_id", mid)).setup().get();
        // The screen must finish, show the generic error toast and leave no dialog showing.
        waitFor("closed", screen::isFinishing);
        assertEquals(app.getString(R.string.producido_error), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void myPhotoCanBeSharedAndDeleted() throws Exception {
        String id = newUser("Abel");
        signedIn(id, "Abel");
        final String mid = photo(id, prueba(), 0);
        final SocialFotosDetail screen = openPhoto(mid).get();
        // On one's own photo, menu item 0 shares it.
        shadowOf(screen).clickMenuItem(0);
        Intent share = startedOf(screen, Compartir.class);
        final Compartir compartir = launch(Compartir.class, share);
        com.renvetia.twitter.TwitterManager.getInstance().clearCredentials(app); // a fresh process has no Twitter user
        final int tweets = BackendServer.store().tweets.size();
        click(compartir, R.id.comp_twiter);
        click(compartir, R.id.compartir_enviar);
        final org.robolectric.shadows.ShadowActivity.IntentForResult[] login = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        // The Twitter login is started for a result. The test reads the verifier from the
        // backend's authorise page and returns it as the login screen would.
        waitFor("twitter login", () -> (login[0] = shadowOf(compartir).getNextStartedActivityForResult()) != null
                && login[0].intent.getComponent().getClassName().endsWith("TwitterLoginActivity"));
        shadowOf(compartir).receiveResult(login[0].intent, Activity.RESULT_OK,
                new Intent().putExtra("oauth_verifier", verifier(login[0].intent.getStringExtra("url"))));
        waitFor("shared", compartir::isFinishing);
        com.renvetia.twitter.TwitterManager.getInstance().clearCredentials(app); // nor does the next test
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(compartir).getResultCode());
        synchronized (BackendServer.store()) {
            assertEquals(tweets + 1, BackendServer.store().tweets.size());
            // The new tweet carries a media value, which is the photo.
            assertFalse(BackendServer.store().tweets.get(tweets).get("media").getAsString().isEmpty()); // with the photo
        }
        // Deleting asks for confirmation, removes the media on the backend and finishes with the
        // deleted id in the result intent.
        click(screen, R.id.eliminar_foto);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", screen::isFinishing);
        assertEquals(null, media(mid));
        assertEquals(mid, shadowOf(screen).getResultIntent().getStringExtra("media_id"));
    }

    @Test
    public void challengeIsSharedThroughFacebookOpenGraph() throws Exception {
        String id = newUser("Lola");
        Principal home = principal(id, "Lola");
        UtilsLauncher router = new UtilsLauncher();
        // Type 0 with item 1 makes challenge 1 current, so type 8 shares that challenge.
        router.lanzarActividad(noti(0, "1"), home, id, id);
        startedOf(home, Retodetails.class);
        router.lanzarActividad(noti(8, "0"), home, id, id);
        final Compartir share = launch(Compartir.class, startedOf(home, Compartir.class));
        // The Facebook state is cleared here and again in finally, so neither this test nor the
        // next finds a session.
        freshFacebook();
        try {
            click(share, R.id.comp_face);
            click(share, R.id.compartir_enviar);
            // The first FBLoginAct logs in. A second one, with tipo PUBLICAR, asks for the
            // publishing permission that is checked at the end.
            launch(FacebookAPI.FBLoginAct.class, startedOf(share, FacebookAPI.FBLoginAct.class));
            ShadowLooper.idleMainLooper();
            Intent publish = startedOf(share, FacebookAPI.FBLoginAct.class);
            assertEquals("PUBLICAR", publish.getStringExtra("tipo"));
            launch(FacebookAPI.FBLoginAct.class, publish);
            waitFor("open graph posted", share::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
            assertTrue(com.facebook.Session.getActiveSession().getPermissions().contains("publish_actions"));
        } finally {
            freshFacebook();
        }
    }

    /** The Facebook session lives in statics; a fresh process has none. */
    private static void freshFacebook() throws Exception {
        com.facebook.Session.setActiveSession(null);
        // Boolean fields are set to false and the other fields to null.
        for (String f : new String[]{"session", "reatorizePublish", "pendingPublishReauthorization"}) {
            java.lang.reflect.Field field = FacebookAPI.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }

    // ------------------------------------------------------------------ preferences (log out: AccountTest.logoutFromOptionsClearsSessionAndReturnsToLogin)

    private VVPrefsActivity optionsScreen;

    /** The options screen as the drawer's OPCIONES entry starts it. */
    private PreferenceFragment options() {
        // Each call launches a new options screen and keeps it in optionsScreen, so that tests can
        // see what it started.
        optionsScreen = launch(VVPrefsActivity.class, new Intent(app, VVPrefsActivity.class));
        // The PreferenceFragment sits in R.id.content_frame of the framework fragment manager.
        return (PreferenceFragment) optionsScreen.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void tap(PreferenceFragment options, String key) {
        // Finds the preference's row by identity in the list adapter and clicks it as a tap would;
        // nothing is clicked when the key is not listed.
        ListView list = (ListView) options.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == options.findPreference(key)) list.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void badgePushSwitchIsStoredAndSent() throws Exception {
        final String id = newUser("Carmen");
        signedIn(id, "Carmen");
        PreferenceFragment options = options();
        // The switch starts on. After a tap, a new options screen shows it off, so the value was
        // stored; after cerrar, the backend user has push_badges 0.
        assertTrue(((CheckBoxPreference) options.findPreference("checkboxBadges")).isChecked());
        tap(options, "checkboxBadges");
        options = options();
        assertFalse(((CheckBoxPreference) options.findPreference("checkboxBadges")).isChecked());
        tap(options, "cerrar");
        waitFor("sent", () -> user(id).get("push_badges").getAsInt() == 0);
    }

    @Test
    public void soundSwitchSetsTheVolumes() throws Exception {
        signedIn(newUser("Dani"), "Dani");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Both volumes start at 5, so the first tap is seen to mute them to 0 and the second to
        // raise them to their maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
        PreferenceFragment options = options();
        tap(options, "sound");
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
        tap(options, "sound");
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), audio.getStreamVolume(AudioManager.STREAM_SYSTEM));
    }

    @Test
    public void tutorialsCanBeReplayed() throws Exception {
        signedIn(newUser("Elsa"), "Elsa");
        // A seen-tutorial flag is planted; the replay must empty that preferences file and confirm
        // with a toast.
        app.getSharedPreferences("preferences_tutorial", 0).edit().putBoolean("tuto_piques", true).commit();
        tap(options(), "tutorial");
        assertTrue(app.getSharedPreferences("preferences_tutorial", 0).getAll().isEmpty());
        assertEquals("Tutorial reseteado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateOpensTheStoreAndStopsAsking() throws Exception {
        signedIn(newUser("Fede"), "Fede");
        tap(options(), "valorar");
        // The store link carries the app's package, and the rating prompt is switched off.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(app.getSharedPreferences("apprater", 0).getBoolean("dontshowagain", false));
    }

    @Test
    public void clearCacheEmptiesCacheAndChatStore() throws Exception {
        signedIn(newUser("Gala"), "Gala");
        // A cache file and a conversation row are planted; clearing must remove both, and the
        // toast marks the end of the work.
        java.io.File cached = new java.io.File(app.getCacheDir(), "imagen.jpg");
        assertTrue(cached.createNewFile());
        User vera = new User(77);
        vera.setName("Vera");
        SQLiteHelper.sharedHelper(app).insertUser(vera);
        tap(options(), "cache");
        waitFor("cleared", () -> app.getString(R.string.cache_borrado).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());
        assertTrue(conversations().isEmpty());
    }

    @Test
    public void clearCacheFinishesAfterTheOptionsScreenIsLeft() throws Exception {
        signedIn(newUser("Gil"), "Gil");
        java.io.File cached = new java.io.File(app.getCacheDir(), "imagen.jpg");
        assertTrue(cached.createNewFile());
        ActivityController<VVPrefsActivity> c = Robolectric.buildActivity(VVPrefsActivity.class, new Intent(app, VVPrefsActivity.class)).setup();
        // Earlier background work still runs, so the clearing waits its turn.
        final java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this task blocks the clearing queued behind
        // it until the latch opens after the screen is destroyed.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { busy.await(); } catch (InterruptedException e) { }
        });
        tap((PreferenceFragment) c.get().getFragmentManager().findFragmentById(R.id.content_frame), "cache");
        c.pause().stop().destroy();
        busy.countDown();
        waitFor("cleared", () -> !cached.exists());
        // Drains the remaining work so that none of it runs into the next test.
        waitForBackgroundWork();
    }

    @Test
    public void errorReportIsSent() throws Exception {
        final String id = newUser("Hugo");
        signedIn(id, "Hugo");
        tap(options(), "reportar");
        final ReporteError report = launch(ReporteError.class, startedOf(optionsScreen, ReporteError.class));
        ((android.widget.EditText) report.findViewById(R.id.desc_error)).setText("La foto no sube");
        click(report, R.id.sendError);
        // Finds this report by its text; the wait passes only when that report carries the
        // signed-in user's id.
        waitFor("report stored", () -> {
            synchronized (BackendServer.store()) {
                for (JsonObject r : BackendServer.store().reports)
                    if (r.get("desc_error").getAsString().equals("La foto no sube")) return r.get("user_id").getAsString().equals(id);
            }
            return false;
        });
        // Searches the latest dialog's views for the sent message.
        waitFor("answer shown", () -> ShadowDialog.getLatestDialog() != null && textIn(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.enviado_error)));
    }

    /**
     * A depth-first search for a TextView that shows exactly the text.
     */
    private static boolean textIn(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (textIn(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void privacyPolicyOpens() throws Exception {
        signedIn(newUser("Ines"), "Ines");
        tap(options(), "politica");
        // The policy opens in the web screen at the conditions url.
        assertEquals(Utils.urlCondiciones, startedOf(optionsScreen, WebViewNews.class).getStringExtra("url"));
    }

    // ------------------------------------------------------------------ Twitter

    @Test
    public void hashtagTimelineAfterTwitterLoginAndATweet() throws Exception {
        signedIn(newUser("Juan"), "Juan");
        final VVTwitterTimelineActivity timeline = launch(VVTwitterTimelineActivity.class,
                new Intent().putExtra("hashtag", "#ProgramaReto"));
        final org.robolectric.shadows.ShadowActivity.IntentForResult[] login = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        // The first activity started for a result is the Twitter login, answered below with the
        // backend's verifier.
        waitFor("twitter login", () -> (login[0] = shadowOf(timeline).getNextStartedActivityForResult()) != null);
        shadowOf(timeline).receiveResult(login[0].intent, Activity.RESULT_OK,
                new Intent().putExtra("oauth_verifier", verifier(login[0].intent.getStringExtra("url"))));
        // The first ListView in the window holds the tweets.
        final ListView tweets = first(timeline.getWindow().getDecorView(), ListView.class);
        waitFor("timeline", () -> tweets.getAdapter() != null && tweets.getAdapter().getCount() > 0);
        final int before = tweets.getAdapter().getCount();
        // The tweet menu item opens a dialog whose text starts with the hashtag and a space.
        shadowOf(timeline).clickMenuItem(R.id.tweet);
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.EditText text = first(dialog.getWindow().getDecorView(), android.widget.EditText.class);
        assertEquals("#ProgramaReto ", text.getText().toString());
        text.append("¡Hoy cocino yo!");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The posted tweet joins the timeline, and the backend's last tweet holds the full text.
        waitFor("tweet in the timeline", () -> tweets.getAdapter().getCount() == before + 1);
        synchronized (BackendServer.store()) {
            List<JsonObject> all = BackendServer.store().tweets;
            assertEquals("#ProgramaReto ¡Hoy cocino yo!", all.get(all.size() - 1).get("text").getAsString());
        }
    }

    /** What the authorisation page hands back (the stand-in sends the browser to the callback). */
    private static String verifier(String authorizeUrl) throws Exception {
        // Redirects are not followed. The Location header names the callback url, and its
        // oauth_verifier parameter is returned.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(authorizeUrl).openConnection();
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        return android.net.Uri.parse(location).getQueryParameter("oauth_verifier");
    }

    /**
     * Depth-first search: the view itself is checked before its children, and null is returned
     * when none matches.
     */
    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = first(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }
}
