/*
 * A single shared client keeps one Netty TCP connection to a control server. It also holds a list
 * of devices matched by MAC and a chosen target device, whose access key and IV encrypt outgoing
 * frames. Callers set the device mode, server address, listener and, for MOBILEV2, a user with an
 * id before calling connect(); a successful connect stores the channel, marks the client
 * connected, sends a blank query in MOBILEV2 mode and starts the heartbeat. Sends pass through
 * sendMsgToServer, which picks a protocol type by device mode, encrypts, drops two leading bytes
 * and hands the frame to sendRawData. Failed connects feed reconnect(), which counts down
 * reconnectNum with a sleep between tries and then gives up and notifies the listener. State lives
 * in plain fields shared by caller threads and Netty callbacks, and only connect() is
 * synchronized.
 */
package com.cn.sylaren.app.smartsocket.netty;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cn.sylaren.iot.commonutil.ByteArrayUtils;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.ralrivia.commonutils.WhrEncryptUtils;
import com.cn.ralrivia.commonutils.WhrPublicConstants.DEVICE_MODE;
import com.cn.ralrivia.commonutils.WhrPublicConstants.WhrProtocalType;
import com.cn.ralrivia.whrsocket.WhrCallbackContext;
import com.cn.ralrivia.whrsocket.WhrHexDataAnalysis;
import com.cn.sylaren.app.smartsocket.utils.SocketConstantsUtils;
import com.cn.sylaren.iot.model.DeviceInfo;
import com.cn.sylaren.iot.model.UserInfo;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyClient {
    private static final Logger log = LoggerFactory.getLogger(NettyClient.class);

    /**
     * Created anew by each connect() that is not already connected and shut down by disconnect();
     * it is null until the first connect().
     */
    private EventLoopGroup group;
    private NettyListener nettyListener;
    /**
     * Set true by the connect future and by the handler's channelActive, and false on failure,
     * disconnect and channelInactive; both send paths refuse to send while it is false.
     */
    private boolean isConnect;
    /**
     * Set from the connect future on success; disconnect() does not clear it, so the send paths
     * also check isConnect.
     */
    private Channel channel;
    /**
     * Remaining reconnect attempts. connect() and a successful connect restore it to the full
     * count, and disconnect() sets it to 0; a connect made by reconnect() keeps what is left.
     */
    private int reconnectNum = SocketConstantsUtils.reconnectTryCount;
    /**
     * Set true by reconnect() just before it calls connect(), so that call keeps the remaining
     * attempts instead of restoring the full count; connect() clears it at once.
     */
    private boolean reconnecting;
    /**
     * Only setTargetMac assigns a real value, and only a MAC found in the list; sendMsgToServer
     * turns null into "" and stores it back here.
     */
    private String targetMac;
    private DEVICE_MODE deviceMode;//设备类型
    private int deviceIndexInList = -1;//目标设备在设备列表中的位置
    //设备列表
    private List<DeviceInfo> prdDevices = new ArrayList<>();
    private String controlUrl;//IP
    private int controlPort;//PORT
    /**
     * Its user id is the identity sent in MOBILEV1, MOBILEV2 and the fallback mode, and connect()
     * requires it for MOBILEV2.
     */
    UserInfo userInfo;
    /**
     * This flag and the four TLS values are read only when connect() builds a new initializer, so
     * changes take effect on the next connect.
     */
    private boolean enableTls;
    private String clientCertFile;
    private String clientTrustFile;
    private String clientStorePass;
    private String clientKeyPass;

    private NettyClient() {
    }

    /**
     * Holder idiom: the JVM creates the instance when getInstance() first touches this class, and
     * class initialization makes that creation happen once.
     */
    private static class SingleonHolder {
        public static final NettyClient instance = new NettyClient();
    }

    public String getControlUrl() {
        return controlUrl;
    }

    public void setControlUrl(String controlUrl) {
        if (controlUrl.contains(":")) {
            String[] urls = controlUrl.split(":");
            if (urls.length < 2) {
                if (log.isWarnEnabled()) {
                    log.warn("参数异常，查看ip和端口是否完整");
                }
                return;
            }
            this.controlUrl = urls[0];
            if (urls[1] != null && StringUtils.isInteger(urls[1])) {
                this.controlPort = Integer.parseInt(urls[1]);
            }
        } else {
            this.controlUrl = controlUrl;
        }
    }

    public int getControlPort() {
        return controlPort;
    }

    public void setControlPort(int controlPort) {
        this.controlPort = controlPort;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public String getTargetMac() {
        return targetMac;
    }

    public int getDeviceIndexInList() {
        return deviceIndexInList;
    }

    public void setDeviceIndexInList(int deviceIndexInList) {
        this.deviceIndexInList = deviceIndexInList;
    }

    public List<DeviceInfo> getPrdDevices() {
        return prdDevices;
    }

    public void setPrdDevices(List<DeviceInfo> prdDevices) {
        this.prdDevices = prdDevices;
    }

    public NettyListener getNettyListener() {
        return nettyListener;
    }

    public void setNettyListener(NettyListener nettyListener) {
        this.nettyListener = nettyListener;
    }

    public boolean isConnect() {
        return isConnect;
    }

    public void setConnect(boolean connect) {
        isConnect = connect;
    }

    public int getReconnectNum() {
        return reconnectNum;
    }

    public void setReconnectNum(int reconnectNum) {
        this.reconnectNum = reconnectNum;
    }

    public DEVICE_MODE getDeviceMode() {
        return deviceMode;
    }

    public void setDeviceMode(DEVICE_MODE d_mode) {
        this.deviceMode = d_mode;
    }

    public static NettyClient getInstance() {
        return SingleonHolder.instance;
    }

    /**
     * 向列表中插入设备，mac值相同的认为同一个设备并更新设备信息
     * 新增设备时返回true
     *
     * @param device
     */
    public boolean insertPrdDevice(DeviceInfo device) {
        // Linear scan by MAC that skips null entries; an entry whose own MAC is null makes equals
        // throw. An existing match returns false, and no match appends the device and returns
        // true.
        boolean ret = false;
        int index = -1;
        for (int i = 0; i < prdDevices.size(); i++) {
            DeviceInfo device1 = prdDevices.get(i);
            if (device1 == null) {
                if (log.isErrorEnabled()) {
                    log.error("(NettyClient insertPrdDevice) prd device mac is null");
                }
            } else {
                if (device1.getMac().equals(device.getMac())) {
                    index = i;
                    break;
                }
            }
        }
        // Copies the fields onto the object already in the list rather than replacing it, so its
        // position is unchanged and a stored deviceIndexInList still points at the same device.
        if (index > -1) {
            prdDevices.get(index).setAccessKey(device.getAccessKey());
            prdDevices.get(index).setAccessIv(device.getAccessIv());
            prdDevices.get(index).setDeviceDescription(device.getDeviceDescription());
            prdDevices.get(index).setDeviceId(device.getDeviceId());
            prdDevices.get(index).setPcbPlatformId(device.getPcbPlatformId());
            prdDevices.get(index).setBindMainUser(device.getBindMainUser());
            prdDevices.get(index).setSupplierId(device.getSupplierId());
            prdDevices.get(index).setPcbPlatformModelVersion(device.getPcbPlatformModelVersion());
            prdDevices.get(index).setModelId(device.getModelId());
            prdDevices.get(index).setLatitude(device.getLatitude());
            prdDevices.get(index).setLongitude(device.getLongitude());
            prdDevices.get(index).setPcbPlatformModelLow(device.getPcbPlatformModelLow());
            prdDevices.get(index).setPcbPlatformModelHigh(device.getPcbPlatformModelHigh());
            prdDevices.get(index).setControlPort(device.getControlPort());
            prdDevices.get(index).setControlIp(device.getControlIp());
        } else {
            ret = true;
            prdDevices.add(device);
        }
        return ret;
    }
    /**
     * Converts each element with insertJSPrdDevice and ignores whether any of them was new, so the
     * result is true for every array, empty ones included.
     */
    public boolean insertPrdDevice(JSONArray jsonArray){
        for(int i=0;i<jsonArray.size();i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            insertJSPrdDevice(jsonObject);
        }
        return true;
    }
    /**
     * The parameter shadows the prdDevices field, so inside this method the name means the JSON
     * object. It reads snake_case keys, and the control address comes from this client's current
     * controlUrl and controlPort rather than from the JSON, so setControlUrl should run first.
     */
    private boolean insertJSPrdDevice(JSONObject prdDevices){
        DeviceInfo dev = new DeviceInfo();
        dev.setDeviceDescription(prdDevices.getString("device_description"));
        dev.setAccessKey(prdDevices.getString("accessKey"));
        dev.setAccessIv(prdDevices.getString("accessIv"));
        dev.setDeviceId(prdDevices.getString("id"));
        UserInfo userInfo = new UserInfo();
        userInfo.setUserId(prdDevices.getString("user_id"));
        dev.setBindMainUser(userInfo);
        dev.setControlIp(controlUrl);
        dev.setControlPort(controlPort);
        dev.setModelId(prdDevices.getString("model_id"));
        dev.setMac(prdDevices.getString("mac_addr"));
        return insertPrdDevice(dev);
    }
    /**
     * Expects camelCase keys plus a nested prdModels object, and a missing prdModels makes this
     * method throw.
     */
    public boolean insertPrdDevice(JSONObject prdDevices) {
        JSONObject jsonObject = prdDevices.getJSONObject("prdModels");
        DeviceInfo dev = new DeviceInfo();
        dev.setDeviceDescription(jsonObject.getString("deviceDescription"));
        dev.setAccessKey(prdDevices.getString("accessKey"));
        dev.setAccessIv(prdDevices.getString("accessIv"));
        dev.setDeviceId(prdDevices.getString("deviceId"));
        dev.setPcbPlatformId(prdDevices.getString("pcbPlatformId"));
        UserInfo userInfo = new UserInfo();
        userInfo.setUserId(prdDevices.getString("userId"));
        dev.setBindMainUser(userInfo);
        dev.setPcbPlatformModelVersion(prdDevices.getString("pcbPlatformModelVersion"));
        dev.setPcbPlatformModelLow(prdDevices.getString("pcbPlatformModelLow"));
        dev.setPcbPlatformModelHigh(prdDevices.getString("pcbPlatformModelHigh"));

        // deviceDescription is read as a string above and as a nested object here, and fastjson's
        // getIntValue gives 0 when port is absent.
        JSONObject cloudurl = jsonObject.getJSONObject("deviceDescription").getJSONObject("control_cloud_url");
        dev.setControlPort(cloudurl.getIntValue("port"));
        dev.setControlIp(cloudurl.getString("ip"));
        dev.setMac(prdDevices.getString("macAddr"));
        return insertPrdDevice(dev);
    }

    /**
     * Walks the envelope d → Table → rows, for example
     * {"d":{"Table":{"rows":[{"prdDevices":{...}}]}}}, and returns false only when one of those
     * levels is missing. Rows are then inserted one by one and the result is true even when rows
     * is empty.
     */
    public boolean insertPrdDevice(String jsonStr) {
        JSONObject jsonObject = JSONObject.parseObject(jsonStr);
        if (jsonObject == null)
            return false;
        jsonObject = jsonObject.getJSONObject("d");
        if (jsonObject == null)
            return false;
        jsonObject = jsonObject.getJSONObject("Table");
        if (jsonObject == null)
            return false;
        JSONArray devList = jsonObject.getJSONArray("rows");
        if (devList == null)
            return false;
        for (int i = 0; i < devList.size(); i++) {
            JSONObject onedev = devList.getJSONObject(i);
            // A row without a prdDevices object yields null here, and the JSONObject overload then
            // fails on it.
            onedev = onedev.getJSONObject("prdDevices");
            insertPrdDevice(onedev);
        }
        return true;
    }

    /**
     * 删除设备
     *
     * @param mac
     */
    public boolean removePrdDevice(String mac) {
        // Removes only the first entry with a matching MAC. A null entry in the list makes
        // device.getMac() throw.
        boolean ret = false;
        Iterator<DeviceInfo> it = prdDevices.iterator();
        while (it.hasNext()) {
            DeviceInfo device = it.next();
            if (device.getMac().equals(mac)) {
                it.remove();
                // Recomputes the target's index after the list shifts. For example, with list
                // [A,B,C] and target C at index 2, removing A moves the index to 1; removing C
                // itself leaves the index at -1 and targetMac at null.
                setTargetMac(targetMac);
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * 查找设备是否存在
     * 存在：返回true
     * 不存在：返回false
     *
     * @param mac
     */
    public boolean isExistsPrdDevice(String mac) {
        // Linear scan by MAC; a null list entry makes this throw.
        boolean ret = false;
        for (DeviceInfo device : prdDevices) {
            //按mac查找设备
            if (device.getMac().equals(mac)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * 设置发送数据时的默认设备
     * 同时确定目标设备在列表中的位置
     *
     * @param targetMac
     */
    public void setTargetMac(String targetMac) {
        // Clears the index and MAC first, so any miss leaves no target. A null or empty MAC never
        // matches, and every miss logs an error. For example, with list [A,B], setTargetMac("B")
        // stores index 1.
        deviceIndexInList = -1;
        this.targetMac = null;
        for (int i = 0; i < prdDevices.size(); i++) {
            DeviceInfo device = prdDevices.get(i);
            //按mac查找目标设备
            if (targetMac != null && device.getMac().equals(targetMac) && !"".equals(targetMac)) {
                this.targetMac = targetMac;
                deviceIndexInList = i;
                break;
            }
        }
        if (deviceIndexInList == -1) {
            if (log.isErrorEnabled()) {
                log.error("when set target mac but neither accessKey or accessIv");
            }
        }
    }

    /**
     * Returns the entry at the index stored by setTargetMac, found again when a device is removed.
     */
    public DeviceInfo getTargetDevice() {
        // The index comes from setTargetMac, and updates by insertPrdDevice keep positions
        // unchanged; after setPrdDevices, setTargetMac has to run again to recompute it.
        if (deviceIndexInList > -1) {
            return prdDevices.get(deviceIndexInList);
        }
        return null;
    }

    /**
     * 设置tls连接使用的证书文件
     *
     * @param clientCertFile
     * @param clientTrustFile
     * @param clientStorePass
     * @param clientKeyPass
     */
    public void setTlsParams(String clientCertFile, String clientTrustFile, String clientStorePass, String clientKeyPass) {
        // Only stored here; each connect() hands them to a new NettyClientInitializer.
        this.clientCertFile = clientCertFile;
        this.clientTrustFile = clientTrustFile;
        this.clientStorePass = clientStorePass;
        this.clientKeyPass = clientKeyPass;
    }

    /**
     * 设置是否使能tls
     *
     * @param enableTls
     */
    public void setEnableTls(boolean enableTls) {
        this.enableTls = enableTls;
    }


    /**
     * 连接服务器
     */
    public synchronized NettyClient connect() throws WhrNettyException {
        // An outside call restores the full attempt count, while a call from reconnect() keeps
        // what is left.
        if (!reconnecting) {
            reconnectNum = SocketConstantsUtils.reconnectTryCount;
        }
        reconnecting = false;
        // Exception code 0 means no device mode is set, and code 1 means a MOBILEV2 connect lacks
        // a user or user id.
        if (deviceMode == null)
            throw new WhrNettyException("in NettyClient: deviceMode not set",0);
        if(deviceMode.equals(DEVICE_MODE.MOBILEV2)&&(userInfo ==null||userInfo.getUserId()==null)){
            throw new WhrNettyException("in NettyClient:user或userId is null , cant connect to server.",1);
        }

        // When already connected, the method returns this without opening a second channel.
        if (!isConnect) {
            group = new NioEventLoopGroup();

            final NettyClientInitializer nettyClientInitializer =
                    new NettyClientInitializer(nettyListener, clientTrustFile, clientCertFile, clientStorePass, clientKeyPass, enableTls);
            Bootstrap b = new Bootstrap();
            b.group(group).option(ChannelOption.SO_KEEPALIVE, true)
                    .channel(NioSocketChannel.class)
                    .handler(nettyClientInitializer);
            //连接服务器
            try {
                if (log.isInfoEnabled()) {
                    log.info("in NettyClient: connect to server:" + controlUrl + ":" + controlPort);
                }
                // The listener runs on a Netty thread once the attempt completes, and sync()
                // blocks this caller until then. On failure, sync() rethrows the cause, so the
                // catch block below also runs.
                b.connect(controlUrl, controlPort).addListener((ChannelFutureListener) channelFuture -> {
                    if (channelFuture.isSuccess()) {
                        reconnectNum = SocketConstantsUtils.reconnectTryCount;
                        // isConnect and channel must be set before authenticData, because the send
                        // path checks both.
                        isConnect = true;
                        channel = channelFuture.channel();
                        if (log.isInfoEnabled()) {
                            log.info("in NettyClient: connect future success,deviceMode=" + deviceMode);
                        }
                        if (deviceMode == DEVICE_MODE.MOBILEV2) {
                            if (log.isInfoEnabled()) {
                                log.info("in NettyClient: send state when connect");
                            }
                            authenticData();
                        }
                        // The heartbeat starts after each successful connect and is shut down on
                        // failures, disconnect and give-up.
                        NettyHeartbeat.start();
                    } else {
                        isConnect = false;
                    }
                }).sync();
            } catch (Exception e) {
                // The retry runs inside this synchronized method, and each failed retry enters
                // this catch again. The recursion depth is bounded by reconnectNum.
                isConnect = false;
                nettyListener.onServiceStatusConnectChanged(SocketConstantsUtils.STATUS.STATUS_CONNECT_ERROR);
                NettyHeartbeat.shutdown();
                reconnect();
                // This logs only after reconnect() returns, so logs from nested attempts appear
                // before it.
                log.error(e.toString());
            }
        }
        return this;
    }

    /**
     * 断开
     */
    public void disconnect() {
        // Zeroing the count means a reconnect() reached afterwards takes the give-up branch. group
        // is only created by connect(), so calling this method before any connect throws.
        isConnect = false;
        reconnectNum = 0;
        group.shutdownGracefully();
        NettyHeartbeat.shutdown();
    }

    /**
     * 断线重连机制
     */
    public void reconnect() throws WhrNettyException {
        // Retries only while attempts remain and the client is not connected. With a full count of
        // 3, an outside connect makes one attempt plus three retries, each preceded by a sleep,
        // before a failure reaches the else branch.
        if (reconnectNum > 0 && !isConnect) {
            //重试次数-1
            setReconnectNum(--reconnectNum);
            try {
                // This blocks the calling thread, which is a Netty thread when reconnect() is
                // called from channelInactive. An interrupt is logged and the retry goes ahead
                // without the rest of the wait.
                Thread.sleep(SocketConstantsUtils.reconnectInterval);
            } catch (InterruptedException e) {
                if (log.isErrorEnabled()) {
                    log.error(e.toString());
                }
            }
            if (log.isInfoEnabled()) {
                log.info("in NettyClient: reconnect,reduce count=" + reconnectNum);
            }
            // The old group is shut down before connect() creates a new one, so groups do not
            // accumulate across retries; the attempts left are kept across both.
            int left = reconnectNum;
            disconnect();
            reconnectNum = left;
            // Tells the next connect() not to reset reconnectNum to the full count.
            reconnecting = true;
            connect();
        } else {
            // Also reached when the client is already connected, which then disconnects. The
            // disconnect call zeroes the count again, so the next outside connect() restores it.
            setReconnectNum(SocketConstantsUtils.reconnectTryCount);
            disconnect();
            nettyListener.onServiceStatusConnectChanged(SocketConstantsUtils.STATUS.STATUS_NEVER_RETRY);
            NettyHeartbeat.shutdown();
        }
    }

    /**
     * tcp服务连接成功后，发送一次补零查询
     */
    private void authenticData() throws WhrNettyException {
        /**
         * 补零查询设备状态
         */
        sendBlankQuery(new WhrCallbackContext() {
            // Both callbacks only delegate to the base WhrCallbackContext, so the outcome of the
            // blank query is not acted on here.
            @Override
            public void success(String resultStr) {
                super.success(resultStr);
            }

            @Override
            public void error(String errorStr) {
                super.error(errorStr);
            }
        });
    }

    /**
     * 补零查询
     *
     * @return
     * @throws WhrNettyException
     */
    public boolean sendBlankQuery(WhrCallbackContext callbackContext) throws WhrNettyException {
        // Sends a fixed two-byte payload, which is encrypted and framed like any other message.
        byte[] sendData = WhrEncryptUtils.hexStringToBytes("1a 03".replace(" ", ""));
        return sendMsgToServer(sendData, callbackContext);
    }

    /**
     * 发送十六进制字符串数据
     *
     * @param sendDta
     * @param callbackContext
     * @return
     */
    public boolean sendHexStringToServer(String sendDta, WhrCallbackContext callbackContext) {
        try {
            if (sendDta == null) {
                if (log.isErrorEnabled()) {
                    log.error("send data is null");
                }
                return false;
            }
            // Spaces are removed first, so "1a 03" and "1a03" give the same bytes. A
            // WhrNettyException from the send is logged and returned as false.
            byte[] sendData = WhrEncryptUtils.hexStringToBytes(sendDta.replace(" ", ""));
            return sendMsgToServer(sendData, callbackContext);
        } catch (WhrNettyException e) {
            if (log.isErrorEnabled()) {
                log.error(e.toString());
            }
            return false;
        }
    }

    /**
     * Returns false for early rejections and when encryption produced null.
     */
    public boolean sendMsgToServer(byte[] rawDta, WhrCallbackContext callbackContext) throws WhrNettyException {
        // A missing device mode throws; a closed channel only returns false.
        if (deviceMode == null)
            throw new WhrNettyException("in NettyClient: deviceMode not set",0);
        if (log.isInfoEnabled()) {
            log.info("in NettyClient: deviceMode=" + deviceMode);
        }
        String targetAccessKey = null;
        String targetAccessIv = null;
        // The size check guards against an index left over from a replaced list. A key or IV not
        // found stays null.
        if (deviceIndexInList > -1 && prdDevices.size() > deviceIndexInList) {
            targetAccessKey = prdDevices.get(deviceIndexInList).getAccessKey();
            targetAccessIv = prdDevices.get(deviceIndexInList).getAccessIv();
        }
        boolean ret = true;
        if (channel == null || !isConnect) {
            if (log.isErrorEnabled()) {
                log.error("channel is null or not connect when send data");
            }
            return false;
        }
        // The "" is stored in the field, so getTargetMac() returns "" afterwards rather than null.
        if (targetMac == null) {
            targetMac = "";
        }

        byte[] byteBuf = null;
        //数据加密封装
        if (deviceMode.equals(DEVICE_MODE.DEVICE)) {
            if (targetAccessKey == null) {
                if (log.isErrorEnabled()) {
                    log.error("in NettyClient: decrypt data error,accessKey is null");
                }
                return false;
            }
            if (targetAccessIv == null) {
                if (log.isErrorEnabled()) {
                    log.error("in NettyClient: decrypt data error,accessIv is null");
                }
                return false;
            }
            if ("".equals(targetMac)) {
                if (log.isErrorEnabled()) {
                    log.error("send data from device,target should not be empty,please call setTarget()");
                }
            }

            byteBuf = WhrHexDataAnalysis.encrypt(WhrProtocalType.Mac, targetMac, null, "", rawDta, targetAccessKey, targetAccessIv);
        } else if (deviceMode.equals(DEVICE_MODE.MOBILEV2)) {
            byteBuf = WhrHexDataAnalysis.encrypt(WhrProtocalType.UserId2, userInfo.getUserId(), targetMac, "", rawDta, targetAccessKey == null ? "" : targetAccessKey, targetAccessIv == null ? "" : targetAccessIv);
        } else if (deviceMode.equals(DEVICE_MODE.MOBILEV1)) {
            byteBuf = WhrHexDataAnalysis.encrypt(WhrProtocalType.UserId, userInfo.getUserId(), targetMac, "", rawDta, targetAccessKey == null ? "" : targetAccessKey, targetAccessIv == null ? "" : targetAccessIv);
        } else {
            if (targetAccessKey == null) {
                if (log.isErrorEnabled()) {
                    log.error("in NettyClient: decrypt data error,accessKey is null");
                }
                return false;
            }
            if (targetAccessIv == null) {
                if (log.isErrorEnabled()) {
                    log.error("in NettyClient: decrypt data error,accessIv is null");
                }
                return false;
            }
            byteBuf = WhrHexDataAnalysis.encrypt(WhrProtocalType.Mac, userInfo.getUserId(), targetMac, "", rawDta, targetAccessKey == null ? "" : targetAccessKey, targetAccessIv == null ? "" : targetAccessIv);
        }
        // 去掉前两个字节后发送
        if (byteBuf == null) {
            if (log.isErrorEnabled()) {
                log.error("in NettyClient: encry data error,byte[] is null");
            }
            return false;
        } else
            byteBuf = ByteArrayUtils.subBytes(byteBuf, 2, byteBuf.length - 2);
        if (log.isInfoEnabled()) {
            log.info("in NettyClient: prepare send byte[] is:" + WhrEncryptUtils.bytesToHexString(byteBuf));
        }
        // True here only means the frame was handed to Netty; whether the write succeeded is
        // reported to the callback.
        sendRawData(byteBuf, callbackContext);
        return ret;
    }

    /**
     * 发送封装后的数据
     *
     * @param rawbytes
     * @param callbackContext
     */
    public void sendRawData(byte[] rawbytes, WhrCallbackContext callbackContext) {
        if (channel == null || !isConnect) {
            if (log.isErrorEnabled()) {
                log.error("channel is null or not connect when send data");
            }
            return;
        }
        // copiedBuffer copies the array into a new buffer, so the caller may reuse rawbytes;
        // writeAndFlush releases the buffer once it is written.
        ByteBuf byteBufs = Unpooled.copiedBuffer(rawbytes);
        // The listener runs on a Netty thread and calls success or error exactly once, so
        // callbackContext must not be null.
        channel.writeAndFlush(byteBufs).addListener((ChannelFutureListener) future -> {
            if (future.isSuccess()) {
                if (log.isInfoEnabled()) {
                    log.info("in NettyClient: send data successful");
                }
                callbackContext.success("send data success");
            } else {
                if (log.isErrorEnabled()) {
                    log.error("in NettyClient: send data failure");
                }
                callbackContext.error("send data error");
            }
        });
    }
}
