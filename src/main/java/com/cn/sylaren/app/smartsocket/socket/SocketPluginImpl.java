/*
 * Bridges a Cordova WebView to the shared NettyClient socket client and its background
 * NettyService. Calls from JavaScript arrive at execute. Execute dispatches on the action name to
 * methods that write settings into NettyClient.getInstance() and start or stop the service. Most
 * of these methods report success to JavaScript right away, before any network work finishes.
 * Connection events come back later as ACTION_BROADCAST intents. The inner receiver, registered in
 * pluginInitialize and unregistered in onDestroy, turns them into calls on
 * window.whr.plugins.socket. The singleton is the state shared by all calls: setTarget, connect
 * and encryptAndSendBinary all write the user id, so the latest call wins.
 */
package com.cn.sylaren.app.smartsocket.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.android.smartsocket.BroadCastConstants;
import com.cn.sylaren.iot.android.smartsocket.NettyService;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDataVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameType;
import com.cn.sylaren.iot.control.smartsocket.constants.SocketConstantsUtils;
import com.cn.sylaren.iot.control.smartsocket.netty.NettyClient;
import com.cn.sylaren.iot.whrsocket.WhrCallbackContext;
import com.orhanobut.logger.Logger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * socket插件
 */
public class SocketPluginImpl extends CordovaPlugin {

    private static final String TAG = SocketPluginImpl.class.getSimpleName();
    /**
     * 广播接收器,用于将服务端发送的消息传递到webView
     */
    public class ManifestReceiver extends BroadcastReceiver {
        /**
         * Expects the BROAD_KEY extra to be a JSON object with an "action" field naming the event.
         * Intents with any other action are ignored. Each event ends in a javascript: URL loaded
         * into the WebView, posted through runOnUiThread.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if(BroadCastConstants.ACTION_BROADCAST.equals(intent.getAction())){
                String jsonStr = intent.getStringExtra(BroadCastConstants.BROAD_KEY);
                Logger.i(TAG + " 收到的广播内容:"+ jsonStr);

                JSONObject obj = JSONObject.parseObject(jsonStr);
                String action = obj.getString("action");

                String controlUrl = NettyClient.getInstance().getControlUrl() + ":" + NettyClient.getInstance().getControlPort();

                switch (action) {
                    case "receive":
                        // The receive callback gets four arguments: the host as a string literal,
                        // the port as a bare number, the host:port key, and the payload's "data"
                        // field serialized as JSON.
                        String callback = "window.whr.plugins.socket.receive(" + toJsLiteral(NettyClient.getInstance().getControlUrl()) + "," +
                                NettyClient.getInstance().getControlPort() + "," + toJsLiteral(controlUrl) + "," + toJsLiteral(obj.get("data")) + ");";

                        cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:" + callback));
                        break;
                    case "connect":
                        // A true "result" means the service connected, and JavaScript is told
                        // which host:port succeeded. A false result fires the cannot-connect
                        // callback, which takes no arguments.
                        boolean isSuccess = obj.getBoolean("result");
                        if(isSuccess){
                            String callbackConnect = "window.whr.plugins.socket.dispatchConnect(" + toJsLiteral(controlUrl) + ");";
                            cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:" + callbackConnect));
                        }else{
                            cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:window.whr.plugins.socket.dispatchCantconnect();"));
                        }
                        break;
                    case "neverReconnect":
                        cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:window.whr.plugins.socket.dispatchNeverReconnect();"));
                        break;
                    case "closed":
                        cordova.getActivity().runOnUiThread(() -> webView.loadUrl("javascript:window.whr.plugins.socket.dispatchClosed();"))
                        ;break;
                    default:
                        Logger.i(TAG+" socket插件发生未知事件类型:"+action);
                }
            }

        }
    }

    /**
     * 将值序列化为可嵌入javascript: URL的JS字面量
     */
    private static String toJsLiteral(Object value) {
        return JSON.toJSONString(value).replace("%", "\\u0025");
    }

    /**
     * Created in pluginInitialize and unregistered in onDestroy. Both calls must use this same
     * instance on the same activity.
     */
    private ManifestReceiver receiver;

    @Override
    protected void pluginInitialize(){
        // 注册接收广播
        receiver = new ManifestReceiver();
        IntentFilter filter = new IntentFilter(BroadCastConstants.ACTION_BROADCAST);
        cordova.getActivity().registerReceiver(receiver,filter);
    }

    @Override
    public void onDestroy() {
        // 注销广播接收器
        cordova.getActivity().unregisterReceiver(receiver);
    }


