/*
 * Robolectric tests drive the app's entry and account flows from end to end. They launch
 * activities, tap views, and then check the next started intent, the saved preferences and the
 * user records kept in the backend's Store. Tests share state through that Store (read and written
 * under its lock), shared preferences, system properties and static fields such as
 * Principal.viewNoti and Utils.url; the tests that change properties or Utils.url restore them in
 * finally. Server replies are awaited by polling a condition with waitFor, while delayed posts and
 * drawer slides are advanced by idling the main looper. Helpers at the end move the carousel,
 * drive and settle the drawer, and fill the registration form.
 */
package com.mibelia.tvimc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mibelia.tvimc.Utilities.FacebookAPI;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.VVS.Activities.VVPrefsActivity;
import com.mibelia.tvimc.VVS.Activities.VVWebViewActivity;
import com.mibelia.tvimc.backend.BackendServer;
import com.mibelia.tvimc.backend.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** The start, signing in and the account. */
public class AccountTest extends JobTestBase {

    // ------------------------------------------------------------------ the start, the intro pages, guests

    @Test
    public void openingTheAppSendsAStrangerToLoginAndAMemberHomeWithUnreadCount() throws Exception {
        // With no session saved, Principal finishes straight away and forwards to Login instead of
        // showing a home screen.
        Principal gate = launch(Principal.class, null);
        assertTrue(gate.isFinishing());
        assertEquals(Login.class.getName(), started(gate).getComponent().getClassName());

        String id = newUser("Abel"); // the stand-in greets a new user with one unread notification
        signedIn(id, "Abel");
        // viewNoti is static and can survive from earlier tests, so it is cleared here; the wait
        // below then only succeeds on the badge view set by this launch.
        Principal.viewNoti = null;
        Principal home = launch(Principal.class, null);
        // Sections are held under a tag equal to their navigation ordinal; tag "0" is the home
        // section, and the drawer test below relies on the same convention.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("0") instanceof MasterChef);
        // The unread count arrives asynchronously, so the test polls until the badge view exists
        // and its text reads "1".
        waitFor("unread counter", () -> Principal.viewNoti != null
                && "1".equals(((TextView) Principal.viewNoti.findViewById(R.id.txt_noti)).getText().toString()));
        assertEquals("Abel", ((TextView) home.findViewById(R.id.nombre)).getText().toString());
    }

