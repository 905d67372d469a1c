/*
 * Drives each second-half challenge game end to end under Robolectric: a fresh user loads a
 * challenge, opens it from the challenge page, plays the game through simulated touches, keys,
 * clicks, typed answers and activity results, and checks the end popup against what the backend
 * store recorded. Every test starts with open, which sets the shared uid and page fields, so later
 * calls to part, estado and pageShowsPlayed refer to the most recent open. Time is advanced with
 * the main looper's fake clock rather than real waits. Tests that edit the store's prueba data or
 * Utils.urlImage put the old values back in a finally block so later tests see the original data.
 */
package com.mibelia.tvimc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.gson.JsonObject;
import com.mibelia.tvimc.Conections.GetReto;
import com.mibelia.tvimc.Interfaces.RetoInterface;
import com.mibelia.tvimc.Objects.RetoPremio;
import com.mibelia.tvimc.Retos.MapLocationReto;
import com.mibelia.tvimc.Retos.TileView;
import com.mibelia.tvimc.Utilities.Utils;
import com.mibelia.tvimc.backend.BackendServer;
import com.mibelia.tvimc.backend.Store;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The challenge games of the second half, each opened from its challenge page. */
public class GamesSecondHalfTest extends JobTestBase {

    /**
     * Replaced on every open, so a test that opens a game a second time plays and checks as a new
     * player.
     */
    private String uid;
    /**
     * The challenge page from the latest open; row and pageShowsPlayed read its list.
     */
    private Retodetails page;

    // ------------------------------------------------------------------ helpers

    /**
     * A new signed-in user opens the challenge page as the lists do (reto/Get into the Application,
     * then Retodetails), taps the prueba's picture (join, attempt, start) and the game screen it
     * starts is launched with that intent.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(int retoId, int pruebaId) throws Exception {
        // A new user per call means no attempts or results carry over, which is why the fail half
        // of a test reopens the game instead of replaying it.
        uid = newUser("Jugador");
        signedIn(uid, "Jugador");
        // A one-element array lets the anonymous callback hand back the loaded challenge, since it
        // cannot assign a local variable.
        final RetoPremio[] got = new RetoPremio[1];
        new GetReto<RetoInterface>(new RetoInterface() {
            public void retosRecieve(RetoPremio r) { got[0] = r; }
            public void retosRecieveError() { }
        }, app, "" + retoId, uid).execute();
        waitFor("reto " + retoId, () -> got[0] != null);
        ((MibeliaApplication) app).setReto(got[0], app);
        page = launch(Retodetails.class, new Intent(app, Retodetails.class));
        View row = row(pruebaId);
        row.findViewById(R.id.img_prueba).performClick();
        // Peek first so the polling does not consume the intent; getNextStartedActivity then takes
        // it.
        waitFor("game started", () -> shadowOf(page).peekNextStartedActivity() != null);
        Intent game = shadowOf(page).getNextStartedActivity();
        // The game class comes from the intent's component name, so the caller's T must match
        // whatever screen the prueba starts.
        return launch((Class<T>) Class.forName(game.getComponent().getClassName()), game);
    }

    /** The prueba's row on the challenge page (the list's first row is the header). */
    private View row(int pruebaId) {
        RetoPremio reto = ((MibeliaApplication) app).getReto(app);
        // Finds the prueba's index in the challenge's pruebas array; an id that is not there runs
        // past the end and throws.
        int i = 0;
        while (reto.getPruebas()[i].getPrueba_id() != pruebaId) i++;
        ListView lv = (ListView) page.findViewById(R.id.lista);
        // A null convertView makes the adapter build a fresh row, so clicks on it go through the
        // adapter's listeners.
        return lv.getAdapter().getView(i + 1, null, lv);
    }

    /** Tapping the prueba again on the challenge page: it is now played. */
    private void pageShowsPlayed(int pruebaId) {
        row(pruebaId).findViewById(R.id.img_prueba).performClick();
        assertEquals(page.getString(R.string.juego_jugado), ShadowToast.getTextOfLatestToast());
    }

    /** The stand-in's record of this user in the prueba (estado, mark, params...). */
    private JsonObject part(int pruebaId) {
        Store st = BackendServer.store();
        // The lock is held while reading because other threads write to the store; the deep copy
        // lets the caller read it after the lock is released.
        synchronized (st) {
            JsonObject p = st.part.get(uid + "/" + pruebaId);
            // A missing record gives an empty object, so estado reads 0, but callers that go
            // straight to params would get null.
            return p == null ? new JsonObject() : p.deepCopy();
        }
    }

    private int estado(int pruebaId) {
        JsonObject p = part(pruebaId);
        // 0 when there is no record or no estado field; passed expects 1 after a stored pass.
        return p.has("estado") ? p.get("estado").getAsInt() : 0;
    }

