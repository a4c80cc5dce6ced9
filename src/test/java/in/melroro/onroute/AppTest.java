/*
 * Shared base for Robolectric tests that drive the app. A test builds MainActivity with start(),
 * then reaches each further screen as the app starts it, through next() and dialog(). tap, click
 * and idle wait for the main looper and the AsyncTask queue after every action, so assertions see
 * finished work. Results are read through toast(), db() and shot(). clearStatics runs before each
 * test so that each one opens a fresh database connection.
 */
package in.melroro.onroute;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import in.melroro.onroute.activities.MainActivity;
import in.melroro.onroute.adapters.MyPageAdapter;
import in.melroro.onroute.base.DatabaseConnection;
import in.melroro.onroute.base.MyApplication;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: each starts the app from its launcher, as a user does, and drives it by taps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    /** Static state of the app's own classes outlives one test's application: clear it. */
    @Before
    public void clearStatics() throws Exception {
        // Both fields are private statics reached by reflection: mydatabase goes back to null and
        // create_database_called to false.
        for (String name : new String[]{"mydatabase", "create_database_called"}) {
            Field f = DatabaseConnection.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("mydatabase") ? null : false);
        }
    }

    protected MainActivity start() {
        // setup() takes the activity through create, start, resume and visible, so the home screen
        // is laid out and can be tapped.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The adapter of the main screen's tab pager. */
    protected static MyPageAdapter pages(Activity main) {
        // The tab pager is the view with id container.
        return (MyPageAdapter) ((ViewPager) main.findViewById(R.id.container)).getAdapter();
    }

    /** Runs the main looper until it is idle, each time after the AsyncTasks (the app's requests) queued so far. */
    protected static void idle() {
        // One pass can start new work: a finished task posts its result to the main looper, and
        // that result may queue another task. The loop repeats until the looper has nothing left.
        do {
            ShadowLooper.idleMainLooper();
            // An empty task on the serial executor runs only after every task queued before it, so
            // waiting for it waits for all of them.
            FutureTask<Void> queued = new FutureTask<>(() -> { }, null);
            AsyncTask.SERIAL_EXECUTOR.execute(queued);
            try {
                queued.get();
            } catch (Exception e) {
                // A failure while waiting fails the test.
                throw new AssertionError(e);
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Taps a view of the activity. */
    protected static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps a view of a window or dialog. */
    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** The text of the latest toast: the app's own view (showWarning/showInformation) or Toast.makeText. */
    protected static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        // A toast with its own view is read from R.id.txtMessage inside that view; otherwise the
        // shadow's recorded text is used. With no toast the result is null.
        return t.getView() == null ? ShadowToast.getTextOfLatestToast() : ((TextView) t.getView().findViewById(R.id.txtMessage)).getText().toString();
    }

    /** Rows of a query from the app's database, columns joined by ",", rows ended by ";". */
    protected static String db(String sql) {
        Cursor c = MyApplication.cnn.getResult(sql);
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) {
            // Every column is read as a string, so a row with id 2, name Tea and rate 12.5 gives
            // "2,Tea,12.5;". An empty result gives "".
            for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "," : "").append(c.getString(i));
            b.append(";");
        }
        c.close();
        return b.toString();
    }

    /** Starts the activity that the given one asked for last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The latest started intent must target exactly the requested class. Otherwise the failure
        // message names the intent, or null when nothing was started.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("not started: " + type.getName() + " but " + intent);
        // The intent is passed on, so the new activity sees its extras.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends DialogFragment> T dialog(FragmentActivity activity, Class<T> type) {
        // Idling first lets pending fragment transactions and dialog shows finish before the
        // fragments are listed.
        idle();
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no dialog " + type.getName());
    }

    /** Draws a window to target/screens/NAME.png, for a person to look at. */
    protected static File shot(View root, String name) throws Exception {
        // Bitmap.createBitmap rejects a width or height of 0, so a view that was never measured
        // still draws into a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The folder is created on first use, relative to the working directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    protected static File shot(Activity activity, String name) throws Exception {
        return shot(activity.getWindow().getDecorView(), name);
    }

    protected static File shot(Dialog dialog, String name) throws Exception {
        return shot(dialog.getWindow().getDecorView(), name);
    }
}
