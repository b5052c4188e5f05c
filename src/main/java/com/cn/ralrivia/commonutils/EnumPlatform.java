/*
 * Lists the three platforms the code tells apart. Each constant's toString returns its lowercase
 * name, which SystemUtils.detectOs looks for in system property text.
 */
package com.cn.ralrivia.commonutils;

/**
 * 应用所部署的操作系统通过这个枚举来声明。
 *
 */
public enum EnumPlatform {
    Linux("linux"),
    Android("android"),
    Windows("windows");

    @Override
    public String toString() {
        return description;
    }

    EnumPlatform(String description) {
        this.description = description;
    }

    private String description;
}
