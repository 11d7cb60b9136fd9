/*
 * Reads the phone number and PIN from the form, trims them and passes them to LoginManager. The
 * login result comes back through a callback and is posted to the UI thread; success closes the
 * screen, and failure shows a toast and leaves the fields for another try.
 */
package com.obrazo.alarmnew.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import core.AppContainer;
import se.l_t.sakerhet.R;

/**
 * Asks for the phone number and PIN and logs in with them.
 */
public class LoginActivity extends AppCompatActivity {

    public static void start(Context context) {
        // FLAG_ACTIVITY_NEW_TASK lets callers start it from a context that is not an activity.
        context.startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        EditText phoneNumber = findViewById(R.id.phone_number);
        EditText pin = findViewById(R.id.pin);
        findViewById(R.id.login_button).setOnClickListener(view ->
            login(phoneNumber.getText().toString().trim(), pin.getText().toString().trim()));
    }

    private void login(String phoneNumber, String pin) {
        // Trimming happens first, so a field holding only spaces counts as empty and no login is
        // tried.
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(pin)) {
            Toast.makeText(this, R.string.login_empty_fields, Toast.LENGTH_SHORT).show();
            return;
        }
        AppContainer.getInstance().getLoginManager().login(phoneNumber, pin, loggedIn -> runOnUiThread(() -> {
            if (loggedIn) {
                finish();
            } else {
                Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
            }
        }));
    }
}
