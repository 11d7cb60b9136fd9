/*
 * send queues each request on a single-thread executor, so requests go out one by one in the order
 * they were submitted. Each job writes the request into an in-memory XML buffer and POSTs it to
 * the URL read from the settings at that moment. It then reads the reply body and always hands the
 * outcome to the callback, even after a failure.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.simpleframework.xml.core.Persister;

import logging.AppLogger;
import settings.SettingsStore;

/**
 * Posts request models, written as XML by Simple's Persister, to the app's server. The base URL is
 * a setting. Requests run one at a time on the client's own thread, never on the main thread.
 */
public class ServerClient {

    public interface Callback {
        /**
         * Called on the client's thread. accepted is true when the server answered 200.
         */
        void onResult(boolean accepted, String response);
    }

    private final AppLogger logger = AppLogger.getLogger(ServerClient.class);
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Persister persister = new Persister();
    private final SettingsStore settings;
    private final String urlKey;
    private final String defaultUrl;

    public ServerClient(SettingsStore settings, String urlKey, String defaultUrl) {
        this.settings = settings;
        this.urlKey = urlKey;
        this.defaultUrl = defaultUrl;
    }

    public void send(Object request, Callback callback) {
        executor.execute(() -> {
            boolean accepted = false;
            String response = null;
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Serializing before the connection opens means a model the Persister cannot write
                // fails without any network traffic.
                persister.write(request, body);
                HttpURLConnection connection =
                    (HttpURLConnection) new URL(settings.getString(urlKey, defaultUrl)).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    body.writeTo(out);
                }
                int code = connection.getResponseCode();
                // Only status 200 counts as accepted. Any other code, other 2xx codes included, is
                // reported as not accepted, with the error body as the response.
                accepted = code == HttpURLConnection.HTTP_OK;
                InputStream in = accepted ? connection.getInputStream() : connection.getErrorStream();
                response = in == null ? null : read(in);
                logger.info("sent " + request + ", answer " + code + " " + response);
            } catch (Exception e) {
                logger.error("could not send " + request, e);
            }
            if (callback != null) {
                callback.onResult(accepted, response);
            }
        });
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until the stream reports its end, then decodes the collected bytes as UTF-8 in one
        // go, so multi-byte characters split across buffers stay intact.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
