/*
 * Feeds push payloads straight to ObrazoGcmListenerService and checks the effects: requests at a
 * StubServer, notifications, dialogs, logout and token upload. Each payload is the "message" entry
 * of a RemoteMessage bundle. JSON with a command field is acted on, and other non-empty text is
 * shown to the user. setUp starts the stub server and marks the user logged in, and tearDown stops
 * the server. Settings and login state are read back through the shared AppContainer.
 */
package com.obrazo.alarmnew.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.obrazo.alarmnew.model.request.AlarmRequest;
import com.obrazo.alarmnew.model.request.ErrorReportRequest;
import com.obrazo.alarmnew.model.request.PushTokenRequest;
import com.obrazo.alarmnew.service.ObrazoForegroundService;
import com.obrazo.alarmnew.ui.activity.LoginActivity;
import com.obrazo.alarmnew.ui.activity.MainActivity;

import core.AppContainer;
import java.lang.reflect.Field;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import se.l_t.sakerhet.R;
import settings.SettingsStore;
import stubserver.StubServer;
import testsupport.AppTest;

@RunWith(RobolectricTestRunner.class)
public class ObrazoGcmListenerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsStore settings = AppContainer.getInstance().getSettingsStore();
    /**
     * The service is built once per test instance through Robolectric's lifecycle, so onCreate has
     * run before any message arrives.
     */
    private final ObrazoGcmListenerService service =
        Robolectric.buildService(ObrazoGcmListenerService.class).create().get();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppTest.startServer();
        settings.putBoolean("IS_LOGGED_IN", true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void receive(String message) {
        Bundle data = new Bundle();
        data.putString("message", message);
        service.onMessageReceived(new RemoteMessage(data));
    }

    private Notification notification(int id) {
        // Returns null when no notification with that id has been posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void messagesAreIgnoredWhenLoggedOutOrEmpty() {
        // An empty text is dropped even while logged in, and any text is dropped while logged out.
        // Either way, notification 102, which plain text uses, is never posted.
        receive("");
        settings.putBoolean("IS_LOGGED_IN", false);
        receive("Hello");
        assertNull(notification(102));
    }

    @Test
    public void triggerAlarmSendsTheAlarm() {
        receive("{\"command\":\"triggerAlarm\",\"alarmId\":\"A-17\",\"flags\":\"3\"}");
        // The request goes out asynchronously, so the test polls the stub server. alarmId and
        // flags arrive as the request's id and flags strings.
        AppTest.waitFor(() -> server.received(AlarmRequest.class).size() == 1);
        AlarmRequest alarm = server.received(AlarmRequest.class).get(0);
        assertEquals("A-17", alarm.getId());
        assertEquals("3", alarm.getFlags());
    }

    @Test
    public void errorReportSendsTheCommentAndTheLog() {
        receive("{\"command\":\"errorReport\"}");
        AppTest.waitFor(() -> server.received(ErrorReportRequest.class).size() == 1);
        ErrorReportRequest report = server.received(ErrorReportRequest.class).get(0);
        assertEquals(app.getString(R.string.comment_report_problem_via_push), report.getComment());
        // The log sent is the one written since application start, so it already holds the startup
        // line.
        assertTrue(report.getLog().contains("ObrazoAlarmApplication onCreate"));
    }

    @Test
    public void logoutCommandsLogOutAndTellTheUser() {
        // With MainActivity up, the app is in the foreground. Clearing the started services drops
        // those from that setup, so the next start seen is the one for logout.
        Robolectric.setupActivity(MainActivity.class);
        shadowOf(app).clearStartedServices();
        String[][] commands = {{"loggedInOnOtherDevice", app.getString(R.string.message_logged_in_on_other_device)},
            {"accountRevoked", app.getString(R.string.message_account_revoked)}};
        for (String[] command : commands) {
            // Logging in again each round gives the second command a user to log out.
            settings.putBoolean("IS_LOGGED_IN", true);
            receive("{\"command\":\"" + command[0] + "\"}");
            assertFalse(AppContainer.getInstance().getLoginManager().isLoggedIn());
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(ObrazoForegroundService.ACTION_LOGOUT, start.getAction());
            // Running the logout intent through a start command is what posts the foreground
            // notification carrying the command's message.
            ObrazoForegroundService foreground = Robolectric.buildService(ObrazoForegroundService.class, start)
                .create().startCommand(0, 1).get();
            assertEquals(command[1], shadowOf(shadowOf(foreground).getLastForegroundNotification()).getContentText());
            AppTest.waitFor(() -> LoginActivity.class.getName().equals(
                shadowOf(app).getNextStartedActivity().getComponent().getClassName()));
        }
    }

    @Test
    public void aLogoutInTheBackgroundDoesNotStartTheService() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
            app.getPackageName(), android.os.Process.myPid(), null);
        // A cached process counts as background. The logout then still happens, but no service is
        // started.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        shadowOf(app).clearStartedServices();
        receive("{\"command\":\"accountRevoked\"}");
        assertFalse(AppContainer.getInstance().getLoginManager().isLoggedIn());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void otherTextShowsTheNotificationOrTheDialog() {
        receive("{not json");
        Notification notification = notification(102);
        // With no activity up, non-JSON text becomes notification 102. Its content intent carries
        // the same text as the message extra.
        assertEquals("{not json", shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("{not json", open.getStringExtra("message"));

        Robolectric.setupActivity(MainActivity.class);
        receive("Meeting at ten");
        // Once MainActivity is showing, plain text goes to a dialog instead, and the earlier
        // notification keeps its old text.
        AppTest.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Meeting at ten", text.getText().toString());
        assertEquals("{not json", shadowOf(notification(102)).getContentText());
    }

    @Test
    public void aNewTokenIsSentToTheServer() throws Exception {
        // Firebase keeps its app and its token store in static fields; they start anew with this app.
        Field store = FirebaseMessaging.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        // Puts a T-1 token entry, stamped with the current time, into those preferences before the
        // service is told of the new token.
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|123456789012|*",
            "{\"token\":\"T-1\",\"appVersion\":\"1\",\"timestamp\":" + System.currentTimeMillis() + "}").commit();
        settings.putBoolean("IS_PUSH_TOKEN_SENT", true);
        service.onNewToken("T-1");
        // onNewToken clears the sent flag at once. The flag turns true again only after the stub
        // server has taken the token.
        assertFalse(settings.getBoolean("IS_PUSH_TOKEN_SENT", true));
        AppTest.waitFor(() -> settings.getBoolean("IS_PUSH_TOKEN_SENT", false));
        assertEquals("T-1", server.received(PushTokenRequest.class).get(0).getToken());
    }
}
