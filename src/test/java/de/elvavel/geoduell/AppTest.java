package de.elvavel.geoduell;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for every test: GameService created by Robolectric's service controller and
 * handed to each bindService, as Android would do, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected GameService gameService;
    protected final List<TestPlayer> players = new ArrayList<>();
    protected final List<ActivityController<?>> started = new ArrayList<>();
    private ServiceController<GameService> serviceController;

    @Before
    public void startService() {
        if (serviceController != null) {
            serviceController.destroy();
        }
        Application application = RuntimeEnvironment.getApplication();
        serviceController = Robolectric.buildService(GameService.class).create();
        gameService = serviceController.get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, GameService.class), gameService.onBind(null));
    }

    /**
     * Ends the screens the test started. The support library's LocalBroadcastManager is a static
     * singleton that Robolectric does not reset, so receivers of this test's screens are dropped
     * with it too.
     */
    @After
    public void stopService() throws Exception {
        closeActivities();
        for (TestPlayer player : players) {
            player.close();
        }
        serviceController.destroy();
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Starts the activity with the intent (null for a plain one); it ends after the test.
     */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(0, controller);
        return controller.get();
    }

    protected void closeActivities() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        started.clear();
    }

    protected TestPlayer player(String prefix) throws Exception {
        TestPlayer player = new TestPlayer(prefix);
        players.add(player);
        return player;
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 seconds.
     */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Boolean result = condition.call();
            if (result != null && result) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    /**
     * Registers a fresh account through the service and waits until it is logged in and synced.
     */
    protected String registerAndLogin(String prefix) throws Exception {
        String name = TestPlayer.uniqueName(prefix);
        gameService.register(name, "secret");
        waitFor(() -> gameService.isLoggedIn() && !gameService.mapTypes.isEmpty());
        return name;
    }

    protected static boolean shown(View view) {
        return view != null && view.isShown();
    }

    /**
     * Shown with a height, and wholly inside its window.
     */
    protected static boolean onScreen(View view) {
        Rect visible = new Rect();
        return shown(view) && view.getHeight() > 0 && view.getGlobalVisibleRect(visible) && visible.height() == view.getHeight();
    }
}
