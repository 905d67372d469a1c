/*
 * Runs one JUnit test that brings the app up headlessly and records what its first real screen
 * shows. The test starts the backend before any activity exists, then launches through launch()
 * and follows at most one hand-off. After idling the main looper, it draws the decor view into a
 * bitmap and walks the view tree with printText(). main() wraps this test so that it can run as a
 * plain program.
 */
package com.mibelia.tvimc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibelia.tvimc.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start in its host: starts the backend stand-in on this machine, launches Principal
 * under Robolectric (following it to the screen it hands on to), writes a PNG of the screen under
 * target/start/ and prints the screen's visible text. Run: mvn -B test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /**
     * Running the class through JUnitCore makes the Robolectric runner and its annotations apply.
     * Each failure's trace goes to stderr, and the exit code is 0 only if every test passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        BackendServer.ensureStarted();
        Activity activity = launch(Principal.class, null);
        // A launcher that finishes in onCreate and starts another activity counts as a hand-off.
        // That target is launched with the same Intent, and only one hop is followed.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (activity.isFinishing() && next != null) {
            activity = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
        // Work posted to the main looper during launch runs here, before the decor view's size is
        // read and the view is drawn.
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The PNG is named after the activity's simple class name, so a second run of the same
        // screen overwrites it.
        File file = new File("target/start/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so Android ignores the quality value of 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen: " + activity.getClass().getName() + " -> " + file.getAbsolutePath());
        printText(decor);
    }

    /** Starts an activity as Android does: one that finishes in onCreate goes no further. */
    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // Only create() runs unconditionally. The later lifecycle steps run only for an activity
        // that has not called finish(), as on a device.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        return controller.get();
    }

    /**
     * Walks the tree depth-first in child order. A view that is not VISIBLE skips its whole
     * subtree, and empty texts print nothing.
     */
    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printText(group.getChildAt(i));
        }
    }
}
