/*
 * Header of a msgpack message: a type byte, then a user id, a device code, a command type and a
 * trace id, each kept with a length byte. Only setuId keeps a length in step with its string.
 * Every other length, and each length given to the constructor, is stored exactly as given.
 */
package com.cn.ralrivia.whrsocket;

import org.msgpack.annotation.Message;

@Message
public class WhrSocketHeader {

    private byte type;
    private byte uidLength;
    private String uId;
    private String deviceCode;
    private byte deviceCodeLength;
    private byte commandTypeLength;
    private String commandType;
    private byte traceIdLength;
    /**
     * The factory in this document fills this with the current time in milliseconds and sets
     * traceIdLength to 8.
     */
    private long traceId;

    public byte getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getUidLength() {
        return uidLength;
    }

    public void setUidLength(byte uidLength) {
        this.uidLength = uidLength;
    }

    public String getuId() {
        return uId;
    }

    public void setuId(String uId) {
        // Null becomes an empty id with length 0. Otherwise the length is the byte count in the
        // platform default charset, cast to byte, so an id longer than 127 bytes wraps to a
        // negative length.
        if(uId==null){
            this.uId = "";
            this.uidLength = 0;
        }else{
            this.uId = uId;
            this.uidLength = (byte) uId.getBytes().length;
        }
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public byte getDeviceCodeLength() {
        return deviceCodeLength;
    }

    public void setDeviceCodeLength(byte deviceCodeLength) {
        this.deviceCodeLength = deviceCodeLength;
    }

    public byte getTraceIdLength() {
        return traceIdLength;
    }

    public void setTraceIdLength(byte traceIdLength) {
        this.traceIdLength = traceIdLength;
    }

    public long getTraceId() {
        return traceId;
    }

    public void setTraceId(long traceId) {
        this.traceId = traceId;
    }

    public WhrSocketHeader() {
    }

    /**
     * The parameters put deviceCodeLength before deviceCode, unlike the field order, and no length
     * is checked against its string.
     */
    public WhrSocketHeader(byte type, byte uidLength, String uId, byte deviceCodeLength, String deviceCode, byte commandTypeLength, String commandType, byte traceIdLength, long traceId) {
        this.type = type;
        this.uidLength = uidLength;
        this.uId = uId;
        this.deviceCode = deviceCode;
        this.deviceCodeLength = deviceCodeLength;
        this.commandTypeLength = commandTypeLength;
        this.commandType = commandType;
        this.traceIdLength = traceIdLength;
        this.traceId = traceId;
    }

    public byte getCommandTypeLength() {
        return commandTypeLength;
    }

    public void setCommandTypeLength(byte commandTypeLength) {
        this.commandTypeLength = commandTypeLength;
    }

    public String getCommandType() {
        return commandType;
    }

    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }


}
