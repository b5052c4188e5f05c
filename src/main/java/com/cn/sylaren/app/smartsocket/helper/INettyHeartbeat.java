/*
 * Declares an interface that has no methods, constants or nested types.
 */
package com.cn.sylaren.app.smartsocket.helper;

public interface INettyHeartbeat {
}
