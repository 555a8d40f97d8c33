/*
 * Stand-in for the Brarotro Push REST service (https://pushapi.brarotro.com/2/... and
 * https://pushapi.example/2/..., both named in the library), which can't be had here. An HTTPS
 * server on port 443 of this machine: the stubs/hosts file (-Djdk.net.hosts.file) points both host
 * names here, and the keystore that the build makes (-Djavax.net.ssl.trustStore) serves its TLS.
 * It knows one application and keeps what the service keeps, in memory: devices, their channels,
 * messages with their delivered and opened state, and the locations received. sendMessage is the
 * service's sending side: it stores a message and hands it to GCM for delivery.
 */
package pushapi;

import android.os.Bundle;
import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import gcm.GcmStandIn;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushApiServer {

    private static final Pattern DEVICE_INFORMATION = Pattern.compile("/2/mobile/registration/([^/]+)/deviceInformation");
    private static final Pattern CHANNELS = Pattern.compile("/2/mobile/registration/([^/]+)/channels");
    private static final Pattern UNREAD_MESSAGES = Pattern.compile("/2/mobile/android/registration/([^/]+)/messages");
    private static final Pattern MESSAGE = Pattern.compile("/2/mobile/Android/message/([^/]+)/deviceID/([^/]+)");

    /** A message kept for one device. */
    public static class Message {
        public final String deviceId;
        public final String mimeType;
        public final JSONObject data;
        public boolean delivered;
        public boolean opened;

        Message(String deviceId, String mimeType, JSONObject data) {
            this.deviceId = deviceId;
            this.mimeType = mimeType;
            this.data = data;
        }
    }

    private final String authorization;
    private final GcmStandIn gcm;
    private final HttpsServer server;
    private volatile boolean available = true;

    /** Devices by deviceID, each the registration JSON as sent, updated by deviceInformation. */
    public final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
    public final Map<String, List<String>> channels = new LinkedHashMap<String, List<String>>();
    public final Map<String, Message> messages = new LinkedHashMap<String, Message>();
    public final List<JSONObject> locations = new ArrayList<JSONObject>();

    private PushApiServer(String applicationId, String applicationSecret, GcmStandIn gcm) throws Exception {
        String credentials = applicationId + ":" + applicationSecret;
        this.authorization = "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        this.gcm = gcm;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the service on port 443, knowing the one application given. */
    public static PushApiServer start(String applicationId, String applicationSecret, GcmStandIn gcm) throws Exception {
        return new PushApiServer(applicationId, applicationSecret, gcm);
    }

    /** While not available, every request is answered with 503 Service Unavailable. */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void stop() {
        server.stop(0);
    }

    /** Stores a message for the device and hands its messageID to GCM; returns the messageID. */
    public String sendMessage(String deviceId, String mimeType, JSONObject data, Bundle gcmData) {
        String messageId;
        String registrationId;
        synchronized (this) {
            messageId = UUID.randomUUID().toString();
            messages.put(messageId, new Message(deviceId, mimeType, data));
            registrationId = devices.get(deviceId).optString("phoneRegistrationID");
        }
        Bundle payload = new Bundle(gcmData);
        payload.putString("messageID", messageId);
        gcm.send(registrationId, payload);
        return messageId;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String response = "";
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (!available) {
                status = 503;
            } else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Push-Authorization"))) {
                status = 401;
            } else {
                synchronized (this) {
                    Object result = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                            exchange.getRequestURI().getQuery(), body.isEmpty() ? new JSONObject() : new JSONObject(body));
                    status = result instanceof Integer ? (Integer) result : 200;
                    response = result instanceof Integer ? "" : result.toString();
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // Each server lives for one test: no client keeps a connection to it.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Returns the response JSON, or an error status as an Integer. */
    private Object route(String method, String path, String query, JSONObject body) throws JSONException {
        Matcher matcher;
        if ("POST".equals(method) && path.equals("/2/mobile/register")) {
            String deviceId = body.getString("deviceID");
            devices.put(deviceId, body);
            channels.put(deviceId, strings(body.optJSONArray("channelNames")));
            return new JSONObject();
        } else if ("POST".equals(method) && path.equals("/2/mobile/unregister")) {
            String deviceId = body.getString("deviceID");
            if (devices.remove(deviceId) == null) {
                return 404;
            }
            channels.remove(deviceId);
            return new JSONObject();
        } else if ("PUT".equals(method) && (matcher = DEVICE_INFORMATION.matcher(path)).matches()) {
            JSONObject device = devices.get(matcher.group(1));
            if (device == null) {
                return 404;
            }
            for (String key : new String[] {"phoneRegistrationID", "userID", "timeZoneOffset"}) {
                if (body.has(key)) {
                    device.put(key, body.get(key));
                }
            }
            return new JSONObject();
        } else if ("POST".equals(method) && path.equals("/2/mobile/channels/register")) {
            List<String> deviceChannels = channels.get(body.optString("deviceID"));
            if (deviceChannels == null) {
                return 404;
            }
            if (!"removePrevious=false".equals(query)) {
                deviceChannels.clear();
            }
            for (String channel : strings(body.optJSONArray("channelNames"))) {
                if (!deviceChannels.contains(channel)) {
                    deviceChannels.add(channel);
                }
            }
            return new JSONObject();
        } else if ("GET".equals(method) && (matcher = CHANNELS.matcher(path)).matches()) {
            List<String> deviceChannels = channels.get(matcher.group(1));
            return deviceChannels == null ? (Object) 404 : new JSONObject().put("channels", new JSONArray(deviceChannels));
        } else if ("GET".equals(method) && (matcher = UNREAD_MESSAGES.matcher(path)).matches()) {
            JSONArray undelivered = new JSONArray();
            for (Map.Entry<String, Message> entry : messages.entrySet()) {
                Message message = entry.getValue();
                if (message.deviceId.equals(matcher.group(1)) && !message.delivered) {
                    message.delivered = true;
                    undelivered.put(new JSONObject().put("messageID", entry.getKey())
                            .put("mimeType", message.mimeType).put("data", message.data));
                }
            }
            return undelivered;
        } else if ("GET".equals(method) && (matcher = MESSAGE.matcher(path)).matches()) {
            Message message = messages.get(matcher.group(1));
            if (message == null || !message.deviceId.equals(matcher.group(2))) {
                return 404;
            }
            message.delivered = true;
            return new JSONObject().put("mimeType", message.mimeType).put("data", message.data);
        } else if ("PUT".equals(method) && path.equals("/2/mobile/message/opened")) {
            Message message = messages.get(body.optString("messageID"));
            if (message == null || !message.deviceId.equals(body.optString("deviceID"))) {
                return 404;
            }
            message.opened = true;
            return new JSONObject();
        } else if ("POST".equals(method) && path.equals("/2/mobile/location")) {
            if (!devices.containsKey(body.optString("deviceID"))) {
                return 404;
            }
            locations.add(body);
            return new JSONObject();
        }
        return 404;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