    @Test
    public void carouselLastPageOffersTermsAndSignIn() throws Exception {
        Login login = launch(Login.class, null);
        ViewPager pager = (ViewPager) login.findViewById(R.id.pager);
        // The carousel has four pages; lastPage uses this adapter count to reach the page with the
        // buttons.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, login.findViewById(R.id.indicator).getVisibility());
        lastPage(login);
        // The indicator is hidden only on the last page, so this also proves that lastPage reached
        // it.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.indicator).getVisibility());

        login.findViewById(R.id.condiciones).performClick();
        Intent terms = started(login);
        assertEquals(VVWebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(Utils.urlCondiciones, terms.getStringExtra("url"));

        login.findViewById(R.id.iniciarSesion).performClick();
        Intent signIn = started(login);
        assertEquals(IniciarSesion.class.getName(), signIn.getComponent().getClassName());
        // The default passed here is true, so the assertion only passes if Login explicitly puts
        // salir=false on the intent.
        assertFalse(signIn.getBooleanExtra("salir", true));
        // Handing over to sign-in ends Login, so back from the sign-in screen does not return to
        // the carousel.
        assertTrue(login.isFinishing());
    }

    @Test
    public void guestEntersFromCarouselAndIsSentToRegisterToPlay() throws Exception {
        final Login login = launch(Login.class, null);
        lastPage(login);
        login.findViewById(R.id.invitado).performClick();
        // Entering as a guest completes asynchronously; Login finishing marks the end of that
        // work.
        waitFor("guest session", () -> login.isFinishing());
        // A guest session is saved with user id "-1" together with the soyInvitado flag.
        assertEquals("-1", prefs().getString("userID", null));
        assertTrue(prefs().getBoolean("soyInvitado", false));
        assertEquals(Principal.class.getName(), started(login).getComponent().getClassName());

        Principal home = launch(Principal.class, null);
        // This section is closed to guests: the app shows a toast and then, after a delay, opens
        // the register-to-play dialog.
        drawerTo(home, Principal.NAVIGATION_ITEM.SECOND_SCREEN);
        assertEquals(app.getString(R.string.debes_registrarte), ShadowToast.getTextOfLatestToast());
        // Advances the clock by 600 ms so the delayed start of LoginInterno runs; without it,
        // started(home) would find no intent.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(LoginInterno.class.getName(), started(home).getComponent().getClassName());
    }

    // ------------------------------------------------------------------ signing in, password reset

    @Test
    public void signInWithEmailAndPasswordOpensPrincipal() throws Exception {
        // Launched with no intent, so the screen reads its extras with their defaults.
        final IniciarSesion screen = launch(IniciarSesion.class, null);
        ((EditText) screen.findViewById(R.id.eMail)).setText("ana@example.com");
        ((EditText) screen.findViewById(R.id.ePass)).setText("ana123");
        click(screen, R.id.boton);
        waitFor("login", () -> prefs().getBoolean("login", false) && screen.isFinishing());
        // The seeded account with these credentials has id 1, and its name is copied into
        // preferences on success.
        assertEquals("1", prefs().getString("userID", null));
        assertEquals("Ana", prefs().getString("userName", null));
        Intent next = started(screen);
        assertEquals(Principal.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signInRefusesMissingFieldsAndWrongPassword() throws Exception {
        // The missing-field checks run before any request is sent, so their toasts can be read at
        // once without waiting.
        IniciarSesion screen = launch(IniciarSesion.class, new Intent().putExtra("salir", false));
        click(screen, R.id.boton);
        assertEquals(app.getString(R.string.noMail), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.eMail)).setText("ana@example.com");
        click(screen, R.id.boton);
        assertEquals(app.getString(R.string.noPassword), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.ePass)).setText("mala");
        // With both fields filled the request goes to the server, and its refusal arrives later,
        // hence the wait.
        click(screen, R.id.boton);
        String refused = app.getString(R.string.usuario_contra_incorrecto);
        waitFor("refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // A refused sign-in saves no login flag, keeps the screen open and starts no other
        // activity.
        assertFalse(prefs().getBoolean("login", false));
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void passwordResetIsAskedFromTheSignInScreen() throws Exception {
        int resets;
        // The count is read under the Store lock because the server thread writes the same record;
        // a user without the field counts as 0, so the later check holds whether or not earlier
        // tests asked for resets.
        synchronized (store()) {
            resets = store().user(2).has("resets") ? store().user(2).get("resets").getAsInt() : 0;
        }
        IniciarSesion screen = launch(IniciarSesion.class, new Intent().putExtra("salir", false));
        // Tapping R.id.txt opens the reset panel, and from then on the same R.id.boton submits the
        // reset instead of signing in.
        click(screen, R.id.txt);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_recordar).getVisibility());
        ((EditText) screen.findViewById(R.id.eMailRecordar)).setText("bruno@example.com");
        click(screen, R.id.boton);
        String sent = app.getString(R.string.enviada_contraseña);
        waitFor("reset sent", () -> sent.equals(ShadowToast.getTextOfLatestToast()));
        synchronized (store()) {
            assertEquals(resets + 1, store().user(2).get("resets").getAsInt());
        }
        // After a reset succeeds the panel is hidden again; the offline test checks that a failed
        // one leaves it open.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_recordar).getVisibility());
    }

    /** Without the server, signing in and asking for a reset tell of the connection, not of a wrong password or a mail sent. */
    @Test
    public void signInAndResetWithoutTheServerTellOfTheConnection() throws Exception {
        String url = Utils.url;
        // Port 1 on loopback refuses connections, so every request fails fast; the static URL is
        // put back in finally so later tests reach the server again.
        Utils.url = "http://127.0.0.1:1/";
        try {
            IniciarSesion screen = launch(IniciarSesion.class, new Intent().putExtra("salir", false));
            ((EditText) screen.findViewById(R.id.eMail)).setText("ana@example.com");
            ((EditText) screen.findViewById(R.id.ePass)).setText("ana123");
            click(screen, R.id.boton);
            String noConnection = app.getString(R.string.quedado_sin_conexion);
            waitFor("connection problem on sign-in", () -> noConnection.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(screen.isFinishing());
            // Clears the toast history, because the reset failure shows the same text and the wait
            // below must not be satisfied by the earlier sign-in toast.
            ShadowToast.reset();
            click(screen, R.id.txt);
            ((EditText) screen.findViewById(R.id.eMailRecordar)).setText("bruno@example.com");
            click(screen, R.id.boton);
            waitFor("connection problem on reset", () -> noConnection.equals(ShadowToast.getTextOfLatestToast()));
            // After a failed reset the panel stays open so the address can be sent again.
            assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_recordar).getVisibility());
        } finally {
            Utils.url = url;
        }
    }

