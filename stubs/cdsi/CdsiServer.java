/*
 * Stands in for the CDSI platform (the social-insurance sign-in and business server), which can't
 * be had: its plain cdsiService endpoints (requestKey, invoke, upload, download) and its business
 * rules, on a JDK HttpServer bound to 127.0.0.1. Users come from users.json beside this file.
 * Run by itself: CdsiServer [port] (default 8765); from tests: CdsiServer.start(port) / stop().
 * Replies are JSON as the app reads them: yad907 1 = success, yad908 message, yad909 payload.
 */
package cdsi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CdsiServer {
    public static final int DEFAULT_PORT = 8765;
    /** The users file, read by path from the working folder, else from the class path. */
    public static final String USERS_FILE = "stubs/cdsi/users.json";

    /** Public half (X.509, Base64) of the key in Constance.SYS_CERT that signs key requests. */
    private static final String SYS_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1uk1Pd5FVB/YrMMV2RF4q2j7F5lvoqwFyR3an8L4klPqgtk7WtJfNnrm0Z/wuAMcKfszbt7K9M3eibFxIjulUwdN+lS5+c8JlomhEvNoUFtWQ2jynold4g1cLpT/81Hz/QEECalkkh1IQMA0Vki+lLO8CjER24oM2JRnev2wOC2AlNkjoYER22YIeZhCYCyWZDtvpQ0nFMuXxHC6OD2+zPTKS7KsZQUUEcjJ254hJLkMWBPOVS0UVYUnW9uczonNgXT3SrEd6tgypXSJGf8g9hjDVrZ3NvDx/Gt/ut0De6WeqbMvoKZKPfJ42gy9GchV9KP3ghZ4IS2BXm4x1w7EnQIDAQAB";

    private static HttpServer server;
    private static Path store;
    /** id -> user {id, password, tel, registered} */
    private static final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    /** APPKEY -> public halves of every personal key issued to it by requestKey (one per installation) */
    private static final Map<String, List<PublicKey>> issuedKeys = new ConcurrentHashMap<>();
    /** tel -> the last SMS code sent to it */
    private static final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    /** A request refused: answered yad907 -1 with the reason as yad908. */
    public static class Refused extends RuntimeException {
        public Refused(String why) {
            super(why);
        }
    }

    /** A request body: its text fields and its files (multipart). */
    public static class Body {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final List<Part> files = new ArrayList<>();
    }

    public static class Part {
        public String field;
        public String fileName;
        public byte[] data;
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("CDSI stand-in on http://127.0.0.1:" + port);
    }

    /** Starts the server (port 0: any free one) unless it runs; answers the port it listens on. */
    public static synchronized int start(int port) throws IOException {
        if (server != null) {
            return port();
        }
        loadUsers();
        store = Files.createTempDirectory("cdsi-store");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // one line a path
        route("cdsiService/requestKey", CdsiServer::requestKey);
        route("cdsiService/invoke", CdsiServer::invoke);
        route("cdsiService/upload", CdsiServer::upload);
        route("cdsiService/download", CdsiServer::download);
        CdsiCa.routes();
        server.start();
        return port();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static synchronized int port() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /**
     * Serves path (e.g. "cdsiService/ca/invoke") with the handler, replacing the one it had. A
     * {@link Refused} thrown by the handler is answered yad907 -1, any other exception status 500.
     */
    public static synchronized void route(String path, HttpHandler handler) {
        String context = path.startsWith("/") ? path : "/" + path;
        try {
            server.removeContext(context);
        } catch (IllegalArgumentException notThere) {
        }
        server.createContext(context, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Refused refused) {
                reply(exchange, fail(refused.getMessage()));
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
    }

    /** The folder where uploaded files are stored and downloads are served from. */
    public static Path storeDir() {
        return store;
    }

    /** The last SMS code sent to tel (also printed on standard output), or null. */
    public static String smsCode(String tel) {
        return smsCodes.get(tel);
    }

    // ---- the plain endpoints

    /** source, sign (SHA1withRSA by SYS_CERT), appKey "android#APPKEY#authority" → a personal key. */
    public static void requestKey(HttpExchange exchange) throws IOException {
        Body body = read(exchange);
        if (!verify(body.fields.get("source"), body.fields.get("sign"), sysKey(), "SHA1withRSA")) {
            throw new Refused("签名验证失败");
        }
        String[] appKey = String.valueOf(body.fields.get("appKey")).split("#", -1);
        if (appKey.length < 3 || !"android".equals(appKey[0]) || appKey[1].isEmpty()) {
            throw new Refused("appKey无效");
        }
        KeyPair pair = newKeyPair();
        issuedKeys.computeIfAbsent(appKey[1], k -> new CopyOnWriteArrayList<>()).add(pair.getPublic());
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(pair.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        reply(exchange, ok(new JsonPrimitive(b64(pem.getBytes(StandardCharsets.UTF_8)))));
    }

    public static void invoke(HttpExchange exchange) throws IOException {
        reply(exchange, business(plainContent(read(exchange)).toString()));
    }

    /** Stores the files of the multipart post; yad909 lists each one's field, name and size. */
    public static void upload(HttpExchange exchange) throws IOException {
        Body body = read(exchange);
        plainContent(body);
        reply(exchange, ok(saveFiles(body)));
    }

    /** Streams the stored file named by the content's fileName, with its Content-Length. */
    public static void download(HttpExchange exchange) throws IOException {
        sendFile(exchange, plainContent(read(exchange)).get("fileName"));
    }

    /** bizcontent, verified with the key issued for its yad900 (the APPKEY). */
    private static JsonObject plainContent(Body body) {
        JsonObject content;
        try {
            content = JsonParser.parseString(body.fields.get("bizcontent")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refused("业务参数格式有误");
        }
        List<PublicKey> keys = issuedKeys.get(text(content, "yad900"));
        if (keys == null) {
            throw new Refused("未申请密钥");
        }
        for (PublicKey key : keys) {
            if (verify(body.fields.get("bizcontent"), body.fields.get("sign"), key, "SHA1withRSA")) {
                return content;
            }
        }
        throw new Refused("签名验证失败");
    }

    // ---- helpers the ca/ endpoints can share

    public static JsonArray saveFiles(Body body) throws IOException {
        JsonArray saved = new JsonArray();
        for (Part part : body.files) {
            Files.write(store.resolve(Paths.get(part.fileName).getFileName()), part.data);
            JsonObject file = new JsonObject();
            file.addProperty("field", part.field);
            file.addProperty("name", part.fileName);
            file.addProperty("size", part.data.length);
            saved.add(file);
        }
        return saved;
    }

    /** Sends a stored file, or yad907 -1 "文件不存在" as JSON when there is none by that name. */
    public static void sendFile(HttpExchange exchange, JsonElement fileName) throws IOException {
        Path file = fileName == null || !fileName.isJsonPrimitive() ? null
                : store.resolve(fileName.getAsString()).normalize();
        if (file == null || !file.startsWith(store) || !Files.isRegularFile(file)) {
            throw new Refused("文件不存在");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        long size = Files.size(file);
        exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    public static JsonObject ok(JsonElement yad909) {
        JsonObject reply = new JsonObject();
        reply.addProperty("yad907", 1);
        reply.addProperty("yad908", "成功");
        reply.add("yad909", yad909);
        return reply;
    }

    public static JsonObject fail(String why) {
        JsonObject reply = new JsonObject();
        reply.addProperty("yad907", -1);
        reply.addProperty("yad908", why);
        return reply;
    }

    public static void reply(HttpExchange exchange, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The fields of a form post, or the fields and files of a multipart one. */
    public static Body read(HttpExchange exchange) throws IOException {
        Body body = new Body();
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/") && boundary.find()) {
            readParts(bytes, ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1), body);
        } else {
            for (String pair : new String(bytes, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    body.fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return body;
    }

    private static void readParts(byte[] bytes, byte[] delimiter, Body body) {
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
        Pattern fileName = Pattern.compile("filename=\"([^\"]*)\"");
        int at = indexOf(bytes, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(bytes, delimiter, start);
            int headEnd = indexOf(bytes, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                return;
            }
            String head = new String(bytes, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(bytes, headEnd + 4, next - 2);
            Matcher n = name.matcher(head);
            Matcher f = fileName.matcher(head);
            if (n.find() && f.find()) {
                Part part = new Part();
                part.field = n.group(1);
                part.fileName = f.group(1);
                part.data = data;
                body.files.add(part);
            } else if (n.find(0)) {
                body.fields.put(n.group(1), new String(data, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] bytes, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= bytes.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (bytes[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static boolean verify(String content, String sign, PublicKey key, String algorithm) {
        try {
            Signature signature = Signature.getInstance(algorithm);
            signature.initVerify(key);
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getMimeDecoder().decode(sign));
        } catch (Exception e) {
            return false;
        }
    }

    public static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, random);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static PublicKey sysKey() {
        try {
            return KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(SYS_PUBLIC_KEY)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    // ---- the business

    /**
     * The platform's business, on the request JSON (already decrypted on the CA channel); answers
     * the reply JSON. yad906.queryPass without jybh is a login (yad909 {code 1 | -1 | -3, msg});
     * jybh sdkcheckcode / sdkreg / sdkchangetel / sdkresetpwd answer {"code": "1"} or
     * {"code": "-1", "yad908": why}; anything else is echoed as yad909.
     */
    public static synchronized String business(String requestJson) {
        JsonObject request = JsonParser.parseString(requestJson).getAsJsonObject();
        String jybh = text(request, "jybh");
        JsonObject login = request.get("yad906") != null && request.get("yad906").isJsonObject()
                ? request.getAsJsonObject("yad906") : null;
        if (jybh.isEmpty() && login != null && login.has("queryPass")) {
            return ok(login(login)).toString();
        }
        JsonObject user = users.get(text(request, "aac001"));
        String tel = text(request, "tel");
        JsonObject reply = new JsonObject();
        switch (jybh) {
            case "sdkcheckcode":
                if (tel.isEmpty()) {
                    return code("-1", "手机号码为空");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(tel, code);
                System.out.println("[CDSI SMS] " + tel + ": " + code);
                return code("1", null);
            case "sdkreg":
            case "sdkchangetel":
                if (user == null || !text(user, "password").equals(text(request, "password"))) {
                    return code("-1", "社保卡编号或查询密码错误");
                }
                if (!checkCode(tel, text(request, "checkcode"))) {
                    return code("-1", "验证码错误");
                }
                user.addProperty("tel", tel);
                if (jybh.equals("sdkchangetel")) {
                    return code("1", null);
                }
                user.addProperty("registered", true);
                reply.addProperty("code", "1");
                reply.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
                return reply.toString();
            case "sdkresetpwd":
                if (user == null || !text(user, "tel").equals(tel)) {
                    return code("-1", "社保卡编号与手机号码不符");
                }
                if (!checkCode(tel, text(request, "checkcode"))) {
                    return code("-1", "验证码错误");
                }
                user.addProperty("password", text(request, "password"));
                return code("1", null);
            default:
                return ok(request).toString();
        }
    }

    private static JsonObject login(JsonObject login) {
        String id = text(login, "caToken");
        id = id.isEmpty() ? text(login, "loginId") : id;
        id = id.isEmpty() ? text(login, "currentUser") : id;
        JsonObject user = users.get(id);
        JsonObject result = new JsonObject();
        if (user == null || !text(user, "password").equals(text(login, "queryPass"))) {
            result.addProperty("code", -1);
            result.addProperty("msg", "社保卡编号或查询密码错误");
        } else if (!user.has("registered") || !user.get("registered").getAsBoolean()) {
            result.addProperty("code", -3);
            result.addProperty("msg", "该用户尚未注册");
        } else {
            result.addProperty("code", 1);
            result.addProperty("msg", "登录成功");
        }
        return result;
    }

    private static boolean checkCode(String tel, String code) {
        return !code.isEmpty() && smsCodes.remove(tel, code);
    }

    private static String code(String code, String why) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        if (why != null) {
            reply.addProperty("yad908", why);
        }
        return reply.toString();
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    private static void loadUsers() throws IOException {
        Path path = Paths.get(System.getProperty("cdsi.users", USERS_FILE));
        InputStream in = Files.exists(path) ? Files.newInputStream(path)
                : CdsiServer.class.getResourceAsStream("/cdsi/users.json");
        if (in == null) {
            throw new IOException("no users file: " + path.toAbsolutePath());
        }
        users.clear();
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            for (JsonElement user : JsonParser.parseReader(reader).getAsJsonArray()) {
                users.put(text(user.getAsJsonObject(), "id"), user.getAsJsonObject());
            }
        }
    }
}
