/*
 * Builds an InitializeClientRequest from the phone number, the PIN, the SIM operator, an
 * installation id and the device's and package's details, sends it through ServerClient, and
 * records the outcome in SettingsStore. The reply arrives asynchronously, so isLoggedIn turns true
 * only after the server's callback has run. The login flag and the installation id both live in
 * the settings. logout clears only the flag and leaves the stored phone number and id in place.
 */
package login;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.obrazo.alarmnew.model.request.InitializeClientRequest;

import java.util.UUID;

import server.ServerClient;
import settings.SettingsStore;

/**
 * Logs the user in at the server with phone number and PIN, and keeps whether a login is stored.
 */
public class LoginManager {

    public interface LoginCallback {
        /**
         * Called on the server client's thread.
         */
        void onLoginResult(boolean loggedIn);
    }

    private static final String KEY_LOGGED_IN = "IS_LOGGED_IN";
    private static final String KEY_PHONE_ID = "PHONE_ID";

    private final Context context;
    private final SettingsStore settings;
    private final ServerClient server;

    public LoginManager(Context context, SettingsStore settings, ServerClient server) {
        this.context = context;
        this.settings = settings;
        this.server = server;
    }

    public boolean isLoggedIn() {
        return settings.getBoolean(KEY_LOGGED_IN, false);
    }

    public void logout() {
        settings.putBoolean(KEY_LOGGED_IN, false);
    }

    /**
     * Only a login the server accepts is stored, with the phone number it was made with.
     */
    public void login(String phoneNumber, String pin, LoginCallback callback) {
        InitializeClientRequest request = new InitializeClientRequest();
        // getSimOperator gives the operator code of the SIM, not a SIM serial.
        request.setSimid(((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator());
        request.setPhoneid(phoneId());
        request.setPhonenumber(phoneNumber);
        request.setPin(pin);
        request.setProductid(context.getPackageName());
        request.setManufacturer(Build.MANUFACTURER);
        request.setModel(Build.MODEL);
        request.setFirmware(Build.VERSION.RELEASE);
        try {
            request.setVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always installed
        }
        server.send(request, (accepted, response) -> {
            if (accepted) {
                // This is the same "phonenumber" key the alarm tests set before they send alarms.
                settings.putString("phonenumber", phoneNumber);
                settings.putBoolean(KEY_LOGGED_IN, true);
            }
            callback.onLoginResult(accepted);
        });
    }

    /**
     * An id made once for this installation.
     */
    private String phoneId() {
        // The first call creates a random UUID and stores it. Every later call reads that value
        // back, so all logins from this installation carry the same id.
        String id = settings.getStringOrNull(KEY_PHONE_ID);
        if (id == null) {
            id = UUID.randomUUID().toString();
            settings.putString(KEY_PHONE_ID, id);
        }
        return id;
    }
}
