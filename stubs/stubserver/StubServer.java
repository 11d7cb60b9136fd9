/*
 * STAND-IN for the app's alarm server, which cannot be had here. It takes each XML request posted
 * to it, reads it into the request model its root element names (which refuses a body whose
 * required attributes are missing), keeps and prints what it received, and answers 200 with
 * T_Result status OK, 400 for a body it cannot read and 403 for a login with an unknown phone number
 * or a wrong PIN. Start it with: java ... stubserver.StubServer PORT [PHONENUMBER:PIN ...]
 */
package stubserver;

import com.obrazo.alarmnew.model.request.AlarmRequest;
import com.obrazo.alarmnew.model.request.CallResultRequest;
import com.obrazo.alarmnew.model.request.ClientSettingsRequest;
import com.obrazo.alarmnew.model.request.ClientUpdateRequest;
import com.obrazo.alarmnew.model.request.ErrorReportRequest;
import com.obrazo.alarmnew.model.request.InitializeClientRequest;
import com.obrazo.alarmnew.model.request.PushTokenRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.simpleframework.xml.core.Persister;

public class StubServer {

    private static final Map<String, Class<?>> MODELS = Map.of(
        "T_Alarm", AlarmRequest.class,
        "T_Initialize_Client", InitializeClientRequest.class,
        "T_Client_Settings_Req", ClientSettingsRequest.class,
        "T_Client_Update_Req", ClientUpdateRequest.class,
        "T_Call_Result_Req", CallResultRequest.class,
        "T_Error_Report", ErrorReportRequest.class,
        "T_Push_Token", PushTokenRequest.class);

    private final HttpServer http;
    private final Persister persister = new Persister();
    private final List<Object> received = new CopyOnWriteArrayList<>();
    private final Map<String, String> pins = new ConcurrentHashMap<>();

    /**
     * Listens on this machine's loopback address; port 0 takes a free one.
     */
    public StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            server.addAccount(account[0], account[1]);
        }
        System.out.println("Stub server listening on " + server.url());
    }

    public String url() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort() + "/";
    }

    public void addAccount(String phoneNumber, String pin) {
        pins.put(phoneNumber, pin);
    }

    public <T> List<T> received(Class<T> type) {
        List<T> requests = new ArrayList<>();
        for (Object request : received) {
            if (type.isInstance(request)) {
                requests.add(type.cast(request));
            }
        }
        return requests;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status;
        String answer;
        try {
            String root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body)).getDocumentElement().getTagName();
            Class<?> model = MODELS.get(root);
            if (model == null) {
                throw new IllegalArgumentException("unknown request " + root);
            }
            Object request = persister.read(model, new String(body, StandardCharsets.UTF_8));
            received.add(request);
            System.out.println("Stub server received " + request);
            if (request instanceof InitializeClientRequest && !isAccount((InitializeClientRequest) request)) {
                status = 403;
                answer = "<T_Result status=\"REFUSED\" reason=\"unknown phone number or wrong PIN\"/>";
            } else {
                status = 200;
                answer = "<T_Result status=\"OK\"/>";
            }
        } catch (Exception e) {
            System.out.println("Stub server refused a request: " + e);
            status = 400;
            answer = "<T_Result status=\"ERROR\" reason=\"" + e.getClass().getSimpleName() + "\"/>";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean isAccount(InitializeClientRequest login) {
        return login.getPin().equals(pins.get(login.getPhonenumber()));
    }
}
