/*
 * Decodes each inbound Netty frame into a plaintext ByteBuf for the next handler. A frame whose
 * whole text equals the heartbeat or offline constant is reduced to its first byte. Any other
 * frame goes through WhrEncryptUtils.wrapperDecrypt and then secondDecrypt, keyed by the target
 * device's access key and IV from the NettyClient singleton plus the user's authorization when
 * present. A failed first stage or an unset device drops the frame without output.
 */
package com.cn.sylaren.app.smartsocket.netty.handler;

import com.cn.ralrivia.commonutils.WhrEncryptUtils;
import com.cn.ralrivia.commonutils.WhrPublicConstants;
import com.cn.sylaren.app.smartsocket.netty.NettyClient;
import com.cn.sylaren.iot.model.DeviceInfo;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.util.CharsetUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WhrAesDecryptDecoder extends MessageToMessageDecoder<ByteBuf>
{
    private static final Logger log = LoggerFactory.getLogger(WhrAesDecryptDecoder.class);

    /**
     * Heartbeat and offline messages pass through as their first byte,
     * everything else is decrypted twice: common encryption, then token encryption.
     */
    @Override
    protected void decode(ChannelHandlerContext channelHandlerContext, ByteBuf msg, List<Object> out)
    {
        int totalLen = msg.readableBytes();
        // toString does not move the reader index, so the readBytes below still copies the whole
        // frame.
        String tradeCode = msg.toString(CharsetUtil.UTF_8);

        byte[] bytes = new byte[totalLen];
        msg.readBytes(bytes);
        // Starts with capacity 1 for the one-byte cases; the buffer grows as needed when a longer
        // decrypted payload is written.
        ByteBuf body = Unpooled.buffer(1);

        if (body == null ) {
            if (log.isErrorEnabled()) {
                log.error("in WhrAesDecryptDecoder:aes decode but data is null,arrByte=" + WhrEncryptUtils.bytesToHexString(bytes));
            }
            return ;
        }

        // Only an exact match of the entire frame text counts; a frame with any extra bytes falls
        // through to the decrypt branch.
        if (tradeCode.equals(WhrPublicConstants.tHeartbeatReqMsg)) {
            body.writeByte(bytes[0]);
        } else if (tradeCode.equals(WhrPublicConstants.tOfflineMsg)) {
            if (log.isInfoEnabled()) {
                log.info("in WhrAesDecryptDecoder: raw data:offline:" + WhrEncryptUtils.bytesToHexString(bytes));
            }

            body.writeByte(bytes[0]);
        } else {
            // first decrypt common encryption
            byte[]  decryptedBytes = WhrEncryptUtils.wrapperDecrypt(bytes);
            if (decryptedBytes == null ) {
                if (log.isErrorEnabled()) {
                    log.error("in WhrAesDecryptDecoder:" + channelHandlerContext.channel().remoteAddress() + ": first decrypt failure.");
                }
                // First-stage decryption failed, so nothing is added to out and the frame is
                // dropped; the base decoder releases msg.
                return;
            }

            // auth stays null when there is no user info or no authorization, and that null is
            // still passed to secondDecrypt.
            String auth=null;
            if (null!=NettyClient.getInstance().getUserInfo() && null != NettyClient.getInstance().getUserInfo().getAuthorization()){
                auth = NettyClient.getInstance().getUserInfo().getAuthorization();
            }else{
                if (log.isInfoEnabled()) {
                    log.info("user authorization is null");
                }
            }
            // second decrypt token encryption
            DeviceInfo device = NettyClient.getInstance().getTargetDevice();
            if (device == null) {
                if (log.isErrorEnabled()) {
                    log.error("NettyClient Device not be set.");
                }
                // Returning here leaves out empty, so the frame is discarded.
                return ;
            } else {
                byte[] decrypted = WhrEncryptUtils.secondDecrypt(decryptedBytes,device.getAccessKey(),device.getAccessIv(),auth);

                body.writeBytes(decrypted);
            }
        }

        // This is the only place a buffer is emitted, one per frame that gets this far.
        out.add(body);
    }

    /**
     * Passes the exception on; only logs if that fails.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext channelHandlerContext, Throwable cause) {
        try {
            super.exceptionCaught(channelHandlerContext, cause);
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("in WhrAesDecryptDecoder:" + e.toString());
        }
    }
}
