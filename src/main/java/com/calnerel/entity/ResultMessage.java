/*
 * Read-only holder of a server answer's code, message and result; the reader casts the untyped
 * result to whatever its request produces.
 */
package com.calnerel.entity;

/**
 * 服务器应答：Code 为 0 表示成功，Result 为解析后的对象或列表
 */
public class ResultMessage {
    private int code;
    private String message = "";
    private Object result;

    public ResultMessage(int code, String message, Object result) {
        this.code = code;
        // The "" default is overwritten here, so a null message passed in stays null.
        this.message = message;
        this.result = result;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Object getResult() {
        return result;
    }
}