    /** The game's end popup reads {@code result}. */
    private void popup(final int result) throws Exception {
        waitFor("end popup", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a dialog showing the resultado view counts, so a progress dialog that is still
            // the latest is skipped until the end popup replaces it.
            return d != null && d.isShowing() && d.findViewById(R.id.resultado) != null
                    && app.getString(result).equals(((TextView) d.findViewById(R.id.resultado)).getText().toString());
        });
    }

    /** The game reported a pass and the stand-in stored it. */
    private void passed(int pruebaId) throws Exception {
        popup(R.string.superado);
        assertEquals(1, estado(pruebaId));
    }

    /** The game's popup shows "no superado"; nothing was stored. */
    private void notPassed(int pruebaId) throws Exception {
        popup(R.string.no_superado);
        assertEquals(0, estado(pruebaId));
    }

    private static void popupButton(int id) throws Exception {
        // Clicks a button on the latest dialog, which must be the end popup, then lets the request
        // the click starts finish.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        waitForBackgroundWork();
    }

    private static void idle(long ms) {
        // Moves the fake clock forward by ms and runs every main-looper task that falls due, which
        // is how game timers and animations advance.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static void touch(View target, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and event time are both now and meta state is 0; the event is recycled once
        // dispatched.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        target.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger tap on the child's centre, delivered to its parent (the games read parent coordinates). */
    private static void tap(View parent, View child) {
        // Centre in the parent's coordinates: a child with left 100 and width 50 is tapped at x =
        // 125.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        touch(parent, MotionEvent.ACTION_DOWN, x, y);
        touch(parent, MotionEvent.ACTION_UP, x, y);
    }

    /** A tap on the view itself. */
    private static void tap(View v) {
        // (1, 1) is in the view's own coordinates, just inside its top-left corner.
        touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        touch(v, MotionEvent.ACTION_UP, 1, 1);
    }

    /** Lets the fake clock run (animations, timers) until the condition holds. */
    private static void waitTimed(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // At most 300 rounds of 100 ms give the game 30 s of fake time; the short real sleep lets
        // background threads make progress between rounds.
        for (int i = 0; i < 300 && !Boolean.TRUE.equals(condition.call()); i++) {
            idle(100);
            Thread.sleep(5);
        }
        // Makes the final check, and fails with the given description if the condition still does
        // not hold.
        waitFor(what, condition);
    }

    private static void type(EditText field, String text) {
        field.setText(text);
        // IME_ACTION_DONE fires the field's editor-action listener, which is how the games take a
        // typed answer.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
    }

    /** The device's shared storage, mounted and writable by the app (the clips and videos go there). */
    private void mountedStorage() {
        // Storage must be mounted and the write permission granted before the game tries to save
        // clips or videos.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static android.graphics.Bitmap face(GridView grid, int i) {
        // Tests compare these bitmaps by identity, so they detect that a card's drawable was
        // swapped, not that its pixels changed.
        return ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) grid.getChildAt(i)).getDrawable()).getBitmap();
    }

    private static List<TextView> textViews(View v, List<TextView> out) {
        // Only visible TextViews with a tag are kept; retentiva cards carry Integer tags that give
        // their order.
        if (v instanceof TextView && v.getTag() != null && v.getVisibility() == View.VISIBLE) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textViews(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    // ------------------------------------------------------------------ parejas, parejas16

    @Test
    public void parejasAllPairsPassAndTimeUpFails() throws Exception {
        Activity game = open(3, 307);
        final GridView grid = (GridView) game.findViewById(R.id.grid_parejas);
        // All 16 cards must be laid out before their tags are read.
        waitFor("cards dealt", () -> grid.getAdapter() != null && grid.getChildCount() == 16);
        // Tags are compared pairwise, so every two cards with equal tags are tapped together once,
        // assuming each tag appears exactly twice.
        for (int a = 0; a < 16; a++)
            for (int b = a + 1; b < 16; b++)
                if (grid.getChildAt(a).getTag().equals(grid.getChildAt(b).getTag())) {
                    tap(grid, grid.getChildAt(a));
                    tap(grid, grid.getChildAt(b));
                    // 300 ms after each pair gives the game time to finish handling the match
                    // before the next taps.
                    idle(300);
                }
        passed(307);
        // The record's params.type shows which variant of the game stored the result.
        assertEquals("parejas-cerrada", part(307).getAsJsonObject("params").get("type").getAsString());
        pageShowsPlayed(307);
        Activity late = open(3, 307);
        final GridView grid2 = (GridView) late.findViewById(R.id.grid_parejas);
        waitFor("cards dealt", () -> grid2.getChildCount() == 16);
        // Just over 61 s of clock with no taps ends the second player's game.
        idle(61000);
        notPassed(307);
    }

    @Test
    public void parejas16MismatchTurnsBackAndTheChronoIsTheMark() throws Exception {
        Activity game = open(3, 308);
        final GridView grid = (GridView) game.findViewById(R.id.grid_parejas);
        waitFor("cards dealt", () -> grid.getAdapter() != null && grid.getChildCount() == 16);
        int other = 1;
        while (grid.getChildAt(other).getTag().equals(grid.getChildAt(0).getTag())) other++;
        // Card 0's face before any tap is the back; after the mismatch both cards are compared
        // with this same bitmap.
        android.graphics.Bitmap back = face(grid, 0);
        tap(grid, grid.getChildAt(0));
        tap(grid, grid.getChildAt(other));
        idle(300);
        assertTrue(face(grid, 0) != back && face(grid, other) != back); // both shown...
        idle(300);
        assertTrue(face(grid, 0) == back && face(grid, other) == back); // ...and turned back
        // Five more seconds pass before the pairs are matched, so the chrono reads at least 5 s
        // when the game ends.
        idle(5000);
        // Here the pairs are tapped with no pause between them.
        for (int a = 0; a < 16; a++)
            for (int b = a + 1; b < 16; b++)
                if (grid.getChildAt(a).getTag().equals(grid.getChildAt(b).getTag())) {
                    tap(grid, grid.getChildAt(a));
                    tap(grid, grid.getChildAt(b));
                }
        // Read before the popup wait, since the clock may keep changing the text afterwards.
        String chrono = ((TextView) game.findViewById(R.id.coutdown)).getText().toString();
        passed(308);
        JsonObject p = part(308);
        assertEquals("parejas-abierta", p.getAsJsonObject("params").get("type").getAsString());
        String[] ms = chrono.split(":");
        // The chrono reads minutes:seconds; "1:07" gives 1 * 60 + 7 = 67, which must equal the
        // stored mark.
        assertEquals(Integer.parseInt(ms[0]) * 60 + Integer.parseInt(ms[1]), p.get("mark").getAsInt());
        assertTrue(p.get("mark").getAsInt() >= 5);
    }

    @Test
    public void parejasAndPuzzleWhosePicturesCannotBeFetchedSaySoAndClose() throws Exception {
        // setStatic returns the old value so the finally block can put it back; port 1 on the
        // loopback address leaves the image requests unanswered.
        Object server = setStatic(Utils.class, "urlImage", "http://127.0.0.1:1/img"); // the picture server cannot be reached
        try {
            // Each pair is a reto and one of its pruebas: the two memory games and the puzzle.
            for (int[] prueba : new int[][]{{3, 307}, {3, 308}, {4, 401}}) {
                Activity game = open(prueba[0], prueba[1]);
                waitFor("closed", game::isFinishing);
                // The game closes with no dialog left showing and an error toast.
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                assertEquals(game.getString(R.string.producido_error), ShadowToast.getTextOfLatestToast());
            }
        } finally {
            setStatic(Utils.class, "urlImage", server);
        }
    }

    // ------------------------------------------------------------------ pregunta, quiz, quizaudio, quizfoto

    @Test
    public void preguntaWrongAnswerFailsThenTheRightOneIsStored() throws Exception {
        Activity game = open(1, 108);
        EditText answer = (EditText) game.findViewById(R.id.respuesta);
        type(answer, "lechuga");
        notPassed(108);
        // A failed answer spends an attempt: the intentos count is 1 before the right answer is
        // typed.
        popupButton(R.id.boton2); // repetir (boton1 is the comodin)
        waitFor("attempt spent", () -> part(108).get("intentos").getAsInt() == 1);
        type(answer, "Aguacate");
        passed(108);
        // The typed answer is stored as the first entry of respuestas.
        assertEquals("Aguacate", part(108).getAsJsonArray("respuestas").get(0).getAsString());
        pageShowsPlayed(108);
        // question 802 of the final, once the hour it stays locked has gone by, takes the right answer
        Store st = BackendServer.store();
        // desde and hasta are in seconds, so the window is set from 2 hours ago to 1 hour ago.
        long now = System.currentTimeMillis() / 1000;
        JsonObject q = st.pruebas.get(802), window;
        synchronized (st) {
            // The copy keeps the original desde and hasta so the finally block can restore them.
            window = q.deepCopy();
            q.addProperty("desde", now - 7200);
            q.addProperty("hasta", now - 3600);
        }
        try {
            // The preference tuto_detail_final is set to true before reto 8 is opened; it is not
            // reset afterwards.
            app.getSharedPreferences("preferences_tutorial", 0).edit().putBoolean("tuto_detail_final", true).commit();
            Activity last = open(8, 802);
            type((EditText) last.findViewById(R.id.respuesta), "Crème brûlée");
            passed(802);
        } finally {
            synchronized (st) {
                q.add("desde", window.get("desde"));
                q.add("hasta", window.get("hasta"));
            }
        }
    }

    @Test
    public void quizWrongAnswerFailsThenTheRightOneIsStored() throws Exception {
        Activity game = open(1, 101);
        // btn2 shows "Leche", the wrong answer here; btn1 is the right one.
        assertEquals("Leche", ((TextView) game.findViewById(R.id.btn2)).getText().toString());
        game.findViewById(R.id.btn2).performClick();
        // 1100 ms lets the game's delay after an answer run out before the popup is expected.
        idle(1100);
        notPassed(101);
        popupButton(R.id.boton2);
        // After the repeat button the answer buttons come back enabled, which shows the question
        // is ready again.
        waitFor("repeat", () -> game.findViewById(R.id.btn1).isEnabled());
        game.findViewById(R.id.btn1).performClick();
        idle(1100);
        passed(101);
        assertEquals("quiz-normal", part(101).getAsJsonObject("params").get("type").getAsString());
    }

    @Test
    public void quizaudioRightAndWrongAnswers() throws Exception {
        mountedStorage();
        // Every clip gets a 1000 ms duration and no prepare delay, so Robolectric's MediaPlayer
        // can start playing.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity game = open(2, 201);
        final java.io.File clip = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "/MasterChef/.nomedia/audio1");
        // The download is done once the first clip file has bytes and the game's progress dialog
        // pd is no longer showing.
        waitFor("clips downloaded", () -> {
            android.app.Dialog pd = ReflectionHelpers.getField(game, "pd");
            return clip.length() > 0 && pd != null && !pd.isShowing();
        });
        byte[] head = new byte[4];
        new java.io.FileInputStream(clip).read(head);
        // A WAV file starts with the four ASCII bytes RIFF, so this checks that the downloaded
        // bytes are the clip the server sent.
        assertEquals("RIFF", new String(head, "US-ASCII")); // the stand-in's wav
        game.findViewById(R.id.play1).performClick();
        assertTrue(((android.media.MediaPlayer) ReflectionHelpers.getField(game, "mediaPlayer")).isPlaying());
        game.findViewById(R.id.btn2).performClick();
        idle(1100);
        notPassed(201);
        Activity other = open(2, 201);
        // The second player waits for the answers to load, with btn1 showing "Este", the right
        // answer.
        waitFor("answers", () -> "Este".equals(((TextView) other.findViewById(R.id.btn1)).getText().toString()));
        other.findViewById(R.id.btn1).performClick();
        idle(1100);
        passed(201);
        assertEquals("bajaraudio-normal", part(201).getAsJsonObject("params").get("type").getAsString());
    }

    @Test
    public void quizfotoRightAndWrongPictures() throws Exception {
        Activity game = open(1, 102);
        // The first picture is wrong and the second is right; the pass stores params.data.verified
        // as true.
        game.findViewById(R.id.img1_).performClick();
        idle(1100);
        notPassed(102);
        Activity other = open(1, 102);
        other.findViewById(R.id.img2_).performClick();
        idle(1100);
        passed(102);
        assertTrue(part(102).getAsJsonObject("params").getAsJsonObject("data").get("verified").getAsBoolean());
    }

    // ------------------------------------------------------------------ video (+PreguntaVideo), videoquiz (+QuizVideo)

    /** The clip plays in the outside player; back from it, the question screen the game opens. */
    private Activity afterClip(Activity game) {
        // The game first opens the clip in an outside player with ACTION_VIEW on an .mp4 address.
        Intent player = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertTrue(player.getData().toString().endsWith(".mp4"));
        // Returning from the player, even cancelled, makes the game start its question screen,
        // which is then launched for real.
        shadowOf(game).receiveResult(player, Activity.RESULT_CANCELED, null);
        Intent question = started(game);
        return launch(classOf(question), question);
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> classOf(Intent i) {
        try {
            return (Class<Activity>) Class.forName(i.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A component class that cannot be found fails the test rather than being skipped.
            throw new AssertionError(e);
        }
    }

    /** The question screen's answer goes back to the game as its result. */
    private static void answerBack(Activity game, Activity question) {
        // The question screen must have finished with its result set before that result can be
        // sent back.
        assertTrue(question.isFinishing());
        // An intent for the question's class lets Robolectric match it to the request the game
        // made, so the game's onActivityResult gets the question's code and data.
        shadowOf(game).receiveResult(new Intent(game, question.getClass()), shadowOf(question).getResultCode(), shadowOf(question).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void videoThenItsQuestionRightAndWrong() throws Exception {
        Activity game = open(2, 204);
        Activity question = afterClip(game);
        // "pimienta" is wrong and "Sal", typed by the second player, is right.
        type((EditText) question.findViewById(R.id.respuesta), "pimienta");
        answerBack(game, question);
        notPassed(204);
        Activity other = open(2, 204);
        Activity question2 = afterClip(other);
        type((EditText) question2.findViewById(R.id.respuesta), "Sal");
        answerBack(other, question2);
        passed(204);
        assertEquals("video-normal", part(204).getAsJsonObject("params").get("type").getAsString());
    }

    @Test
    public void videoquizThenItsQuizRightAndWrong() throws Exception {
        Activity game = open(2, 205);
        Activity quiz = afterClip(game);
        // The quiz is ready when btn2 shows "Juliana", the right answer; btn1 is wrong.
        waitTimed("question", () -> "Juliana".equals(((TextView) quiz.findViewById(R.id.btn2)).getText().toString()));
        quiz.findViewById(R.id.btn1).performClick();
        idle(1100);
        answerBack(game, quiz);
        notPassed(205);
        Activity other = open(2, 205);
        Activity quiz2 = afterClip(other);
        waitTimed("question", () -> "Juliana".equals(((TextView) quiz2.findViewById(R.id.btn2)).getText().toString()));
        quiz2.findViewById(R.id.btn2).performClick();
        idle(1100);
        answerBack(other, quiz2);
        passed(205);
    }

    @Test
    public void videoquizWithoutAPreviewIsPlayed() throws Exception {
        Store st = BackendServer.store();
        JsonObject data;
        synchronized (st) {
            data = st.pruebas.get(205).getAsJsonObject("data");
            // The prueba's preview is removed under the store's lock; the finally block puts back
            // the value it had.
            data.remove("preview"); // the preview is optional
        }
        try {
            Activity game = open(2, 205);
            Activity quiz = afterClip(game);
            waitTimed("question", () -> "Juliana".equals(((TextView) quiz.findViewById(R.id.btn2)).getText().toString()));
            quiz.findViewById(R.id.btn2).performClick();
            idle(1100);
            answerBack(game, quiz);
            passed(205);
        } finally {
            synchronized (st) {
                data.addProperty("preview", "@/img/juegos/video/preview2.jpg");
            }
        }
    }

    // ------------------------------------------------------------------ puzzle

    /** Positions to tap (each a tile beside the gap) that bring the board to order. */
    private static List<Integer> solve(int[] start, int size) {
        // Board states become strings where tile i is the letter 'a' + i, so the goal is "abc…" in
        // order and each state can be a map key.
        String goal = "", from = "";
        for (int i = 0; i < start.length; i++) { goal += (char) ('a' + i); from += (char) ('a' + start[i]); }
        // The highest tile value, start.length - 1, is treated as the gap, as tiles 0..8 with
        // hueco 8 do in tileMovesOnlyBesideTheGapAndSolvedOnlyInOrder.
        char gap = (char) ('a' + start.length - 1);
        // prev holds each state's parent for walking back the path, and how holds the position
        // that was tapped to reach it.
        Map<String, String> prev = new HashMap<>();
        Map<String, Integer> how = new HashMap<>();
        ArrayDeque<String> q = new ArrayDeque<>();
        prev.put(from, null);
        q.add(from);
        // A breadth-first search stops once the goal has been reached, so the path it finds uses
        // the fewest taps.
        while (!q.isEmpty() && !prev.containsKey(goal)) {
            String st = q.poll();
            int h = st.indexOf(gap);
            // Up and down are gap ± size; left and right only when the gap is not in the first or
            // last column. A value of -1 marks a move that is not allowed.
            for (int n : new int[]{h - size, h + size, h % size > 0 ? h - 1 : -1, h % size < size - 1 ? h + 1 : -1}) {
                if (n < 0 || n >= st.length()) continue;
                char[] c = st.toCharArray();
                // The tile at n slides into the gap; n is the tap position recorded for the new
                // state.
                c[h] = c[n];
                c[n] = gap;
                String nx = new String(c);
                if (prev.containsKey(nx)) continue;
                prev.put(nx, st);
                how.put(nx, n);
                q.add(nx);
            }
        }
        List<Integer> taps = new ArrayList<>();
        // Walks back from the goal to the start, which has a null parent. An unreachable goal, or
        // a start that is already solved, gives no taps.
        for (String st = goal; prev.get(st) != null; st = prev.get(st)) taps.add(how.get(st));
        // Example: size 3 and start {0,1,2,3,4,5,6,8,7} give "abcdefgih" with the gap at 7;
        // swapping with 8 reaches the goal, so the only tap is 8.
        Collections.reverse(taps);
        return taps;
    }

    @Test
    public void puzzleSolvedByTouchPassesAndTimeUpFails() throws Exception {
        Activity game = open(4, 401);
        final TileView board = (TileView) game.findViewById(R.id.tile_view);
        waitFor("tiles", () -> ReflectionHelpers.getField(board, "tiles") != null);
        int[] xy = new int[2];
        board.getLocationInWindow(xy);
        // Each cell is a third of the board's shorter side.
        int side = Math.min(board.getWidth(), board.getHeight()) / 3;
        View window = game.getWindow().getDecorView();
        for (int pos : solve((int[]) ReflectionHelpers.getField(board, "tiles"), 3)) {
            // The centre of cell pos: pos 5 is column 2, row 1, at xy[0] + 2.5 * side and xy[1] +
            // 1.5 * side.
            float x = xy[0] + (pos % 3 + .5f) * side, y = xy[1] + (pos / 3 + .5f) * side;
            // The touches go to the decor view with window coordinates, offset by the board's
            // position in the window.
            touch(window, MotionEvent.ACTION_DOWN, x, y);
            touch(window, MotionEvent.ACTION_UP, x, y);
        }
        assertTrue(board.isSolved());
        passed(401);
        assertEquals("puzzle-cerrada", part(401).getAsJsonObject("params").get("type").getAsString());

        Activity late = open(4, 401);
        final TileView board2 = (TileView) late.findViewById(R.id.tile_view);
        waitFor("tiles", () -> ReflectionHelpers.getField(board2, "tiles") != null);
        // 91 s of clock with no moves ends the second player's puzzle.
        idle(91000);
        notPassed(401);
    }

    @Test
    public void puzzleSolvedWithTheKeysPasses() throws Exception {
        Activity game = open(4, 401);
        final TileView board = (TileView) game.findViewById(R.id.tile_view);
        waitFor("tiles", () -> ReflectionHelpers.getField(board, "tiles") != null);
        for (int pos : solve((int[]) ReflectionHelpers.getField(board, "tiles"), 3)) {
            // hueco is read again before each key because every move shifts the gap; d is how far
            // the tile to move sits from the gap.
            int d = pos - (int) ReflectionHelpers.getField(board, "hueco");
            // A tile below the gap (d = 3) takes DPAD_UP, one above it (d = -3) DPAD_DOWN, one to
            // its right (d = 1) DPAD_LEFT, and one to its left DPAD_RIGHT.
            game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, d == 3 ? KeyEvent.KEYCODE_DPAD_UP
                    : d == -3 ? KeyEvent.KEYCODE_DPAD_DOWN : d == 1 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertTrue(board.isSolved());
        passed(401);
    }

    @Test
    public void tileMovesOnlyBesideTheGapAndSolvedOnlyInOrder() {
        TileView board = new TileView(app, null);
        board.newGame(1, android.graphics.Bitmap.createBitmap(90, 90, android.graphics.Bitmap.Config.ARGB_8888), 3);
        // Setting tiles and hueco directly puts the board in order with the gap at the last
        // position, whatever newGame shuffled.
        ReflectionHelpers.setField(board, "tiles", new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8});
        ReflectionHelpers.setField(board, "hueco", 8);
        assertFalse(board.move(0)); // nothing below the gap in the last row
        assertFalse(board.move(2)); // nothing on its right in the last column
        assertTrue(board.move(3)); // the tile on its left slides right
        assertFalse(board.checkSolved());
        assertTrue(board.move(2)); // and back
        assertTrue(board.checkSolved());
    }

    // ------------------------------------------------------------------ retentiva

    @Test
    public void retentivaThreeLevelsInOrderPassAndAWrongCardFails() throws Exception {
        Activity game = open(4, 402);
        final ViewGroup board = (ViewGroup) game.findViewById(R.id.ll_general);
        for (int level = 0; level < 3; level++) {
            // Each level deals a new set of cards, so the wait comes first.
            waitFor("cards", () -> !textViews(board, new ArrayList<>()).isEmpty());
            List<TextView> cards = textViews(board, new ArrayList<>());
            // The levels deal 4, 5 and 6 cards.
            assertEquals(4 + level, cards.size());
            // Ascending tag order is the order the cards must be clicked in.
            cards.sort((a, b) -> (Integer) a.getTag() - (Integer) b.getTag());
            idle(6000); // memorised: the numbers are hidden
            assertEquals("", cards.get(0).getText().toString());
            for (TextView c : cards) {
                // The 250 ms after each click gives the game time to handle it before the next
                // card.
                c.performClick();
                idle(250);
            }
        }
        passed(402);

        Activity other = open(4, 402);
        final ViewGroup board2 = (ViewGroup) other.findViewById(R.id.ll_general);
        waitFor("cards", () -> !textViews(board2, new ArrayList<>()).isEmpty());
        List<TextView> cards = textViews(board2, new ArrayList<>());
        // Descending order puts the highest card first, so the first click is out of order and
        // ends the game.
        cards.sort((a, b) -> (Integer) b.getTag() - (Integer) a.getTag());
        idle(6000);
        cards.get(0).performClick();
        idle(250);
        notPassed(402);
    }

    // ------------------------------------------------------------------ simon

    @Test
    @SuppressWarnings("unchecked")
    public void simonRepeatsAGrowingSequenceAndAWrongColourFails() throws Exception {
        Activity game = open(4, 403);
        // The array index matches the colour numbers stored in listaSimon, 0 to 3.
        final View[] keys = {game.findViewById(R.id.tecla1_verde), game.findViewById(R.id.tecla2_amarillo),
                game.findViewById(R.id.tecla3_rojo), game.findViewById(R.id.tecla4_azul)};
        // centro is enabled once the game has loaded; clicking it starts the first round.
        waitFor("loaded", () -> game.findViewById(R.id.centro).isEnabled());
        game.findViewById(R.id.centro).performClick();
        List<Integer> before = new ArrayList<>();
        for (int round = 1; round <= 5; round++) {
            // A longer wait each round (1000 ms for round 1, 2600 ms for round 5) covers the game
            // playing back a longer sequence.
            idle(600 + round * 400);
            // Copied so the next round's change to the game's list cannot alter before.
            List<Integer> seq = new ArrayList<>((List<Integer>) ReflectionHelpers.getField(game, "listaSimon"));
            assertEquals(round, seq.size());
            assertEquals(before, seq.subList(0, round - 1)); // the same colours again, plus one
            for (int c : seq) tap(keys[c]);
            before = seq;
        }
        passed(403);
        // After five sequences are repeated, the stored mark is 4.
        assertEquals(4, part(403).get("mark").getAsInt());

        Activity other = open(4, 403);
        waitFor("loaded", () -> other.findViewById(R.id.centro).isEnabled());
        other.findViewById(R.id.centro).performClick();
        idle(750);
        int first = ((List<Integer>) ReflectionHelpers.getField(other, "listaSimon")).get(0);
        // (first + 1) % 4 is always a different key: a first colour of 3 taps key 0, the green
        // one.
        View wrong = other.findViewById(new int[]{R.id.tecla1_verde, R.id.tecla2_amarillo, R.id.tecla3_rojo, R.id.tecla4_azul}[(first + 1) % 4]);
        tap(wrong);
        notPassed(403);
    }

    // ------------------------------------------------------------------ soup

    private static void drag(ViewGroup grid, String... cells) {
        for (int i = 0; i < cells.length; i++) {
            // Cells are found by tags of row then column digits, so "12" is row 1, column 2.
            View c = grid.findViewWithTag(cells[i]);
            float x = c.getLeft() + c.getWidth() / 2f, y = c.getTop() + c.getHeight() / 2f;
            // The first cell starts the gesture and the rest are moves; the finger lifts on the
            // last cell.
            touch(grid, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            if (i == cells.length - 1) touch(grid, MotionEvent.ACTION_UP, x, y);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void soupFindsWordsOnlyAlongTheirPath() throws Exception {
        Activity game = open(3, 305);
        // The game is given window focus by hand before its grid is read.
        game.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        ViewGroup grid = (ViewGroup) game.findViewById(R.id.rl);
        TextView left = (TextView) game.findViewById(R.id.palabras);
        // The list of words still to find; it must stay the same until a word is dragged
        // correctly.
        String three = left.getText().toString();
        assertEquals("S", ((TextView) grid.findViewWithTag("00")).getText().toString());
        drag(grid, "02", "01", "00"); // backwards
        drag(grid, "00", "01", "12"); // off the path
        // Neither a reversed drag nor one that leaves the row removes a word.
        assertEquals(three, left.getText().toString());
        drag(grid, "00", "01", "02");
        assertFalse(three.equals(left.getText().toString()));
        drag(grid, "20", "21", "22");
        // After two of the three words the game has stored nothing; the word in row 4 ends it.
        assertEquals(0, estado(305));
        drag(grid, "40", "41", "42");
        passed(305);
    }

    // ------------------------------------------------------------------ topos

    @Test
    public void toposHittingTheGoodOnesPassesWithTheirPrecisionAndIdleFails() throws Exception {
        Activity game = open(4, 404);
        final GridView grid = (GridView) game.findViewById(R.id.grid_topos);
        waitFor("grid", () -> grid.getChildCount() == 9);
        game.onWindowFocusChanged(true);
        // 290 ticks of 100 ms give about 29 s of play; each tick taps every mole whose tag is 0.
        for (int t = 0; t < 290; t++) { // the 30 s of play
            idle(100);
            for (int i = 0; i < 9; i++) {
                Object tag = grid.getChildAt(i).findViewById(R.id.topo).getTag();
                if (Integer.valueOf(0).equals(tag)) tap(grid, grid.getChildAt(i));
            }
        }
        // The last two seconds with no taps take the clock past the end.
        idle(2000); // time up
        passed(404);
        assertTrue(intField(game, "puntuacion") > 0);
        // The stored mark must match the float field preci on the game, read by reflection.
        assertEquals(field(game, "preci").getFloat(game), part(404).get("mark").getAsDouble(), 0.01); // the precision the game computed at time-up

        Activity idle = open(4, 404);
        final GridView grid2 = (GridView) idle.findViewById(R.id.grid_topos);
        waitFor("grid", () -> grid2.getChildCount() == 9);
        idle.onWindowFocusChanged(true);
        // 32 s with no taps ends the second player's game.
        idle(32000);
        notPassed(404);
    }

    @Test
    public void toposLeftAsTheTimeRunsOutGivesItsResultOnceThePlayerIsBack() throws Exception {
        Activity game = open(4, 404);
        final GridView grid = (GridView) game.findViewById(R.id.grid_topos);
        waitFor("grid", () -> grid.getChildCount() == 9);
        game.onWindowFocusChanged(true);
        TextView clock = (TextView) game.findViewById(R.id.countdown);
        // Steps the clock until the countdown shows "0", at most 40 s.
        for (int t = 0; t < 400 && !"0".equals(clock.getText().toString()); t++) idle(100);
        // The instrumentation drives onPause and onResume directly, which is how leaving and
        // coming back to the screen is simulated.
        android.app.Instrumentation host = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(game); // the player leaves as the time runs out, before the result
        host.callActivityOnResume(game);
        idle(1100);
        notPassed(404);
        // The first result popup is kept so that, after the second pause and resume, the test can
        // check it is still the latest dialog and still showing.
        Dialog end = ShadowDialog.getLatestDialog();
        host.callActivityOnPause(game); // and again over the result: it is not given a second time
        host.callActivityOnResume(game);
        idle(1100);
        assertTrue(end == ShadowDialog.getLatestDialog() && end.isShowing());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void toposOnA480DpiPhoneRaisesAndLowersItsMoles() throws Exception {
        Activity game = open(4, 404);
        final GridView grid = (GridView) game.findViewById(R.id.grid_topos);
        waitFor("grid", () -> grid.getChildCount() == 9);
        game.onWindowFocusChanged(true);
        idle(4000); // the first moles rise, stay up a second and sink
        int risen = 0;
        // A mole whose topo view has any tag counts as raised.
        for (int i = 0; i < 9; i++) if (grid.getChildAt(i).findViewById(R.id.topo).getTag() != null) risen++;
        assertTrue(risen > 0);
    }

    @Test
    public void toposWhosePicturesCannotBeFetchedIsPlayedWithItsOwnMoles() throws Exception {
        Object server = setStatic(Utils.class, "urlImage", "http://127.0.0.1:1/img"); // the picture server cannot be reached
        try {
            Activity game = open(4, 404);
            // The game gives up on the images once its loading dialog is no longer showing.
            waitFor("pictures given up", () -> !ShadowDialog.getLatestDialog().isShowing());
            final GridView grid = (GridView) game.findViewById(R.id.grid_topos);
            waitFor("grid", () -> grid.getChildCount() == 9);
            game.onWindowFocusChanged(true);
            int good = -1;
            // Up to 5 s of clock to see a mole tagged 0 rise.
            for (int t = 0; t < 50 && good < 0; t++) {
                idle(100);
                for (int i = 0; i < 9; i++)
                    if (Integer.valueOf(0).equals(grid.getChildAt(i).findViewById(R.id.topo).getTag())) good = i;
            }
            android.widget.ImageView mole = (android.widget.ImageView) grid.getChildAt(good).findViewById(R.id.topo);
            // Even without the server's images the mole shows a bitmap.
            assertTrue(((android.graphics.drawable.BitmapDrawable) mole.getDrawable()).getBitmap() != null);
            tap(grid, grid.getChildAt(good));
            // One hit on a good mole makes the score text read "1".
            assertEquals("1", ((TextView) game.findViewById(R.id.puntuacion)).getText().toString());
        } finally {
            setStatic(Utils.class, "urlImage", server);
        }
    }

    // ------------------------------------------------------------------ qr (+MapLocationReto)

    @Test
    public void qrScanOfTheRightCodePassesAndAnotherFails() throws Exception {
        Activity game = open(4, 406);
        tap(game.findViewById(R.id.readQrButton));
        // started returns the intent the game launched for the scanner.
        Intent scan = started(game);
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        assertEquals("QR_CODE_MODE", scan.getStringExtra("com.google.zxing.client.android.SCAN.SCAN_MODE")); // the scanner reads QR codes
        // The scanner's answer comes back under the SCAN_RESULT extra; any code other than
        // PROGRAMA-QR-1 fails.
        shadowOf(game).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "OTRO-QR"));
        notPassed(406);
        // Here the repeat button is boton1, unlike in pregunta, where it is boton2.
        popupButton(R.id.boton1); // repetir
        tap(game.findViewById(R.id.readQrButton));
        shadowOf(game).receiveResult(started(game), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PROGRAMA-QR-1"));
        passed(406);
    }

    @Test
    public void qrOfTypeLocationOpensTheMapAtItsPlace() throws Exception {
        Store st = BackendServer.store();
        JsonObject data;
        synchronized (st) {
            data = st.pruebas.get(406).getAsJsonObject("data");
            // The prueba's type is switched to "location" under the store's lock; the finally
            // block sets it back to "nota".
            data.addProperty("type", "location");
        }
        try {
            Activity game = open(4, 406);
            tap(game.findViewById(R.id.readQrButton));
            shadowOf(game).receiveResult(started(game), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PROGRAMA-QR-1"));
            Intent map = started(game);
            assertEquals(MapLocationReto.class.getName(), map.getComponent().getClassName());
            MapLocationReto screen = launch(MapLocationReto.class, map);
            MapView view = (MapView) screen.findViewById(R.id.mapview);
            // MapView takes coordinates in millionths of a degree: 38.7223 is 38722300 and -9.1393
            // is -9139300.
            assertEquals(38722300, view.getMapCenter().getLatitudeE6());
            assertEquals(-9139300, view.getMapCenter().getLongitudeE6());
        } finally {
            synchronized (st) {
                data.addProperty("type", "nota");
            }
        }
    }

    // ------------------------------------------------------------------ tap

    private static Location at(double lat, double lon) {
        // A GPS location with 5 m accuracy, stamped with the current time.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Opens the tap challenge, waits for its markers and its first fix at lat; returns the check-in button. */
    private View tapGameWithFirstFixAt(LocationManager lm, double lat) throws Exception {
        // The GPS provider is enabled before the game opens, so it is available when the game
        // starts listening.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity game = open(4, 405);
        // The user's record gains a location field once the game has sent its markers; the
        // location below is simulated only after that.
        waitFor("markers sent", () -> {
            synchronized (BackendServer.store()) {
                return BackendServer.store().users.get(Integer.parseInt(uid)).has("location");
            }
        });
        idle(100);
        shadowOf(lm).simulateLocation(at(lat, -9.1393));
        final View check = game.findViewById(R.id.TapButton);
        // The check-in button is enabled by the first location the game receives.
        waitFor("first fix", check::isEnabled);
        return check;
    }

    @Test
    public void tapChecksInOnlyWithinTheMarkersRadius() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // One degree of latitude is about 111 km, so 0.0054° is about 600 m and 0.0036° about 400
        // m; the first distance is outside the marker's radius and the second inside.
        final View check = tapGameWithFirstFixAt(lm, 38.7223 + 0.0054); // about 600 m north of the first marker
        check.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Aún estás lejos"));
        assertEquals(0, estado(405));
        shadowOf(lm).simulateLocation(at(38.7223 + 0.0036, -9.1393)); // about 400 m
        idle(100);
        check.performClick();
        waitFor("checked in", () -> estado(405) == 1);
        // The check-in is stored before the popup shows, so the wait for estado comes first.
        waitFor("popup", () -> {
            Dialog d = ShadowDialog.getLatestDialog(); // the posting ProgressDialog may still be the latest
            return d != null && d.isShowing() && d.findViewById(R.id.titulo) != null;
        });
        assertEquals("¡Has llegado!", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titulo)).getText().toString());
    }

    @Test
    public void tapFarAfterANearFirstFixDoesNotCheckIn() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        final View check = tapGameWithFirstFixAt(lm, 38.7223 + 0.0036); // about 400 m north of the first marker
        // The button must go by the latest location, not the first: moving away after a near first
        // location still fails.
        shadowOf(lm).simulateLocation(at(38.7223 + 0.0054, -9.1393)); // walks on to about 600 m
        idle(100);
        check.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Aún estás lejos"));
        assertEquals(0, estado(405));
    }

    // ------------------------------------------------------------------ subirvideo

    @Test
    public void subirvideoUploadsTheRecordedClipAndACancelledOneNothing() throws Exception {
        mountedStorage();
        Activity game = open(2, 208);
        final View record = game.findViewById(R.id.grabar);
        // Each press of the record button starts a camera intent asking for a video.
        record.performClick();
        Intent camera = started(game);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        shadowOf(game).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // A cancelled recording re-enables the button and stores nothing.
        assertTrue(record.isEnabled());
        assertEquals(0, estado(208));

        record.performClick();
        camera = started(game);
        byte[] clip = "clip grabado en la cocina".getBytes("UTF-8");
        // The clip's bytes are written to the file the game named with Utils.getFile before the
        // camera's answer is sent back.
        FileOutputStream out = new FileOutputStream(Utils.getFile());
        out.write(clip);
        out.close();
        shadowOf(game).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Utils.getFile())));
        passed(208);
        // The upload is stored under files/videos/ with the reto, the user id and the prueba
        // joined by hyphens.
        String path = "files/videos/2-" + uid + "-208.mp4";
        assertTrue(part(208).get("video").getAsString().endsWith(path));
        synchronized (BackendServer.store()) {
            assertEquals(new String(clip, "UTF-8"), new String(BackendServer.store().files.get(path), "UTF-8"));
        }
    }

    @Test
    public void subirvideoCameraAnsweringWithoutAnIntentStillUploadsTheClip() throws Exception {
        mountedStorage();
        Activity game = open(2, 208);
        game.findViewById(R.id.grabar).performClick();
        Intent camera = started(game);
        byte[] clip = "clip grabado sin respuesta".getBytes("UTF-8");
        FileOutputStream out = new FileOutputStream(Utils.getFile()); // the camera writes to EXTRA_OUTPUT
        out.write(clip);
        out.close();
        // A null result intent still uploads, since the clip is read from the file and not from
        // the intent's data.
        shadowOf(game).receiveResult(camera, Activity.RESULT_OK, null);
        passed(208);
        synchronized (BackendServer.store()) {
            assertEquals(new String(clip, "UTF-8"), new String(BackendServer.store().files.get("files/videos/2-" + uid + "-208.mp4"), "UTF-8"));
        }
    }

    private static int intField(Object o, String name) throws Exception {
        return field(o, name).getInt(o);
    }

    private static java.lang.reflect.Field field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own runtime class, not its superclasses;
        // setAccessible allows reading a private field.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
