/*
 * Logs in through the real LoginActivity form against a StubServer that knows one account with pin
 * 1234. logIn types into the phone and pin fields and clicks the button. On success, the tests
 * check that the activity finishes and that the phone number and the InitializeClientRequest are
 * stored. Otherwise they check for a toast and no login.
 */
package com.obrazo.alarmnew.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.obrazo.alarmnew.model.request.InitializeClientRequest;

import core.AppContainer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import se.l_t.sakerhet.R;
import stubserver.StubServer;
import testsupport.AppTest;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private StubServer server;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server = AppTest.startServer();
        server.addAccount("0701234567", "1234");
        activity = Robolectric.setupActivity(LoginActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void logIn(String phoneNumber, String pin) {
        ((EditText) activity.findViewById(R.id.phone_number)).setText(phoneNumber);
        ((EditText) activity.findViewById(R.id.pin)).setText(pin);
        activity.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void aKnownPhoneNumberAndPinLogIn() {
        logIn("0701234567", "1234");
        // The login runs asynchronously, so the test polls until the activity finishes itself.
        AppTest.waitFor(activity::isFinishing);
        assertTrue(AppContainer.getInstance().getLoginManager().isLoggedIn());
        assertEquals("0701234567", AppContainer.getInstance().getSettingsStore().getString("phonenumber"));
        InitializeClientRequest request = server.received(InitializeClientRequest.class).get(0);
        assertEquals("1234", request.getPin());
        // The product id sent is the app's package name.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), request.getProductid());
    }

    @Test
    public void aWrongPinLeavesTheUserLoggedOut() {
        logIn("0701234567", "9999");
        // The toast appears asynchronously here, so the test waits for it before reading it.
        AppTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(AppContainer.getInstance().getLoginManager().isLoggedIn());
    }

    @Test
    public void anEmptyFieldSendsNothing() {
        logIn("0701234567", "");
        // The empty-fields toast is read without waiting, because it shows during the click itself
        // and the stub server receives nothing.
        assertEquals(activity.getString(R.string.login_empty_fields), ShadowToast.getTextOfLatestToast());
        assertTrue(server.received(InitializeClientRequest.class).isEmpty());
        assertFalse(AppContainer.getInstance().getLoginManager().isLoggedIn());
    }
}
