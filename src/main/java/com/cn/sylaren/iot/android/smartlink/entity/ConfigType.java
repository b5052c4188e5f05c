/*
 * Holds four independent on/off flags, one per provisioning method. The only constructor takes all
 * four, so there is no default state, and each setter changes one flag without touching the
 * others.
 */
package com.cn.sylaren.iot.android.smartlink.entity;

public class ConfigType {

    private boolean broadcast;

    private boolean multibroad;

    private boolean softAp;

    private boolean bluetooth;

    public boolean isSoftAp() {
        return softAp;
    }

    public void setSoftAp(boolean softAp) {
        this.softAp = softAp;
    }

    public boolean isBluetooth() {
        return bluetooth;
    }

    public void setBluetooth(boolean bluetooth) {
        this.bluetooth = bluetooth;
    }

    public boolean isMultibroad() {
        return multibroad;
    }

    public void setMultibroad(boolean multibroad) {
        this.multibroad = multibroad;
    }

    public boolean isBroadcast() {
        return broadcast;
    }

    public void setBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    /**
     * Argument order is broadcast, multibroad, softAp, bluetooth; two swapped booleans still
     * compile.
     */
    public ConfigType(boolean broadcast, boolean multibroad, boolean softAp, boolean bluetooth) {
        this.broadcast = broadcast;
        this.multibroad = multibroad;
        this.softAp = softAp;
        this.bluetooth = bluetooth;
    }

}
