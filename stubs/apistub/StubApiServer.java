/*
 * StubApiServer: a plain stand-in for the app's API server. It is NOT the real server.
 * It exists for local runs and tests only, and it listens on loopback (127.0.0.1) only.
 *
 * It reads api_base_url and api_key from src/main/res/values/settings.xml (the same file
 * the app uses) and its data from stubs/stub-data.json, both under the project root
 * (the working directory, or the system property "stub.root").
 * Requests and replies are AES/CBC/PKCS5Padding encrypted with the api_key; the random
 * 16-byte IV is put in front of the ciphertext and the whole is Base64 text.
 */
package apistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public final class StubApiServer {

    /** Decrypted JSON text of every /api/performance request, in arrival order. */
    public final List<String> performanceReports = new CopyOnWriteArrayList<>();

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        System.setProperty("java.awt.headless", "true");
    }

    private final String baseUrl;
    private final SecretKeySpec key;
    private final JsonObject settings;
    private final JsonObject itemsByTag;
    private final Set<String> claimedPoints = ConcurrentHashMap.newKeySet();
    private HttpServer server;
    private ExecutorService executor;

    private StubApiServer(String baseUrl, String apiKey, JsonObject data) {
        this.baseUrl = baseUrl;
        this.key = new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "AES");
        this.settings = data.getAsJsonObject("settings");
        this.itemsByTag = data.getAsJsonObject("items");
    }

    public static StubApiServer start() {
        Path root = Path.of(System.getProperty("stub.root", "."));
        String baseUrl = readSetting(root.resolve("src/main/res/values/settings.xml"), "api_base_url");
        String apiKey = readSetting(root.resolve("src/main/res/values/settings.xml"), "api_key");
        JsonObject data;
        try {
            String text = Files.readString(root.resolve("stubs/stub-data.json"), StandardCharsets.UTF_8);
            data = JsonParser.parseString(text.replace("{base}", baseUrl)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read stubs/stub-data.json under " + root.toAbsolutePath(), e);
        }
        StubApiServer stub = new StubApiServer(baseUrl, apiKey, data);
        stub.bind(URI.create(baseUrl).getPort());
        return stub;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        StubApiServer stub = start();
        System.out.println("Stand-in API server on " + stub.baseUrl + " (Ctrl-C stops it)");
        new CountDownLatch(1).await();
    }

    private void bind(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            throw new IllegalStateException("port " + port + " is in use (maybe the stand-in already runs)", e);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stub-api");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/api/settings", exchange -> handle(exchange, request -> settings));
        server.createContext("/api/shareData", exchange -> handle(exchange, this::shareData));
        server.createContext("/api/getPoint", exchange -> handle(exchange, this::getPoint));
        server.createContext("/api/performance", exchange -> handle(exchange, this::performance));
        server.createContext("/img/", this::image);
        server.start();
    }

    private static String readSetting(Path file, String name) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document doc = factory.newDocumentBuilder().parse(file.toFile());
            NodeList strings = doc.getElementsByTagName("string");
            for (int i = 0; i < strings.getLength(); i++) {
                Element element = (Element) strings.item(i);
                if (name.equals(element.getAttribute("name"))) return element.getTextContent().trim();
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + file.toAbsolutePath(), e);
        }
        throw new IllegalStateException("no string '" + name + "' in " + file.toAbsolutePath());
    }

    // ---- endpoints ----

    private JsonObject shareData(JsonObject request) {
        String tagId = request.get("tagId").getAsString();
        if (!itemsByTag.has(tagId)) {
            JsonObject reply = reply(false, "This tag is no longer available.", "यह टैग अब उपलब्ध नहीं है।");
            reply.add("generalInformations", new JsonArray());
            return reply;
        }
        JsonArray all = itemsByTag.getAsJsonArray(tagId);
        int keepType = optInt(request, "actionType");
        int skipType = optInt(request, "skipActionType");
        JsonArray kept = new JsonArray();
        for (JsonElement item : all) {
            int type = item.getAsJsonObject().get("actionType").getAsInt();
            if ((keepType == 0 || type == keepType) && (skipType == 0 || type != skipType)) kept.add(item);
        }
        int pageStart = Math.max(1, optInt(request, "pageStart"));
        int pageSize = optInt(request, "pageSize") > 0 ? optInt(request, "pageSize") : 10;
        JsonArray page = new JsonArray();
        long from = (long) (pageStart - 1) * pageSize;
        for (long i = from; i < Math.min(kept.size(), from + pageSize); i++) page.add(kept.get((int) i));
        JsonObject reply = all.isEmpty()
                ? reply(true, "Nothing to share under this tag yet.", "इस टैग में अभी साझा करने के लिए कुछ नहीं है।")
                : page.isEmpty()
                ? reply(true, "No more items.", "और कुछ नहीं है।")
                : reply(true, page.size() + " items.", page.size() + " चीज़ें।");
        reply.add("generalInformations", page);
        return reply;
    }

    private JsonObject getPoint(JsonObject request) {
        String regId = optString(request, "regId");
        String claim = regId + "|" + optString(request, "package") + "|" + optString(request, "screenType");
        JsonObject reply;
        boolean alreadyClaimed = false;
        if (regId.isEmpty() || regId.matches("0+(\\.0*)?")) {
            reply = reply(false, "Please register first to collect points.", "पॉइंट पाने के लिए पहले रजिस्टर करें।");
        } else if (claimedPoints.add(claim)) {
            reply = reply(true, "Points added to your account.", "आपके खाते में पॉइंट जोड़ दिए गए हैं।");
        } else {
            alreadyClaimed = true;
            reply = reply(false, "You have already collected points. Try again later.",
                    "आप पहले ही पॉइंट ले चुके हैं। बाद में फिर कोशिश करें।");
        }
        reply.addProperty("isTime", alreadyClaimed);
        return reply;
    }

    private JsonObject performance(JsonObject request) {
        performanceReports.add(GSON.toJson(request));
        JsonObject reply = new JsonObject();
        reply.addProperty("status", true);
        return reply;
    }

    private static JsonObject reply(boolean status, String message, String messageHindi) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        reply.addProperty("messageHindi", messageHindi);
        return reply;
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/img/".length()).toLowerCase();
        String format = name.endsWith(".png") || name.endsWith(".jpg") ? "png" : name.endsWith(".gif") ? "gif" : null;
        if (!"GET".equals(exchange.getRequestMethod()) || format == null || name.contains("/") || name.length() < 5) {
            send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage picture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(0x4C, 0xAF, 0x50));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(picture, format, bytes);
        send(exchange, 200, "image/" + format, bytes.toByteArray());
    }

    // ---- plumbing ----

    private void handle(HttpExchange exchange, Function<JsonObject, JsonObject> endpoint) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain; charset=utf-8", "method not allowed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String replyText;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject request = JsonParser.parseString(decrypt(body)).getAsJsonObject();
            replyText = encrypt(GSON.toJson(endpoint.apply(request)));
        } catch (Exception e) {
            send(exchange, 400, "text/plain; charset=utf-8", "bad request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "text/plain; charset=utf-8", replyText.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String encrypt(String json) throws Exception {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        byte[] all = Arrays.copyOf(iv, 16 + cipherText.length);
        System.arraycopy(cipherText, 0, all, 16, cipherText.length);
        return Base64.getEncoder().encodeToString(all);
    }

    private String decrypt(String base64) throws Exception {
        byte[] all = Base64.getDecoder().decode(base64.strip());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, 16));
        return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }

    private static int optInt(JsonObject request, String name) {
        JsonElement value = request.get(name);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    private static String optString(JsonObject request, String name) {
        JsonElement value = request.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }
}
