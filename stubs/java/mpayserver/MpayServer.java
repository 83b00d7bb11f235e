/*
 * Stand-in for the mpay sign-in and billing server, which is outside this project. A plain
 * in-memory HTTP server on 127.0.0.1 (a free port) that answers the calls of
 * com.netease.mpay.LoginApi with answers computed from the requests and the run's own calls
 * (order, paid, expire). Devices, users, tokens and orders live only as long as the instance.
 */
package mpayserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MpayServer {
    // Codes the client tells apart (LoginApi): 1200 and 1306 not found or expired, 1311 unknown
    // device, 1312 unknown udid, 1315 identity already bound. Any other refusal is 1300.
    private static final int BAD_REQUEST = 1300;
    private static final int USER_NOT_FOUND = 1200;
    private static final int NOT_FOUND = 1306;
    private static final int UNKNOWN_DEVICE = 1311;
    private static final int UNKNOWN_UDID = 1312;
    private static final int ALREADY_BOUND = 1315;

    private static final int TYPE_ACCOUNT = 1;
    private static final int TYPE_GUEST = 2;
    private static final int TYPE_FACEBOOK = 4;
    private static final int TYPE_GOOGLE = 5;
    private static final int TYPE_TWITTER = 13;

    private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

    private static class Device {
        String id;
        byte[] key;
    }

    private static class User {
        String id;
        int type;
        String name;
        String udid;
        String login;
        String password;
        Set<String> tokens = new HashSet<String>();
    }

    private static class Order {
        String productName;
        String amount;
        int status = 1;
    }

    private static class Refusal extends Exception {
        final int status;
        final int code;

        Refusal(int status, int code, String reason) {
            super(reason);
            this.status = status;
            this.code = code;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new HashMap<String, Device>();
    private final Map<String, User> users = new HashMap<String, User>();
    // udid -> guest user id; "<login type>:<username or external id>" -> user id
    private final Map<String, String> guests = new HashMap<String, String>();
    private final Map<String, String> logins = new HashMap<String, String>();
    private final Map<String, Order> orders = new HashMap<String, Order>();
    private int lastId = 0;
    private HttpServer http;
    private String origin;

    public synchronized String start() throws IOException {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", this::handle);
            http.start();
            origin = "http://127.0.0.1:" + http.getAddress().getPort();
        }
        return origin;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public synchronized String getOrigin() {
        return origin;
    }

    /** The game's own server tells this one of an order. */
    public synchronized void order(String orderId, String productName, String amount) {
        Order order = new Order();
        order.productName = productName;
        order.amount = amount;
        orders.put(orderId, order);
    }

    /** The run's own call: the order is paid. */
    public synchronized void paid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            throw new IllegalArgumentException("no order " + orderId);
        }
        order.status = 4;
    }

    /** The run's own call: every token of the users with this id or display name expires. */
    public synchronized void expire(String user) {
        for (User u : users.values()) {
            if (u.id.equals(user) || user.equals(u.name)) {
                u.tokens.clear();
            }
        }
    }

    /**
     * The web bind page's own work: its backend binds the guest (with the guest's session, as the page's
     * bind_user_id and bind_token carry it) to the identity the person signed in with, and the page then
     * navigates to the success URL that BindLoginPage reads: the bound account, and the guest it was bound from.
     * For "account" the page registers a mail account: extUserId is its name and name its password.
     */
    public synchronized String bind(String guestId, String service, String extUserId, String name) throws Exception {
        int type = service.equals("account") ? TYPE_ACCOUNT : service.equals("facebook") ? TYPE_FACEBOOK
                : service.equals("google") ? TYPE_GOOGLE : service.equals("twitter") ? TYPE_TWITTER : 0;
        if (type == 0) {
            throw new IllegalArgumentException("no sign-in service " + service);
        }
        User guest = users.get(guestId);
        Map<String, String> q = new HashMap<String, String>();
        q.put("bind_user_id", guestId);
        if (guest != null && !guest.tokens.isEmpty()) {
            q.put("bind_token", guest.tokens.iterator().next());
        }
        JSONObject user = extLogin(type, new String[] {extUserId, type == TYPE_ACCOUNT ? extUserId : name}, q)
                .getJSONObject("user");
        if (type == TYPE_ACCOUNT) {
            users.get(guestId).password = name;
        }
        StringBuilder url = new StringBuilder("mpayjs://oauth/urs/success?");
        for (String key : new String[] {"id", "token", "display_username", "login_type"}) {
            url.append(key).append('=').append(URLEncoder.encode(user.getString(key), "UTF-8")).append('&');
        }
        return url.append("bind_user_id=").append(URLEncoder.encode(guestId, "UTF-8")).toString();
    }

    /** The run's own lines: order <id> <product name> <amount>, paid <id>, expire <user>, bind (above). */
    public String line(List<String> args) throws Exception {
        String word = args.isEmpty() ? "" : args.get(0);
        if (word.equals("order") && args.size() == 4) {
            order(args.get(1), args.get(2), args.get(3));
            return "server: order " + args.get(1) + " (" + args.get(2) + ", " + args.get(3) + ") unpaid";
        } else if (word.equals("paid") && args.size() == 2) {
            paid(args.get(1));
            return "server: order " + args.get(1) + " paid";
        } else if (word.equals("expire") && args.size() == 2) {
            expire(args.get(1));
            return "server: tokens of " + args.get(1) + " expired";
        } else if (word.equals("bind") && args.size() == 5) {
            try {
                return bind(args.get(1), args.get(2), args.get(3), args.get(4));
            } catch (Refusal r) {
                throw new IllegalArgumentException(r.code + " " + r.getMessage());
            }
        }
        throw new IllegalArgumentException("server order <id> <product name> <amount> | paid <id> | expire <user>"
                + " | bind <guest user id> <facebook|google|twitter> <ext user id> <name>"
                + " | bind <guest user id> account <name> <password>");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            Map<String, String> params = new HashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            // The first path segment is the base path (/mpay, /mpay_sandbox or /mpay_test).
            String path = exchange.getRequestURI().getPath();
            int cut = Math.max(path.indexOf('/', 1), 0);
            synchronized (this) {
                answer = route(exchange.getRequestMethod(), origin + path.substring(0, cut),
                        path.substring(cut + 1).split("/"), params, exchange.getRequestHeaders());
            }
        } catch (Refusal r) {
            status = r.status;
            answer = error(r.code, r.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = error(BAD_REQUEST, String.valueOf(e));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject route(String method, String base, String[] p, Map<String, String> q, Headers headers)
            throws Exception {
        boolean post = "POST".equals(method);
        String call = String.join("/", p);
        if (p.length >= 2 && p[0].equals("games")) {
            if (post && p.length == 3 && p[2].equals("devices")) {
                return registerDevice();
            }
            if (!post && p.length == 3 && p[2].equals("config")) {
                return config(base);
            }
            if (p.length >= 5 && p[2].equals("devices") && p[4].equals("users")) {
                Device device = device(p[3]);
                if (post && p.length == 5) {
                    return accountLogin(device, q);
                }
                if (post && p.length == 6 && p[5].equals("by_guest")) {
                    return guestLogin(device, q);
                }
                if (post && p.length == 7 && p[5].equals("by_oauth") && p[6].equals("facebook")) {
                    return facebookLogin(q);
                }
                if (!post && p.length == 6) {
                    return profile(p[5], q);
                }
                if (post && p.length == 7 && p[6].equals("logout")) {
                    return logout(device, p[5], q);
                }
                if (post && p.length == 7 && p[6].equals("unbind")) {
                    return unbind(p[5], q);
                }
            }
            if (!post && p.length == 5 && p[2].equals("orders") && p[4].equals("init")) {
                return payMethods(p[3], q);
            }
            if (!post && p.length == 4 && p[2].equals("orders") && p[3].endsWith(".json")) {
                return orderStatus(p[3].substring(0, p[3].length() - 5), q);
            }
        } else if (post && call.equals("api/users/login/google")) {
            device(q.get("device_id"));
            return googleLogin(q);
        } else if (post && call.equals("api/users/login/twitter")) {
            device(q.get("device_id"));
            return twitterLogin(q, headers);
        }
        throw new Refusal(404, BAD_REQUEST, "No such call: " + method + " " + call);
    }

    // #1
    private JSONObject registerDevice() throws JSONException {
        Device device = new Device();
        device.id = nextId();
        device.key = randomBytes(16);
        devices.put(device.id, device);
        return new JSONObject().put("device", new JSONObject().put("id", device.id)
                .put("urs_device_id", "urs-" + device.id).put("key", encode(device.key)));
    }

    // #2
    private JSONObject config(String base) throws JSONException {
        JSONObject modules = new JSONObject()
                .put("forum", new JSONObject().put("enabled", true).put("title", "Forum")
                        .put("url", origin + "/forum"))
                .put("unbind", new JSONObject().put("enabled", true))
                .put("register.urs", new JSONObject().put("url", base + "/register"));
        JSONObject payments = new JSONObject()
                .put("paymentwall", new JSONObject().put("enabled", true))
                .put("gashplus", new JSONObject().put("enabled", true));
        JSONObject config = new JSONObject().put("expire_time", 3600L).put("server_domain", origin)
                .put("updates", new JSONObject()).put("modules", modules).put("payments", payments);
        return new JSONObject().put("game", new JSONObject().put("config", config));
    }

    // #3
    private JSONObject guestLogin(Device device, Map<String, String> q) throws Exception {
        String udid = decrypt(device, q).optString("udid", null);
        User user;
        if (udid == null) {
            user = newUser(TYPE_GUEST, null);
            user.udid = hex(randomBytes(16));
            user.name = "guest" + user.id;
            guests.put(user.udid, user.id);
        } else if (guests.containsKey(udid)) {
            user = users.get(guests.get(udid));
        } else {
            throw new Refusal(400, UNKNOWN_UDID, "Unknown guest");
        }
        return login(user);
    }

    // #4
    private JSONObject accountLogin(Device device, Map<String, String> q) throws Exception {
        JSONObject params = decrypt(device, q);
        String username = params.optString("username");
        String password = params.optString("password");
        if (username.isEmpty() || password.isEmpty()) {
            throw new Refusal(400, BAD_REQUEST, "Username and password are required");
        }
        password = password(password);
        String login = TYPE_ACCOUNT + ":" + username;
        User user = logins.containsKey(login) ? users.get(logins.get(login)) : null;
        if (user == null) {
            user = newUser(TYPE_ACCOUNT, login);
            user.name = username;
            user.password = password;
        } else if (!user.password.equals(password)) {
            throw new Refusal(403, BAD_REQUEST, "Wrong password");
        }
        return login(user);
    }

    // #5
    private JSONObject profile(String userId, Map<String, String> q) throws Exception {
        user(userId, q.get("token"));
        return new JSONObject().put("user", new JSONObject().put("token", q.get("token")));
    }

    // #6: the token ends; an unknown token is already ended.
    private JSONObject logout(Device device, String userId, Map<String, String> q) throws Exception {
        String token = decrypt(device, q).optString("token");
        User user = users.get(userId);
        if (user != null) {
            user.tokens.remove(token);
        }
        return new JSONObject();
    }

    // #13: the account becomes a guest of the device again, under a new udid.
    private JSONObject unbind(String userId, Map<String, String> q) throws Exception {
        User user = user(userId, q.get("token"));
        if (user.type == TYPE_GUEST) {
            throw new Refusal(400, BAD_REQUEST, "A guest has nothing to unbind");
        }
        logins.remove(user.login);
        user.login = null;
        user.password = null;
        user.type = TYPE_GUEST;
        user.udid = hex(randomBytes(16));
        user.name = "guest" + user.id;
        guests.put(user.udid, user.id);
        return login(user);
    }

    // #7, #8
    private JSONObject facebookLogin(Map<String, String> q) throws Exception {
        String[] identity = identity("fb", q.get("ext_access_token"));
        if (!identity[0].equals(q.get("ext_user_id"))) {
            throw new Refusal(403, BAD_REQUEST, "The access token is not this user's");
        }
        return extLogin(TYPE_FACEBOOK, identity, q);
    }

    // #9, #10
    private JSONObject googleLogin(Map<String, String> q) throws Exception {
        return extLogin(TYPE_GOOGLE, identity("g", q.get("code")), q);
    }

    // #11, #12: the identity is the token of the OAuth echo header.
    private JSONObject twitterLogin(Map<String, String> q, Headers headers) throws Exception {
        String echo = headers.getFirst("X-Verify-Credentials-Authorization");
        Matcher m = OAUTH_TOKEN.matcher(echo == null ? "" : echo);
        if (headers.getFirst("X-Auth-Service-Provider") == null || !m.find()) {
            throw new Refusal(401, BAD_REQUEST, "Twitter credentials missing");
        }
        return extLogin(TYPE_TWITTER, identity("tw", URLDecoder.decode(m.group(1), "UTF-8")), q);
    }

    // A bind (bind_user_id and bind_token of a guest) turns that guest into the identity's account.
    private JSONObject extLogin(int type, String[] identity, Map<String, String> q) throws Exception {
        String login = type + ":" + identity[0];
        String bindUserId = q.get("bind_user_id");
        User user;
        if (bindUserId != null) {
            user = user(bindUserId, q.get("bind_token"));
            if (user.type != TYPE_GUEST) {
                throw new Refusal(400, BAD_REQUEST, "Only a guest can be bound");
            }
            if (logins.containsKey(login)) {
                throw new Refusal(409, ALREADY_BOUND, "This account is already in use");
            }
            guests.remove(user.udid);
            user.udid = null;
            user.type = type;
            user.login = login;
            logins.put(login, user.id);
        } else if (logins.containsKey(login)) {
            user = users.get(logins.get(login));
        } else {
            user = newUser(type, login);
        }
        user.name = identity[1];
        return login(user);
    }

    // #14
    private JSONObject payMethods(String orderId, Map<String, String> q) throws Exception {
        Order order = order(orderId, q);
        JSONArray price = new JSONArray().put(new JSONObject().put("amount", order.amount)
                .put("product_name", order.productName).put("product_unit", "").put("product_num", 1));
        JSONArray submethods = new JSONArray();
        for (String key : new String[] {"card", "giftcard", "vip"}) {
            submethods.put(payMethod(key, 3, price));
        }
        // the online group lists its own channels (a telecom and a bank), each with the order's price
        JSONArray online = new JSONArray().put(payMethod("TELCHT05", 3, price)).put(payMethod("BNK80804", 3, price));
        submethods.put(payMethod("online", 3, null).put("submethods", online));
        JSONArray methods = new JSONArray().put(payMethod("paymentwall", 1, price))
                .put(payMethod("gashplus", 2, null).put("submethods", submethods));
        return new JSONObject().put("order", orderJson(orderId, order)).put("pay_methods", methods);
    }

    // #15
    private JSONObject orderStatus(String orderId, Map<String, String> q) throws Exception {
        return new JSONObject().put("order", orderJson(orderId, order(orderId, q)));
    }

    private Order order(String orderId, Map<String, String> q) throws Refusal {
        if (q.containsKey("token")) {
            user(q.get("id"), q.get("token"));
        }
        Order order = orders.get(orderId);
        if (order == null) {
            throw new Refusal(404, NOT_FOUND, "No such order");
        }
        return order;
    }

    private JSONObject orderJson(String orderId, Order order) throws JSONException {
        return new JSONObject().put("id", orderId).put("product_name", order.productName)
                .put("amount", order.amount).put("status", order.status);
    }

    private JSONObject payMethod(String key, int payType, JSONArray price) throws JSONException {
        JSONObject method = new JSONObject().put("key", key).put("pay_type", payType).put("name", key)
                .put("currency", "USD").put("currency_unit", "$").put("enabled", true);
        return price == null ? method : method.put("price", price);
    }

    private JSONObject login(User user) throws JSONException {
        String token = hex(randomBytes(16));
        user.tokens.add(token);
        JSONObject json = new JSONObject().put("id", user.id).put("token", token)
                .put("display_username", user.name).put("login_type", user.type);
        if (user.udid != null) {
            json.put("udid", user.udid);
        }
        return new JSONObject().put("user", json);
    }

    private User newUser(int type, String login) {
        User user = new User();
        user.id = nextId();
        user.type = type;
        user.login = login;
        users.put(user.id, user);
        if (login != null) {
            logins.put(login, user.id);
        }
        return user;
    }

    private User user(String userId, String token) throws Refusal {
        User user = userId == null ? null : users.get(userId);
        if (user == null) {
            throw new Refusal(404, USER_NOT_FOUND, "No such user");
        }
        if (!user.tokens.contains(token)) {
            throw new Refusal(401, NOT_FOUND, "The session has expired, please log in again");
        }
        return user;
    }

    private Device device(String deviceId) throws Refusal {
        Device device = deviceId == null ? null : devices.get(deviceId);
        if (device == null) {
            throw new Refusal(400, UNKNOWN_DEVICE, "Unknown device");
        }
        return device;
    }

    // "<prefix>.<user id>.<name>", as the sign-in stand-ins hand it out.
    private static String[] identity(String prefix, String token) throws Refusal {
        String[] parts = token == null ? new String[0] : token.split("\\.", 3);
        if (parts.length != 3 || !parts[0].equals(prefix) || parts[1].isEmpty()) {
            throw new Refusal(403, BAD_REQUEST, "Invalid sign-in token");
        }
        return Arrays.copyOfRange(parts, 1, 3);
    }

    // "params": JSON, AES/ECB/PKCS5Padding under the device key, then the client's codec (URL-safe
    // Base64, as com.netease.mpay.widget.CryptoUtil).
    private static JSONObject decrypt(Device device, Map<String, String> q) throws Refusal {
        try {
            byte[] plain = decryptAes(device.key, decode(q.get("params")));
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Refusal(400, BAD_REQUEST, "Unreadable params");
        }
    }

    // The password inside "params": hex of its GBK bytes under AES/ECB/PKCS5Padding with the key that the
    // client's password cipher shares (com.netease.mpay.widget.CryptoUtil.encrypt).
    private static String password(String sent) throws Refusal {
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest("com.netease.mpay.password".getBytes(StandardCharsets.UTF_8));
            return new String(decryptAes(key, HexFormat.of().parseHex(sent)), "GBK");
        } catch (Exception e) {
            throw new Refusal(400, BAD_REQUEST, "Unreadable password");
        }
    }

    private static byte[] decryptAes(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private static String encode(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    private static byte[] decode(String text) {
        return Base64.getUrlDecoder().decode(text);
    }

    private static JSONObject error(int code, String reason) {
        try {
            return new JSONObject().put("code", code).put("reason", reason);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String nextId() {
        return String.valueOf(++lastId);
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }
}
