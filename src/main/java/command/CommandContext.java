/*
 * Bundles the application context, SettingsStore and ServerClient that commands need, so a command
 * such as ErrorReportCommand takes them as one argument; AppContainer.init builds it with the same
 * settings and server the rest of the app uses.
 */
package command;

import android.content.Context;

import server.ServerClient;
import settings.SettingsStore;

/**
 * What a command may use: the application context, the settings and the server.
 */
public class CommandContext {

    private final Context context;
    private final SettingsStore settings;
    private final ServerClient server;

    public CommandContext(Context context, SettingsStore settings, ServerClient server) {
        this.context = context;
        this.settings = settings;
        this.server = server;
    }

    public Context getContext() {
        return context;
    }

    public SettingsStore getSettings() {
        return settings;
    }

    public ServerClient getServer() {
        return server;
    }
}
