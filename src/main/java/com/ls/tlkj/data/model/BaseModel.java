/*
 * Common fields of a server reply, extended by wrappers that carry a result list.
 */
package com.ls.tlkj.data.model;

/**
 * 基本的response
 * code 为 "1" 时表示成功
 */
public class BaseModel {

    public String code;
    public String message;

    public boolean isValid() {
        return code.equals("1");
    }

}
