/*
 * Protocol version labels, each holding its version text.
 */
package com.cn.sylaren.iot.android.smartlink.constants;

public enum EnumSmartLinkVer {
    /**
     * 版本1.2
     */
    VER1_2("1.2"),

    /**
     * 版本1.3
     */
    VER1_3("1.3");


    private final String value;

    public String getValue() {
        return value;
    }

    EnumSmartLinkVer(String value) {
        this.value = value;
    }

    /**
     * Returns the version text, so VER1_3 prints as 1.3; name() still gives VER1_3.
     */
    @Override
    public String toString() {
        return value;
    }

}
