package com.cn.sylaren.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * Stands in for the info cloud REST server (users, bound devices, models, codes, photos, STS tokens) that the cloud SDK
 * (com.cn.sylaren.iot.info.sdk.http.*, com.cn.sylaren.iot.cloud.*, com.aliyun.StsService, com.sylaren.smartlink.WhrGetList)
 * calls. In memory, on loopback, on a port chosen at run time (plain HTTP, or HTTPS with a given SSLContext); only the paths
 * the SDK calls; every reply is computed from the request and what it holds. It stops itself after LIFETIME_MS.
 */
public class InfoCloudStandIn implements AutoCloseable {
    private static final long LIFETIME_MS = 300_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, JSONObject> users = new HashMap<>();       // userName -> {userId, userName, pwd (upper MD5)}
    private final Map<String, String> sessions = new HashMap<>();        // authorization -> userName
    private final Map<String, String> codes = new HashMap<>();           // bind code -> userId
    private final Map<String, JSONObject> models = new HashMap<>();      // modelId -> model
    private final Map<String, JSONObject> devices = new LinkedHashMap<>(); // mac -> device, "bindings": {userId: mode}
    private final Map<String, byte[]> photos = new HashMap<>();          // "userId/camera/index" -> image
    private final Map<String, String> stsTokens = new HashMap<>();       // userId -> accessKeyId issued last
    private final String controlAddress;
    private final HttpServer server;
    private final Timer stopper = new Timer(true);

    /** controlAddress: the "ip:port" of the control server that the bind request returns to the device. */
    public InfoCloudStandIn(String controlAddress, SSLContext ssl) throws IOException {
        this.controlAddress = controlAddress;
        InetSocketAddress at = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (ssl == null) {
            server = HttpServer.create(at, 0);
        } else {
            HttpsServer https = HttpsServer.create(at, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "info-cloud-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        stopper.schedule(new TimerTask() {
            @Override
            public void run() {
                close();
            }
        }, LIFETIME_MS);
    }

