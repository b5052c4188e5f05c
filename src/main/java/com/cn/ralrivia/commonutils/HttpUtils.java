package com.cn.ralrivia.commonutils;

import com.cn.ralrivia.whrsocket.WhrCallbackContext;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步http请求,回调得到服务端返回的原始字符串
 */
public class HttpUtils {
    /**
     * Logging goes through this one static logger, so messages from the OkHttp callback threads
     * come out under HttpUtils.
     */
    private static final Logger log = LoggerFactory.getLogger(HttpUtils.class);

    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    /**
     * One shared client. Pinned and longer-timeout variants are derived from it per request rather
     * than built from scratch.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private static final String PARAM_AUTH_KEY = "Authorization";

    private static final String HTTPS_PREFIX = "https://";

    /**
     * https 地址按 CERTIFICATE_PATH 的证书校验服务端
     */
    private static OkHttpClient getClient(String url) {
        // Only an https URL (any letter case) with a configured certificate path gets a pinned
        // client. Plain http, or a null path, uses the shared client.
        if (url.toLowerCase().startsWith(HTTPS_PREFIX) && WhrPublicConstants.CERTIFICATE_PATH != null) {
            try (InputStream inputStream = Files.newInputStream(Paths.get(WhrPublicConstants.CERTIFICATE_PATH))) {
                return OkHttpClientUtil.getPinnedSslClient(CLIENT, inputStream);
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("加载证书错误:" + e);
                }
            }
        }
        return CLIENT;
    }

    public static void sendGetWithAuthorizationAsync(String url, String param, String authorization, WhrCallbackContext callback) {
        // The query is appended exactly as given and is not encoded. "?" is always added, even
        // when param is empty.
        Request.Builder builder = new Request.Builder().url(url + "?" + param);
        if (authorization != null) {
            builder.addHeader(PARAM_AUTH_KEY, authorization);
        }
        enqueue(getClient(url), builder.build(), callback);
    }

    public static void sendPostAsync(String url, String param, String authorization, WhrCallbackContext callback) {
        sendPostAsync(url, param, authorization, callback, 0);
    }

    /**
     * @param timeout 读超时(单位s),0为默认
     */
    public static void sendPostAsync(String url, String param, String authorization, WhrCallbackContext callback, long timeout) {
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(param, FORM));
        if (authorization != null) {
            builder.addHeader(PARAM_AUTH_KEY, authorization);
        }
        OkHttpClient client = getClient(url);
        // Zero or a negative timeout keeps the client's own read timeout. For example, 30 gives a
        // 30 s read timeout for this call only.
        if (timeout > 0) {
            client = client.newBuilder().readTimeout(timeout, TimeUnit.SECONDS).build();
        }
        enqueue(client, builder.build(), callback);
    }

    private static void enqueue(OkHttpClient client, Request request, WhrCallbackContext callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (log.isErrorEnabled()) {
                    log.error(e.toString());
                }
                callback.error(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String ret;
                // The body is closed in every case and a missing body counts as "". A read error
                // goes through onFailure, so the callback is called once.
                try (ResponseBody body = response.body()) {
                    ret = body == null ? "" : body.string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                if (response.isSuccessful()) {
                    callback.success(ret);
                } else {
                    // A non-2xx reply reaches error as "code body", for example "404 not found".
                    callback.error(response.code() + " " + ret);
                }
            }
        });
    }
}
