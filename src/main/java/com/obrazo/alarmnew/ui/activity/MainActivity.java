/*
 * Hosts SettingsFragment and acts on its callbacks, and receives pushes and messages through
 * AppContainer only between onResume and onPause. A message in the intent extra "message", at
 * launch or through onNewIntent, takes the same path as one sent by dispatchMessage and shows as a
 * dialog. The drawer's safety-timer item swaps the fragment area for a text giving the timer's
 * state.
 */
package com.obrazo.alarmnew.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obrazo.alarmnew.bluetooth.ButtonManager;
import com.obrazo.alarmnew.gcm.ObrazoGcmListenerService;
import com.obrazo.alarmnew.model.Push;

import core.AppContainer;
import safetytimer.SafetyTimerController;
import se.l_t.sakerhet.R;
import settings.SettingsFragment;

/**
 * The launcher: it shows the settings and, while it is in front, the pushes that reach the app.
 */
public class MainActivity extends AppCompatActivity
    implements SettingsFragment.SettingsCallback, ObrazoGcmListenerService.PushCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Every attached fragment gets this activity as listener, including one the
        // FragmentManager recreates after a configuration change, which onCreate does not
        // construct.
        getSupportFragmentManager().addFragmentOnAttachListener((fragmentManager, fragment) -> {
            if (fragment instanceof SettingsFragment) {
                ((SettingsFragment) fragment).setSettingsListener(this);
            }
        });
        // After recreation the FragmentManager restores the fragment itself, so replacing it again
        // would build a second instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, SettingsFragment.newInstance()).commit();
        }
        showPushMessage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showPushMessage(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // addIfAbsent keeps one registration even if onResume runs twice; unregistering in onPause
        // means pushes arriving in the background reach no callback here.
        AppContainer.getInstance().addPushCallback(this);
    }

    @Override
    protected void onPause() {
        AppContainer.getInstance().removePushCallback(this);
        super.onPause();
    }

    /**
     * The push notification opens this activity with the push's text.
     */
    private void showPushMessage(Intent intent) {
        String message = intent.getStringExtra("message");
        if (message != null) {
            onMessage(message);
        }
    }

    @Override
    public void onProfilePhotoRequested() {
        startActivity(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    @Override
    public void onButtonStatusChanged() {
        ButtonManager button = AppContainer.getInstance().getButtonManagerFactory().getCurrentManager();
        getSupportActionBar().setSubtitle(button.isButtonConnected()
            ? button.getButtonConnectedString() : getString(R.string.safeclickIsNotConnectedLabel));
    }

    @Override
    public void navigateToDrawerItem(int drawerItemId) {
        if (drawerItemId == R.id.drawer_safety_timer) {
            SafetyTimerController.refreshState();
            TextView state = findViewById(R.id.safety_timer_state);
            // getTimeFormat follows the phone's 12- or 24-hour setting; the end time shows only
            // while KEY_SET_ON_SERVER is true.
            state.setText(AppContainer.getInstance().getSettingsStore().getBoolean(SafetyTimerController.KEY_SET_ON_SERVER, false)
                ? getString(R.string.safety_timer_set, DateFormat.getTimeFormat(this).format(SafetyTimerController.getEndTime()))
                : getString(R.string.safety_timer_not_set));
            // Hiding the fragment area leaves the state text alone in view.
            findViewById(R.id.content).setVisibility(View.GONE);
            state.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pushes arrive on Firebase's thread.
     */
    @Override
    public void onPush(Push push) {
        // Every push, whatever its command, opens LoginActivity; runOnUiThread moves the start off
        // Firebase's thread.
        runOnUiThread(() -> LoginActivity.start(this));
    }

    @Override
    public void onMessage(String message) {
        // runOnUiThread runs at once when already on the UI thread, as from showPushMessage, and
        // posts otherwise; the null button listener just dismisses the dialog.
        runOnUiThread(() -> new AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(message)
            .setPositiveButton(R.string.ok, null)
            .show());
    }
}
