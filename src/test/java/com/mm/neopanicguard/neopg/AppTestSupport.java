package com.mm.neopanicguard.neopg;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.mm.neopanicguard.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the stand-in server, the system's part in starting screens and services, screenshots. */
public final class AppTestSupport {

    private static int port;
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    private static final List<ServiceController<?>> services = new ArrayList<>();

    private AppTestSupport() {
    }

    /** Starts the stand-in server (again if stopped) and points the app's gateway and Google calls at it. */
    public static synchronized int startServer() throws java.io.IOException {
        if (port == 0 || !StubServer.isRunning()) { // another test class may have stopped it
            port = StubServer.start(0);
        }
        // set each time: a test of the server alone may have pointed them at its own
        System.setProperty("neopg.gateway.url", "http://127.0.0.1:" + port);
        System.setProperty("neopg.google.url", "http://127.0.0.1:" + port);
        System.setProperty("neopg.guide.url", "http://127.0.0.1:" + port);
        return port;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, as a person waits for background work. */
    public static void waitFor(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    /** The next activity started from anywhere in the app, or null. */
    public static Intent nextActivity() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Takes started-service intents until one for the given class, or null. */
    public static Intent nextService(Class<?> service) {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            ComponentName c = intent.getComponent();
            if (c != null && c.getClassName().equals(service.getName())) return intent;
        }
        return null;
    }

    /** Starts the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return screen(c, intent).get();
    }

    /** Creates, starts and resumes a screen as the system would; endAll ends it. */
    public static <T extends Activity> ActivityController<T> screen(Class<T> c, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
        screens.add(controller);
        return controller;
    }

    /** Creates a service as the system would; endAll destroys it. */
    public static <T extends android.app.Service> ServiceController<T> service(Class<T> c, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(c, intent).create();
        services.add(controller);
        return controller;
    }

    /** Ends, newest first, every screen and service a test started, so no timer or listener of one test reaches the next. */
    public static void endAll() {
        List<ActivityController<?>> started = new ArrayList<>(screens);
        List<ServiceController<?>> running = new ArrayList<>(services);
        screens.clear(); // a failure below must not reach the next test
        services.clear();
        for (int i = started.size() - 1; i >= 0; i--) started.get(i).close();
        for (int i = running.size() - 1; i >= 0; i--) running.get(i).destroy();
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static void screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        int w = view.getWidth() > 0 ? view.getWidth() : 480, h = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Logs Ann in as a user does: types her login on the login screen, taps submit; returns the main screen's intent. */
    public static Intent logInOnScreen() throws Exception {
        startServer();
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService("location"))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        Activity login = screen(com.mm.neopanicguard.neopg.activity.LoginActivity_.class, null).get();
        ((android.widget.EditText) login.findViewById(R.id.login_text_edit)).setText("ann@example.com");
        ((android.widget.EditText) login.findViewById(R.id.passwd_text_edit)).setText("Guard-2024");
        login.findViewById(R.id.submit_login).performClick();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextActivity()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(com.mm.neopanicguard.neopg.activity.ActionActivity_.class.getName()), 15000);
        return next[0];
    }

    /** Logs Ann in through the login screen as a returning user and opens the main screen it asks for. */
    public static com.mm.neopanicguard.neopg.activity.ActionActivity_ logIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // tutorials already seen, as a returning user
        app.getSharedPreferences("TUTORIAL_PREFS", 0).edit().putBoolean("TUTORIAL_MAIN_EXTRA", true)
                .putBoolean("TUTORIAL_JOURNEY_EXTRA", true).putBoolean("TUTORIAL_MEETING_EXTRA", true).commit();
        Intent main = logInOnScreen();
        // the panic-button service, bound by the home screen, as the system would create it
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, com.solrenex.vsnconnect.service.BluetoothLeService.class),
                service(com.solrenex.vsnconnect.service.BluetoothLeService.class, null).get().onBind(null));
        com.mm.neopanicguard.neopg.activity.ActionActivity_ screen = launch(main);
        idle();
        return screen;
    }
}
