package com.solbetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solbetra.host.AppHost;
import com.solbetra.host.StubWebService;
import com.squareup.picasso.Cache;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each test gets a fresh stub web service with its demo data, and an app whose saved state is
 * gone, as after a new install: Robolectric gives each test new files, and ATOL's statics are
 * cleared here, since they outlive a test in Robolectric's class loader.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubWebService service;

    @Before
    public void startService() throws Exception {
        // Every non-final object static goes back to null. context and instance are left as they
        // are.
        for (Field field : ATOL.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Primitive statics are skipped because Field.set with null throws on them. Those are
            // reset by hand below.
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()
                    && !field.getName().equals("context") && !field.getName().equals("instance")) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        // A new primitive static in ATOL must be reset here too, or its value carries into the
        // next test.
        ATOL.isProcessing = false;
        ATOL.canCheckBackIn = false;
        service = StubWebService.start();
        // This comes after the reset, which would otherwise null the base path again.
        ATOL.BaseServerPath = service.basePath();
        // As on a phone where the user has already allowed ShiftDetail to read the location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Waits for the app's web calls still running, so that none answers into the next test. */
    @After
    public void stopService() throws Exception {
        finishCalls();
        service.stop();
    }

    protected static void finishCalls() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order. When this task counts down, every
        // task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        // Delivers the results those tasks posted to the main thread, so their listeners run now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A base path where no web service answers. */
    protected static String unreachablePath() throws Exception {
        // Port 0 takes a free port. The socket closes when the try block ends, so nothing listens
        // there and connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/WebServices/";
        }
    }

    /**
     * Hands the phone to another user: once the calls under way have answered (each answer saves
     * the token it carries), the first user is signed out and the second signs in.
     */
    protected Home switchTo(String email, String password) throws InterruptedException {
        finishCalls();
        // Signs out locally only, without calling the web service.
        ATOL.Logout();
        return signIn(email, password);
    }

    /** Starts the app from its launcher and signs in through Login's own fields. */
    protected Home signIn(String email, String password) {
        AppHost.launch();
        Login login = AppHost.follow(Login.class);
        ((EditText) login.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return AppHost.follow(Home.class);
    }

    protected Home signInAsAnna() {
        return signIn("anna@solbetra.test", StubWebService.DEMO_PASSWORD_ANNA);
    }

    /** Opens one list through Home's Schedule button and the hub's button for it. */
    protected static <T extends Activity> T openList(Home home, int button, Class<T> screen) {
        home.findViewById(R.id.ibSchedule).performClick();
        AppHost.follow(Schedule.class).findViewById(button).performClick();
        return AppHost.follow(screen);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The rows a list shows once the web service has answered, laid out as on a phone's screen. */
    protected static List<View> rows(ListView list) {
        AppHost.waitFor("the list", () -> list.getAdapter() != null);
        // A ListView only creates views for rows that fit and have been laid out. A fixed 1080 by
        // 4000 layout gives every row of a short list a view.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Gives every user a profile picture, which the rows of the lists load from the service. Picasso
     * keeps no pictures in memory here, so each one arrives after its row was built, as the first
     * pictures do on a phone.
     */
    protected void givePictures() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Any valid image will do. A small 8 by 8 PNG keeps the transfer short.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        service.givePictures(png.toByteArray());
        try {
            // Picasso's setSingletonInstance throws once an instance exists, so the old one is
            // cleared by reflection first.
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).memoryCache(Cache.NONE).build());
    }

    /** Each row comes to show a loaded picture in its own picture view. */
    protected static void assertEachShowsItsPicture(List<View> rows) {
        AppHost.waitFor("each row's picture", () -> rows.stream().allMatch(
                row -> ((ImageView) row.findViewById(R.id.ivProfilePic)).getDrawable() instanceof BitmapDrawable));
    }

    /** Presses a button of the dialog on screen. */
    protected static void press(int whichButton) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(whichButton).performClick();
        // Runs whatever the button's handler posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void assertTitle(String expected) {
        assertEquals(expected, shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
