/*
 * Holds the header of a socket message: a type byte and three strings (uid, device code, command
 * type), each paired with a byte length. The class is marked for MessagePack serialization, and
 * the no-argument constructor and setters let it be filled field by field. Only setuId works out
 * its length from the string. The other lengths keep whatever value the caller supplies.
 */
package com.cn.rallador.whrsocket;

import org.msgpack.annotation.Message;

/**
 *
 * 1. type
 * 2. uid length: set from the uid byte length by setuId
 * 3. uid
 * 4. deviceCode length
 * 5. deviceCode
 * 6. cmd type length
 * 7. cmd type
 */
@Message
public class WhrSocketHeader {
    private byte type;
    private byte uidLength;
    private String uId;
    private String deviceCode;
    private byte deviceCodeLength;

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
        this.uId = uId;
        // The length is the byte count of uId in the platform default charset, cast to byte, so a
        // 200-byte uid wraps to -56. A null uId throws NullPointerException.
        this.uidLength=(byte)uId.getBytes().length;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    /**
     * The device code length is not updated here, so callers must keep deviceCodeLength in step
     * with the new value.
     */
    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public byte getDeviceCodeLength() {
        return deviceCodeLength;
    }

    public void setDeviceCodeLength(byte deviceCodeLength) {
        this.deviceCodeLength = deviceCodeLength;
    }

    public WhrSocketHeader(){}

    /**
     * Stores each value exactly as given, so uidLength is not worked out from uId here, unlike in
     * setuId.
     */
    public WhrSocketHeader(byte type, byte uidLength, String uId, byte deviceCodeLength, String deviceCode, byte commandTypeLength, String commandType) {
        this.type = type;
        this.uidLength = uidLength;
        this.uId = uId;
        this.deviceCode = deviceCode;
        this.deviceCodeLength = deviceCodeLength;
        this.commandTypeLength = commandTypeLength;
        this.commandType = commandType;
    }

    private byte commandTypeLength;
    private String commandType;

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
