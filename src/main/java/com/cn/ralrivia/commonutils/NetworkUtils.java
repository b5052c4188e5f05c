/*
 * Gathers facts that identify the local machine. These are a private-range IPv4 address, a MAC
 * address parsed from the output of ipconfig or ifconfig, and the COMPUTERNAME environment value.
 * The MAC address and computer name are kept in static fields and worked out again only while they
 * are null or empty. getComputerId uses the MAC address and falls back to the host name and
 * address when no MAC address was found.
 */
package com.cn.ralrivia.commonutils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtils {

    /**
     * Compared after "-" and ":" are removed and ignoring case; a matching address is skipped when
     * choosing the MAC.
     */
    private static final String ZERO_MAC = "0000000000E0";
    private static final Logger log = LoggerFactory.getLogger(NetworkUtils.class);
    /**
     * A failed lookup leaves this empty, not null. The next getMacAddress call then runs the
     * command again instead of reusing the failure.
     */
    private static String macAddressStr = null;
    /**
     * Read when the class loads. getComputerName reads it again whenever it is null or empty.
     */
    private static String computerName = System.getenv().get("COMPUTERNAME");

    private static final String[] WINDOWS_COMMAND = {"ipconfig", "/all"};
    private static final String[] LINUX_COMMAND = {"/sbin/ifconfig", "-a"};

    /**
     * Group 1 captures six two-hex-digit pairs joined by "-" or ":" anywhere in a line. For
     * example, "ether 08:00:27:ab:cd:ef txqueuelen" gives "08:00:27:ab:cd:ef", and "Physical
     * Address. . . : 00-1A-2B-3C-4D-5E" gives "00-1A-2B-3C-4D-5E".
     */
    private static final Pattern MAC_PATTERN = Pattern.compile(".*((:?[0-9a-f]{2}[-:]){5}[0-9a-f]{2}).*", Pattern.CASE_INSENSITIVE);

    /**
     * 获取本机局域网IP
     *
     */
    public static String getLocalIp() {
        // Returns the first IPv4 address, in interface enumeration order, whose first octet is 10,
        // 192 or 172. It returns "" when there is none or when listing interfaces fails.
        String localIp = "";
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface ne = e.nextElement();
                Enumeration<InetAddress> enumIpAddr = ne.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress ip = enumIpAddr.nextElement();
                    String adress = ip.getHostAddress();
                    if (ip instanceof Inet4Address) {
                        // "10." is checked on three characters, so an address such as 100.x does
                        // not match. A dotted IPv4 string always has at least seven characters, so
                        // these substrings cannot run past its end.
                        if ("10.".equals(adress.substring(0, 3)) || "192.".equals(adress.substring(0, 4)) || "172.".equals(adress.substring(0, 4))) {
                            localIp = ip.getHostAddress();
                            return localIp;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            if (log.isErrorEnabled()) {
                log.error(e.getMessage());
            }
            return "";
        }
        return localIp;
    }

    /**
     * 获取mac地址列表
     *
     * @return MAC地址列表
     * @throws IOException
     */
    private static List<String> getMacAddressList() throws IOException {
        final ArrayList<String> macAddressList = new ArrayList<String>();
        final String[] command;
        final String os = System.getProperty("os.name");
        // Only os.name values starting with "Windows" or "Linux" have a command. Any other OS
        // throws IOException, and getMacAddress turns that into an empty result.
        if (os.startsWith("Windows")) {
            command = WINDOWS_COMMAND;
        } else if (os.startsWith("Linux")) {
            command = LINUX_COMMAND;
        } else {

            throw new IOException("Unknow operating system:" + os);
        }

        final Process process = Runtime.getRuntime().exec(command);

        BufferedReader bufReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        // The whole output is read before the process is destroyed. Each line that matches adds
        // one address, in output order.
        for (String line; (line = bufReader.readLine()) != null; ) {
            Matcher matcher = MAC_PATTERN.matcher(line);
            if (matcher.matches()) {
                macAddressList.add(matcher.group(1));
            }
        }
        process.destroy();
        bufReader.close();


        return macAddressList;
    }

    /**
     * 获取本机Mac地址
     *
     * @return 第一个非零的MAC地址，获取失败时为空串
     */
    public static String getMacAddress() {

        // Keeps only the first address that is not the zero MAC. It stays empty when none is found
        // or the command fails.
        if (macAddressStr == null || "".equals(macAddressStr)) {
            StringBuilder sb = new StringBuilder();
            try {
                List<String> ms = getMacAddressList();
                for (String m : ms) {
                    if (m.replaceAll("[-:]", "").equalsIgnoreCase(ZERO_MAC)) {
                        continue;
                    }
                    sb.append(m);
                    break;
                }
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error(e.toString());
                }
            }
            macAddressStr = sb.toString();
        }
        return macAddressStr;
    }

    /**
     * 获取本机计算机名
     *
     * @return 计算机名
     */
    public static String getComputerName() {
        if (computerName == null || "".equals(computerName)) {
            computerName = System.getenv().get("COMPUTERNAME");
        }
        return computerName;
    }


    /**
     * 主机名主机地址
     *
     * @return 主机名/主机地址
     * @throws IOException
     */
    public static String getIpAddrAndName() throws IOException {
        // InetAddress.toString gives "hostname/address", and that whole string becomes the
        // fallback identifier.
        return InetAddress.getLocalHost().toString();
    }

    /**
     * 获取计算机的唯一识别符：如果当前机器有mac地址，那么直接拿mac地址作为唯一识别符，反之则使用主机名作为唯一识别符
     *
     * @return 唯一识别符
     */
    public static String getComputerId() {
        String value = getMacAddress();
        // getMacAddress returns "" rather than null on failure. If the host lookup also fails, the
        // result is still "".
        if (value == null || "".equals(value)) {
            try {
                value = getIpAddrAndName();
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error(e.toString());
                }
            }
        }
        return value;
    }

}
