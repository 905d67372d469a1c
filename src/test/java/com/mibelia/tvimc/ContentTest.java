/*
 * Drives Principal and the screens it starts under Robolectric against BackendServer's data. The
 * tests check the home grid, each drawer section's lists, the detail screens, video playback, ad
 * wrapping and analytics hits. Most tests sign in a fresh user through principal(). They reach a
 * section either with drawer(), which opens the drawer, taps a row and replays the slide by
 * drawing frames, or by tapping rows found with list(), which polls until an adapter holds enough
 * rows. Started activities are read from the activity's shadow and launched from their own intents
 * with next() or launch(). The main looper runs on virtual time, so animations and posted work
 * advance only inside settle(), slide() and the waits.
 */
package com.mibelia.tvimc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.mibelia.tvimc.Principal.NAVIGATION_ITEM;
import com.mibelia.tvimc.VVS.Activities.VVWebViewActivity;
import com.mibelia.tvimc.VVS.IMA.VideoPlayer.IMAActivity;
import com.mibelia.tvimc.backend.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The home feed, the content sections, ads and analytics. */
public class ContentTest extends JobTestBase {

    /**
     * Backend id of the user the current test runs as. principal0() signs in with it, so it must
     * be set before that call.
     */
    private String uid;

    // ------------------------------------------------------------------ helpers

    /** A new signed-in user on the stand-in and Principal started for it. */
    private Principal principal() throws Exception {
        uid = newUser("Cont");
        // Split from the user creation so a test can create the user, change the server URL, and
        // only then launch.
        return principal0();
    }

    private Principal principal0() {
        signedIn(uid, "Cont");
        // A null intent launches Principal as the plain entry screen, with no notification extras.
        return launch(Principal.class, null);
    }

    /** Lets animations and delayed posts run (the drawer's slide). */
    private static void settle() {
        // Moves the main looper's clock 800 ms forward and runs every post that falls due by then.
        // Anything delayed longer stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    /** Selects a drawer row as a user does (open, tap the row, the drawer closes) and returns the section's fragment. */
    private static Fragment drawer(Principal p, NAVIGATION_ITEM item) {
        p.mDrawerLayout.openDrawer(GravityCompat.START);
        slide(p);
        ListView nav = (ListView) p.findViewById(R.id.left_drawer);
        // Row 0 of the drawer list is the header that opens the profile, so a section sits one
        // past its ordinal. An item with ordinal 3 is clicked at position 4.
        nav.performItemClick(null, item.ordinal() + 1, 0);
        slide(p);
        // Section fragments are tagged with their item's ordinal as a string, so "" + ordinal
        // finds the one just shown.
        return p.getSupportFragmentManager().findFragmentByTag("" + item.ordinal());
    }

    /** Runs the drawer's slide: its frames advance when the window is drawn. */
    private static void slide(Activity a) {
        View decor = a.getWindow().getDecorView();
        // Both sides are clamped to at least 1 because Bitmap.createBitmap rejects zero sizes,
        // which the decor view has before its first layout.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
        // 40 steps of 25 ms cover one second of slide. Drawing the decor after each step is what
        // lets the next animation frame run.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            decor.draw(canvas);
        }
        settle();
    }

