/*
 * Turns each raw inbound frame into a decrypted WhrSocketMessage for the next handler. The frame
 * is read whole and single-byte heartbeat or offline replies are dropped. Next, the outer wrapper
 * is removed with WhrEncryptUtils and the result is parsed by DecoderFactory. The body is then
 * decrypted with the NettyClient access key and iv, retrying with the key and iv taken from the
 * authorization string, and the message goes on only if a non-empty body results.
 */
package com.cn.sylaren.iot.control.smartsocket.netty.handler;

import com.cn.ralrivia.commonutils.AesUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;
import com.cn.sylaren.iot.commonutil.StringUtils;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDataVersion;
import com.cn.sylaren.iot.control.smartsocket.constants.EnumDeviceName;
import com.cn.sylaren.iot.control.smartsocket.decoder.DecoderFactory;
import com.cn.sylaren.iot.control.smartsocket.entity.WhrSocketMessage;
import com.cn.sylaren.iot.control.smartsocket.netty.NettyClient;
import com.cn.sylaren.iot.control.smartsocket.utils.WhrEncryptUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.util.CharsetUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解包器
 *
 */
public class WhrAesDecryptDecoder extends MessageToMessageDecoder<Object> {
    private static final Logger log = LoggerFactory.getLogger(WhrAesDecryptDecoder.class);

    @Override
    protected void decode(ChannelHandlerContext ctx, Object msg, List<Object> out) {

        ByteBuf pack = (ByteBuf) msg;

        // A buffer with no references left has already been freed and cannot be read, so it is
        // skipped.
        if (pack.refCnt() == 0) {
            return;
        }

        int len = pack.readableBytes();
        // toString does not move the reader index, so the same bytes are still read into raw
        // below.
        String s = pack.toString(CharsetUtil.UTF_8);

        byte[] raw = new byte[len];
        pack.readBytes(raw);

        // Heartbeat and offline replies are one raw byte and never produce a message; a wrapped frame
        // may start with the same byte. An empty frame would throw here.
        if (len == 1 && s.charAt(0) == EnumDataVersion.HEARBEAT.getValue()) {
            return;
        }
        if (len == 1 && s.charAt(0) == EnumDataVersion.OFFLINE.getValue()) {
            if (log.isDebugEnabled()) {
                log.debug("in WhrAesDecryptDecoder: raw data:offline:" + HexUtils.bytesToHexString(raw));
            }
            return;
        }
        // Null from the outer unwrap means the frame is dropped with an error log.
        raw = WhrEncryptUtils.wrapperDecrypt(raw);
        if (raw == null) {
            if (log.isErrorEnabled()) log.error("in WhrAesDecryptDecoder:" + ctx.channel().remoteAddress() + ": first decrypt failure.");
            return;
        }

        WhrSocketMessage message = DecoderFactory.decode(EnumDeviceName.MOBILE, raw);

        byte[] content = message.getContent();

        if (content == null || content.length == 0) {
            if (log.isErrorEnabled()) log.error("消息主体内容为空,msg={}", message);
            return;
        }

        // A heartbeat carried inside a parsed message is only logged; nothing is added to out.
        if (content.length == 1 && content[0] == EnumDataVersion.HEARBEAT.getValue()) {
            if (log.isDebugEnabled()){
                log.debug("心跳,uid={},deviceId={}",
                        message.getHeader().getUid(),
                        message.getHeader().getDeviceId());
            }

        } else {
            // A one-byte body is passed on as a plain copy, never AES decrypted.
            if (content.length == 1) {
                byte[] res = new byte[content.length];
                System.arraycopy(content, 0, res, 0, content.length);
                raw = res;
            } else {
                if (message.getHeader().isEncrypt()) {
                    raw = AesUtils.aes_decrypt(content, NettyClient.getInstance().getAccessKey(), NettyClient.getInstance().getAccessIv());
                } else {
                    byte[] res = new byte[content.length];
                    System.arraycopy(content, 0, res, 0, content.length);
                    raw = res;
                }
            }
            // 用授权信息中的key/iv再尝试解密一次
            if (raw == null && StringUtils.isNotEmpty(NettyClient.getInstance().getAuthorization())) {
                String[] keyAndIv = WhrEncryptUtils.getAccessKeyIvFromAuthorization(NettyClient.getInstance().getAuthorization());

                raw = AesUtils.aes_decrypt(content, keyAndIv[0], keyAndIv[1]);
            }
            if (raw == null || raw.length == 0) {
                if (log.isErrorEnabled()) log.error("主体内容解密失败:traceId={},content={},message={}",
                        message.getHeader().getTraceId(), HexUtils.bytesToHexString(content), message.getHeader());

                return;
            }

            // The decrypted bytes replace the encrypted body before the message is emitted.
            message.setContent(raw);
            out.add(message);
        }
    }
}
