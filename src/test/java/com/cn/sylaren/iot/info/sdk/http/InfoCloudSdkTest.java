/*
 * Drives the newer cloud SDK's HTTP calls against InfoCloudStandIn, a local HTTP server, then
 * checks both the callbacks' replies and the state the server records. Before each test a new
 * server starts with one user and model 12, and INFO_URL points at it. The teardown closes the
 * server and clears INFO_URL. The reply helper turns each asynchronous call into a blocking one by
 * waiting for exactly one callback and asserting which one came. Other cases cover calls refused
 * before any request, a bare server from replying, SQL built by the model entities, and
 * certificate pinning over HTTPS. Conscrypt is off, so the HTTPS servers use the JDK's own TLS
 * provider.
 */
package com.cn.sylaren.iot.info.sdk.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.StsService;
import com.cn.sylaren.iot.constants.WhrPublicConstants;
import com.cn.sylaren.iot.http.HttpUtils;
import com.cn.sylaren.iot.http.IHttpCallback;
import com.cn.sylaren.iot.info.crm.entity.CrmUserDevices;
import com.cn.sylaren.iot.info.prd.entity.PrdDevices;
import com.cn.sylaren.iot.info.prd.entity.PrdModels;
import com.cn.sylaren.iot.info.prd.entity.PrdModelsSubVersion;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;
import com.cn.sylaren.stubs.ControlServerStub;
import com.cn.sylaren.stubs.InfoCloudStandIn;
import com.sun.net.httpserver.HttpServer;
import com.sylaren.smartlink.WhrGetList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.slf4j.LoggerFactory;