    /**
     * Returns true for the seven handled actions and false otherwise, which tells Cordova the
     * action is unknown. Only "setTarget" is matched without regard to case.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if ("connect".equals(action)) {
            connect(args, callbackContext);
            return true;
        }else if("isConnected".equals(action)){
            isConnected(args,callbackContext);
            return true;
        }else if("encryptAndSendBinary".equals(action)){
            encryptAndSendBinary(args, callbackContext);
            return true;
        }else if("setTarget".equalsIgnoreCase(action)){
            setTarget(args, callbackContext);
            return true;
        }else if("disconnect".equals(action)){
            disconnect(args,callbackContext);
            return true;
        }else if("disconnectAll".equals(action)){
            disconnectAll(args,callbackContext);
            return true;
        }else if("sendBlankQuery".equals(action)){
            // The blank query's own callbacks do nothing. JavaScript gets success at once,
            // whatever the query's outcome.
            NettyClient.getInstance().sendBlankQuery(new WhrCallbackContext() {
                @Override
                public void success(String message) {}

                @Override
                public void error(String err) {}
            });
            callbackContext.success();
            return true;
        }
        return false;
    }

    /**
     * Reads seven positional arguments: mac, deviceId, userId, accessKey, accessIv, authorization
     * and deviceDescription. A JavaScript null reaches org.json's getString as the text "null".
     * The MAC becomes a real null (matched in any case), and every other field becomes "" (matched
     * exactly). A missing index throws JSONException, which is caught and sent back as an error.
     */
    private void setTarget(JSONArray args, CallbackContext callbackContext){
        try{
            String macAddress = args.getString(0);
            if("null".equalsIgnoreCase(macAddress)){
                macAddress = null;
            }

            String deviceId = args.getString(1);
            if("null".equals(deviceId)){
                deviceId = "";
            }

            String userId = args.getString(2);
            if("null".equals(userId)){
                userId = "";
            }

            String accessKey = args.getString(3);
            if("null".equals(accessKey)){
                accessKey = "";
            }

            String accessIv = args.getString(4);
            if("null".equals(accessIv)){
                accessIv = "";

            }

            String authorization = args.getString(5);
            if("null".equals(authorization)){
                authorization = "";
            }

            String deviceDescription = args.getString(6);
            if("null".equals(deviceDescription)){
                deviceDescription = "";
            }

            NettyClient.getInstance().setMacAddress(macAddress);
            NettyClient.getInstance().setDeviceId(deviceId);
            NettyClient.getInstance().setUserId(userId);
            NettyClient.getInstance().setAccessKey(accessKey);
            NettyClient.getInstance().setAccessIv(accessIv);
            NettyClient.getInstance().setAuthorization(authorization);

            // deviceDescription is parsed with fastjson. When the parse returns null, only an
            // error is logged. The target fields above are still applied and success is still
            // reported.
            JSONObject obj = JSONObject.parseObject(deviceDescription);
            if(obj == null){
                Logger.e(TAG,"设置目标失败，deviceDescription为空");
            }else{
                // This is null when the description has no "receive" key, and that null is stored
                // on the client as it is.
                JSONObject receiveObj = obj.getJSONObject("receive");
                NettyClient.getInstance().setReceiveObj(receiveObj);
            }
            Logger.i("已设置目标机器:macAddress="+macAddress+";deviceId="+deviceId +";userId="+userId);
            callbackContext.success();
        }catch (JSONException e){
            Logger.e(TAG+" "+e.getLocalizedMessage());
            callbackContext.error("Invalid parameters for 'setTarget' action: " + e.getMessage());
        }
    }


    /**
     * connect
     * @param args              参数
     * @param callbackContext   回调
     */
    private void connect(JSONArray args, CallbackContext callbackContext) {
        // Only two arguments are checked, but indexes 2–4 are read too. A shorter array throws
        // JSONException there, which the catch turns into an error callback.
        if (args.length() < 2) {
            callbackContext.error("Missing arguments when calling 'connect' action.");
            return;
        }

        try {
            String userId = args.getString(0);
            String authorization = args.getString(1);

            String host = args.getString(2);
            int port = args.getInt(3);
            boolean isEnabledTls = args.getBoolean(4);

            // Writes the static key and iv in SocketConstantsUtils, which the rest of the socket
            // code shares. This must happen before the service starts using them.
            SocketConstantsUtils.key = "CHANGE_ME_KEY_16";
            SocketConstantsUtils.iv = "CHANGE_ME_IV_16B";

            NettyClient.getInstance().setControlUrl(host);
            NettyClient.getInstance().setControlPort(port);
            NettyClient.getInstance().setUserId(userId);
            NettyClient.getInstance().setAuthorization(authorization);
            NettyClient.getInstance().setEnableTls(isEnabledTls);
            // Paired with setKeepTrying(false) in disconnect and disconnectAll. Until one of those
            // runs, the flag stays true on the singleton.
            NettyClient.getInstance().setKeepTrying(true);
            NettyClient.getInstance().setDeviceType(EnumDataVersion.MOBILEV1);

            // 启动服务
            Intent nettyService = new Intent(cordova.getActivity(), NettyService.class);
            // The connect attempt runs in the service. Its outcome reaches JavaScript later as a
            // "connect" broadcast, so the success below only echoes "host:port".
            cordova.getActivity().startService(nettyService);

            // 因为是异步执行的,直接返回
            callbackContext.success(host+":"+port);
        }catch (JSONException e) {
            Logger.e("socket连接参数异常:"+e.getLocalizedMessage());
            callbackContext.error("Invalid parameters for 'connect' action: " + e.getMessage());
        }
    }

