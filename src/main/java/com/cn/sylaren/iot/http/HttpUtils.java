package com.cn.sylaren.iot.http;

import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.constants.WhrPublicConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {
    private final static Logger log = LoggerFactory.getLogger(HttpUtils.class);

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Shared base client with OkHttp defaults; every client used here is either this one or
     * derived from it through newBuilder.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder().build();

    private static final String PARAM_SPLIT = "?";

    private static final String PARAM_AUTH_KEY = "Authorization";

    private static final String PARAM_AND = "&";

    private static final String PARAM_EQUAL = "=";

    private static final String HTTPS_PREFIX = "https://";

    /**
     * A timeout of zero or less returns the given client unchanged. A positive timeout builds a
     * new client from the given one (keeping its certificate check), with connect and read timeouts
     * in seconds (for example conn 5, timeout 30 gives a 5 s connect and a 30 s read).
     */
    private static OkHttpClient getTimeoutBuilderClient(OkHttpClient client, long conn, long timeout) {
        if (timeout > 0) {
            return client.newBuilder()
                    .connectTimeout(conn, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .build();
        } else {
            return client;
        }
    }

    /**
     * Loads and parses the certificate again on every call, so each https request builds a new
     * client; if opening or closing the certificate stream throws IOException, it is logged and
     * the unpinned CLIENT is returned.
     */
    private static OkHttpClient getSslClient(String url) {
        OkHttpClient client = CLIENT;
        if (!StringUtils.isEmpty(url) && url.toLowerCase().contains(HTTPS_PREFIX)) {
            if (WhrPublicConstants.OS.contains("android")) {
                // 安卓下证书作为运行目录下的资源加载
                try (InputStream inputStream = HttpUtils.class.getResourceAsStream(WhrPublicConstants.RUN_PATH + File.separator + WhrPublicConstants.CERTIFICATE_PATH);
                ) {
                    client = OkHttpClientUtil.getPinnedSslClient(CLIENT, inputStream);
                } catch (IOException e) {
                    if (log.isErrorEnabled()) {
                        log.error("加载证书错误:" + e);
                    }
                }
            } else {
                // Outside Android, CERTIFICATE_PATH is opened as a file, resolved against the
                // process working directory when it is relative.
                try (InputStream inputStream = Files.newInputStream(Paths.get(WhrPublicConstants.CERTIFICATE_PATH));
                ) {
                    client = OkHttpClientUtil.getPinnedSslClient(CLIENT, inputStream);
                } catch (IOException e) {
                    if (log.isErrorEnabled()) {
                        log.error("加载证书错误:" + e);
                    }
                }
            }
        }
        return client;
    }

    public static String sendGet(String url, String param, String header) {
        String urlAll = url;
        if (url.endsWith(PARAM_SPLIT)) {
            urlAll += param;
        } else {
            urlAll += PARAM_SPLIT + param;
        }
        Request request = new Request.Builder().url(urlAll).header(PARAM_AUTH_KEY, header).addHeader("Content-Type", "application/json").build();
        // The client is chosen from the base url, not urlAll, which is enough because the scheme
        // is in the base part.
        Call call = getSslClient(url).newCall(request);
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                if (log.isErrorEnabled()) {
                    log.error("ret not success,url=" + url);
                }
                response.close();
                return "";
            } else {
                return Objects.requireNonNull(response.body()).string();
            }
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error(e.toString());
            }
            return "";
        }
    }

    /**
     * Builds the same URL as sendGet but adds Authorization only for a non-empty header and sets
     * no Content-Type, then enqueues the call, so the callback runs on an OkHttp dispatcher thread
     * rather than the caller's.
     */
    public static void sendGetAsync(String url, String param, String header, IHttpCallback callbackContext) {
        String urlAll;
        if (url.endsWith(PARAM_SPLIT)) {
            urlAll = url + param;
        } else {
            urlAll = url + PARAM_SPLIT + param;
        }
        Request request;
        if (StringUtils.isEmpty(header)) {
            request = new Request.Builder().url(urlAll).build();
        } else {
            request = new Request.Builder().url(urlAll).addHeader(PARAM_AUTH_KEY, header).build();
        }
        getSslClient(url).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures reach error as {success:false, msg:<exception message>}.
                callbackContext.error(generateRet(false, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    JSONObject ret = JSONObject.parseObject(Objects.requireNonNull(response.body()).string());
                    callbackContext.success(ret);
                } else {
                    response.close();
                    // A non-2xx status reports the HTTP reason phrase as msg, not the response
                    // body.
                    callbackContext.error(generateRet(false, response.message()));
                }
            }
        });
    }

    /**
     * Builds an application/x-www-form-urlencoded body by splitting param on & and then =; any
     * piece without exactly one =, such as flag or a=b=c, is sent as its first part with an empty
     * value, so x=1&flag gives x=1 and flag=. Returns the body, or an empty string on a non-2xx
     * status or I/O failure.
     */
    public static String sendPost(String url, String param, String header) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        Arrays.stream(param.split(PARAM_AND)).map(kv -> kv.split(PARAM_EQUAL)).forEach(f -> {
            if (f.length == 2) {
                formBuilder.add(f[0], f[1]);
            } else {
                formBuilder.add(f[0], "");
            }
        });
        FormBody formBody = formBuilder.build();
        Request request;
        if (StringUtils.isEmpty(header)) {
            request = new Request.Builder().url(url).post(formBody).build();
        } else {
            request = new Request.Builder().url(url).post(formBody).addHeader(PARAM_AUTH_KEY, header).build();
        }

        OkHttpClient sslClient = getSslClient(url);
        try (Response response = sslClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                return Objects.requireNonNull(response.body()).string();
            } else {
                if (log.isInfoEnabled()) {
                    log.info("http ret not success,url={},ret={}", url, response);
                }
                return "";
            }
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error(e.toString());
            }
            return "";
        }
    }

    /**
     * Posts param serialized by fastjson as a UTF-8 JSON body. This overload returns null on a
     * non-2xx status but an empty string on I/O failure, so callers must check for both.
     * Authorization is skipped only when header is null; an empty header is still sent.
     */
    public static String sendPost(String url, JSONObject param, String header) {
        RequestBody requestBody = RequestBody.create(JSON, param.toJSONString());

        Request request;
        if (header == null) {
            request = new Request.Builder().url(url).post(requestBody).build();
        } else {
            request = new Request.Builder().url(url).header(PARAM_AUTH_KEY, header).post(requestBody).build();
        }

        try (Response response = getSslClient(url).newCall(request).execute()) {
            if (!response.isSuccessful()) {
                if (log.isInfoEnabled()) {
                    log.info("http ret not success,url={}, error={}", url, response);
                }
                return null;
            }
            return Objects.requireNonNull(response.body()).string();
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error(e.toString());
            }
            return "";
        }
    }

    /**
     * content must already be JSON text; timeout is in seconds, and zero or less keeps the
     * selected client's own timeouts.
     */
    public static void sendPostJsonAsync(String url, String content, String header, IHttpCallback callback, long timeout) {
        RequestBody requestBody = RequestBody.create(content, JSON);
        sendPostBodyAsync(url, requestBody, header, callback, timeout);
    }

    /**
     * 发送表单POST异步请求
     *
     * @param url      请求链接
     * @param param    参数
     * @param header   鉴权
     * @param callback 回调
     * @param timeout  超时时间(单位s)
     */
    public static void sendPostAsync(String url, String param, String header, IHttpCallback callback, long timeout) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        // Uses the same & and = splitting as the blocking form sendPost, so keys without a single
        // value are sent with an empty one.
        String[] pairs = param.split("&");
        for (String s : pairs) {
            String[] split = s.split("=");
            if (split.length == 2) {
                formBuilder.add(split[0], split[1]);
            } else {
                formBuilder.add(split[0], "");
            }
        }
        sendPostBodyAsync(url, formBuilder.build(), header, callback, timeout);
    }

    /**
     * 异步发送，具体的body类型由上层（方法生成）
     *
     * @param url             请求路径
     * @param body            请求数据
     * @param header          鉴权头
     * @param callbackContext 回调
     * @param timeout         超时时间(单位s)
     */
    @Deprecated
    private static void sendPostBodyAsync(String url, RequestBody body, String header, IHttpCallback callbackContext, long timeout) {
        Request.Builder requestBuilder = new Request.Builder().post(body);
        if (header != null) {
            requestBuilder = requestBuilder.addHeader(PARAM_AUTH_KEY, header);
        }
        final Request request = requestBuilder.url(url).build();
        // A positive timeout sets the read timeout and fixes the connect timeout at 5 s; with
        // timeout 0, an https URL keeps the pinned client's 55 s connect and 40 s read timeouts,
        // and other URLs keep OkHttp's defaults.
        getTimeoutBuilderClient(getSslClient(url), 5, timeout).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (log.isErrorEnabled()) {
                    log.error(e.toString());
                }
                callbackContext.error(generateRet(false, e.toString()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        JSONObject ret = JSONObject.parseObject(Objects.requireNonNull(response.body()).string());
                        callbackContext.success(ret);
                    } else {
                        callbackContext.error(generateRet(false, response.message()));
                    }
                } else {
                    // On a non-2xx status, the server's body is passed to error if it parses as
                    // JSON; otherwise error receives {success:false, msg} carrying the empty-body
                    // text or the parse error message.
                    String s = Objects.requireNonNull(response.body()).string();
                    if (StringUtils.isEmpty(s)) {
                        callbackContext.error(generateRet(false, "服务器返回空"));
                        if (log.isErrorEnabled()) {
                            log.error("服务端返回空,url={}, body={}", url, body);
                        }
                    } else {
                        try {
                            JSONObject object = JSONObject.parseObject(s);
                            callbackContext.error(object);
                        } catch (Exception e) {
                            callbackContext.error(generateRet(false, e.getLocalizedMessage()));
                        }

                    }
                }
            }
        });
    }

    /**
     * Builds the {success, msg} object used for callback errors that are not taken from the
     * server's own body.
     */
    private static JSONObject generateRet(boolean success, String msg) {
        JSONObject ret = new JSONObject();
        ret.put("success", success);
        ret.put("msg", msg);
        return ret;
    }

    /**
     * Uploads one file as a multipart/form-data part named fieldName, after the text parts parsed
     * from otherParam, and blocks for the result. Returns true only for a 2xx status with a
     * non-empty body whose success field is true; every other outcome, I/O errors included, is
     * logged and returns false. timeout is in seconds, and zero or less keeps the client's own
     * timeouts.
     */
    public static boolean uploadImage(String url, String filePath, String fieldName, String otherParam, String header, int timeout) {
        File file = new File(filePath);
        MediaType mediaType;
        // 扩展名判断不区分大小写
        if (filePath.toLowerCase().contains(".png")) {
            mediaType = MediaType.parse("image/png");
        } else if (filePath.toLowerCase().contains(".jpg")) {
            mediaType = MediaType.parse("image/jpg");
        } else {
            mediaType = MediaType.parse("image/*");
        }
        // The file is read only when the request is written, so a missing file shows up as the
        // IOException caught below.
        RequestBody fileBody = RequestBody.create(mediaType, file);

        final MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // An empty otherParam splits into one empty piece, which adds a text part with an empty
        // name and an empty value.
        String[] args = otherParam.split("&");
        for (String s : args) {
            String[] pair = s.split("=");
            if (pair.length == 2) {
                requestBodyBuilder.addFormDataPart(pair[0], pair[1]);
            } else {
                requestBodyBuilder.addFormDataPart(pair[0], "");
            }
        }

        requestBodyBuilder.addFormDataPart(fieldName, file.getName(), fileBody);
        RequestBody requestBody = requestBodyBuilder.build();
        // Authorization is always added here, so header must be non-null.
        Request request = new Request.Builder().url(url).post(requestBody).addHeader(PARAM_AUTH_KEY, header).build();

        OkHttpClient client = getTimeoutBuilderClient(getSslClient(url), 5, timeout);

        try (Response response = client.newCall(request).execute()) {
            if (response.body() == null) {
                if (log.isErrorEnabled()) {
                    log.error("上传接口返回null，检查服务器是否有异常");
                }
                return false;
            }

            String ret = Objects.requireNonNull(response.body()).string();
            if (ret.isEmpty()) {
                if (log.isErrorEnabled()) {
                    log.error("服务器接口异常，返回值为空");
                }
                return false;
            }
            // A non-2xx status with a non-empty body skips this block and reaches the final
            // failure log.
            if (response.isSuccessful()) {
                if (log.isInfoEnabled()) {
                    log.info("上传接口返回：" + ret);
                }
                JSONObject object = JSONObject.parseObject(ret);
                if (object.getBoolean("success")) {
                    if (log.isInfoEnabled()) {
                        log.info("上传成功");
                    }
                    return true;
                } else {
                    if (log.isErrorEnabled()) {
                        log.error("上传失败:" + object.getString("message"));
                    }
                    return false;
                }
            }
        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("上传出错" + e);
            }
        }
        if (log.isErrorEnabled()) {
            log.error("上传失败");
        }
        return false;
    }

    /**
     * Uses timeout 0, so the selected client's own timeouts apply.
     */
    public static boolean uploadImage(String url, String filePath, String fieldName, String otherParam, String header) {
        return uploadImage(url, filePath, fieldName, otherParam, header, 0);
    }

}
