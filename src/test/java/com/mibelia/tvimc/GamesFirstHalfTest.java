/*
 * Plays each of the first-half challenge games end to end under Robolectric and checks what the
 * backend server recorded. Every test goes through open, which signs a new user in, loads the reto
 * with GetReto, opens Retodetails and taps the prueba's row, so the app itself starts the game
 * activity. The game is then driven through its views, dialogs, sensor events, web view callbacks
 * and private fields. Time moves only when the test advances the main looper through advance and
 * tick, so countdowns and delayed posts are steered exactly. Results are read back from
 * BackendServer's Store through part and photoStored, and from the end pop-up through endPopup and
 * passed.
 */
package com.mibelia.tvimc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mibelia.tvimc.Conections.GetReto;
import com.mibelia.tvimc.Interfaces.RetoInterface;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.Retos.*;
import com.mibelia.tvimc.backend.BackendServer;
import com.mibelia.tvimc.backend.Store;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

/**
 * The challenge game types of the first half. Each game is opened as Retodetails opens it
 * (tap on the prueba's row: join, attempt, Retos.Reto+tipo with extra prueba), played through its screen,
 * and ends by posting through RetoGenerico/ChangeStatusTask to reto/Play, which the stand-in scores.
 */
public class GamesFirstHalfTest extends JobTestBase {

    /**
     * Id of the user created by the latest open call. part and photoStored key their lookups on
     * it, so they only make sense after open and always refer to that user's records.
     */
    private String uid;

    // ------------------------------------------------------------------ the games

    @Test
    public void hangSixMissesThenRepeatAndGuessTheWord() throws Exception {
        // Six letters the test expects to be misses use up the game and bring up the failure
        // pop-up checked next.
        Retohang game = (Retohang) open(3, 304);
        GridView alphabet = (GridView) game.findViewById(R.id.grid_hang);
        for (char c : "BCDFGH".toCharArray()) tapLetter(alphabet, c);
        // boton1 restarts the game; waitForBackgroundWork lets the repeat's post finish before any
        // letter is tapped again.
        endPopup(R.string.no_superado).findViewById(R.id.boton1).performClick(); // repetir
        waitForBackgroundWork();
        // The same grid is reused after the reset. tapLetter advances one frame first, so the
        // letters are laid out again before it searches them.
        for (char c : "PIMENTA".toCharArray()) tapLetter(alphabet, c);
        passed(304);
    }

    @Test
    public void bajaraudioAnswerIgnoresCaseAndAccents() throws Exception {
        // Every clip reports 1000 ms, so the duration label reads 00:01 and the later 1500 ms
        // advance runs past the clip's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // The clip is kept on external storage, so the test mounts it and grants write permission
        // before the game needs it.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE); // the app keeps the clip on the card
        Retobajaraudio game = (Retobajaraudio) open(2, 202);
        click(game, R.id.play); // the clip is fetched from the stand-in and played
        waitFor("clip loaded", () -> "00:01".equals(((TextView) game.findViewById(R.id.duracion)).getText().toString()));
        advance(1500);
        assertTrue((Boolean) field(game, "stop")); // played to its end (onCompletion)
        answer((EditText) game.findViewById(R.id.respuesta), "licuadora");
        endPopup(R.string.no_superado).findViewById(R.id.boton1).performClick(); // repetir spends an attempt
        waitForBackgroundWork();
        // The repeat's post is asynchronous, so the server record is polled until its attempt
        // count shows the spent attempt.
        waitFor("attempt spent", () -> part(202).get("intentos").getAsInt() == 0);
        // Leading and trailing spaces, upper case and an accent must not stop the expected word
        // from being accepted.
        answer((EditText) game.findViewById(R.id.respuesta), "  BATIDÓRA ");
        passed(202);
    }

