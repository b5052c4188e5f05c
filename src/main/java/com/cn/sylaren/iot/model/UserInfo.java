package com.cn.sylaren.iot.model;

import lombok.Data;

/**
 * 用户信息
 */
@Data
public class UserInfo {
    private String userId;
    /**
     * Both fields may stay null; an empty UserInfo is accepted as the main user.
     */
    private String authorization;
}
