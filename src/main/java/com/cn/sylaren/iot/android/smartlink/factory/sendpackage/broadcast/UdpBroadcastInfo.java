/*
 * Splits a password into frames of up to four characters and encodes each frame as a hex string
 * with a header and a CRC-8 byte, which UdpBroadcastConfig then sends one digit at a time.
 */
package com.cn.sylaren.iot.android.smartlink.factory.sendpackage.broadcast;

import com.cn.ralrivia.commonutils.CrcUtils;
import com.cn.sylaren.iot.commonutil.HexUtils;

import java.io.Serializable;
import java.util.ArrayList;

class UdpBroadcastInfo implements Serializable {
    //标记
    private final int mark = 1;
    //总的帧数
    private final int totalFrame;
    //密码
    private final String pwd;

    UdpBroadcastInfo(String pwd) {
        this.pwd = pwd;
        //比如pwd长度为10，10/4，等于2余2，ceil等于3，即3帧，从0开始数也就是0、1、2。
        //pwd为32，32/4，等于8，ceil等于8，即从0数到7帧。
        totalFrame = (int) Math.ceil(this.pwd.length() / 4.0);
    }

    ArrayList<String> getLengthArray() {
        ArrayList<String> result = new ArrayList<>();
        //full表示当前帧是否取满4位
        boolean full;
        for (int i = 1; i <= totalFrame; i++) {
            StringBuilder sendData = new StringBuilder();
            // Example: a 10-character password gives 3 frames; for i = 3, end is 12 and is clipped
            // to 10, so the frame carries characters 8 and 9 and its length digit is 2.
            int end = i * 4;
            //超出密码长度时，end取密码长度，该帧不满4位
            if (end > this.pwd.length()) {
                end = this.pwd.length();
                full = false;
            } else {
                //满帧
                full = true;
            }
            //mark标志位
            sendData.append(Integer.toHexString(this.mark));
            //总帧数，这指的是密码的总帧数，用总帧数减一，从0开始数。
            sendData.append(Integer.toHexString(this.totalFrame - 1));
            //帧序号,从0开始数。满帧情况长度为4
            sendData.append(Integer.toHexString(i - 1));
            if (full) {
                sendData.append(4);
            } else {
                sendData.append(end - (i - 1) * 4);
            }
            byte[] chars = this.pwd.substring((i - 1) * 4, end).getBytes();
            for (byte aChar : chars) {
                //十进制转十六进制
                sendData.append(Integer.toHexString(aChar));
            }
            //crc8校验
            int crc = CrcUtils.crc8(HexUtils.hexStringToBytes(sendData.toString()));
            // The CRC is masked to a value from 0 to 255 and always takes two hex digits.
            sendData.append(String.format("%02x", crc & 0xFF));
            result.add(sendData.toString());
        }
        return result;
    }

}
