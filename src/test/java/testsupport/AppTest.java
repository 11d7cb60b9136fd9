package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrazo.alarmnew.bluetooth.BleButtonState;
import com.obrazo.alarmnew.bluetooth.ButtonManager;
import com.obrazo.alarmnew.bluetooth.ButtonManagerFactory;
import com.obrazo.alarmnew.bluetooth.ButtonManagerType;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import core.AppContainer;
import flic.FlicButton;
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
        // Port 0 takes a free port; the caller owns the returned server and ends it with stop().
        StubServer server = new StubServer(0);
        AppContainer.getInstance().getSettingsStore()
            .putString(RuntimeEnvironment.getApplication().getString(R.string.key_server_url), server.url());
        return server;
    }

    /**
     * Runs the main looper until the condition holds; the app's own threads work meanwhile.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is tested before the first idle, so one already true returns at once; the
        // 5 s deadline is only checked between rounds.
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

    /**
     * Places a stand-in Flic button in range and pairs it through the Flic manager.
     */
    public static FlicButton pairFlicButton() {
        ButtonManagerFactory buttons = AppContainer.getInstance().getButtonManagerFactory();
        buttons.setCurrentManager(ButtonManagerType.FlicManager);
        ButtonManager manager = buttons.getCurrentManager();
        FlicButton button = FlicButton.placeNearby("80:E4:DA:70:00:01");
        manager.initializeButtonAndConnect(true);
        waitFor(() -> manager.getButtonState() == BleButtonState.BUTTON_CONNECTING);
        advance(Duration.ofSeconds(1));
        waitFor(() -> manager.getButtonState() == BleButtonState.BUTTON_CONNECTED);
        return button;
    }
}
