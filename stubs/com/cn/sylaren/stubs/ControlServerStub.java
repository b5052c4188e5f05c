package com.cn.sylaren.stubs;

import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDataVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumFrameType;
import com.cn.sylaren.iot.control.smartsocket.decoder.DecoderFactory;
import com.cn.sylaren.iot.control.smartsocket.encoder.EncoderFactory;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;
import com.cn.sylaren.iot.control.smartsocket.utils.WhrEncryptUtils;
import com.cn.sylaren.iot.control.smartsocket.utils.WhrSocketGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.ssl.SslHandler;

/**
 * Stand-in for the control server (a server that commands appliances; not rebuilt here). It listens on
 * loopback, plain TCP or TLS, with the client's framing: a 2-byte length, the wrapper AES and V3 frames.
 * Each command it receives is decoded (the body with the device's key when one is set), recorded, kept
 * as that device's state and answered with a state frame built from it. A raw heartbeat byte is counted
 * and echoed. {@link #push} sends a state frame to every connected client.
 */
public class ControlServerStub implements AutoCloseable {

    private static final byte HEARTBEAT = EnumDataVersion.HEARBEAT.getValue();

    /** Decoded commands, bodies in plain text. */
    public final BlockingQueue<WhrSocketMessage> received = new LinkedBlockingQueue<>();
    /** Heartbeat bytes received. */
    public final BlockingQueue<Byte> heartbeats = new LinkedBlockingQueue<>();

    private final Map<String, String[]> deviceKeys = new ConcurrentHashMap<>();
    private final List<Channel> clients = new CopyOnWriteArrayList<>();
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private final Channel server;

    /**
     * @param port 0 for any free port
     * @param tls  server context, or null for plain TCP
     */
    public ControlServerStub(int port, SSLContext tls) throws InterruptedException {
        server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        if (tls != null) {
                            SSLEngine engine = tls.createSSLEngine();
                            engine.setUseClientMode(false);
                            ch.pipeline().addLast(new SslHandler(engine));
                        }
                        ch.pipeline().addLast(new LengthFieldPrepender(ByteOrder.BIG_ENDIAN, 2, 0, false),
                                new LengthFieldBasedFrameDecoder(ByteOrder.BIG_ENDIAN, 1000, 0, 2, 0, 2, true),
                                new FrameHandler());
                    }
                }).bind("127.0.0.1", port).sync().channel();
    }

    public int port() {
        return ((java.net.InetSocketAddress) server.localAddress()).getPort();
    }

    /** The key and iv the server holds for the device with this MAC address. */
    public void setDeviceKey(String mac, String key, String iv) {
        deviceKeys.put(mac, new String[]{key, iv});
    }

    /** Sends the state body to every connected client as the device's state frame. */
    public void push(String mac, byte[] state) {
        for (Channel client : clients) {
            client.writeAndFlush(Unpooled.wrappedBuffer(stateFrame(null, mac, state)));
        }
    }

    private byte[] stateFrame(String uid, String mac, byte[] state) {
        String[] key = mac == null ? null : deviceKeys.get(mac);
        WhrSocketMessage reply = WhrSocketGenerator.getWhrSocketMessageRaw(EnumFrameType.COMMON_STATE, EnumDataVersion.DEVICEV3,
                state, key == null ? null : key[0], key == null ? null : key[1], uid, null, mac, null);
        if (key == null) {
            // the top bit marks a body that is not encrypted
            reply.getHeader().setType((byte) (EnumDataVersion.DEVICEV3.getValue() | 0x80));
        }
        return EncoderFactory.encode(EnumDeviceName.MOBILE, reply, null, null, false);
    }

    private class FrameHandler extends SimpleChannelInboundHandler<ByteBuf> {
        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            clients.add(ctx.channel());
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            clients.remove(ctx.channel());
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) {
            byte[] bytes = ByteBufUtil.getBytes(frame);
            if (bytes.length == 1 && bytes[0] == HEARTBEAT) {
                heartbeats.add(bytes[0]);
                ctx.writeAndFlush(Unpooled.wrappedBuffer(new byte[]{HEARTBEAT}));
                return;
            }
            WhrSocketMessage message = DecoderFactory.decode(EnumDeviceName.CONTROL, WhrEncryptUtils.wrapperDecrypt(bytes));
            String mac = message.getHeader().getMacAddress();
            String[] key = mac == null ? null : deviceKeys.get(mac);
            if (key != null) {
                byte[] plain = AesUtils.aes_decrypt(message.getContent(), key[0], key[1]);
                if (plain != null) {
                    message.setContent(plain);
                }
            }
            received.add(message);
            ctx.writeAndFlush(Unpooled.wrappedBuffer(stateFrame(message.getHeader().getUid(), mac, message.getContent())));
        }
    }

    @Override
    public void close() {
        server.close().syncUninterruptibly();
        group.shutdownGracefully();
    }

    /** Makes a PKCS12 store holding a new self-signed key pair (alias "control") for 127.0.0.1, with the JDK's keytool. */
    public static void makeKeyStore(File file, String password) throws IOException, InterruptedException {
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "control", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", password, "-keypass", password).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes());
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    /** A server context on the key pair of a store made by {@link #makeKeyStore}. */
    public static SSLContext serverContext(File keyStore, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