    /**
     * 结束服务
     * @param args 参数
     * @param callbackContext 回调
     */
    private void disconnect(JSONArray args, CallbackContext callbackContext) {
        // The flag is cleared before the argument check, so a call with no arguments still clears
        // it, even though the service keeps running. The argument's value is never read.
        NettyClient.getInstance().setKeepTrying(false);
        if(args.length() < 1){
            callbackContext.error("Missing arguments when calling 'disconnect' action.");
            return;
        }else{
            // 停止服务
            Intent nettyService = new Intent(cordova.getActivity(), NettyService.class);
            cordova.getActivity().stopService(nettyService);
            callbackContext.success();
        }
    }

    /**
     * Disconnect node from control server.
     */
    private void disconnectAll(JSONArray args, CallbackContext callbackContext) {
        // Does the same as disconnect, minus the argument check: clears the flag, stops the
        // service and always reports success.
        NettyClient.getInstance().setKeepTrying(false);

        // 停止服务
        Intent nettyService = new Intent(cordova.getActivity(), NettyService.class);
        cordova.getActivity().stopService(nettyService);
        callbackContext.success();
    }

    /**
     * 是否连接中
     */
    private void isConnected(JSONArray args, CallbackContext callbackContext){
        if(args.length() < 1){
            callbackContext.error("Missing arguments when calling 'isConnected' action.");
            return;
        }else{
            boolean isConnected = NettyClient.getInstance().isConnected();
            // The connection state is sent as 1 or 0 because the callback is given an int. At
            // least one argument is required, but its value is not used.
            callbackContext.success(isConnected?1:0);
        }
    }

    /**
     * Encrypt and send information.(异步方法，立即返回)
     * @param args 参数 0:mesh<br/> 2: user_id(h5);目前用sourceString(app);<br/>
     *             3: mac(number) or deviceId;<br/>6: data(hex字符串); 7: frameType;可空
     * @param callbackContext 回调
     */
    private void encryptAndSendBinary(JSONArray args, CallbackContext callbackContext){
        // Only two arguments are checked, yet indexes 0, 2, 3 and 6 are required. A missing one
        // throws JSONException, which is reported by the catch. Index 7 is read with optString,
        // which gives "" when absent, so the frame type falls back to COMMON_COMMAND.
        if(args.length()<2){
            callbackContext.error("Missing arguments when calling 'sendBinary' action.");
            return;
        }

        try{
            // socket连接ip:port
            // mesh
            String mesh = args.getString(0);
            // (h5)userId (app)sourceString
            String userId = args.getString(2);
            // (h5)macAddress (app)deviceId
            String deviceId = args.getString(3);
            // 16进制数据
            String hex = args.getString(6);
            // 自定义帧类型
            String frameTypeStr = args.optString(7);
            EnumFrameType frameType;
            if(StringUtils.isNotEmpty(frameTypeStr) && !"null".equals(frameTypeStr)){
                // The frame type is parsed as a decimal integer and cast to a byte before lookup.
                // For example, "5" looks up byte 5.
                frameType = EnumFrameType.getValue((byte) Integer.parseInt(frameTypeStr));
            }else{
                frameType = EnumFrameType.COMMON_COMMAND;
            }

            // 设置user_id
            NettyClient.getInstance().setUserId(userId);

            // 设置连接ip:port
            String[] contents = mesh.split(":");
            NettyClient.getInstance().setControlUrl(contents[0]);
            NettyClient.getInstance().setControlPort(Integer.parseInt(contents[1]));
            // 设置设备macAddress
            int macAddressLength = 12;
            // An id of exactly 12 characters is stored as the MAC address, which is the length of
            // a MAC written without separators. Any other length is stored as the device id.
            if(deviceId.length() == macAddressLength){
                NettyClient.getInstance().setMacAddress(deviceId);
            }else{
                NettyClient.getInstance().setDeviceId(deviceId);
            }

            NettyClient.getInstance().setControlUrl(mesh);

            // 发送数据
            byte[] data = HexUtils.hexStringToBytes(hex.replace(" ",""));
            // The hex text has its spaces removed before conversion. For example, "0A 1B" becomes
            // the bytes 0x0A and 0x1B. The send's callbacks only log, and JavaScript gets success
            // immediately, before the send result is known.
            NettyClient.getInstance().sendMsgToServer(frameType,data,new WhrCallbackContext() {
                @Override
                public void success(String message) {
                    Logger.d("发送成功:"+hex);
                }

                @Override
                public void error(String err) {
                    Logger.e("发送失败,err="+err);
                }
            });

            callbackContext.success();

        }catch (JSONException e){
            callbackContext.error("Unexpected error sending information: " + e.getMessage());
        }

    }

}
