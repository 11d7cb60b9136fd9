/*
 * Fetches the Firebase messaging token asynchronously, wraps it with the stored phone number in a
 * PushTokenRequest and hands it to ServerClient. Only an accepted reply sets IS_PUSH_TOKEN_SENT,
 * which AppContainer.startServices reads to decide whether to call sendToken again at the next
 * start.
 */
package com.obrazo.alarmnew.gcm;

import com.google.firebase.messaging.FirebaseMessaging;
import com.obrazo.alarmnew.model.request.PushTokenRequest;

import logging.AppLogger;
import server.ServerClient;
import settings.SettingsStore;

/**
 * Sends this phone's Firebase token to the server. IS_PUSH_TOKEN_SENT turns true once the server
 * has accepted it.
 */
public class PushTokenSender {

    private final AppLogger logger = AppLogger.getLogger(PushTokenSender.class);
    private final SettingsStore settings;
    private final ServerClient server;

    public PushTokenSender(SettingsStore settings, ServerClient server) {
        this.settings = settings;
        this.server = server;
    }

    public void sendToken() {
        FirebaseMessaging.getInstance().getToken()
            .addOnSuccessListener(token -> {
                PushTokenRequest request = new PushTokenRequest();
                request.setToken(token);
                // The phone number may be null before login; its attribute is optional, so the
                // request is sent either way.
                request.setPhonenumber(settings.getStringOrNull("phonenumber"));
                server.send(request, (accepted, response) -> {
                    // A rejected or failed send leaves the flag false, so the next startServices
                    // tries again.
                    if (accepted) {
                        settings.putBoolean("IS_PUSH_TOKEN_SENT", true);
                    }
                });
            })
            .addOnFailureListener(e -> logger.error("no push token", e));
    }
}