/** The newer cloud SDK through its own calls against the info-cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InfoCloudSdkTest {
    /**
     * One MAC for every device call, so cloud.device(MAC) finds the device the test bound.
     */
    private static final String MAC = "a0b1c2d3e4f5";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private InfoCloudStandIn cloud;
    private String userId;

    @Before
    public void cloud() throws Exception {
        // A null TLS context gives a plain HTTP server. The HTTPS test passes a context instead.
        cloud = new InfoCloudStandIn("127.0.0.1:9100", null);
        // addUser returns the server's id for this user, which later assertions compare against.
        userId = cloud.addUser("ann", "s3cret");
        cloud.addModel("12", "DG-L8033BHCT", 3, 1);
        InfoCloudConstants.INFO_URL = cloud.url();
        InfoCloudConstants.CONROL_URL = "127.0.0.1:9100";
    }

    @After
    public void stop() {
        cloud.close();
        // Clearing INFO_URL leaves each test to set it. A call made while it is null returns
        // false, as refusedLoginAndMissingSettings checks.
        InfoCloudConstants.INFO_URL = null;
    }

    /** Runs one SDK call and waits for its callback; it must be the expected one. */
    public static JSONObject reply(boolean success, Consumer<IHttpCallback> call) throws InterruptedException {
        // The latch lets the test thread wait for a callback that may run on another thread. Its
        // await also makes the callback's writes to got visible here.
        CountDownLatch latch = new CountDownLatch(1);
        // got[0] records which callback ran and got[1] its payload. An array is used because the
        // anonymous class cannot reassign the method's locals.
        Object[] got = new Object[2];
        call.accept(new IHttpCallback() {
            @Override
            public void success(JSONObject ret) {
                got[0] = true;
                got[1] = ret;
                latch.countDown();
            }

            @Override
            public void error(JSONObject ret) {
                got[0] = false;
                got[1] = ret;
                latch.countDown();
            }
        });
        // Each call gets twenty seconds; if neither callback runs, the test fails with "no
        // callback".
        assertTrue("no callback", latch.await(20, TimeUnit.SECONDS));
        // The payload is used as the failure message, so a wrong callback shows what the server
        // answered.
        assertEquals(String.valueOf(got[1]), success, got[0]);
        return (JSONObject) got[1];
    }

    /** A server on loopback that answers every request with 200 and this body; INFO_URL points at it. */
    public static HttpServer replying(String body) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for INFO_URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            ex.getRequestBody().readAllBytes();
            // A length of -1 tells HttpServer that no body follows, so an empty body gives a bare
            // 200. Otherwise the exact byte count is sent.
            ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        // INFO_URL stays on this server until something changes it, and the caller must stop the
        // returned server.
        InfoCloudConstants.INFO_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return server;
    }

    private static void errorLoggingOff() {
        // Afterwards only ASSERT-level messages from HttpUtils' logger count as loggable, so error
        // paths also run with their logging switched off.
        ShadowLog.setLoggable(LoggerFactory.getLogger(HttpUtils.class).getName(), Log.ASSERT);
    }

    private String login() throws InterruptedException {
        // The session token comes back as data.userAuthorization and is passed as auth to the
        // later calls.
        return reply(true, cb -> CrmUsersUtils.login("ann", "s3cret", cb)).getJSONObject("data").getString("userAuthorization");
    }

    @Test
    public void loginCheckLogout() throws Exception {
        String auth = login();
        assertTrue(cloud.hasSession(auth));
        // Besides the user id, the reply echoes the app version "2.1" that was passed in.
        JSONObject who = reply(true, cb -> CrmUsersUtils.checkLoginByAuthorization(auth, 3, "2.1", cb)).getJSONObject("data");
        assertEquals(userId, who.getString("userId"));
        assertEquals("2.1", who.getString("appVersion"));

        reply(true, cb -> CrmUsersUtils.logout(auth, cb));
        // Logout removes the session on the server, so the same token is refused just below.
        assertFalse(cloud.hasSession(auth));
        reply(false, cb -> CrmUsersUtils.checkLoginByAuthorization(auth, 3, "2.1", cb));
    }

    @Test
    public void refusedLoginAndMissingSettings() throws Exception {
        // The password is one character short, and the refusal text arrives as message in the
        // error reply.
        assertEquals("wrong user name or password", reply(false, cb -> CrmUsersUtils.login("ann", "s3cre", cb)).getString("message"));

        // Both callbacks throw, so any callback at all fails the test. The calls below must return
        // false without calling back.
        IHttpCallback none = new IHttpCallback() {
            @Override
            public void success(JSONObject ret) {
                throw new AssertionError(ret);
            }

            @Override
            public void error(JSONObject ret) {
                throw new AssertionError(ret);
            }
        };
        // With an empty authorization, logout and the token request return false before any
        // request.
        assertFalse(CrmUsersUtils.logout("", none));
        assertFalse(StsService.requestToken("", none));
        // With INFO_URL null, login and device listing return false as well.
        InfoCloudConstants.INFO_URL = null;
        assertFalse(CrmUsersUtils.login("ann", "s3cret", none));
        assertFalse(PrdDevicesUtils.getDevices("x", "3", none));
    }

    @Test
    public void devicesApBindListPcbModeAndUnbinds() throws Exception {
        String auth = login();
        reply(true, cb -> PrdDevicesUtils.bindForApJson(auth, MAC, "12", "31.2", "121.5", "3", cb));
        // The device list arrives as a JSON string in extObject, nested as d.Table.rows.
        JSONObject list = JSONObject.parseObject(reply(true, cb -> PrdDevicesUtils.getDevices(auth, "3", cb)).getString("extObject"));
        assertEquals(MAC, list.getJSONObject("d").getJSONObject("Table").getJSONArray("rows").getJSONObject(0).getString("macAddr"));
        CrmUserDevices byMac = new CrmUserDevices();
        byMac.getPrdDevices().setMacAddr(MAC);
        // A lookup by MAC finds the binding made above, under this user.
        assertEquals(userId, reply(true, cb -> PrdDevicesUtils.getListsByMac(byMac, cb)).getJSONArray("data").getJSONObject(0).getString("userId"));

        JSONObject pcb = new JSONObject().fluentPut("macAddress", MAC).fluentPut("pcbPlatformId", "5").fluentPut("pcbPlatformModelHigh", "6")
                .fluentPut("pcbPlatformModelLow", "7").fluentPut("pcbPlatformModelVersion", "8").fluentPut("authorization", auth);
        // The update echoes the new pcb id in extObject, and the server stores the other fields
        // too, such as model version 8.
        assertEquals("5", reply(true, cb -> PrdDevicesUtils.updatePcbInfoByMac(pcb, cb)).getJSONObject("extObject").getString("pcbPlatformId"));
        assertEquals("8", cloud.device(MAC).getString("pcbPlatformModelVersion"));
        assertEquals(1, reply(true, cb -> PrdDevicesUtils.getDeviceMode(auth, cb)).getJSONArray("data").getJSONObject(0).getIntValue("mode"));

        // The two unbinds run in this order: unbinding from the app leaves the binding with value
        // 2, and unbinding from the device then removes it.
        reply(true, cb -> PrdDevicesUtils.unBindFromApp(MAC, auth, cb));
        assertEquals(2, cloud.device(MAC).getJSONObject("bindings").getIntValue(userId));
        reply(true, cb -> PrdDevicesUtils.unBindFromDevice(MAC, auth, cb));
        assertFalse(cloud.device(MAC).getJSONObject("bindings").containsKey(userId));
    }

    @Test
    public void bindRequestWithAppCodeThenV2BindAndAccessKey() throws Exception {
        String auth = login();
        // The code from getCode goes into the device as its token for the bind request.
        String code = reply(true, cb -> PrdDevicesV2Utils.getCode(auth, cb)).getString("data");
        CrmUserDevices request = new CrmUserDevices();
        PrdDevices device = request.getPrdDevices();
        device.setMacAddr(MAC);
        device.setModelId("12");
        device.setToken(code);
        // requestBindDevice also fills in the PrdDevices passed to it, such as its access key, and
        // the server records this user as pending.
        JSONObject step1 = JSONObject.parseObject(reply(true, cb -> PrdDevicesUtils.requestBindDevice(request, cb)).getString("extObject"));
        assertEquals(userId, step1.getString("userId"));
        assertEquals("9100", step1.getString("controlPort"));
        assertEquals(cloud.device(MAC).getString("accessKey"), device.getAccessKey());
        assertEquals(userId, cloud.device(MAC).getString("pendingUserId"));

        device.setPcbPlatformId("4");
        device.setConfigType(2);
        // The V2 bind leaves a binding with value 1 for the user and stores configType as "2".
        reply(true, cb -> PrdDevicesV2Utils.bind(auth, device, cb));
        assertEquals(1, cloud.device(MAC).getJSONObject("bindings").getIntValue(userId));
        assertEquals("2", cloud.device(MAC).getString("configType"));
        // The device id is never set in this test, so it holds what the earlier calls filled in.
        // The access IV is compared the same way.
        JSONObject keys = reply(true, cb -> PrdDevicesV2Utils.getAccessKey(auth, device.getDeviceId(), cb)).getJSONObject("data");
        assertEquals(device.getAccessIv(), keys.getString("accessIv"));
    }

    @Test
    public void modelQueryAndUnknownModel() throws Exception {
        // Model 12 exists from the setup, while 99 was never added.
        JSONObject model = reply(true, cb -> PrdModelsUtils.getPrdModel("12", cb));
        assertEquals("DG-L8033BHCT", model.getString("modelName"));
        // a non-2xx reply to a GET reaches the error callback, with error logging off as well
        reply(false, cb -> PrdModelsUtils.getPrdModel("99", cb));
        errorLoggingOff();
        reply(false, cb -> PrdModelsUtils.getPrdModel("99", cb));
    }

    @Test
    public void photoUpload() throws Exception {
        String auth = login();
        // The bytes include 0x00, 0xff and a CR LF pair, so the equality below fails if the upload
        // alters binary data or line endings.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, (byte) 0xff};
        File file = tmp.newFile("shot.png");
        Files.write(file.toPath(), image);
        // uploadPhoto returns its result directly, with no callback. The server stores the photo
        // under the user and the two numbers passed.
        assertTrue(PrdDevicePhotosUtils.uploadPhoto(file.getPath(), 1, 2, auth));
        assertArrayEquals(image, cloud.photo(userId, 1, 2));
    }

    @Test
    public void photoUploadEmptyReplyIsAFailure() throws Exception {
        errorLoggingOff();
        // newFile creates an empty file. The server below answers 200 with no body, and
        // uploadPhoto must report false.
        File file = tmp.newFile("shot.png");
        HttpServer empty = replying("");
        try {
            assertFalse(PrdDevicePhotosUtils.uploadPhoto(file.getPath(), 1, 2, "auth"));
        } finally {
            // stop(0) shuts the server down without waiting. It sits in finally so a failed
            // assertion does not leave the server running.
            empty.stop(0);
        }
    }

    @Test
    public void modelStatementsTakeTheirValuesAsParameters() {
        // A null path gives an in-memory database. The columns have no types, so SQLite stores
        // whatever values are bound.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table prd_devices (id, model, model_alias, sub_category_id, pairing, functionLabels, description,"
                + " imgUrl, qrcode, onekey_description, device_description, create_time, last_time)");
        db.execSQL("create table prd_modelsSubVersion (id, modelId, pcbPlatformModelVersion, subDescription, subDeviceDescription,"
                + " createTime, createAdmin, lastTime, lastAdmin, createIp, lastIp)");
        PrdModels model = new PrdModels();
        model.setModelId("12");
        model.setModel("Ann's washer");
        List<Object> params = new ArrayList<>();
        // insertString appends its values to params and returns SQL with placeholders. The
        // apostrophe in the model name therefore reaches the table as data, not as SQL.
        db.execSQL(model.insertString(params), params.toArray());
        model.setDescription("it's quiet");
        // Cleared first because updateString appends to the same list.
        params.clear();
        String update = model.updateString(params) + " where id=?";
        // The id is added after updateString's values so it binds to the final placeholder, the
        // one in the appended where clause.
        params.add("12");
        db.execSQL(update, params.toArray());
        // (last_time is null) yields 1, so the update left last_time unset.
        assertEquals("Ann's washer|it's quiet|1", DatabaseUtils.stringForQuery(db,
                "select model || '|' || description || '|' || (last_time is null) from prd_devices", null));

        // two sub-versions of one model keep their own ids; a missing admin or time stays NULL
        for (String id : new String[]{"12-1", "12-2"}) {
            PrdModelsSubVersion sub = new PrdModelsSubVersion();
            sub.setId(id);
            sub.setModelId("12");
            sub.setSubDescription("Ann's board");
            params.clear();
            // params is cleared before each insert because insertString appends to it. The two
            // rows differ only by id.
            db.execSQL(sub.insertString(params), params.toArray());
        }
        // The literal doubles the apostrophe, SQL's way of writing one inside quotes. Both rows
        // must also have NULL lastAdmin and lastTime.
        assertEquals("12-1,12-2", DatabaseUtils.stringForQuery(db, "select group_concat(id) from prd_modelsSubVersion"
                + " where subDescription = 'Ann''s board' and lastAdmin is null and lastTime is null", null));
    }

    @Test
    public void stsToken() throws Exception {
        String auth = login();
        JSONObject sts = reply(true, cb -> StsService.requestToken(auth, cb)).getJSONObject("data");
        // The key id handed back must be the one the server issued to this user.
        assertEquals(cloud.stsKeyIssuedTo(userId), sts.getString("accessKeyId"));
    }

    @Test
    public void getListOfBoundDevices() throws Exception {
        String auth = login();
        reply(true, cb -> PrdDevicesUtils.bindForApJson(auth, MAC, "12", "31.2", "121.5", "3", cb));
        // getList is a blocking call that returns the raw body rather than calling back.
        String raw = WhrGetList.getList(InfoCloudConstants.INFO_URL + InfoCloudConstants.URL_PRD_DEVICES, "0", "3", auth);
        JSONObject table = JSONObject.parseObject(raw).getJSONObject("d").getJSONObject("Table");
        // One bound device gives total 1, and its deviceId matches the one the server assigned.
        assertEquals(1, table.getIntValue("total"));
        assertEquals(cloud.device(MAC).getString("deviceId"), table.getJSONArray("rows").getJSONObject(0).getString("deviceId"));
    }

    /** A certificate made here, in a PKCS12 store; the server's TLS context from it, and its certificate written to certFile. */
    private SSLContext tls(String name, File certFile) throws Exception {
        // Each name gets its own store file, so the second server's key never replaces the
        // first's.
        File store = new File(tmp.getRoot(), name + ".p12");
        ControlServerStub.makeKeyStore(store, "changeit");
        if (certFile != null) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keys.load(in, "changeit".toCharArray());
            }
            // The certificate under alias "control" is written in DER, the encoding getEncoded
            // returns.
            Files.write(certFile.toPath(), keys.getCertificate("control").getEncoded());
        }
        return ControlServerStub.serverContext(store, "changeit");
    }

    @Test
    public void httpsPinnedCertificateAcceptedOtherRefused() throws Exception {
        File cert = new File(tmp.getRoot(), "cloud.cer");
        // The certificate file is written by tls before the first server is built from it.
        WhrPublicConstants.CERTIFICATE_PATH = cert.getPath();
        try (InfoCloudStandIn pinned = new InfoCloudStandIn("127.0.0.1:9100", tls("pinned", cert))) {
            pinned.addUser("ann", "s3cret");
            InfoCloudConstants.INFO_URL = pinned.url();
            // With the matching certificate pinned, login over HTTPS succeeds and the session
            // exists on that server.
            assertTrue(pinned.hasSession(login()));
        }
        // same names, another key: refused by the pin
        try (InfoCloudStandIn other = new InfoCloudStandIn("127.0.0.1:9100", tls("other", null))) {
            other.addUser("ann", "s3cret");
            InfoCloudConstants.INFO_URL = other.url();
            // The second server's new key does not match the certificate still in the pinned file,
            // so login reaches the error callback with "does not match" in msg.
            String msg = reply(false, cb -> CrmUsersUtils.login("ann", "s3cret", cb)).getString("msg");
            assertTrue(msg, msg.contains("does not match"));
        } finally {
            // Reset in finally so the pin does not carry into other tests.
            WhrPublicConstants.CERTIFICATE_PATH = null;
        }
    }
}