    /** The base URL, ending in "/", as the SDK's INFO_URL takes it. */
    public String url() {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized String addUser(String userName, String password) {
        JSONObject user = new JSONObject();
        user.put("userId", String.valueOf(100 + users.size()));
        user.put("userName", userName);
        user.put("pwd", md5(password));
        users.put(userName, user);
        return user.getString("userId");
    }

    /** pairing: 1 smartlink, 2 android board, other ali winnermicro (as the QR analysis reads it). */
    public synchronized void addModel(String modelId, String modelName, int brandId, int pairing) {
        JSONObject model = new JSONObject();
        model.put("modelId", modelId);
        model.put("modelName", modelName);
        model.put("brandId", brandId);
        model.put("pairing", pairing);
        model.put("deviceDescription", "{\"receive\":[],\"model\":\"" + modelName + "\"}");
        models.put(modelId, model);
    }

    public synchronized boolean hasSession(String authorization) {
        return sessions.containsKey(authorization);
    }

    /** A copy of what the stand-in holds for the device, or null. */
    public synchronized JSONObject device(String mac) {
        JSONObject d = devices.get(mac);
        return d == null ? null : JSONObject.parseObject(d.toJSONString());
    }

    public synchronized byte[] photo(String userId, int camera, int index) {
        return photos.get(userId + "/" + camera + "/" + index);
    }

    public synchronized String stsKeyIssuedTo(String userId) {
        return stsTokens.get(userId);
    }

    @Override
    public void close() {
        stopper.cancel();
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        int status;
        String body;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            Map<String, String> p = new HashMap<>();
            byte[] in = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> files = new HashMap<>();
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(in, type.substring(type.indexOf("boundary=") + 9), p, files);
            } else {
                parseForm(new String(in, StandardCharsets.UTF_8), p);
            }
            parseForm(ex.getRequestURI().getRawQuery(), p);
            Object[] reply = handle(path, p, files, ex.getRequestHeaders().getFirst("Authorization"));
            status = (Integer) reply[0];
            body = reply[1] instanceof String ? (String) reply[1] : JSONObject.toJSONString(reply[1]);
        } catch (RuntimeException e) {
            status = 500;
            body = "server error";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized Object[] handle(String path, Map<String, String> p, Map<String, byte[]> files, String auth) {
        if ("/rest/Crm/S_Crm_Users/CheckLoginByPassword".equals(path)) {
            JSONObject user = users.get(p.get("userName"));
            if (user == null || !user.getString("pwd").equals(p.get("userPwd"))) {
                return reply(401, fail("wrong user name or password"));
            }
            String authorization = java.util.UUID.randomUUID().toString();
            sessions.put(authorization, user.getString("userName"));
            return reply(200, ok(new JSONObject().fluentPut("userId", user.getString("userId"))
                    .fluentPut("userName", user.getString("userName")).fluentPut("userAuthorization", authorization)));
        }
        if ("/rest/Prd/S_Prd_Models/Query".equals(path)) {
            JSONObject model = models.get(p.get("modelId"));
            return model == null ? reply(404, fail("no model " + p.get("modelId"))) : reply(200, ok(null).fluentPutAll(model));
        }
        JSONObject device = devices.get(p.containsKey("mac") ? p.get("mac") : p.get("macAddr"));
        if (path.startsWith("/rest/Prd/S_Prd_Devices/RequestBindDevice")) {
            // the appliance asks to be bound: its user is the one its token (bind code) names, else the one who scanned it
            JSONObject model = models.get(p.get("modelId"));
            if (model == null) {
                return path.endsWith("Json") ? reply(404, fail("no model")) : reply(200, new JSONArray().fluentAdd(null)
                        .fluentAdd(null).fluentAdd(null).fluentAdd(null).fluentAdd("no model " + p.get("modelId")));
            }
            device = deviceFor(p.get("mac"), model);
            String userId = codes.containsKey(p.get("token")) ? codes.remove(p.get("token")) : device.getString("pendingUserId");
            for (String key : new String[]{"token", "pcbPlatformId", "pcbPlatformModelHigh", "pcbPlatformModelLow", "pcbPlatformModelVersion"}) {
                device.put(key, p.get(key));
            }
            device.put("pendingUserId", userId);
            String userAuth = userId == null ? null : sessionOf(userId);
            JSONObject d = new JSONObject().fluentPut("deviceId", device.getString("deviceId"))
                    .fluentPut("accessKey", device.getString("accessKey")).fluentPut("accessIv", device.getString("accessIv"))
                    .fluentPut("userId", userId == null ? "0" : userId).fluentPut("userAuthorization", userAuth)
                    .fluentPut("mode", userId == null ? 0 : device.getJSONObject("bindings").getIntValue(userId))
                    .fluentPut("prdModels", new JSONObject().fluentPut("deviceDescription", model.getString("deviceDescription")));
            if (path.endsWith("Json")) {
                return reply(200, ok(new JSONObject().fluentPut("prdDevices", d).fluentPut("userAuthorization", userAuth)));
            }
            return reply(200, new JSONArray().fluentAdd(d).fluentAdd(userAuth).fluentAdd(userId).fluentAdd(controlAddress).fluentAdd(null));
        }
        if ("/rest/Crm/S_Crm_UserDevices/GetListsByMacService".equals(path)) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Object> b : device == null ? new JSONObject().entrySet() : device.getJSONObject("bindings").entrySet()) {
                if (String.valueOf(b.getValue()).equals(p.get("mode"))) {
                    list.add(new JSONObject().fluentPut("userId", b.getKey()).fluentPut("mode", b.getValue()).fluentPut("deviceId", device.get("deviceId")));
                }
            }
            return reply(200, ok(list));
        }
        JSONObject user = users.get(sessions.get(auth));
        if (user == null) {
            return "/rest/Prd/S_Prd_Models/GetModelAndBind_V2".equals(path) ? reply(200, "[\"Timeout\"]") : reply(401, fail("not logged in"));
        }
        String userId = user.getString("userId");
        switch (path) {
            case "/rest/Crm/S_Crm_Users/Logout":
                sessions.remove(auth);
                return reply(200, ok(userId));
            case "/rest/Crm/S_Crm_Users/CheckLoginByAuthorization":
                return reply(200, ok(new JSONObject().fluentPut("userId", userId).fluentPut("userName", user.getString("userName"))
                        .fluentPut("brandId", p.get("brandId")).fluentPut("appVersion", p.get("appVersion"))));
            case "/rest/Crm/S_Crm_UserDevices/GetBindDevice": {
                JSONArray rows = new JSONArray();
                for (JSONObject d : devices.values()) {
                    boolean brand = p.get("brandId") == null || p.get("brandId").equals(String.valueOf(d.get("brandId")));
                    if (brand && d.getJSONObject("bindings").getIntValue(userId) == 1) {
                        rows.add(new JSONObject().fluentPut("macAddr", d.get("macAddr")).fluentPut("deviceId", d.get("deviceId"))
                                .fluentPut("modelId", d.get("modelId")).fluentPut("mode", 1));
                    }
                }
                int size = Math.min(rows.size(), Integer.parseInt(p.get("rows")));
                JSONObject table = new JSONObject().fluentPut("total", rows.size()).fluentPut("rows", rows.subList(0, size));
                return reply(200, new JSONObject().fluentPut("d", new JSONObject().fluentPut("Table", table)));
            }
            case "/rest/Prd/S_Prd_Devices/QueryDeviceMode": {
                JSONArray list = new JSONArray();
                devices.values().stream().filter(d -> d.getJSONObject("bindings").containsKey(userId)).forEach(d -> list.add(new JSONObject()
                        .fluentPut("macAddr", d.get("macAddr")).fluentPut("mode", d.getJSONObject("bindings").get(userId))));
                return reply(200, ok(list));
            }
            case "/rest/Prd/S_Prd_Models/GetModelAndBind_V2": {
                // the phone scanned the appliance: the cloud keeps the scanner as its pending user and returns its keys
                JSONObject model = models.get(p.get("modelId"));
                if (model == null) {
                    return reply(200, fail("no model " + p.get("modelId")));
                }
                if (!model.getString("brandId").equals(p.get("brandId"))) {
                    return reply(200, "[\"WrongBrand\"]");
                }
                device = deviceFor(p.get("mac"), model);
                device.put("pendingUserId", userId);
                return reply(200, new JSONArray().fluentAdd(device.get("deviceId")).fluentAdd(model.get("modelName"))
                        .fluentAdd(device.get("accessKey")).fluentAdd(device.get("accessIv")).fluentAdd(model.get("deviceDescription")));
            }
            case "/rest/Prd/S_Prd_Models/BindModelAndUser":
                if (device == null || !userId.equals(p.get("userId"))) {
                    return reply(403, fail("device or user mismatch"));
                }
                device.getJSONObject("bindings").put(userId, 1);
                return reply(200, ok(new JSONObject().fluentPut("macAddr", device.get("macAddr")).fluentPut("userId", userId).fluentPut("mode", 1)));
            case "/rest/Prd/S_Prd_Devices/BindForAp":
            case "/rest/Prd/S_Prd_Devices/BindForApJson": {
                JSONObject model = models.get(p.get("modelId"));
                if (model == null) {
                    return reply(404, fail("no model " + p.get("modelId")));
                }
                device = deviceFor(p.get("mac"), model);
                device.getJSONObject("bindings").put(userId, 1);
                return reply(200, ok(new JSONObject().fluentPut("deviceId", device.get("deviceId")).fluentPut("mode", 1)));
            }
            case "/rest/Prd/S_Prd_Devices/UpdatePCBInfoByMac": {
                boolean mine = device != null && (userId.equals(device.getString("pendingUserId")) || device.getJSONObject("bindings").containsKey(userId));
                if (!mine || "0".equals(p.get("pcbPlatformId"))) {
                    return reply(400, fail(mine ? "no PCB platform" : "device not yours"));
                }
                JSONObject pcb = new JSONObject().fluentPut("macAddr", device.get("macAddr"));
                for (String key : new String[]{"pcbPlatformId", "pcbPlatformModelHigh", "pcbPlatformModelLow", "pcbPlatformModelVersion"}) {
                    device.put(key, p.get(key));
                    pcb.put(key, p.get(key));
                }
                return reply(200, ok(null).fluentPut("extObject", pcb));
            }
            case "/rest/Prd/S_Prd_Devices/UnBindDevice":
            case "/rest/Prd/S_Prd_Devices/UnBindModelAndUser":
                if (device == null || !device.getJSONObject("bindings").containsKey(userId)) {
                    return reply(404, fail("not bound"));
                }
                if (path.endsWith("UnBindDevice")) {
                    device.getJSONObject("bindings").put(userId, 2);   // unbound by the app: kept as UNBINDED
                } else {
                    device.getJSONObject("bindings").remove(userId);   // removed from the device's user list
                }
                return reply(200, ok(device.getJSONObject("bindings")));
            case "/rest/Prd/S_Prd_Device_Photos/Add": {
                byte[] image = files.get("imgUrl");
                if (image == null) {
                    return reply(400, fail("no image"));
                }
                photos.put(userId + "/" + p.get("camera") + "/" + p.get("index"), image);
                return reply(200, ok(image.length));
            }
            case "/api/v2/aliyun/requestStsToken": {
                String keyId = "STS." + hex(8);
                stsTokens.put(userId, keyId);
                return reply(200, ok(new JSONObject().fluentPut("accessKeyId", keyId).fluentPut("accessKeySecret", hex(16))
                        .fluentPut("securityToken", hex(32)).fluentPut("expiration", System.currentTimeMillis() + 3_600_000)));
            }
            case "/api/v2/prd/device/app/getCode": {
                String code = hex(6);
                codes.put(code, userId);
                return reply(200, ok(code));
            }
            case "/api/v2/prd/device/app/getAccessKey":
                for (JSONObject d : devices.values()) {
                    if (d.getString("deviceId").equals(p.get("deviceId")) && d.getJSONObject("bindings").getIntValue(userId) == 1) {
                        return reply(200, ok(new JSONObject().fluentPut("accessKey", d.get("accessKey")).fluentPut("accessIv", d.get("accessIv"))));
                    }
                }
                return reply(404, fail("no bound device " + p.get("deviceId")));
            case "/api/v2/prd/device/app/bind": {
                JSONObject model = models.get(p.get("modelId"));
                if (model == null) {
                    return reply(404, fail("no model " + p.get("modelId")));
                }
                device = deviceFor(p.get("identity"), model);
                for (String key : new String[]{"pcbPlatformId", "pcbPlatformModelHigh", "pcbPlatformModelLow", "pcbPlatformModelVersion", "configType"}) {
                    device.put(key, p.get(key));
                }
                device.getJSONObject("bindings").put(userId, 1);
                return reply(200, ok(new JSONObject().fluentPut("deviceId", device.get("deviceId"))));
            }
            default:
                return reply(404, fail("no path " + path));
        }
    }

    private JSONObject deviceFor(String mac, JSONObject model) {
        return devices.computeIfAbsent(mac, m -> new JSONObject().fluentPut("macAddr", m).fluentPut("deviceId", "dev-" + (devices.size() + 1))
                .fluentPut("accessKey", hex(8)).fluentPut("accessIv", hex(8)).fluentPut("bindings", new JSONObject()))
                .fluentPut("modelId", model.get("modelId")).fluentPut("brandId", model.get("brandId"));
    }

    private String sessionOf(String userId) {
        for (Map.Entry<String, String> s : sessions.entrySet()) {
            if (users.get(s.getValue()).getString("userId").equals(userId)) {
                return s.getKey();
            }
        }
        return null;
    }

    private static Object[] reply(int status, Object body) {
        return new Object[]{status, body};
    }

    private static JSONObject ok(Object data) {
        return new JSONObject().fluentPut("success", true).fluentPut("message", "ok").fluentPut("data", data);
    }

    private static JSONObject fail(String message) {
        return new JSONObject().fluentPut("success", false).fluentPut("message", message);
    }

    private static String hex(int bytes) {
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, seed(bytes)));
    }

    private static byte[] seed(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return b;
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, d));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String kv : form.split("&")) {
            int eq = kv.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
            into.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: text fields into fields, file parts (with a filename) into files. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary)) {
            int headEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headEnd < 0 || nameAt < 0 || nameAt > headEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headEnd + 4, part.length() - 2);
            if (part.substring(0, headEnd).contains("filename=")) {
                files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }
}