    @Test
    public void bajaraudioquizWrongButtonThenRightOne() throws Exception {
        Activity game = open(2, 203);
        tapAnswer(game, R.id.btn2);
        // Leaving through boton2 after a wrong answer finishes the game, and the next assertion
        // shows no estado was stored.
        endPopup(R.string.no_superado).findViewById(R.id.boton2).performClick(); // sal
        assertTrue(game.isFinishing());
        assertFalse(part(203).has("estado"));
        // open creates another user, so this round starts from a fresh record, and uid now points
        // to that user.
        game = open(2, 203);
        tapAnswer(game, R.id.btn1);
        passed(203);
    }

    @Test
    public void buzzFollowsTheVisorAndTheShakeToItsScore() throws Exception {
        // Gives every clip a 60 s duration, longer than any time the test advances.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        SensorManager sensors = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        // An accelerometer is registered with the shadow SensorManager so the game has a sensor to
        // listen to and the test has one to send readings through.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Retobuzz game = (Retobuzz) open(3, 301);
        click(game, R.id.empezar);
        // Covers the 4 s start countdown before the first visor state.
        advance(4000);
        ImageView visor = (ImageView) game.findViewById(R.id.imagenMuestra);
        // Four visor states are answered by the drawable shown: green, red and blue map to the
        // three image buttons, and any other drawable is answered with a 30 m/s² reading on the x
        // axis.
        for (int state = 0; state < 4; state++) {
            int shown = shadowOf(visor.getDrawable()).getCreatedFromResId();
            if (shown == R.drawable.buzz_visor_verde) touch(game.findViewById(R.id.imagen1));
            else if (shown == R.drawable.buzz_visor_rojo) touch(game.findViewById(R.id.imagen2));
            else if (shown == R.drawable.buzz_visor_azul) touch(game.findViewById(R.id.imagen3));
            else shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(1).setValues(new float[]{30f, 0f, 0f}).build());
            // shown is captured per pass, so the loop waits until the visor changes and never
            // answers the same state twice.
            tick("next state", () -> shadowOf(visor.getDrawable()).getCreatedFromResId() != shown);
        }
        advance(1000);
        passed(301);
        assertEquals(31.0, part(301).get("mark").getAsDouble(), 0); // 3 buttons x 10 + 1 shake
    }

    @Test
    public void buzzWithoutMovesFallsShortOfItsPoints() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        SensorManager sensors = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Retobuzz game = (Retobuzz) open(3, 301);
        click(game, R.id.empezar);
        advance(20000); // 4 s start countdown, four states of whole seconds, 1 s before the end
        Dialog end = endPopup(R.string.no_superado);
        ImageView visor = (ImageView) game.findViewById(R.id.imagenMuestra);
        android.app.Instrumentation host = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(game); // the player leaves the finished game and comes back
        assertFalse(shadowOf(sensors).hasListener((android.hardware.SensorEventListener) field(game, "acelerom"))); // the sensor rests meanwhile
        // The 3 s after resume would give any restarted timer time to change the visor, which the
        // next assertion rules out.
        host.callActivityOnResume(game);
        advance(3000);
        assertEquals(R.drawable.buzz_visor_vacio, shadowOf(visor.getDrawable()).getCreatedFromResId()); // it stays over
        end.findViewById(R.id.boton1).performClick(); // repetir
        // Repeat alone records no result for the prueba.
        assertFalse(part(301).has("estado"));
        waitForBackgroundWork();
        click(game, R.id.empezar);
        // Waits for the shake state, then sends exactly one reading; the score label must read 1,
        // so that shake counted once.
        tick("shake state", () -> shadowOf(visor.getDrawable()).getCreatedFromResId() == R.drawable.buzz_visor_repetir);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(1).setValues(new float[]{30f, 0f, 0f}).build());
        assertEquals("1", ((TextView) game.findViewById(R.id.puntuacionBuzz)).getText().toString()); // one shake, once
    }

    @Test
    public void contarpersonasThreeRightCountsPassTheClosedLevels() throws Exception {
        Retocontarpersonas game = (Retocontarpersonas) open(3, 302);
        EditText edit = (EditText) game.findViewById(R.id.edit);
        View check = game.findViewById(R.id.comprobar);
        // Keypad button ids indexed by digit, so digits[d - '0'] is the button for character d.
        int[] digits = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        // A pass answers only when the edit is visible and empty, the check button is enabled and
        // the question's chrono exists. The count comes from the game's numPerEntran and is typed
        // digit by digit; for example, 12 presses button1 then button2.
        tick("three levels counted", () -> { // each question: type how many stayed in the house
            if (edit.getVisibility() == View.VISIBLE && check.isEnabled() && field(game, "chrono") != null && edit.length() == 0) {
                for (char d : String.valueOf(field(game, "numPerEntran")).toCharArray()) click(game, digits[d - '0']);
                click(game, R.id.comprobar);
            }
            // Stops as soon as the server has any estado for the prueba; passed then checks that
            // it is 1.
            return part(302).has("estado");
        });
        passed(302);
    }

    @Test
    public void contarpersonasUnansweredCountTimesOut() throws Exception {
        Retocontarpersonas game = (Retocontarpersonas) open(3, 302);
        // Once the question's chrono exists, 9.5 s with no answer is enough for the game to end
        // with the failure pop-up.
        tick("the question", () -> field(game, "chrono") != null);
        advance(9500);
        endPopup(R.string.no_superado);
    }

    @Test
    public void diferenciasSevenHitsPostTheSecondsLeftAndTheMisses() throws Exception {
        Retodiferencias game = (Retodiferencias) open(3, 303);
        View photo = game.findViewById(R.id.image);
        // Touches wait for cargado, so they land on loaded pictures.
        tick("pictures loaded", () -> (Boolean) field(game, "cargado"));
        touchAt(photo, 5, 5); // a miss
        // The 5 s spent here lower the seconds left that the result posts; the test expects a mark
        // of 55, with fallos 1 for the single miss.
        advance(5000);
        // Each entry is x, y, width and height of a difference. The touch goes to its centre
        // scaled by 0.6 × 0.75 = 0.45; for example, {20, 30, 40, 40} gives a centre of (40, 50)
        // and a touch at (18, 22.5).
        int[][] diffs = {{20, 30, 40, 40}, {150, 60, 30, 30}, {90, 160, 40, 30}, {250, 40, 30, 30},
                {40, 250, 40, 40}, {200, 200, 30, 30}, {300, 300, 40, 40}};
        for (int[] d : diffs) touchAt(photo, (d[0] + d[2] / 2f) * 0.6f * 0.75f, (d[1] + d[3] / 2f) * 0.6f * 0.75f); // mdpi factor
        passed(303);
        assertEquals(55.0, part(303).get("mark").getAsDouble(), 0);
        assertEquals(1, part(303).getAsJsonObject("params").getAsJsonObject("data").get("fallos").getAsInt());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void diferenciasOnA480DpiPhoneHitsTheDifferenceWhereItIsShown() throws Exception {
        Retodiferencias game = (Retodiferencias) open(3, 303);
        tick("pictures loaded", () -> (Boolean) field(game, "cargado"));
        touchAt(game.findViewById(R.id.image), 40 * 1.8f, 50 * 1.8f); // the first difference's middle, at 1.5 times the xhdpi factor
        // A star drawable in estr1 shows that the first difference was counted as found.
        assertEquals(R.drawable.diferencias_estrella, shadowOf(((ImageView) game.findViewById(R.id.estr1)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void diferenciasThreeMissesLose() throws Exception {
        Retodiferencias game = (Retodiferencias) open(3, 303);
        View photo = game.findViewById(R.id.image);
        tick("pictures loaded", () -> (Boolean) field(game, "cargado"));
        for (int i = 0; i < 3; i++) touchAt(photo, 5, 5 + i);
        endPopup(R.string.no_superado);
    }

    /** Picks the camera, takes and crops a picture, and sends it. */
    private static void sendACameraPhoto(Activity game) throws Exception {
        click(game, R.id.obtenerImagen);
        press(AlertDialog.BUTTON_NEGATIVE); // camera
        // The capture returns an empty intent. The game then asks for a crop, whose result carries
        // a 256×256 bitmap in the data extra, and that picture is what gets sent.
        hostAnswers(game, MediaStore.ACTION_IMAGE_CAPTURE, new Intent());
        hostAnswers(game, "com.android.camera.action.CROP", new Intent().putExtra("data", Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)));
        click(game, R.id.sendPhotoFotoButton);
    }

    @Test
    public void fotoFromTheCameraIsUploadedAndPasses() throws Exception {
        Retofoto game = (Retofoto) open(2, 206);
        // A progress dialog comes first, so the test waits for the alert that follows it before
        // pressing its positive button.
        waitFor("what to do", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        press(AlertDialog.BUTTON_POSITIVE);
        click(game, R.id.sendPhotoFotoButton); // nothing picked yet
        assertEquals(app.getString(R.string.no_seleccionada_iamgen), ShadowToast.getTextOfLatestToast());
        sendACameraPhoto(game);
        passed(206);
        // photoStored confirms that the server kept a media record for this user and prueba, not
        // only a passed estado.
        assertTrue(photoStored(206));
    }

    @Test
    public void fotoWhoseBackgroundDoesNotLoadCanStillBePlayed() throws Exception {
        Store st = BackendServer.store();
        JsonObject data;
        // The prueba's data is changed under the store's lock, so the next reto/Get hands the game
        // a background address that cannot answer.
        synchronized (st) {
            data = st.pruebas.get(206).getAsJsonObject("data");
            data.addProperty("fondo", "http://127.0.0.1:1/img/fondos/foto.jpg"); // a background that cannot be fetched
        }
        try {
            Retofoto game = (Retofoto) open(2, 206);
            waitFor("what to do", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
            press(AlertDialog.BUTTON_POSITIVE);
            sendACameraPhoto(game);
            passed(206);
        } finally {
            synchronized (st) {
                data.addProperty("fondo", "@/img/fondos/foto.jpg");
            }
        }
    }

    @Test
    public void foto1CancelledCameraThenCroppedPhotoIsUploaded() throws Exception {
        // Registers a resolvable camera activity for ACTION_IMAGE_CAPTURE, so the game's capture
        // request is started and can be cancelled by the test.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Retofoto1 game = (Retofoto1) open(2, 207);
        click(game, R.id.obtenerImagen);
        press(AlertDialog.BUTTON_NEGATIVE);
        Intent capture = shadowOf(game).getNextStartedActivityForResult().intent;
        // A cancelled capture with no data must leave nothing selected, which the toast after the
        // send confirms.
        shadowOf(game).receiveResult(capture, Activity.RESULT_CANCELED, null);
        click(game, R.id.sendPhotoFotoButton);
        assertEquals(app.getString(R.string.no_seleccionada_iamgen), ShadowToast.getTextOfLatestToast());
        // The same game instance then goes through the normal camera-and-crop path.
        sendACameraPhoto(game);
        passed(207);
        assertTrue(photoStored(207));
    }

    @Test
    public void fotobajarTimeOutThenRepeatAndTypeTheFruit() throws Exception {
        Activity game = open(1, 105);
        // BCcountDown is set once the countdown starts, so the 31 s advance is measured from the
        // running timer.
        tick("the countdown", () -> field(game, "BCcountDown") != null);
        advance(31000); // tiempo 30 s
        endPopup(R.string.no_superado).findViewById(R.id.boton2).performClick(); // comodin, repetir, sal
        waitForBackgroundWork();
        // Waits until the repeat's spent attempt shows in the record before answering again.
        waitFor("attempt spent", () -> part(105).get("intentos").getAsInt() == 1);
        answer((EditText) game.findViewById(R.id.respuesta), "Naranja");
        passed(105);
    }

    @Test
    public void fotobajarAnswerIsSentOnceWhenTheGameIsLeftAndResumed() throws Exception {
        Activity game = open(1, 105);
        tick("the countdown", () -> field(game, "BCcountDown") != null);
        answer((EditText) game.findViewById(R.id.respuesta), "Naranja");
        passed(105);
        android.app.Instrumentation host = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(game); // the player leaves the answered game and comes back
        host.callActivityOnResume(game);
        // Runs past the countdown's end after resume, when a restarted timer would post a second,
        // refused result.
        advance(31000); // tiempo 30 s
        waitForBackgroundWork();
        assertFalse(game.isFinishing()); // the success pop-up stays, not closed by a second, refused post
    }

    @Test
    public void fotoblurPostsTheSecondsLeftWhenAnswered() throws Exception {
        Activity game = open(1, 106);
        tick("the countdown", () -> field(game, "BCcountDown") != null);
        // The 5 s advanced before answering are taken off the countdown; the expected mark of 25
        // is what remains of 30.
        advance(5000);
        click(game, R.id.btn_pause); // hide the picture, answer
        answer((EditText) game.findViewById(R.id.respuesta), "ZANAHORIA");
        passed(106);
        assertEquals(25.0, part(106).get("mark").getAsDouble(), 0);
    }

    @Test
    public void fotoblurWrongWordFails() throws Exception {
        Activity game = open(1, 106);
        tick("the countdown", () -> field(game, "BCcountDown") != null);
        click(game, R.id.btn_pause);
        answer((EditText) game.findViewById(R.id.respuesta), "patata");
        endPopup(R.string.no_superado);
        // A wrong word leaves no estado in the record.
        assertFalse(part(106).has("estado"));
    }

    @Test
    public void fotoquizTimeOutThenRepeatAndPickTheDish() throws Exception {
        Activity game = open(1, 103);
        tick("answers and countdown", () -> field(game, "BCcountDown") != null);
        advance(21000); // tiempo 20 s
        endPopup(R.string.no_superado).findViewById(R.id.boton2).performClick(); // repetir
        waitForBackgroundWork();
        waitFor("attempt spent", () -> part(103).get("intentos").getAsInt() == 1);
        tapAnswer(game, R.id.btn1);
        passed(103);
    }

    @Test
    public void fotoquizDishPickedInTheLastSecondIsSentOnce() throws Exception {
        Activity game = open(1, 103);
        // Ticks until the private tiempoSeg reads 1000, the last second of the countdown.
        tick("the last second", () -> (Integer) field(game, "tiempoSeg") == 1000);
        tapAnswer(game, R.id.btn1); // just before the time runs out
        // Runs the clock past the countdown's end, so a timeout not stopped by the answer would
        // fire now.
        advance(1000);
        passed(103);
        for (Dialog d : ShadowDialog.getShownDialogs()) { // the timeout sent no second answer
            // Dialogs without a resultado view are skipped by the null check.
            TextView result = (TextView) d.findViewById(R.id.resultado);
            assertFalse(result != null && app.getString(R.string.no_superado).equals(result.getText().toString()));
        }
    }

    @Test
    public void fotoquizmultimediaWrongThenRightCountry() throws Exception {
        Activity game = open(1, 104);
        tick("answers and countdown", () -> field(game, "BCcountDown") != null);
        // btn2 shows Portugal before any answer, so the tap on btn1 is the wrong choice and the
        // tap on btn2 after the repeat is the right one.
        assertEquals("Portugal", ((TextView) game.findViewById(R.id.btn2)).getText().toString());
        tapAnswer(game, R.id.btn1);
        endPopup(R.string.no_superado).findViewById(R.id.boton2).performClick(); // repetir
        waitForBackgroundWork();
        waitFor("attempt spent", () -> part(104).get("intentos").getAsInt() == 1);
        tapAnswer(game, R.id.btn2);
        passed(104);
    }

    @Test
    public void fotozonasPostsThePointsLeftAfterUncoveringTiles() throws Exception {
        Retofotozonas game = (Retofotozonas) open(1, 107);
        // Robolectric does not send window focus on its own, and these tests rely on the game
        // reacting to it, so the call is made by hand.
        game.onWindowFocusChanged(true);
        tick("answer row", () -> game.findViewById(R.id.ll_btn).getVisibility() == View.VISIBLE);
        GridView tiles = (GridView) game.findViewById(R.id.gridNum);
        // Tiles 5 and 6 are clicked through views built by the adapter. Each costs 4 points, so 36
        // falls to 28, as the label shows.
        for (int pos : new int[]{5, 6}) tiles.performItemClick(tiles.getAdapter().getView(pos, null, tiles), pos, pos); // -4 each
        assertEquals("28", ((TextView) game.findViewById(R.id.txt_max)).getText().toString());
        click(game, R.id.btn_pause);
        answer((EditText) game.findViewById(R.id.respuesta), "frigideira");
        passed(107);
        // The posted mark equals the points left on the label.
        assertEquals(28.0, part(107).get("mark").getAsDouble(), 0);
    }

    @Test
    public void fotozonasUncoveredTileStaysUncoveredWhenADialogComesAndGoes() throws Exception {
        Retofotozonas game = (Retofotozonas) open(1, 107);
        game.onWindowFocusChanged(true);
        tick("answer row", () -> game.findViewById(R.id.ll_btn).getVisibility() == View.VISIBLE);
        GridView tiles = (GridView) game.findViewById(R.id.gridNum);
        // Uses the grid's real child view, so its visibility can be read again after the focus
        // round trip.
        tiles.performItemClick(tiles.getChildAt(5), 5, 5); // -4
        game.onWindowFocusChanged(false); // a dialog over the game
        game.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        // After focus returns, the tile must still be GONE and the points must still be 32, one
        // tile's 4 below 36.
        assertEquals(View.GONE, tiles.getChildAt(5).getVisibility());
        assertEquals("32", ((TextView) game.findViewById(R.id.txt_max)).getText().toString());
    }

    @Test
    public void fotozonasKeepsTheMinimumAndAWrongAnswerFails() throws Exception {
        Retofotozonas game = (Retofotozonas) open(1, 107);
        game.onWindowFocusChanged(true);
        GridView tiles = (GridView) game.findViewById(R.id.gridNum);
        // Uncovering all 16 tiles would cost 64 points, 28 below zero; the label must stop at the
        // minimum instead.
        for (int pos = 0; pos < 16; pos++) tiles.performItemClick(tiles.getAdapter().getView(pos, null, tiles), pos, pos);
        assertTrue(Integer.parseInt(((TextView) game.findViewById(R.id.txt_max)).getText().toString()) >= 10); // minimo 10
        answer((EditText) game.findViewById(R.id.respuesta), "cuchara");
        endPopup(R.string.no_superado);
    }

    @Test
    public void html5EndSignalPostsThePageData() throws Exception {
        Retohtml5 game = (Retohtml5) open(4, 407);
        WebView web = (WebView) game.findViewById(R.id.webview);
        // The page behind the loaded URL, read with call on the path after Utils.url, must contain
        // the ?end&data= signal the game intercepts.
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(call(url.replace(com.mibelia.tvimc.Utilities.Utils.url, "")).contains("?end&data="));
        String data = "{\"puntuacion\":30,\"juego\":1}";
        // Simulates the page navigating to its end URL with URL-encoded JSON. The game posts it
        // decoded and unchanged, which is why params.data is compared to the same string.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url + "?end&data=" + URLEncoder.encode(data, "UTF-8"));
        passed(407);
        assertEquals(data, part(407).getAsJsonObject("params").get("data").getAsString());
    }

    @Test
    public void html5FailSignalFails() throws Exception {
        Retohtml5 game = (Retohtml5) open(4, 407);
        WebView web = (WebView) game.findViewById(R.id.webview);
        // Navigating to the page URL plus ?failgame ends the game as failed without storing an
        // estado.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, shadowOf(web).getLastLoadedUrl() + "?failgame");
        endPopup(R.string.no_superado);
        assertFalse(part(407).has("estado"));
    }

    @Test
    public void mastermindMissThenBothWordsPostTheWordsGuessed() throws Exception {
        Activity game = open(3, 306);
        press(AlertDialog.BUTTON_POSITIVE); // first hint
        guess(game, "sol"); // a miss must not use up a word
        guess(game, "sal");
        // A hit shows has_acertado in an alert; the first press closes it and the second accepts
        // the next word's hint.
        assertEquals(app.getString(R.string.has_acertado), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE); // next hint
        guess(game, "AJO");
        passed(306);
        // The mark counts the words guessed, so the miss adds nothing: two words give 2.
        assertEquals(2.0, part(306).get("mark").getAsDouble(), 0);
    }

    @Test
    public void mastermindRepeatedAfterALossPostsOnlyTheNewRoundsWords() throws Exception {
        Activity game = open(3, 306);
        TextView intentos = (TextView) game.findViewById(R.id.textView1);
        // The counter reads 8 followed by the intentos string, and eight misses on the second word
        // use them all.
        assertEquals("8 " + app.getString(R.string.intentos), intentos.getText().toString()); // intentos 8
        press(AlertDialog.BUTTON_POSITIVE);
        guess(game, "sal");
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        for (int i = 0; i < 8; i++) guess(game, "xyz"); // the second word is lost
        endPopup(R.string.no_superado).findViewById(R.id.boton1).performClick(); // repetir
        waitForBackgroundWork();
        // After the repeat the counter is back to 8.
        assertEquals("8 " + app.getString(R.string.intentos), intentos.getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        guess(game, "sal");
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        guess(game, "ajo");
        passed(306);
        assertEquals(2.0, part(306).get("mark").getAsDouble(), 0); // the two words of this round
    }

    @Test
    public void mastermindEightMissesLose() throws Exception {
        Activity game = open(3, 306);
        press(AlertDialog.BUTTON_POSITIVE);
        for (int i = 0; i < 8; i++) guess(game, "xyz");
        endPopup(R.string.no_superado);
    }

    // ------------------------------------------------------------------ helpers

    /**
     * A new signed-in user; reto/Get as the lists load it (GetReto, then the app's current reto); the
     * challenge page; a tap on the prueba's row (join, attempt, Retos.Reto+tipo); the game screen it starts.
     */
    private Activity open(int retoId, int pruebaId) throws Exception {
        uid = newUser("Jugador");
        signedIn(uid, "Jugador");
        // A one-element array lets the anonymous callback hand the loaded reto back, while waitFor
        // polls it.
        final RetoPremio[] got = new RetoPremio[1];
        new GetReto<RetoInterface>(new RetoInterface() {
            public void retosRecieve(RetoPremio reto) { got[0] = reto; }
            public void retosRecieveError() { }
        }, app, "" + retoId, uid).execute();
        waitFor("reto/Get", () -> got[0] != null);
        ((MibeliaApplication) app).setReto(got[0], app);
        Retodetails page = launch(Retodetails.class, new Intent(app, Retodetails.class));
        ListView lv = (ListView) page.findViewById(R.id.lista);
        int row = 0;
        while (Retodetails.reto.getPruebas()[row].getPrueba_id() != pruebaId) row++;
        // The row view is built straight from the adapter, so the click works without a laid-out
        // list.
        lv.getAdapter().getView(row + 1, null, lv).findViewById(R.id.img_prueba).performClick(); // row 0 is the header
        final Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the started intent once it appears.
        waitFor("game started", () -> (next[0] = shadowOf(page).getNextStartedActivity()) != null);
        // The class comes from the intent's component, so the caller gets whichever game activity
        // Retodetails chose and casts it itself.
        return launch(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]);
    }

    /** Presses a button of the latest alert dialog (its listener runs from the dialog's handler). */
    private static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Advances the main looper's clock (timers, animations, delayed posts). */
    private static void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Lets time run in 250 ms steps (animations, image loads, waves) until the condition holds. */
    private static void tick(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // A wall-clock limit of 20 s, separate from the looper clock. Each pass moves looper time
        // by 250 ms, and the 5 ms sleep gives background threads real time to answer.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            advance(250);
            Thread.sleep(5);
        }
    }

    private static void answer(EditText field, String text) {
        // Sets the text and fires IME_ACTION_DONE, as the keyboard's done key would, then runs the
        // posts it queues.
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
    }

    /** Taps an answer button and waits out the game's colour pauses (300 + 700 ms). */
    private static void tapAnswer(Activity game, int id) {
        click(game, id);
        // 1100 ms covers the 300 + 700 ms pauses with 100 ms to spare.
        advance(1100);
    }

    private static void guess(Activity game, String word) {
        EditText edit = (EditText) game.findViewById(R.id.edit);
        // Appends one character at a time, as keypad presses would, before pressing the check
        // button.
        for (char c : word.toCharArray()) edit.append("" + c);
        click(game, R.id.comprobar);
    }

    private static void tapLetter(GridView grid, char c) {
        advance(20); // a frame: the grid lays its letters out again after a reset
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each adapter item is compared with a boxed Character, so only Character items can
            // match; a letter that is not found fails the test.
            if (Character.valueOf(c).equals(grid.getItemAtPosition(i))) {
                // getChildAt(i) assumes every letter has a laid-out child, which the frame
                // advanced above provides.
                grid.performItemClick(grid.getChildAt(i), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no letter " + c);
    }

    private static void touch(View v) {
        // (1, 1) is just inside the view's top-left corner.
        touchAt(v, 1, 1);
    }

    private static void touchAt(View v, float x, float y) {
        // Only ACTION_DOWN is sent, with no matching up event, and x and y are local to the view.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)); // the games read the down event
        ShadowLooper.idleMainLooper();
    }

    /** The host hands back the result of the activity the game started for the given action. */
    private static void hostAnswers(Activity game, String action, Intent result) {
        // The game's next started-for-result intent must carry the expected action, so calls to
        // hostAnswers must follow the order in which the game asks.
        Intent asked = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(action, asked.getAction());
        shadowOf(game).receiveResult(asked, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
    }

    /** A private field of the game (what the user sees on screen: the people who stayed, the pictures shown). */
    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The stand-in's record of this user in the prueba (attempts, state, mark, params). */
    private JsonObject part(int pruebaId) {
        Store st = BackendServer.store();
        synchronized (st) {
            // Records are keyed uid/pruebaId. A missing record comes back as an empty object, so
            // has checks are false, and a deep copy is returned so callers read it outside the
            // lock.
            JsonObject p = st.part.get(uid + "/" + pruebaId);
            return p == null ? new JsonObject() : p.deepCopy();
        }
    }

    private boolean photoStored(int pruebaId) {
        Store st = BackendServer.store();
        synchronized (st) {
            // Scans every stored media record for one whose prueba_id and user_id match the
            // current user.
            for (JsonObject m : st.media.values())
                if (m.get("prueba_id").getAsInt() == pruebaId && m.get("user_id").getAsString().equals(uid)) return true;
            return false;
        }
    }

    /** The end-of-prueba pop-up RetoGenerico shows, with the given result text. */
    private Dialog endPopup(int result) throws Exception {
        // Waits for a showing dialog that has a resultado view, which tells the end pop-up apart
        // from plain alerts.
        waitFor("end pop-up", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.resultado) != null;
        });
        Dialog d = ShadowDialog.getLatestDialog();
        // The text must match the given string resource, so a success pop-up when failure was
        // asked for fails the test.
        assertEquals(app.getString(result), ((TextView) d.findViewById(R.id.resultado)).getText().toString());
        return d;
    }

    /** The game posted its result, the stand-in marked the prueba passed, the success pop-up is shown. */
    private void passed(int pruebaId) throws Exception {
        // Checks the server record first, then the success pop-up, and last Retodetails.reto, so
        // the result must have reached the client's reto as well.
        waitFor("reto/Play stored", () -> part(pruebaId).has("estado"));
        assertEquals(1, part(pruebaId).get("estado").getAsInt());
        endPopup(R.string.superado);
        int row = 0; // the challenge page's reto now shows the prueba passed
        while (Retodetails.reto.getPruebas()[row].getPrueba_id() != pruebaId) row++;
        assertEquals(1, Retodetails.reto.getPruebas()[row].getPrueba_estado_usuario());
    }
}
