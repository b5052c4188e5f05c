/*
 * Callbacks for the outcome of a first step and of binding.
 */
package com.cn.sylaren.app.smartlink;

public interface ISmartLink {
    void onSte1Failure(String errMsg);

    void onStep1Ok(String mac);

    void onBindFailure(String errMsg);

    void onBindOk(String s);
}