    // ------------------------------------------------------------------ registering

    @Test
    public void registerWithBirthDateGenderAndCameraPhoto() throws Exception {
        final Registro form = launch(Registro.class, new Intent().putExtra("salir", false));
        // nanoTime keeps the address unique, because the Store keeps its users between tests and a
        // reused address would be refused as already taken.
        String mail = "rita" + System.nanoTime() + "@example.com";
        ((EditText) form.findViewById(R.id.nombre)).setText("Rita");
        ((EditText) form.findViewById(R.id.eMail)).setText(mail);
        ((EditText) form.findViewById(R.id.ePass)).setText("clave1");

        click(form, R.id.eData);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MAY is 4 because months count from zero. The form shows the date as dd/MM/yyyy,
        // so 10 May gives "10/05/2000", and the server stores it as "2000-05-10".
        picker.updateDate(2000, Calendar.MAY, 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's button before the field is read.
        ShadowLooper.idleMainLooper();
        assertEquals("10/05/2000", ((EditText) form.findViewById(R.id.eData)).getText().toString());

        click(form, R.id.eGenero);
        // Item 1 is the second choice in the list; the server later records it as gender "1".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(app.getString(R.string.genero_chica), ((EditText) form.findViewById(R.id.eGenero)).getText().toString());

        click(form, R.id.img);
        // In the photo chooser, boton2 is the camera option, which starts a capture for a result.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.boton2).performClick();
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data. The form answers by starting a crop, and only the
        // crop's result carries the bitmap under "data".
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(form).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)));

        click(form, R.id.boton_entrar);
        waitFor("registered", () -> form.isFinishing());
        assertEquals(Principal.class.getName(), started(form).getComponent().getClassName());
        JsonObject user;
        synchronized (store()) {
            user = store().userByEmail(mail);
        }
        assertEquals("Rita", user.get("username").getAsString());
        assertEquals("2000-05-10", user.get("birth").getAsString());
        assertEquals("1", user.get("gender").getAsString());
        // The uploaded photo is saved under the /userprofiles/ path on the server.
        assertTrue(user.get("urlimg").getAsString().startsWith("/userprofiles/"));
        // The id saved on the device must match the one the server assigned, and the session must
        // not be a guest session.
        assertEquals(user.get("id").getAsString(), prefs().getString("userID", null));
        assertFalse(prefs().getBoolean("soyInvitado", true));
    }

    @Test
    public void registrationFormRefusesShortPasswordYoungUserBadMailAndTakenMail() throws Exception {
        Registro form = launch(Registro.class, new Intent().putExtra("salir", false));
        // With the current year Y, a birth year of Y-13 is refused as too young, while Y-14 gets
        // past the age check to the mail check.
        int young = Calendar.getInstance().get(Calendar.YEAR) - 13;
        // A three-character password gets the same rellena_campos toast as an empty field, so
        // short passwords count as missing input.
        fill(form, "Nino", "nino@example.com", "abc", "01/01/1990", "Chico");
        click(form, R.id.boton_entrar);
        assertEquals(app.getString(R.string.rellena_campos), ShadowToast.getTextOfLatestToast());

        fill(form, "Nino", "nino@example.com", "abcd", "01/01/" + young, "Chico");
        click(form, R.id.boton_entrar);
        assertEquals(app.getString(R.string.fecha_no_valida), ShadowToast.getTextOfLatestToast());

        // An address without '@' passes the length and age checks but fails the format check.
        fill(form, "Nino", "nino-example.com", "abcd", "01/01/" + (young - 1), "Chico");
        click(form, R.id.boton_entrar);
        assertEquals(app.getString(R.string.mail_incorrecto), ShadowToast.getTextOfLatestToast());

        // An empty mail field is caught by the missing-field check before any format check.
        fill(form, "Nino", "", "abcd", "01/01/1990", "Chico");
        click(form, R.id.boton_entrar);
        assertEquals(app.getString(R.string.rellena_campos), ShadowToast.getTextOfLatestToast());

        // This address already exists in the seed data, so every local check passes and only the
        // server refuses it; the text comes from the server reply, not from a string resource.
        fill(form, "Nino", "ana@example.com", "abcd", "01/01/1990", "Chico");
        click(form, R.id.boton_entrar);
        waitFor("server refusal", () -> "Ese email ya está registrado".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        assertFalse(prefs().getBoolean("login", false));
    }

    // ------------------------------------------------------------------ Facebook, the register-to-play dialog

    @Test
    public void facebookSignUpUploadsThePictureAndOpensPrincipal() throws Exception {
        // A fresh id each run makes the Facebook login create a new account, which the lookup
        // below finds by fb_id.
        final String fbId = "7" + System.nanoTime();
        System.setProperty("fb.id", fbId);
        System.setProperty("fb.name", "Fabio Face");
        System.setProperty("fb.email", "fabio" + fbId + "@example.com");
        try {
            final Login login = launch(Login.class, null);
            lastPage(login);
            login.findViewById(R.id.iv_facebook).performClick();
            // Robolectric records started activities without running them, so the Facebook
            // activity is launched by hand with the recorded intent.
            Intent fb = started(login);
            launch(FacebookAPI.FBLoginAct.class, fb);
            waitFor("Principal after Facebook", () -> login.isFinishing());
            assertEquals(Principal.class.getName(), started(login).getComponent().getClassName());
            JsonObject user = null;
            synchronized (store()) {
                // The users map is searched under the lock because the server thread adds to it.
                for (JsonObject u : store().users.values()) if (fbId.equals(u.get("fb_id").getAsString())) user = u;
                assertEquals("Fabio Face", user.get("username").getAsString());
                assertTrue(user.get("urlimg").getAsString().startsWith("/userprofiles/"));
            }
            assertEquals(user.get("id").getAsString(), prefs().getString("userID", null));
            assertEquals(fbId, prefs().getString("fb_id", null));
        } finally {
            // The properties are cleared so later tests do not sign in with this identity.
            System.clearProperty("fb.id");
            System.clearProperty("fb.name");
            System.clearProperty("fb.email");
        }
    }

    @Test
    public void facebookSignUpWhosePictureDoesNotLoadStillOpensPrincipal() throws Exception {
        final String fbId = "8" + System.nanoTime();
        System.setProperty("fb.id", fbId);
        // The picture cannot be fetched, and sign-up must still finish and save the session.
        System.setProperty("fb.picture", "http://127.0.0.1:1/fb.png"); // a picture that cannot be fetched
        try {
            final Login login = launch(Login.class, null);
            lastPage(login);
            login.findViewById(R.id.iv_facebook).performClick();
            launch(FacebookAPI.FBLoginAct.class, started(login));
            waitFor("Principal after Facebook", () -> login.isFinishing());
            assertEquals(Principal.class.getName(), started(login).getComponent().getClassName());
            assertEquals(fbId, prefs().getString("fb_id", null));
            assertTrue(prefs().getBoolean("login", false));
        } finally {
            System.clearProperty("fb.id");
            System.clearProperty("fb.picture");
        }
    }

    @Test
    public void facebookSignInOfAKnownUserTakesItsAccountFromTheModal() throws Exception {
        System.setProperty("fb.id", "10001"); // Elena's Facebook id in the seed data
        try {
            final LoginInterno modal = launch(LoginInterno.class, null);
            // The Facebook button in the register-to-play dialog uses the same login activity as
            // the carousel.
            click(modal, R.id.iv_facebook);
            launch(FacebookAPI.FBLoginAct.class, started(modal));
            waitFor("Principal after Facebook", () -> modal.isFinishing());
            assertEquals(Principal.class.getName(), started(modal).getComponent().getClassName());
        } finally {
            System.clearProperty("fb.id");
        }
        // A known account gets its id, name and picture from its seed record; urlimg is saved as
        // the full Utils.urlImage prefix plus the server path.
        assertEquals("5", prefs().getString("userID", null));
        assertEquals("Elena", prefs().getString("userName", null));
        assertEquals(Utils.urlImage + "/userprofiles/5.jpg", prefs().getString("urlimg", null));
        synchronized (store()) {
            // Signing in through Facebook also marks the server record as logged in.
            assertEquals(1, store().user(5).get("logged").getAsInt());
        }
    }

    @Test
    public void registerToPlayModalOffersRegisterSignInTermsAndClose() {
        LoginInterno modal = launch(LoginInterno.class, null);
        click(modal, R.id.registrarse);
        Intent reg = started(modal);
        assertEquals(Registro.class.getName(), reg.getComponent().getClassName());
        // From the dialog, both the register and the sign-in screens get salir=true, unlike the
        // false the carousel sends.
        assertTrue(reg.getBooleanExtra("salir", false));
        click(modal, R.id.iniciarSesion);
        Intent in = started(modal);
        assertEquals(IniciarSesion.class.getName(), in.getComponent().getClassName());
        assertTrue(in.getBooleanExtra("salir", false));
        click(modal, R.id.condiciones);
        Intent terms = started(modal);
        // Here the terms open in an outside viewer through ACTION_VIEW, while the carousel opens
        // them in VVWebViewActivity.
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(Utils.urlCondiciones, terms.getDataString());
        // Opening the other screens leaves the dialog open; only the close button ends it.
        assertFalse(modal.isFinishing());
        click(modal, R.id.salir);
        assertTrue(modal.isFinishing());
    }

    // ------------------------------------------------------------------ logging out, the return bonus

    @Test
    public void logoutFromOptionsClearsSessionAndReturnsToLogin() throws Exception {
        final String id = newUser("Sale");
        final Store st = store();
        synchronized (st) {
            // Puts the record in a logged-in state with a push key and badges off, so each reset
            // done by logout can be seen.
            st.user(Integer.parseInt(id)).addProperty("logged", 1);
            st.user(Integer.parseInt(id)).addProperty("pushkey", "clave-gcm");
            st.user(Integer.parseInt(id)).addProperty("push_badges", 0);
        }
        signedIn(id, "Sale");
        final Principal home = launch(Principal.class, null);
        drawerTo(home, Principal.NAVIGATION_ITEM.OPCIONES);
        Intent options = started(home);
        assertEquals(VVPrefsActivity.class.getName(), options.getComponent().getClassName());
        VVPrefsActivity prefsScreen = launch(VVPrefsActivity.class, options);
        PreferenceFragment fragment = (PreferenceFragment) prefsScreen.getFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Finds the row of the "cerrar" preference by identity among the adapter's items; the
        // index stays -1 if the row is not there.
        int cerrar = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (fragment.findPreference("cerrar") == list.getAdapter().getItem(i)) cerrar = i;
        list.performItemClick(null, cerrar, cerrar);

        // The logout request completes on the server asynchronously; the wait ends once the record
        // is logged out, its push key is emptied and badges are back to 1.
        waitFor("server logout", () -> {
            synchronized (st) {
                JsonObject u = st.user(Integer.parseInt(id));
                return u.get("logged").getAsInt() == 0 && "".equals(u.get("pushkey").getAsString()) && u.get("push_badges").getAsInt() == 1;
            }
        });
        synchronized (st) {
            JsonObject u = st.user(Integer.parseInt(id));
            // Logout also sets the other push flags back to 1.
            for (String k : new String[]{"push_friends", "push_piques", "push_chat"}) assertEquals(k, 1, u.get(k).getAsInt());
        }
        // The session keys are removed from preferences, not just set to false or empty.
        assertFalse(prefs().contains("login"));
        assertFalse(prefs().contains("userID"));
        // Principal finishes as well, and the Login screen is started from the preferences screen,
        // so no stale home is left behind.
        assertTrue(home.isFinishing());
        Intent next = started(prefsScreen);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void checkGivesTheReturnBonusTheBanFlagAndTheUpdatePrompt() throws Exception {
        String id = newUser("Vuelve");
        final Store st = store();
        synchronized (st) {
            JsonArray visitas = new JsonArray();
            // A last visit dated yesterday makes the start-up check grant the return bonus.
            visitas.add(LocalDate.now().minusDays(1).toString());
            st.user(Integer.parseInt(id)).add("visitas", visitas);
            st.user(Integer.parseInt(id)).addProperty("baneado", 1);
        }
        signedIn(id, "Vuelve");
        // A reported version of 99 makes the start-up check offer an update; the property is
        // cleared as soon as the dialog appears.
        System.setProperty("backend.vandroid", "99");
        Principal home;
        try {
            // Resets the dialog history so getLatestDialog only sees dialogs from this launch.
            ShadowDialog.reset();
            home = launch(Principal.class, null);
            waitFor("bonus dialog", () -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.resultado) != null);
        } finally {
            System.clearProperty("backend.vandroid");
        }
        Dialog bonus = ShadowDialog.getLatestDialog();
        assertEquals("¡10 PUNTOS POR VOLVER!", ((TextView) bonus.findViewById(R.id.resultado)).getText().toString());
        assertTrue(bonus.isShowing());
        synchronized (st) {
            // The bonus adds 10 to the new user's points, so the total goes from 100 to 110.
            assertEquals(110, st.user(Integer.parseInt(id)).get("points").getAsInt());
        }
        // The ban flag from the server is copied into preferences.
        assertEquals(1, prefs().getInt("baneado", 0));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.nueva_version), shadowOf(update).getMessage().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the update opens the app's listing page, whose URL carries the package name.
        assertTrue(started(home).getDataString().contains("details?id=" + app.getPackageName()));
    }

    // ------------------------------------------------------------------ drawer, instructions

    @Test
    public void drawerSwitchesSectionsProfileFromHeaderBackHomeThenExitConfirm() throws Exception {
        signedIn(newUser("Nav"), "Nav");
        Principal home = launch(Principal.class, null);
        // Each row pairs a drawer item with the class expected under the tag equal to that item's
        // ordinal.
        Object[][] sections = {
                {Principal.NAVIGATION_ITEM.JUEGOS, JuegosFragment.class},
                {Principal.NAVIGATION_ITEM.JUEGOS_SEMANA, JuegoSemanalActivity.class},
                {Principal.NAVIGATION_ITEM.JUEGOS_RECETAS, JuegosRecetasFragment.class},
                {Principal.NAVIGATION_ITEM.RECETAS, Recetas.class},
                {Principal.NAVIGATION_ITEM.MOMENTOS, Momentos.class},
                {Principal.NAVIGATION_ITEM.PROGRAMAS_COMPLETOS, ProgramasCompletos.class},
                {Principal.NAVIGATION_ITEM.MASTERCLASSES, MasterClasses.class},
                {Principal.NAVIGATION_ITEM.NOTICIAS, Noticias.class},
                {Principal.NAVIGATION_ITEM.CONCURSANTES_JURADO, ConcursantesYjurado.class},
                {Principal.NAVIGATION_ITEM.FOTOGALERIAS, FotoGaleria.class}};
        for (Object[] s : sections) {
            Principal.NAVIGATION_ITEM item = (Principal.NAVIGATION_ITEM) s[0];
            drawerTo(home, item);
            // Some sections load their data in the background before the fragment is committed.
            waitForBackgroundWork();
            Object shown = home.getSupportFragmentManager().findFragmentByTag(item.ordinal() + "");
            assertEquals(item.name(), s[1], shown == null ? null : shown.getClass());
            // Switching to any section removes the home fragment held under tag "0".
            assertNull(home.getSupportFragmentManager().findFragmentByTag("0"));
        }

        home.mDrawerLayout.openDrawer(Gravity.START);
        settle(home.mDrawerLayout);
        // R.id.rl is the drawer header; tapping it closes the drawer and shows the profile under
        // tag "15".
        home.findViewById(R.id.rl).performClick();
        settle(home.mDrawerLayout);
        assertFalse(home.mDrawerLayout.isDrawerOpen(Gravity.START));
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("15") instanceof Perfil);

        // Back from a section returns to home instead of leaving the app.
        home.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("0") instanceof MasterChef);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("15"));

        // Back from home asks for confirmation, and only the positive button finishes the
        // activity.
        home.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.seguro_salir), shadowOf(exit).getMessage().toString());
        assertFalse(home.isFinishing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());
    }

    @Test
    public void instructionsPageOpensFromTheDrawerWithTheUserId() throws Exception {
        String id = newUser("Lee");
        signedIn(id, "Lee");
        Principal home = launch(Principal.class, null);
        drawerTo(home, Principal.NAVIGATION_ITEM.INSTRUCCIONES);
        Intent page = started(home);
        assertEquals(VVWebViewActivity.class.getName(), page.getComponent().getClassName());
        // The page URL is urlInstrucciones with the user id appended.
        assertEquals(Utils.urlInstrucciones + id, page.getStringExtra("url"));
        VVWebViewActivity web = launch(VVWebViewActivity.class, page);
        assertEquals(Utils.urlInstrucciones + id, shadowOf((WebView) web.findViewById(R.id.vvs_webview)).getLastLoadedUrl());
    }

    @Test
    public void instructionsCountAsSeenOnlyWhenThePageLoads() throws Exception {
        String id = newUser("Lola");
        signedIn(id, "Lola");
        Intent page = new Intent(app, VVWebViewActivity.class).putExtra("url", Utils.urlInstrucciones + id);
        // Offline, the WebView reports the error and then still finishes the page.
        WebView web = (WebView) launch(VVWebViewActivity.class, page).findViewById(R.id.vvs_webview);
        // The error and then the finish are sent by hand, as a failed load would send them.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED", Utils.urlInstrucciones + id);
        shadowOf(web).getWebViewClient().onPageFinished(web, Utils.urlInstrucciones + id);
        // After an error the WebView stays hidden and the seen flag is not set, even though the
        // page finished.
        assertEquals(View.GONE, web.getVisibility());
        assertFalse(prefs().getBoolean("instruccionesConcurso", false));
        // A second launch whose page finishes without an error sets the flag.
        web = (WebView) launch(VVWebViewActivity.class, page).findViewById(R.id.vvs_webview);
        shadowOf(web).getWebViewClient().onPageFinished(web, Utils.urlInstrucciones + id);
        assertTrue(prefs().getBoolean("instruccionesConcurso", false));
    }

    // ------------------------------------------------------------------ helpers

    private static Store store() {
        // This is the same Store the server uses, which is why callers read and write it while
        // holding its lock.
        return BackendServer.store();
    }

    /** Swipes the carousel to its last page (the one with the buttons). */
    private static void lastPage(Login login) {
        ViewPager pager = (ViewPager) login.findViewById(R.id.pager);
        // For four pages this selects index 3; idling one second lets the page change and the
        // indicator update run.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Opens the drawer, taps the row showing the item (the header takes row 0; the list leaves PERFIL out, so the
     * rows after it show the next item) and lets the drawer close.
     */
    private static void drawerTo(Principal home, Principal.NAVIGATION_ITEM item) {
        home.mDrawerLayout.openDrawer(Gravity.START);
        settle(home.mDrawerLayout);
        ListView list = (ListView) home.findViewById(R.id.left_drawer);
        // The header takes row 0 and the list leaves PERFIL out. Items before PERFIL therefore sit
        // at ordinal+1, and items after it at their own ordinal; for example ordinal 2 maps to row
        // 3 if PERFIL comes later.
        int row = item.ordinal() < Principal.NAVIGATION_ITEM.PERFIL.ordinal() ? item.ordinal() + 1 : item.ordinal();
        // The row's view is built from the adapter, because the list may not be laid out and
        // performItemClick is given a view.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        settle(home.mDrawerLayout);
    }

    /** Runs the drawer's slide to its end: the frames the host does not draw (each frame scrolls the drawer). */
    private static void settle(DrawerLayout drawer) {
        // Sixty 16 ms frames give about one second of slide; computeScroll after each frame moves
        // the drawer one step, since nothing draws it.
        for (int frame = 0; frame < 60; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        // Runs any posts left over once the slide is done.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Writes the fields directly and skips the date and gender pickers, so the date and the gender
     * label are checked exactly as typed.
     */
    private static void fill(Registro form, String name, String mail, String pass, String date, String gender) {
        ((EditText) form.findViewById(R.id.nombre)).setText(name);
        ((EditText) form.findViewById(R.id.eMail)).setText(mail);
        ((EditText) form.findViewById(R.id.ePass)).setText(pass);
        ((EditText) form.findViewById(R.id.eData)).setText(date);
        ((EditText) form.findViewById(R.id.eGenero)).setText(gender);
    }
}
