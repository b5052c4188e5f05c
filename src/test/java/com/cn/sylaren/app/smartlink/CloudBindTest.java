package com.cn.sylaren.app.smartlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.blankj.utilcode.util.Utils;
import com.alibaba.fastjson.JSONObject;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.sylaren.iot.cloud.PrdDevices;
import com.cn.sylaren.iot.cloud.PrdModels;
import com.cn.sylaren.iot.info.sdk.constants.EnumCloudCode;
import com.cn.sylaren.iot.info.sdk.constants.InfoCloudConstants;
import com.cn.sylaren.iot.info.sdk.http.CrmUsersUtils;
import com.cn.sylaren.iot.info.sdk.http.InfoCloudSdkTest;
import com.cn.sylaren.iot.info.sdk.model.RetFormatter;
import com.cn.sylaren.iot.model.DeviceInfo;
import com.cn.sylaren.iot.model.UserInfo;
import com.cn.sylaren.stubs.InfoCloudStandIn;
import com.cn.sylaren.stubs.ModuleStandIn;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older cloud layer, scan-to-bind with the module and QR analysis, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CloudBindTest {
    /**
     * Twelve hex characters with no separators, the form the cloud, the QR codes and the module
     * all use.
     */
    private static final String MAC = "a0b1c2d3e4f5";

    private InfoCloudStandIn cloud;
    private String userId;
    private String auth;

    /** Every callback in order, "ok:" or "err:" before what it got. */
    static final class Calls extends WhrCallbackContext {
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();

        @Override
        public void success(String s) {
            got.add("ok:" + s);
        }

        @Override
        public void error(String s) {
            got.add("err:" + s);
        }

        String next() throws InterruptedException {
            // Waits up to 20 s. A null result means no callback arrived, and the test fails.
            String s = got.poll(20, TimeUnit.SECONDS);
            assertNotNull("no callback", s);
            return s;
        }

        /** The next callback must be a success: what it got. */
        String ok() throws InterruptedException {
            String s = next();
            assertTrue(s, s.startsWith("ok:"));
            // Drops the 3-character "ok:" prefix.
            return s.substring(3);
        }
    }

    @Before
    public void cloud() throws Exception {
        Utils.init(RuntimeEnvironment.getApplication());   // in the app, utilcode's own provider does this at start
        cloud = new InfoCloudStandIn("127.0.0.1:9100", null);
        userId = cloud.addUser("ann", "s3cret");
        // Model "12" belongs to brand 3; asking for it with brand 5 gives WrongBrand.
        cloud.addModel("12", "DG-L8033BHCT", 3, 1);
        InfoCloudConstants.INFO_URL = cloud.url();
        // The login reply's userAuthorization is the token every later call uses.
        auth = InfoCloudSdkTest.reply(true, cb -> CrmUsersUtils.login("ann", "s3cret", cb)).getJSONObject("data").getString("userAuthorization");
    }

    @After
    public void stop() {
        cloud.close();
        InfoCloudConstants.INFO_URL = null;
    }

    @Test
    public void scanThenRequestBindAndBindModelAndUser() throws Exception {
        Calls scan = new Calls();
        assertTrue(PrdModels.getModelAndBind(auth, MAC, "12", "", "31.2", "121.5", "3", scan));
        String keys = scan.ok();
        // The third element, at index 2, of the scan reply is the device's accessKey.
        assertEquals(cloud.device(MAC).getString("accessKey"), JSONArray.parseArray(keys).getString(2));

        DeviceInfo device = new DeviceInfo();
        device.setMac(MAC);
        device.setModelId("12");
        device.setToken("t-1");
        device.setBindMainUser(new UserInfo());
        Calls bind = new Calls();
        assertTrue(PrdDevices.RequestBindDevice(device, bind));
        // A bind gives two success callbacks in turn: code 10001 first, then 10002.
        assertEquals(10001, JSONObject.parseObject(bind.ok()).getIntValue("code"));
        assertEquals(10002, JSONObject.parseObject(bind.ok()).getIntValue("code"));
        assertEquals(1, cloud.device(MAC).getJSONObject("bindings").getIntValue(userId));
        assertEquals(9100, device.getControlPort());

        Calls list = new Calls();
        assertTrue(PrdDevices.getDevices(auth, "3", list));
        String table = JSONObject.parseObject(list.ok()).getString("extObject");
        // extObject is JSON stored as a string, so it is parsed a second time.
        assertEquals(MAC, JSONObject.parseObject(table).getJSONObject("d").getJSONObject("Table").getJSONArray("rows").getJSONObject(0).getString("macAddr"));
        Calls unbind = new Calls();
        assertTrue(PrdDevices.unBindFromApp(MAC, auth, unbind));
        unbind.ok();
        assertEquals(2, cloud.device(MAC).getJSONObject("bindings").getIntValue(userId));
    }

    @Test
    public void bindRequestReplyWithoutDeviceReachesTheCaller() throws Exception {
        // A server answering with an empty body. RequestBindDevice still returns true, and the
        // failure arrives through the callback as SERVER_EMPTY.
        HttpServer empty = InfoCloudSdkTest.replying("");
        try {
            DeviceInfo device = new DeviceInfo();
            device.setToken("t-1");
            Calls bind = new Calls();
            assertTrue(PrdDevices.RequestBindDevice(device, bind));
            assertEquals("err:" + RetFormatter.get(false, EnumCloudCode.SERVER_EMPTY).toJSONString(), bind.next());
        } finally {
            empty.stop(0);
        }
    }

    private SmartLinkBind smartLink(String modelId, String brandId) {
        return new SmartLinkBind(RuntimeEnvironment.getApplication(), MAC, cloud.url(), auth, modelId, "31.2", "121.5", brandId);
    }

    @Test
    public void getModelAndBindThroughTheModule() throws Exception {
        try (ModuleStandIn module = new ModuleStandIn(new byte[]{7, 1, 2, 3, 4}, 10_000)) {
            Calls calls = new Calls();
            smartLink("12", "3").getModelAndBind("127.0.0.1", "127.0.0.1:9100", calls);
            JSONArray result = JSONArray.parseArray(calls.ok());

            // The module's first byte comes back as the first result element. Its third byte
            // becomes pcbPlatformModelHigh and its fifth becomes pcbPlatformModelVersion.
            assertEquals(7, result.getIntValue(0));
            JSONArray reply = result.getJSONArray(1);
            assertEquals(cloud.device(MAC).getString("deviceId"), reply.getString(0));
            assertEquals(cloud.device(MAC).getString("accessIv"), reply.getString(3));
            // The last element of the cloud reply is the MAC.
            assertEquals(MAC, reply.getString(reply.size() - 1));
            assertEquals("2", result.getJSONObject(2).getString("pcbPlatformModelHigh"));
            assertEquals("4", cloud.device(MAC).getString("pcbPlatformModelVersion"));
            assertEquals(userId, cloud.device(MAC).getString("pendingUserId"));
            byte[] config = module.received(5_000);
            // The configuration the module gets is made of whole 16-byte blocks.
            assertTrue(config.length > 0 && config.length % 16 == 0);
        }
    }

    @Test
    public void getModelAndBindErrorsReachTheCallerOnce() throws Exception {
        Calls wrongBrand = new Calls();
        smartLink("12", "5").getModelAndBind("127.0.0.1", "127.0.0.1:9100", wrongBrand);
        // A brand that does not match the model is refused before the module is contacted.
        assertEquals("err:WrongBrand", wrongBrand.next());

        // a reply that is no array: one error, and the module is never reached
        try (ModuleStandIn module = new ModuleStandIn(new byte[]{7, 1, 2, 3, 4}, 10_000)) {
            Calls unparsed = new Calls();
            smartLink("99", "3").getModelAndBind("127.0.0.1", "127.0.0.1:9100", unparsed);
            assertEquals("err:server error,parse JSON error", unparsed.next());
            // Nothing more may arrive within 500 ms, so each error is reported only once.
            assertNull(unparsed.got.poll(500, TimeUnit.MILLISECONDS));
            assertNull(module.received(0));

            // a reply of three: no iv, so the same error
            HttpServer shortReply = InfoCloudSdkTest.replying("[\"d-1\",\"DG-L8033BHCT\",\"k-1\"]");
            try {
                Calls three = new Calls();
                smartLink("12", "3").getModelAndBind("127.0.0.1", "127.0.0.1:9100", three);
                assertEquals("err:server error,parse JSON error", three.next());
                assertNull(module.received(0));
            } finally {
                shortReply.stop(0);
                InfoCloudConstants.INFO_URL = cloud.url();
            }
        }

        // the module reports no PCB platform: the cloud refuses the PCB update, and the caller hears it
        try (ModuleStandIn module = new ModuleStandIn(new byte[]{7, 0, 0, 0, 0}, 10_000)) {
            Calls refused = new Calls();
            smartLink("12", "3").getModelAndBind("127.0.0.1", "127.0.0.1:9100", refused);
            String got = refused.next();
            assertTrue(got, got.startsWith("err:400"));
        }
    }

    private static String qr(String content, boolean request) throws InterruptedException {
        Calls calls = new Calls();
        // With request false the code is only parsed. With request true the model is also looked
        // up on the cloud.
        WhrQrcode.analysisQrcode("app", content, request, calls);
        return calls.next();
    }

    @Test
    public void qrCodeKinds() throws Exception {
        // URL form: m gives the model, d gives "1_mac_pcbPlatformId" and b gives the brand.
        JSONObject url = JSONObject.parseObject(qr("http://q.example.cn/d/?m=12&d=1_a0b1c2d3e4f5_7&t=1&b=3", false).substring(3));
        assertEquals(MAC, url.getString("mac"));
        assertEquals("whirlpool_smartlink", url.getString("type"));
        assertEquals("12", url.getString("modelId"));
        assertEquals(3, url.getIntValue("brandId"));
        assertEquals("7", url.getString("pcbPlatformId"));

        // Text form: the MAC comes first and the model id is the fourth field separated by
        // underscores.
        JSONObject text = JSONObject.parseObject(qr("a0b1c2d3e4f5_whirlpool_fridge_4_x1", false).substring(3));
        assertEquals(MAC, text.getString("mac"));
        assertEquals("4", text.getString("modelId"));

        // Share form: message holds "token;deviceId".
        JSONObject share = JSONObject.parseObject(qr("{\"message\":\"tok9;dev-3\",\"success\":true}", false).substring(3));
        assertEquals("share", share.getString("type"));
        assertEquals("dev-3", share.getString("deviceId"));
        JSONObject verify = JSONObject.parseObject(qr("http://q.example.cn/d/?m=12&verifycode=tok9&deviceId=dev3", false).substring(3));
        assertEquals("tok9", verify.getString("token"));
        assertEquals("dev3", verify.getString("deviceId"));

        // An unrecognised code is an error that names the kind it was taken for.
        assertEquals("err:{\"type\":\"wechat\"}", qr("http://weixin.qq.com/r/abcDEF", false));
        assertEquals("err:{\"type\":\"unknown\"}", qr("{no json", false));
        assertEquals("err:{\"type\":\"unknown\"}", qr("https://example.com/other", false));
        assertEquals("err:{\"type\":\"unknown\"}", qr("hello world", false));
    }

    @Test
    public void qrCodeWithModelQuery() throws Exception {
        String got = qr("http://q.example.cn/d/?m=12&d=1_a0b1c2d3e4f5_7&t=2&b=3", true);
        JSONObject model = JSONObject.parseObject(got.substring(3));
        assertEquals(got, "DG-L8033BHCT", model.getString("modelName"));
        assertEquals(MAC, model.getString("mac"));
        assertEquals("whirlpool_smartlink", model.getString("type"));
        // A model the cloud does not know gives a 404 error.
        assertTrue(qr("http://q.example.cn/d/?m=99&d=1_a0b1c2d3e4f5_7&t=1&b=3", true).startsWith("err:404"));
    }
}
