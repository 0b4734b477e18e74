/*
 * Stand-in for the tracking SDK's back end (not part of this source tree), a plain Java program:
 * - HTTP token endpoint (POST .../oauth/token, client credentials checked against the ones it was
 *   started with; issues a bearer token),
 * - HTTP device API (POST devices: bearer token checked, returns entity id, tracking code and a fresh
 *   DESede key; PUT devices/{entityId}: renames the device),
 * - HTTP beacon endpoint (POST .../beacon/{trackingCode}: hex payload, answered 202 when readable),
 * - TCP frame server: answers each "$type|code|content*" frame with the byte 1 when it can read it
 *   (a heartbeat, or a location frame decrypted with the key issued for that tracking code, whose
 *   JSON it prints), else 0.
 * Run: mvn -q compile exec:java -Dexec.mainClass=com.evtetro.sdk.stub.TrackingBackendStub
 *        -Dexec.arguments=<httpPort>,<tcpPort>,<clientId>,<clientSecret>
 */
package com.evtetro.sdk.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs a loopback HTTP server and a TCP frame server that share one state, and prints and queues
 * in frames each heartbeat and each location payload it can read. A token from the token endpoint
 * is needed for the device endpoints but not for beacons. Registering a device stores its body
 * under an entity id counting up from 1001, and stores a new DESede key under a random "TRK"
 * tracking code. Beacon bodies and frames of type "0" are looked up by that code, decrypted with
 * the key, inflated and parsed as JSON; frames of type "3" count as heartbeats. start must run
 * before getHttpPort, getTcpPort or stop, since all three read servers that start creates. Every
 * TCP connection gets its own daemon thread, which answers each complete frame with 1 or 0, and
 * any runtime error while handling an HTTP request gives 400.
 */
public final class TrackingBackendStub {
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private final String clientId;
    private final String clientSecret;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    private final AtomicInteger nextEntityId = new AtomicInteger(1001);
    /**
     * Every line the stub printed about a frame ("frame <code> <json>", "heartbeat"), in order.
     */
    public final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
    private HttpServer http;
    private ServerSocket tcp;

    public TrackingBackendStub(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("arguments: <httpPort> <tcpPort> <clientId> <clientSecret>");
            System.exit(2);
        }
        TrackingBackendStub stub = new TrackingBackendStub(args[2], args[3]);
        stub.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        Thread.currentThread().join();
    }

    /**
     * Listens on 127.0.0.1; port 0 takes a free port.
     */
    public void start(int httpPort, int tcpPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(TrackingBackendStub::daemon));
        http.start();
        tcp = new ServerSocket(tcpPort, 50, loopback);
        daemon(this::acceptFrames).start();
        System.out.println("tracking back end stub: HTTP on 127.0.0.1:" + getHttpPort() + ", TCP frames on 127.0.0.1:" + getTcpPort());
    }

    public void stop() throws IOException {
        http.stop(0);
        tcp.close();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    /**
     * The registration body of a device, as renamed since.
     */
    public JsonObject getDevice(String entityId) {
        return devices.get(entityId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        String answer = null;
        try {
            if (method.equals("POST") && path.endsWith("/oauth/token")) {
                Map<String, String> form = parseForm(body);
                if (!"client_credentials".equals(form.get("grant_type"))) {
                    status = 400;
                } else if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
                    status = 401;
                } else {
                    String token = HEX.formatHex(randomBytes(16));
                    tokens.add(token);
                    status = 200;
                    answer = "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":3600}";
                    System.out.println("token issued to " + clientId);
                }
            } else if (method.equals("POST") && path.contains("/beacon/")) {
                String code = path.substring(path.lastIndexOf('/') + 1);
                status = read(code, body.trim(), "beacon") ? 202 : 400;
            } else if (!isAuthorized(exchange)) {
                status = 401;
            } else if (method.equals("POST") && path.endsWith("/devices")) {
                JsonObject device = JsonParser.parseString(body).getAsJsonObject();
                if (!device.has("deviceName") || !device.has("deviceCode")) {
                    status = 400;
                } else {
                    answer = register(device);
                    status = 201;
                }
            } else if (method.equals("PUT") && path.contains("/devices/")) {
                JsonObject device = devices.get(path.substring(path.lastIndexOf('/') + 1));
                JsonObject update = JsonParser.parseString(body).getAsJsonObject();
                if (device == null) {
                    status = 404;
                } else if (!update.has("deviceName")) {
                    status = 400;
                } else {
                    device.add("deviceName", update.get("deviceName"));
                    System.out.println("device renamed: " + device);
                    status = 204;
                }
            } else {
                status = 404;
            }
        } catch (RuntimeException e) {
            status = 400;
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean isAuthorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.toLowerCase().startsWith("bearer ") && tokens.contains(header.substring(7).trim());
    }

    private String register(JsonObject device) {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("DESede");
            generator.init(168);
            String key = HEX.formatHex(generator.generateKey().getEncoded());
            String trackingCode = "TRK" + HEX.formatHex(randomBytes(6));
            String entityId = String.valueOf(nextEntityId.getAndIncrement());
            keys.put(trackingCode, key);
            devices.put(entityId, device);
            System.out.println("device registered: " + device + " -> entity " + entityId + ", tracking code " + trackingCode);
            Map<String, String> answer = new HashMap<>();
            answer.put("entityId", entityId);
            answer.put("trackingCode", trackingCode);
            answer.put("key", key);
            return new Gson().toJson(answer);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void acceptFrames() {
        try {
            while (true) {
                Socket socket = tcp.accept();
                daemon(() -> serve(socket)).start();
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    private void serve(Socket socket) {
        try (socket; InputStream in = new BufferedInputStream(socket.getInputStream()); OutputStream out = socket.getOutputStream()) {
            StringBuilder frame = null;
            int c;
            while ((c = in.read()) != -1) {
                if (c == '$') {
                    frame = new StringBuilder();
                } else if (c == '*' && frame != null) {
                    String[] parts = frame.toString().split("\\|", 3);
                    boolean readable = parts.length == 3 && (parts[0].equals("3") ? heartbeat() : parts[0].equals("0") && read(parts[1], parts[2], "frame"));
                    out.write(readable ? 1 : 0);
                    out.flush();
                    frame = null;
                } else if (frame != null) {
                    frame.append((char) c);
                }
            }
        } catch (IOException closed) {
            // client went away
        }
    }

    private boolean heartbeat() {
        print("heartbeat");
        return true;
    }

    /**
     * Decrypts the hex content with the key issued for the tracking code, inflates it and prints the
     * JSON; false when any step fails.
     */
    private boolean read(String trackingCode, String hexContent, String label) {
        String key = keys.get(trackingCode);
        if (key == null) {
            return false;
        }
        try {
            Cipher cipher = Cipher.getInstance("DESede");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HEX.parseHex(key), "DESede"));
            Inflater inflater = new Inflater();
            inflater.setInput(cipher.doFinal(HEX.parseHex(hexContent)));
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return false;
                }
                json.write(buffer, 0, count);
            }
            String text = json.toString(StandardCharsets.UTF_8);
            JsonParser.parseString(text);
            print(label + " " + trackingCode + " " + text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void print(String line) {
        System.out.println(line);
        frames.add(line);
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    }
}
