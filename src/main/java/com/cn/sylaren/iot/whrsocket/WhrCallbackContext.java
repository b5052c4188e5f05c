package com.cn.sylaren.iot.whrsocket;

/**
 * Subclasses implement both handlers. The packet or the error text is passed as a string.
 */
public abstract class WhrCallbackContext {

    /*****************回调方法定义(_begin)*******************/

    /**
     * 数据包到达回调
     *
     * @param message message
     */
    public abstract void success(String message);

    /**
     * 错误回调
     *
     * @param message message
     */
    public abstract void error(String message);

    /*****************回调方法定义(_end)*******************/
}
