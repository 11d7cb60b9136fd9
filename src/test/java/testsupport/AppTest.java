package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import core.AppContainer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import se.l_t.sakerhet.R;
import stubserver.StubServer;

/**
 * Helpers for tests that run the app under Robolectric.
 */
public final class AppTest {

    private AppTest() {
    }

    /**
     * The server stand-in on a free local port, with the app's server setting pointing at it.
     */
    public static StubServer startServer() throws Exception {
        StubServer server = new StubServer(0);
        AppContainer.getInstance().getSettingsStore()
            .putString(RuntimeEnvironment.getApplication().getString(R.string.key_server_url), server.url());
        return server;
    }

    /**
     * Runs the main looper until the condition holds; the app's own threads work meanwhile.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Moves the clock on, as time passing would, and runs what the main looper has due.
     */
    public static void advance(Duration duration) {
        ShadowSystemClock.advanceBy(duration);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
