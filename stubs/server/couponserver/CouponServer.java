/*
 * Stand-in for the app's coupon backend, which can't be had here: a small HTTP server on this
 * machine, written from what the app sends and reads. Its coupons, shop PINs, prize-list URL and
 * any new address come from a JSON data file, re-read when the file changes; the devices it has
 * registered and the coupons redeemed live in memory. Images are served from the folder of the
 * data file. The app's hosts reach it through the hosts file beside this folder
 * (-Djdk.net.hosts.file=stubs/hosts).
 */
package couponserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponServer {
    private static final String[] PROFILE_KEYS = {"phone", "email", "hisandher", "sex", "birthdate"};

    private final File dataFile;
    private final HttpServer server;
    private String loadedVersion;
    private JSONObject data;
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<String, Map<String, String>> sentCoupons = new HashMap<>();
    private final Map<String, JSONObject> redeemed = new HashMap<>();
    private int redeemCount;

    private CouponServer(File dataFile, int port) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    public static CouponServer start(File dataFile, int port) throws IOException {
        CouponServer couponServer = new CouponServer(dataFile, port);
        couponServer.server.start();
        return couponServer;
    }

    public void stop() {
        server.stop(0);
    }

    /** What the device last sent to servlet/iccregister, its name decoded; null if never. */
    public synchronized JSONObject registration(String deviceId) {
        return devices.get(deviceId);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body;
        String type = "text/plain";
        int status = 200;
        try {
            reload();
            if (path.endsWith("servlet/iccregister")) {
                String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + path;
                body = jsonBody(register(url, decodeKey(param(query, "key"))));
            } else if (path.endsWith("servlet/icccoupon")) {
                body = jsonBody(useCoupon(decodeKey(param(query, "key"))));
            } else if (path.endsWith("servlet/icccheckupdate")) {
                body = checkUpdate(param(query, "deviceid")).getBytes(StandardCharsets.UTF_8);
            } else {
                File image = new File(dataFile.getParentFile(), path.substring(1));
                body = image.isFile() ? Files.readAllBytes(image.toPath()) : new byte[0];
                status = image.isFile() ? 200 : 404;
                type = "image/png";
            }
        } catch (JSONException e) {
            body = ("Data file error: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
            status = 500;
        }
        // No charset: the app reads the bytes as ISO-8859-1 and turns each string back into UTF-8.
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void reload() throws IOException, JSONException {
        String version = Files.getLastModifiedTime(dataFile.toPath()) + "/" + dataFile.length();
        if (!version.equals(loadedVersion)) {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            loadedVersion = version;
        }
    }

    private JSONObject register(String requestUrl, JSONObject request) throws JSONException {
        if (request == null || request.optString("deviceid").isEmpty()) {
            return result("1", "คำขอไม่ถูกต้อง / Invalid request");
        }
        String moved = data.optString("moved", "");
        if (!moved.isEmpty() && !requestUrl.startsWith(moved)) {
            return result("2", moved);
        }
        String deviceId = request.getString("deviceid");
        String name = new String(Base64.getMimeDecoder().decode(request.optString("displayname")), StandardCharsets.UTF_8);
        request.put("displayname", name);
        JSONObject before = devices.put(deviceId, request);
        boolean profileChanged = before == null || !name.equals(before.optString("displayname"));
        for (String key : PROFILE_KEYS) {
            profileChanged |= before != null && !request.optString(key).equals(before.optString(key));
        }
        boolean complete = !name.isEmpty() && !request.optString("email").isEmpty();

        JSONObject answer = result("0", !profileChanged ? "" : name.isEmpty()
                ? "ยินดีต้อนรับ / Welcome" : "ยินดีต้อนรับคุณ " + name + " / Welcome, " + name);
        answer.put("status", complete ? "2" : "0");
        answer.put("luckyurl", data.optString("luckyurl"));
        JSONArray coupons = new JSONArray();
        JSONArray held = data.getJSONArray("coupons");
        for (int i = 0; i < held.length(); i++) {
            JSONObject coupon = new JSONObject(held.getJSONObject(i).toString());
            JSONObject used = redeemed.get(coupon.getString("unid"));
            if (used != null) {
                coupon.put("codeno", used.getString("codeno"));
                coupon.put("used", used);
            }
            coupons.put(coupon);
        }
        answer.put("coupons", coupons);
        sentCoupons.put(deviceId, heldCoupons());
        return answer;
    }

    private JSONObject useCoupon(JSONObject request) throws JSONException {
        String unid = request == null ? "" : request.optString("couponunid");
        if (findByKey(data.getJSONArray("coupons"), "unid", unid) == null) {
            return result("1", "ไม่พบคูปองนี้ / Unknown coupon");
        }
        if (redeemed.containsKey(unid)) {
            return result("1", "คูปองนี้ถูกใช้แล้ว / This coupon has already been used");
        }
        JSONObject shop = findByKey(data.getJSONArray("shops"), "pin", request.optString("pincode"));
        if (shop == null) {
            return result("1", "รหัสร้านค้าไม่ถูกต้อง / Wrong shop PIN");
        }
        JSONObject used = new JSONObject();
        used.put("date", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        used.put("who", shop.getString("who"));
        used.put("place", shop.getString("place"));
        used.put("codeno", String.format("%06d", ++redeemCount));
        redeemed.put(unid, used);
        JSONObject answer = result("0", "");
        answer.put("couponused", used);
        return answer;
    }

    private String checkUpdate(String deviceId) throws JSONException {
        Map<String, String> now = heldCoupons();
        Map<String, String> sent = sentCoupons.containsKey(deviceId) ? sentCoupons.get(deviceId) : new HashMap<String, String>();
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> coupon : now.entrySet()) {
            String before = sent.get(coupon.getKey());
            if (!coupon.getValue().equals(before)) {
                text.append(before == null ? "คูปองใหม่ / New coupon: " : "คูปองปรับปรุง / Updated coupon: ")
                        .append(new JSONObject(coupon.getValue()).optString("offer")).append('\n');
            }
        }
        for (Map.Entry<String, String> coupon : sent.entrySet()) {
            if (!now.containsKey(coupon.getKey())) {
                text.append("คูปองหมดแล้ว / Withdrawn coupon: ")
                        .append(new JSONObject(coupon.getValue()).optString("offer")).append('\n');
            }
        }
        return text.toString().trim();
    }

    private Map<String, String> heldCoupons() throws JSONException {
        Map<String, String> held = new LinkedHashMap<>();
        JSONArray coupons = data.getJSONArray("coupons");
        for (int i = 0; i < coupons.length(); i++) {
            held.put(coupons.getJSONObject(i).getString("unid"), coupons.getJSONObject(i).toString());
        }
        return held;
    }

    private static JSONObject findByKey(JSONArray items, String key, String value) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString(key).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject result(String code, String message) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("codemessage", message);
        return answer;
    }

    /** The app URL-decodes JSON answers, so a '%' or '+' in them must arrive escaped. */
    private static byte[] jsonBody(JSONObject json) {
        return json.toString().replace("%", "%25").replace("+", "%2B").getBytes(StandardCharsets.UTF_8);
    }

    private static String param(String query, String name) {
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    /** key is the URL-encoded MIME base64 of a JSON object; null when it isn't. */
    private static JSONObject decodeKey(String key) {
        try {
            String base64 = URLDecoder.decode(key, "UTF-8");
            return new JSONObject(new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
