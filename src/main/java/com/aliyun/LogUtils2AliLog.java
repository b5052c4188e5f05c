/*
 * Sends app log entries to an Alibaba Cloud Log Service logstore. init stores the context, auth
 * string and source IP once, then asks StsService for temporary credentials. The asynchronous
 * credential callback builds the shared static LOGClient. info wraps each message with the user id
 * and the current call stack into a LogGroup and posts it asynchronously through that client.
 * Completion callbacks then post result codes to the Handler. Until the credential callback has
 * built the client, or after destroy, entries are only dropped with a warning.
 */
package com.aliyun;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.sls.android.sdk.ClientConfiguration;
import com.aliyun.sls.android.sdk.LOGClient;
import com.aliyun.sls.android.sdk.LogException;
import com.aliyun.sls.android.sdk.SLSLog;
import com.aliyun.sls.android.sdk.core.auth.StsTokenCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.model.LogGroup;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostLogResult;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.http.IHttpCallback;
import com.orhanobut.logger.Logger;

/**
 * 上传日志到阿里云的类别
 *
 */
public final class LogUtils2AliLog {
	private static final int HANDLER_MESSAGE_UPLOAD_SUCCESS = 10;
	private static final int HANDLER_MESSAGE_UPLOAD_FAILED = 9;
	private static final char HORIZONTAL_LINE = '-';
	private static final String ENDPOINT = "cn-beijing.log.aliyuncs.com";
	private static final String PROJECT = "whr-beijing";
	private static final String LOGSTORE = "iot";
	/**
	 * Null until the STS callback succeeds; asyncUploadLog checks it on every call.
	 */
	private static LOGClient logClient;
	/**
	 * Set before the token request is sent, so a second init returns early even if that request
	 * later fails.
	 */
	private static boolean isInit = false;
	private static Context context;
	private static String sourceIp;
	private static String authorization;
	private static final String TAG = LogUtils2AliLog.class.getSimpleName();
	/** 日志上传的handler */
	private static final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Upload results arrive here but are ignored; the failure text placed in msg.obj is
			// never read.
			case HANDLER_MESSAGE_UPLOAD_SUCCESS:
			case HANDLER_MESSAGE_UPLOAD_FAILED:
				// Do nothing
				break;
			case 1530101:
				// 设置sourceIp
				LogUtils2AliLog.sourceIp = (String) msg.obj;
				break;
			default:
				Log.e(TAG, "msg no value:" + msg.what);
				super.handleMessage(msg);
				break;
			}
		}
	};

	/**
	 * 初始化
	 * 
	 * @param ctx
	 * @param auth 用户登录后生成的auth
	 * @param ip
	 */
	public static void init(Context ctx, String auth, String ip) {
		// Only the first call takes effect; later calls keep the first context, auth and IP.
		if (isInit) {
			return;
		}
		context = ctx;
		authorization = auth;
		isInit = true;
		sourceIp = ip;
		// Returns before the client exists; the client appears only when the token response
		// arrives.
		setupSlsClient();
		SLSLog.enableLog();
	}

	public static void destroy() {
		if (logClient != null) {
			// After this, info only logs a warning and drops entries.
			logClient = null;
		}
	}

	/**
	 * 输出信息
	 * 
	 * @param message
	 */
	public static void info(String message) {
		// Uses whatever sourceIp holds at call time, which is null before init.
		asyncUploadLog(sourceIp, message);
	}

	/**
	 * 请求服务器获取sts的结构
	 */
	private static void setupSlsClient() {
		StsService.requestToken(authorization, new IHttpCallback() {
			@Override
			public void success(JSONObject jsonObject) {
				if (jsonObject == null) {
					Log.e(TAG, "从服务器获取sts失败");
				} else {
					Log.d(TAG, "sts response received");
					// Expects the credentials in a "data" object under accessKeyId,
					// accessKeySecret and accessToken; a missing key yields a null string.
					JSONObject node = jsonObject.getJSONObject("data");
					if (node == null) {
						Log.e(TAG, "从服务器获取sts返回值格式不正确");
					} else {
						String accessKeyId = node.getString("accessKeyId");
						String accessKeySecret = node
								.getString("accessKeySecret");
						String accessToken = node.getString("accessToken");
						StsTokenCredentialProvider provider = new StsTokenCredentialProvider(
								accessKeyId, accessKeySecret, accessToken);
						ClientConfiguration config = new ClientConfiguration();
						config.setConnectionTimeout(15 * 1000); // 连接超时，15秒
						config.setSocketTimeout(15 * 1000); // socket超时，15秒
						config.setMaxConcurrentRequest(5); // 最大并发请求数，5个
						config.setMaxErrorRetry(2); // 失败后最大重试次数，2次
						config.setCachable(false); // 关闭缓存
						config.setConnectType(ClientConfiguration.NetworkPolicy.WWAN_OR_WIFI);
						// Replaces any earlier client; from here on info uploads entries instead
						// of dropping them.
						logClient = new LOGClient(context, ENDPOINT, provider,
								config);
					}
				}
			}

			@Override
			public void error(JSONObject jsonObject) {
				Logger.e(jsonObject.toJSONString());
			}
		});
	}

	/**
	 * simple class name
	 * 
	 * @param str
	 * @return
	 */
	private static String getSimpleClassName(String str) {
		// For "com.aliyun.LogUtils2AliLog", lastIndexOf returns 10 and the substring from 11 is
		// "LogUtils2AliLog"; with no dot, lastIndex is -1 and the whole string is returned.
		int lastIndex = str.lastIndexOf('.');
		return str.substring(lastIndex + 1);
	}

	/**
	 * 获取堆栈信息
	 * 
	 * @return
	 */
	private static String getStack() {
		StackTraceElement[] callStacks = Thread.currentThread()
				.getStackTrace();
		StringBuilder sb = new StringBuilder();
		// Walks from the outermost frame to the innermost, so the thread entry point comes first
		// and the getStackTrace and logging frames come last; each frame becomes a line like "-
		// Foo.bar (Foo.java:42)" ending in CRLF.
		for (int i = callStacks.length - 1; i >= 0; i--) {
			// 简化输出内容
			sb.append(HORIZONTAL_LINE);
			sb.append(' ');
			sb.append(getSimpleClassName(callStacks[i].getClassName()));
			sb.append('.');
			sb.append(callStacks[i].getMethodName());
			sb.append(" (");
			sb.append(callStacks[i].getFileName());
			sb.append(':');
			sb.append(callStacks[i].getLineNumber());
			sb.append(")");
			sb.append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * 上传android日志到阿里的sls系统
	 * 
	 * @param source 设备唯一码
	 * @param message 待输出日志内容
	 */
	private static void asyncUploadLog(String source, String message) {
		final LogGroup logGroup = new LogGroup("Android", source);
		final com.aliyun.sls.android.sdk.model.Log log = new com.aliyun.sls.android.sdk.model.Log();
		// Prefixes the message with the user id, or with a fixed placeholder when Logger has none.
		String userId = Logger.getUserId();
		if (StringUtils.isEmpty(userId)) {
			userId = "未获取到userId";
		}
		log.PutContent("message", userId + " " + message);
		log.PutContent("location", getStack());
		// topic必须有值
		log.PutContent("__topic__", "android");
		log.PutContent("__source__", "product");
		logGroup.PutLog(log);
		// Entries built before the client exists are discarded, not queued.
		if (logClient == null) {
			Log.w(TAG, "log won't upload to cloud.");
		} else {
			try {
				final PostLogRequest request = new PostLogRequest(PROJECT,
						LOGSTORE, logGroup);
				logClient.asyncPostLog(request,
						new CompletedCallback<PostLogRequest, PostLogResult>() {
							@Override
							public void onSuccess(PostLogRequest request,
									PostLogResult result) {
								// Message.obtain(handler) sets the target, so sendToTarget
								// delivers the result to the handler's thread.
								Message message = Message.obtain(handler);
								message.what = HANDLER_MESSAGE_UPLOAD_SUCCESS;
								message.sendToTarget();
							}

							@Override
							public void onFailure(PostLogRequest request,
									LogException exception) {
								Message message = Message.obtain(handler);
								message.what = HANDLER_MESSAGE_UPLOAD_FAILED;
								message.obj = exception.getMessage();
								message.sendToTarget();
							}
						});
			} catch (LogException e) {
				// A LogException from building or posting the request is only logged locally.
				Log.e(TAG, e.toString());
			}
		}
	}

	private LogUtils2AliLog() {
		// empty
	}

}