    /** Waits for the adapter view with this id (in root) to show at least n rows, and returns it. */
    private static AdapterView<?> list(final View root, final int id, final int n) throws Exception {
        // The id's resource entry name labels the wait, so a timeout names the list that never
        // filled. A null view or adapter counts as not ready yet.
        waitFor("rows of " + root.getResources().getResourceEntryName(id), () -> {
            AdapterView<?> v = (AdapterView<?>) root.findViewById(id);
            return v != null && v.getAdapter() != null && v.getAdapter().getCount() >= n;
        });
        // The view found inside the lambda is not visible here, so it is looked up again once the
        // condition holds.
        return (AdapterView<?>) root.findViewById(id);
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The text of the view with this id in each row of the list (header rows excluded). */
    private static List<String> rows(AdapterView<?> lv, int id) {
        List<String> out = new ArrayList<>();
        // Only a ListView reports header rows; grids and other adapter views start at position 0.
        int headers = lv instanceof ListView ? ((ListView) lv).getHeaderViewsCount() : 0;
        for (int i = headers; i < lv.getAdapter().getCount(); i++) {
            // Every row is built from the adapter with no recycled view, so rows that are off
            // screen are read too.
            View row = lv.getAdapter().getView(i, null, (ViewGroup) lv);
            // Rows without that id, such as a category's banner row, are skipped instead of
            // failing the cast in text().
            if (row.findViewById(id) != null) out.add(text(row, id));
        }
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void tap(AdapterView<?> lv, int position) {
        // The click passes no view and id 0, so it works only with item listeners that act on the
        // position alone.
        lv.performItemClick(null, position, 0);
        settle();
    }

    /** Launches the activity that `from` started last (asserting its class) as Android does. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent i = started(from);
        // Comparing class names fails at once, naming both classes, when the app started a
        // different screen.
        assertEquals(type.getName(), i.getComponent().getClassName());
        return launch(type, i);
    }

    private static String retoInApp(Activity a) {
        // Returns the id of the challenge the application currently keeps for this activity.
        return ((MibeliaApplication) a.getApplication()).getReto(a).getId();
    }

    private static Fragment current(Principal p, NAVIGATION_ITEM item) {
        // Settling first lets a pending fragment transaction commit, so the lookup sees the
        // section that was just selected.
        settle();
        return p.getSupportFragmentManager().findFragmentByTag("" + item.ordinal());
    }

    /** The home grid once loaded (header cell + the other cells). */
    private static AdapterView<?> home(Principal p) throws Exception {
        Fragment f = current(p, NAVIGATION_ITEM.MASTERCHEF);
        // At least 10 rows means the feed has arrived. The full count is 12 because the header
        // card spans both grid columns at positions 0 and 1, so the first feed cell is at position
        // 2.
        return list(f.getView(), R.id.lista, 10);
    }

    private static View header(AdapterView<?> grid) {
        // Position 0 is the header card; position 1 is its second column.
        return grid.getAdapter().getView(0, null, (ViewGroup) grid);
    }

    // ------------------------------------------------------------------ home feed

    @Test
    public void homeFeedShowsTheHeaderCardAndTheGridFromTheStandIn() throws Exception {
        Principal p = principal();
        AdapterView<?> grid = home(p);
        // The header card is the live challenge (orden 0), the grid the other ten cells in order.
        assertEquals("En directo", text(header(grid), R.id.text));
        // Position 2 is the first cell after the two header positions.
        View first = grid.getAdapter().getView(2, null, (ViewGroup) grid);
        assertEquals("Arranca la nueva temporada", text(first, R.id.text));
        // The 12 here is the total the 10-row wait in home() sits below.
        assertEquals(12, grid.getAdapter().getCount()); // header row (2 columns) + 10 cells
    }

    /** Without the server the home shows the retry panel; retrying once it answers loads the feed. */
    @Test
    public void homeFeedRetriesAfterAFailedLoad() throws Exception {
        // The base URL is saved so the finally block can put it back for the rest of the run, even
        // when the wait fails.
        String url = com.mibelia.tvimc.Utilities.Utils.url;
        com.mibelia.tvimc.VVS.PARESTClient.getService(); // keeps its base (read once) on the stand-in
        uid = newUser("Cont");
        Principal p;
        // Every request from here on is sent to an address that does not answer, so the home's
        // first load fails and the retry panel shows.
        com.mibelia.tvimc.Utilities.Utils.url = "http://127.0.0.1:1/";
        try {
            p = principal0();
            View v = current(p, NAVIGATION_ITEM.MASTERCHEF).getView();
            // The panel is polled because the failed request is reported asynchronously.
            waitFor("retry panel", () -> v.findViewById(R.id.ll_no_con).getVisibility() == View.VISIBLE);
        } finally {
            com.mibelia.tvimc.Utilities.Utils.url = url;
        }
        // Looked up again outside the try, since the earlier variable is scoped to that block.
        View v = current(p, NAVIGATION_ITEM.MASTERCHEF).getView();
        // The retry runs after the URL has been restored, so this load reaches the backend.
        v.findViewById(R.id.reintentar).performClick();
        AdapterView<?> grid = home(p);
        assertEquals(View.GONE, v.findViewById(R.id.ll_no_con).getVisibility());
        assertEquals("En directo", text(header(grid), R.id.text));
    }

    /** Each feed type opens its own screen with what that screen reads. */
    @Test
    public void feedItemsAreRoutedByType() throws Exception {
        Principal p = principal();
        AdapterView<?> grid = home(p);
        // Each row holds the cell index after the header, the activity a tap must start, and the
        // text that screen shows in txt_estado. The text is null where the screen has none to
        // check.
        String[][] details = {
                {"0", NoticiaDetalle.class.getName(), "Arranca la nueva temporada"},
                {"1", RecetasDetalle.class.getName(), "Gazpacho"},
                {"2", ProgramasDetalle.class.getName(), "Programa 1"},
                {"3", ProgramasDetalle.class.getName(), "El mejor momento"},
                {"4", ProgramasDetalle.class.getName(), "Masterclass de pasta fresca"},
                {"5", FotoGaleriaDetalle.class.getName(), null}};
        for (String[] d : details) {
            // 2 + index turns a feed cell index into its grid position past the header. Cell 0 is
            // at position 2.
            tap(grid, 2 + Integer.parseInt(d[0]));
            // started() consumes the intent, so the next tap's intent is not mixed with this one.
            Intent i = started(p);
            assertEquals(d[1], i.getComponent().getClassName());
            // Class.forName turns the expected name back into a class, so the screen runs from the
            // exact intent the app built.
            Activity screen = launch(Class.forName(d[1]).asSubclass(Activity.class), i);
            // A screen that finished itself here could not read its extras.
            assertFalse(d[1] + " closed", screen.isFinishing());
            if (d[2] != null) assertEquals(d[2], text(root(screen), R.id.txt_estado));
        }
        tap(grid, 2 + 8); // ranking_final: its url in the web page
        Intent web = started(p);
        assertEquals(WebViewNews.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/web/ranking/general"));
        tap(grid, 2 + 9); // reto: loaded from the stand-in, kept in the application, then Retodetails
        // The challenge is fetched before Retodetails starts, so the test polls until an activity
        // is queued.
        waitFor("challenge", () -> shadowOf(p).peekNextStartedActivity() != null);
        assertEquals(Retodetails.class.getName(), started(p).getComponent().getClassName());
        assertEquals("1", retoInApp(p));
        tap(grid, 2 + 6); // juego_semana: that drawer section
        assertNotNull(current(p, NAVIGATION_ITEM.JUEGOS_SEMANA));
        // Back leaves the weekly games section for the home, which home(p) then finds again for
        // the next tap.
        p.onBackPressed();
        tap(home(p), 2 + 7); // mas_juegos
        assertNotNull(current(p, NAVIGATION_ITEM.JUEGOS));
    }

    /** A drawer row that opens another screen (the instructions) leaves the home current: Back then asks before leaving. */
    @Test
    public void drawerRowOpeningAnotherScreenKeepsTheHomeCurrent() throws Exception {
        Principal p = principal();
        home(p);
        drawer(p, NAVIGATION_ITEM.INSTRUCCIONES);
        assertEquals(VVWebViewActivity.class.getName(), started(p).getComponent().getClassName());
        // Cleared so the dialog checked below is the one Back raises, not one left over from
        // before.
        ShadowAlertDialog.reset();
        p.onBackPressed();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // The confirmation's message is compared with the app's own seguro_salir string.
        assertEquals(p.getString(R.string.seguro_salir), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotNull(current(p, NAVIGATION_ITEM.MASTERCHEF));
    }

    /** Turning the phone on the weekly games rebuilds their pages (then shows the home) instead of crashing. */
    @Test
    public void turningThePhoneOnTheWeeklyGamesKeepsTheAppOpen() throws Exception {
        uid = newUser("Cont");
        signedIn(uid, "Cont");
        // Built through a controller instead of launch() because recreate() is needed below.
        ActivityController<Principal> c = Robolectric.buildActivity(Principal.class).setup();
        drawer(c.get(), NAVIGATION_ITEM.JUEGOS_SEMANA);
        // txt_slider only appears once the weekly games' pages are built, so the rotation happens
        // with them on screen.
        waitFor("weekly games", () -> c.get().findViewById(R.id.txt_slider) != null);
        // recreate() destroys and rebuilds the activity as a configuration change does. The
        // rebuilt activity is expected to show the home section.
        c.recreate();
        assertNotNull(current(c.get(), NAVIGATION_ITEM.MASTERCHEF));
    }

    @Test
    public void liveSecondScreenOpensTheLiveChallengeOrTheNotLivePage() throws Exception {
        Principal p = principal();
        // The second-screen row starts the live challenge itself, after fetching it, so no
        // fragment is returned here.
        drawer(p, NAVIGATION_ITEM.SECOND_SCREEN);
        waitFor("live challenge", () -> shadowOf(p).peekNextStartedActivity() != null);
        assertEquals(Retodetails.class.getName(), started(p).getComponent().getClassName());
        assertEquals("5", retoInApp(p));

        // A live challenge id of 0 makes both the drawer row and the header card lead to the
        // not-live page instead of a challenge.
        BackendServer.operator("directo", Collections.singletonMap("reto_id", "0"));
        try {
            header(home(p)).findViewById(R.id.picture_header).performClick(); // the home header card goes the same way
            waitFor("not live", () -> shadowOf(p).peekNextStartedActivity() != null);
            JuegoDirectoNoActivo page = next(p, JuegoDirectoNoActivo.class);
            assertEquals("Ahora no hay ningún programa en directo", text(root(page), R.id.txt));
        } finally {
            // Put back to 5, the value asserted above, so later tests find the live challenge
            // again.
            BackendServer.operator("directo", Collections.singletonMap("reto_id", "5"));
        }
    }

    @Test
    public void promoBannerOfTheEpisodesListJumpsToTheGames() throws Exception {
        Principal p = principal();
        drawer(p, NAVIGATION_ITEM.PROGRAMAS_COMPLETOS);
        // Opening the episodes list starts the promo banner screen on its own once the banner data
        // has loaded.
        waitFor("banner", () -> shadowOf(p).peekNextStartedActivity() != null);
        BanerMegaGuay banner = next(p, BanerMegaGuay.class);
        assertEquals("¡Nuevos juegos!", text(root(banner), R.id.titulo));
        assertEquals("Jugar ahora", text(root(banner), R.id.btn));
        click(banner, R.id.btn); // item "masjuegos": the games section
        assertNotNull(current(p, NAVIGATION_ITEM.JUEGOS));
        // After jumping to the games section the banner screen finishes itself.
        assertTrue(banner.isFinishing());
    }

    // ------------------------------------------------------------------ news

    @Test
    public void newsListShowsTheStandInsNews() throws Exception {
        Principal p = principal();
        Fragment f = drawer(p, NAVIGATION_ITEM.NOTICIAS);
        AdapterView<?> lv = list(f.getView(), R.id.lista_concur, 2);
        // The order is the order the backend returns the news in.
        assertEquals(java.util.Arrays.asList("Arranca la nueva temporada", "El jurado elige su plato favorito"), rows(lv, R.id.text));
    }

    @Test
    public void newsItemOpensItsPhotoOrItsVideo() throws Exception {
        Principal p = principal();
        AdapterView<?> lv = list(drawer(p, NAVIGATION_ITEM.NOTICIAS).getView(), R.id.lista_concur, 2);
        // The second news item carries a video, so its detail shows the play icon.
        tap(lv, 1);
        NoticiaDetalle withVideo = next(p, NoticiaDetalle.class);
        assertEquals("El arroz fue el plato de la semana.\n\n", text(root(withVideo), R.id.preparacion));
        assertEquals(View.VISIBLE, withVideo.findViewById(R.id.imgPlay).getVisibility());
        // The image is the play control: with a video it starts ProgramaCompletoVideo with the
        // video's URL.
        click(withVideo, R.id.imageReto);
        Intent video = started(withVideo);
        assertEquals(ProgramaCompletoVideo.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getStringExtra("url").endsWith("/files/video/noticia2.mp4"));

        // The first news item has a photo only, so the same image opens the full-screen photo
        // instead.
        tap(lv, 0);
        NoticiaDetalle withPhoto = next(p, NoticiaDetalle.class);
        click(withPhoto, R.id.imageReto);
        Intent photo = started(withPhoto);
        assertEquals(DetalleGeneralFoto.class.getName(), photo.getComponent().getClassName());
        assertTrue(photo.getStringExtra("img").endsWith("/img/noticias/1.jpg"));
    }

    @Test
    public void webPageGetsTheUserAndItsChallengeLinksOpenTheChallenge() throws Exception {
        uid = newUser("Web");
        signedIn(uid, "Web");
        String url = com.mibelia.tvimc.Utilities.Utils.url + "web/ranking/general";
        // Launched straight from an intent, with no Principal behind it, as RankingJuegos starts
        // it.
        WebViewNews page = launch(WebViewNews.class, new Intent(app, WebViewNews.class).putExtra("url", url));
        WebView web = (WebView) page.findViewById(R.id.webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The shadow WebView loads nothing, so the page-finished callback is called by hand. The
        // client answers by loading a javascript: URL that passes the user's id to the page.
        client.onPageFinished(web, url);
        assertEquals("javascript:(function() {user_id(" + uid + ");})()", shadowOf(web).getLastLoadedUrl());
        // A link carrying loadReto=3 is handled by the client: it loads challenge 3, keeps it in
        // the application and opens Retodetails.
        client.shouldOverrideUrlLoading(web, url + "?loadReto=3");
        waitFor("challenge", () -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(Retodetails.class.getName(), started(page).getComponent().getClassName());
        assertEquals("3", retoInApp(page));
    }

    // ------------------------------------------------------------------ contestants and jury

    @Test
    public void contestantsAndJuryListsFollowTheFilterButtons() throws Exception {
        Principal p = principal();
        View v = drawer(p, NAVIGATION_ITEM.CONCURSANTES_JURADO).getView();
        AdapterView<?> lv = list(v, R.id.lista_concur, 2);
        // The exact list is compared only after a contestant's name shows, not just once two rows
        // exist.
        waitFor("contestants", () -> rows(lv, R.id.text).contains("Marta"));
        assertEquals(java.util.Arrays.asList("Marta", "Rui"), rows(lv, R.id.text));
        // The filter replaces the content of the same list, so lv stays valid for the jury check
        // below.
        v.findViewById(R.id.filtro_jurado).performClick();
        waitFor("jury", () -> rows(lv, R.id.text).contains("Chef Ana"));
        assertEquals(java.util.Arrays.asList("Chef Ana", "Chef Pedro"), rows(lv, R.id.text));
    }

    @Test
    public void oneBioShowsNameAgeAndText() throws Exception {
        Principal p = principal();
        AdapterView<?> lv = list(drawer(p, NAVIGATION_ITEM.CONCURSANTES_JURADO).getView(), R.id.lista_concur, 2);
        waitFor("contestants", () -> rows(lv, R.id.text).contains("Rui"));
        // Position 1 is the second contestant in the order shown above.
        tap(lv, 1);
        ConcursantesYjuradoDetalle bio = next(p, ConcursantesYjuradoDetalle.class);
        assertEquals("Rui", text(root(bio), R.id.nombre));
        assertEquals("29", text(root(bio), R.id.edad));
        assertEquals("Eliminado", text(root(bio), R.id.status_flag));
        assertEquals("Especialista en pescados.\n\n", text(root(bio), R.id.bio_larga));
    }

    // ------------------------------------------------------------------ galleries and TV captures

    @Test
    public void galleryGridShowsTheGalleryPhotos() throws Exception {
        Principal p = principal();
        AdapterView<?> grid = list(drawer(p, NAVIGATION_ITEM.FOTOGALERIAS).getView(), R.id.grid, 3);
        // Exactly 3, so the grid adds no header or extra cells around the photos.
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void gallerySwipesFromTheTappedPhoto() throws Exception {
        Principal p = principal();
        AdapterView<?> grid = list(drawer(p, NAVIGATION_ITEM.FOTOGALERIAS).getView(), R.id.grid, 3);
        // Position 1 is the second photo; the pager must open on that same index.
        tap(grid, 1);
        FotoGaleriaDetalle pager = next(p, FotoGaleriaDetalle.class);
        ViewPager vp = (ViewPager) pager.findViewById(R.id.pager);
        assertEquals(1, vp.getCurrentItem());
        assertEquals(3, vp.getAdapter().getCount());
        vp.setCurrentItem(2); // swipe
        // The title is searched across the pager's whole view tree, since the current page's view
        // has no fixed id.
        waitFor("page title", () -> hasText(vp, "El jurado"));
    }

    /**
     * Depth-first search that returns true at the first TextView whose text equals s, or false
     * once the whole tree is searched.
     */
    private static boolean hasText(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasText(((ViewGroup) v).getChildAt(i), s)) return true;
        return false;
    }

    @Test
    public void onePhotoFullScreenShowsItsTitleOnceLoaded() throws Exception {
        Principal p = principal();
        AdapterView<?> lv = list(drawer(p, NAVIGATION_ITEM.NOTICIAS).getView(), R.id.lista_concur, 2);
        tap(lv, 0);
        NoticiaDetalle news = next(p, NoticiaDetalle.class);
        click(news, R.id.imageReto);
        DetalleGeneralFoto photo = next(news, DetalleGeneralFoto.class);
        // The title is filled in only after the photo has loaded, so it is polled.
        waitFor("photo", () -> "Arranca la nueva temporada".equals(text(root(photo), R.id.titulo)));
    }

    // ------------------------------------------------------------------ recipes

    @Test
    public void recipeCategoriesOpenTheCategoryWithItsBanner() throws Exception {
        Principal p = principal();
        AdapterView<?> lv = list(drawer(p, NAVIGATION_ITEM.RECETAS).getView(), R.id.lista_categorias, 5);
        assertEquals(java.util.Arrays.asList("Entradas", "Peixes", "Carnes", "Sobremesas", "Vegetarianos"), rows(lv, R.id.txt_categoria));
        // Tapping the second category opens its list with the category's name and its filter
        // number, 2 for position 1.
        tap(lv, 1);
        Intent i = started(p);
        assertEquals(RecetasListaCategorias.class.getName(), i.getComponent().getClassName());
        assertEquals("Peixes", i.getStringExtra("categoria"));
        assertEquals(2, i.getIntExtra("filtro", 0));
    }

    @Test
    public void categoryListsItsRecipesAndItsSponsorBanner() throws Exception {
        Principal p = principal();
        tap(list(drawer(p, NAVIGATION_ITEM.RECETAS).getView(), R.id.lista_categorias, 5), 1);
        RecetasListaCategorias cat = next(p, RecetasListaCategorias.class);
        AdapterView<?> lv = list(root(cat), R.id.lista_concur, 2);
        // The banner row has no text view, so rows() returns only the one recipe.
        assertEquals(Collections.singletonList("Bacalao a la brasa"), rows(lv, R.id.text));
        // The banner row sits at position 0, so recipes start at position 1.
        tap(lv, 0); // the banner row, outside its image: nothing opens
        // getNextStartedActivity() returns null when nothing was started since the last read.
        assertNull(shadowOf(cat).getNextStartedActivity());
        click(cat, R.id.img_baner);
        Intent sponsor = started(cat);
        // The sponsor link is handed to the system as an ACTION_VIEW intent on the web URL, not
        // opened in an in-app page.
        assertEquals(Intent.ACTION_VIEW, sponsor.getAction());
        assertTrue(sponsor.getDataString().endsWith("/web/patrocinador"));
    }

    /** A recipe and the favourite toggle's round trip: a favourite (as the stand-in says) goes off, then on again. */
    @Test
    public void recipeFavouriteToggleRoundTrip() throws Exception {
        Principal p = principal();
        // Marks recipe 81 as this user's favourite on the backend before the screen loads, so the
        // first press of the toggle removes it.
        call("masterchef_portugal/vendor/Put/Receta/81/" + uid);
        tap(list(drawer(p, NAVIGATION_ITEM.RECETAS).getView(), R.id.lista_categorias, 5), 0);
        RecetasListaCategorias cat = next(p, RecetasListaCategorias.class);
        // Position 1 skips the category's banner row at position 0.
        tap(list(root(cat), R.id.lista_concur, 2), 1);
        RecetasDetalle recipe = next(cat, RecetasDetalle.class);
        assertEquals("Gazpacho", text(root(recipe), R.id.txt_estado));
        assertEquals("1 kg de tomate\n1 pepino\nAceite y sal\n", text(root(recipe), R.id.ingredientes));
        // A fake menu item with the toggle's id, handed straight to the activity's menu handler.
        RoboMenuItem fav = new RoboMenuItem(R.id.menu_amigo_boton);
        recipe.onOptionsItemSelected(fav);
        // The backend's favourites list is polled because the request runs in the background. The
        // quotes keep "81" from matching an id such as 810.
        waitFor("favourite removed", () -> !favourites().contains("\"81\""));
        recipe.onOptionsItemSelected(fav);
        waitFor("favourite stored", () -> favourites().contains("\"81\""));
    }

    private String favourites() throws Exception {
        // Returns the backend's raw response body for this user's favourite recipes.
        return call("masterchef_portugal/vendor/List/Recetas/favoritas/" + uid);
    }

    @Test
    public void profileListsMyFavouriteRecipes() throws Exception {
        Principal p = principal();
        // Stores recipe 84 as a favourite so the profile's favourites screen has exactly one
        // entry.
        call("masterchef_portugal/vendor/Put/Receta/84/" + uid);
        ListView nav = (ListView) p.findViewById(R.id.left_drawer);
        nav.getAdapter().getView(0, null, nav).findViewById(R.id.rl).performClick(); // the drawer header: my profile
        settle();
        // The profile section's favourites button starts RecetasFavoritas.
        current(p, NAVIGATION_ITEM.PERFIL).getView().findViewById(R.id.perfil_favoritas).performClick();
        RecetasFavoritas favs = next(p, RecetasFavoritas.class);
        AdapterView<?> lv = list(root(favs), R.id.lista_concur, 1);
        assertEquals(Collections.singletonList("Pastel de nata"), rows(lv, R.id.text));
    }

    @Test
    public void recipeGamesOpenTheirChallenge() throws Exception {
        Principal p = principal();
        AdapterView<?> lv = list(drawer(p, NAVIGATION_ITEM.JUEGOS_RECETAS).getView(), R.id.lista_juegos_recetas, 1);
        // The item is read as a RetoPremio, the object type the recipe games list holds.
        assertEquals("Juego de recetas", ((com.mibelia.tvimc.Objects.RetoPremio) lv.getAdapter().getItem(0)).getTitulo());
        tap(lv, 0);
        waitFor("challenge", () -> shadowOf(p).peekNextStartedActivity() != null);
        assertEquals(Retodetails.class.getName(), started(p).getComponent().getClassName());
        assertEquals("10", retoInApp(p));
    }

    // ------------------------------------------------------------------ episodes and video

    @Test
    public void episodesMomentsAndMasterclassesLists() throws Exception {
        Principal p = principal();
        NAVIGATION_ITEM[] sections = {NAVIGATION_ITEM.PROGRAMAS_COMPLETOS, NAVIGATION_ITEM.MOMENTOS, NAVIGATION_ITEM.MASTERCLASSES};
        // Parallel to sections: the k-th array holds the titles that section must list, in order.
        String[][] titles = {{"Programa 1", "Programa 2"}, {"El mejor momento"}, {"Masterclass de pasta fresca"}};
        for (int k = 0; k < sections.length; k++) {
            // The row count to wait for is the number of titles expected.
            AdapterView<?> lv = list(drawer(p, sections[k]).getView(), R.id.lista_concur, titles[k].length);
            assertEquals(java.util.Arrays.asList(titles[k]), rows(lv, R.id.text));
        }
    }

    @Test
    public void episodePlaysItsVideoWhenNoAdComes() throws Exception {
        Principal p = principal();
        AdapterView<?> lv = list(drawer(p, NAVIGATION_ITEM.MASTERCLASSES).getView(), R.id.lista_concur, 1);
        tap(lv, 0);
        // The single masterclass opens the same detail screen that full episodes use.
        ProgramasDetalle detail = next(p, ProgramasDetalle.class);
        assertEquals("Paso a paso con el chef invitado.", text(root(detail), R.id.preparacion));
        click(detail, R.id.imageReto);
        Intent play = started(detail);
        // The player is told where to fetch ads for this section's videos.
        assertTrue(play.getStringExtra("adUrl").contains("/videos/masterclasses"));
        // Only created, so the player view exists but the ads request has not been answered yet.
        ActivityController<IMAActivity> opening = Robolectric.buildActivity(IMAActivity.class, play).create();
        ShadowVideoView video = shadowOf((android.widget.VideoView) opening.get().findViewById(R.id.videoPlayer));
        assertNull(video.getVideoPath()); // the content waits for the ads request's answer
        opening.start().postCreate(null).resume().visible(); // the answer: an ad error (no fill)
        settle();
        // Once the ads request errors out, the content video is set and started.
        assertTrue(video.getVideoPath().endsWith("/files/video/masterclass1.mp4"));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void plainVideoPlaysTheNewsVideo() throws Exception {
        Principal p = principal();
        tap(list(drawer(p, NAVIGATION_ITEM.NOTICIAS).getView(), R.id.lista_concur, 2), 1);
        NoticiaDetalle news = next(p, NoticiaDetalle.class);
        click(news, R.id.imageReto);
        ProgramaCompletoVideo player = next(news, ProgramaCompletoVideo.class);
        ShadowVideoView video = shadowOf((android.widget.VideoView) player.findViewById(R.id.video));
        assertTrue(video.getVideoURIString().endsWith("/files/video/noticia2.mp4"));
        assertEquals(ShadowVideoView.START, video.getPrevVideoState()); // started, then resumed with the screen
        assertEquals(ShadowVideoView.RESUME, video.getCurrentVideoState());
    }

    // ------------------------------------------------------------------ analytics and ads

    @Test
    public void screenViewsAreTracked() throws Exception {
        // Home, the news section and one news item each log a screen view, so three hits are
        // expected in that order.
        Principal p = principal();
        tap(list(drawer(p, NAVIGATION_ITEM.NOTICIAS).getView(), R.id.lista_concur, 2), 0);
        next(p, NoticiaDetalle.class);
        List<Map<String, String>> hits = EasyTracker.getInstance(app).hits;
        List<String> screens = new ArrayList<>();
        // Only the last three hits are read. Math.max keeps the start index at 0 when the list
        // holds fewer.
        for (Map<String, String> h : hits.subList(Math.max(0, hits.size() - 3), hits.size())) {
            // &t is the hit type and &cd the screen name in the measurement protocol's parameters.
            assertEquals("appview", h.get("&t"));
            screens.add(h.get("&cd"));
        }
        assertEquals(java.util.Arrays.asList("Home", "Notícias", "Notícia Arranca la nueva temporada"), screens);
    }

    @Test
    public void listedScreensAreWrappedWithTheAdHolderShowingTheirOwnView() throws Exception {
        Principal p = principal();
        View home = current(p, NAVIGATION_ITEM.MASTERCHEF).getView();
        // Listed screens are wrapped in a container whose first child is the screen's own view.
        ViewGroup own = (ViewGroup) home.findViewById(R.id.rootViewContainer);
        assertNotNull("home not wrapped", own);
        assertNotNull(own.getChildAt(0).findViewById(R.id.lista));
        // The ad container holds a single ad view.
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.adMobContainer)).getChildCount());
        // A screen not on the list keeps its own view.
        View episodes = drawer(p, NAVIGATION_ITEM.PROGRAMAS_COMPLETOS).getView();
        assertNull(episodes.findViewById(R.id.rootViewContainer));
        assertNotNull(episodes.findViewById(R.id.lista_concur));
    }
}
